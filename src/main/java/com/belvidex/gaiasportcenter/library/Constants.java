package com.belvidex.gaiasportcenter.library;

public class Constants {

    /**
     * The server's address. Points at this machine unless the system property
     * gaiasportcenter.baseUrl, or an assignment, points it elsewhere.
     */
    public static String BASE_URL = System.getProperty("gaiasportcenter.baseUrl", "http://localhost:8080/");
}
