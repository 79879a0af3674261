/*
 * Stand-in for the AMap search SDK (its server cannot be reached): a small working replacement
 * over the places in places.json beside this package; only the members that the app calls.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class StreetNumber {
    private final String street;
    private final String number;
    private final String direction;
    private final float distance;
    private final LatLonPoint latLonPoint;

    StreetNumber(String street, String number, String direction, float distance, LatLonPoint latLonPoint) {
        this.street = street;
        this.number = number;
        this.direction = direction;
        this.distance = distance;
        this.latLonPoint = latLonPoint;
    }

    public String getStreet() {
        return street;
    }

    public String getNumber() {
        return number;
    }

    public String getDirection() {
        return direction;
    }

    public float getDistance() {
        return distance;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }
}
