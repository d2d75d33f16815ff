package com.lanrevel.magcast.constants;

public class Constants {

    /**
     * The catalogue server: the stand-in in stubs/ (CatalogueServer) serves it on this machine.
     */
    public static final String NEW_SERVER_URL = "http://localhost:18089/api?app=magcast";
    /**
     * Joined with "&" because NEW_SERVER_URL already carries a query:
     * "...api?app=magcast&a=products".
     */
    public static final String NEW_SERVER_PRODUCTS_URL = NEW_SERVER_URL + "&a=products";
    public static final String SERVER_PRODUCTS_URL = "http://localhost:18089/products";

    /**
     * Preference key of the event user code.
     */
    public static final String EVENT_USER_CODE = "eventUserCode";
}
