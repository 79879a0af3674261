/*
 * Stand-in for the AMap search SDK (its server cannot be reached): a small working replacement
 * over the places in places.json beside this package; only the members that the app calls.
 */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
