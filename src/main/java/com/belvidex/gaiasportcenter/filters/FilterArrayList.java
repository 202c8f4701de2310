package com.belvidex.gaiasportcenter.filters;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The filters of a screen, as one argument for the filters screen.
 */
public class FilterArrayList implements Serializable {

    public final ArrayList<Filter> filterArrayList;

    public FilterArrayList(ArrayList<Filter> filterArrayList) {
        this.filterArrayList = filterArrayList;
    }
}
