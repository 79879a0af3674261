/*
 * Stand-in for the AMap search SDK (its server cannot be reached): a small working replacement
 * over the places in places.json beside this package; only the members that the app calls.
 */
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;
    public static final int CODE_AMAP_CLIENT_NETWORK_EXCEPTION = 1806;

    public AMapException(String message) {
        super(message);
    }
}
