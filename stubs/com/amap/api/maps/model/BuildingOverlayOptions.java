/*
 * Stand-in for the AMap map SDK (its served jars need Android native libraries; the map is a
 * renderer): a plain stand-in that keeps the map's state, with only the members that the app calls.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class BuildingOverlayOptions {
    private int topColor = 0xFFE0E0E0;
    private int sideColor = 0xFFB0B0B0;
    private List<LatLng> latLngs = new ArrayList<>();

    public BuildingOverlayOptions setBuildingTopColor(int color) {
        topColor = color;
        return this;
    }

    public BuildingOverlayOptions setBuildingSideColor(int color) {
        sideColor = color;
        return this;
    }

    public BuildingOverlayOptions setBuildingLatlngs(List<LatLng> latLngs) {
        this.latLngs = latLngs;
        return this;
    }

    public int getBuildingTopColor() {
        return topColor;
    }

    public int getBuildingSideColor() {
        return sideColor;
    }

    public List<LatLng> getBuildingLatlngs() {
        return latLngs;
    }
}
