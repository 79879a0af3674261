/*
 * Stand-in for the AMap location SDK (not usable here; the location is a device): a plain stand-in
 * that reports the fix which Android's LocationManager holds, with the address of the nearest place
 * from the search replacement's data; only the members that the app calls.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
