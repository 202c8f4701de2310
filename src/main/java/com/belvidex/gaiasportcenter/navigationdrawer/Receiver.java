package com.belvidex.gaiasportcenter.navigationdrawer;

/**
 * A screen that takes back what the screen closed above it hands on.
 */
public interface Receiver {

    void receiveData(String data);
}
