/*
 * Stand-in for the AMap location SDK (not usable here; the location is a device): a plain stand-in
 * that reports the fix which Android's LocationManager holds, with the address of the nearest place
 * from the search replacement's data; only the members that the app calls.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION = 13;

    private int errorCode;
    private String locationDetail = "";
    String address = "";
    String country = "";
    String province = "";
    String city = "";
    String district = "";
    String street = "";
    String streetNum = "";

    AMapLocation(Location fix) {
        super(fix);
    }

    AMapLocation(int errorCode, String locationDetail) {
        super("lbs");
        this.errorCode = errorCode;
        this.locationDetail = locationDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getLocationDetail() {
        return locationDetail;
    }

    public String getAddress() {
        return address;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    @Override
    public String toString() {
        return "errorCode=" + errorCode + "#latitude=" + getLatitude() + "#longitude=" + getLongitude() + "#address=" + address;
    }
}
