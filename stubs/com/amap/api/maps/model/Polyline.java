/*
 * Stand-in for the AMap map SDK (its served jars need Android native libraries; the map is a
 * renderer): a plain stand-in that keeps the map's state, with only the members that the app calls.
 */
package com.amap.api.maps.model;

import java.util.List;

public class Polyline {
    private final Overlays owner;
    private final PolylineOptions options;

    Polyline(Overlays owner, PolylineOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    public float getWidth() {
        return options.width;
    }

    public int getColor() {
        return options.color;
    }

    public void setColor(int color) {
        options.color = color;
    }

    public void remove() {
        owner.remove(this);
    }
}
