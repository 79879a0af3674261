/*
 * Stand-in for the AMap map SDK (its served jars need Android native libraries; the map is a
 * renderer): a plain stand-in that keeps the map's state, with only the members that the app calls.
 */
package com.amap.api.maps;

/** The map's controls; the stand-in draws no logo, so its margin changes nothing. */
public class UiSettings {
    public void setLogoBottomMargin(int margin) {
    }
}
