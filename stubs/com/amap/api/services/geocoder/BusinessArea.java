/*
 * Stand-in for the AMap search SDK (its server cannot be reached): a small working replacement
 * over the places in places.json beside this package; only the members that the app calls.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class BusinessArea {
    private final String name;
    private final LatLonPoint centerPoint;

    BusinessArea(String name, LatLonPoint centerPoint) {
        this.name = name;
        this.centerPoint = centerPoint;
    }

    public String getName() {
        return name;
    }

    public LatLonPoint getCenterPoint() {
        return centerPoint;
    }
}
