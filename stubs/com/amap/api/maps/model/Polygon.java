/*
 * Stand-in for the AMap map SDK (its served jars need Android native libraries; the map is a
 * renderer): a plain stand-in that keeps the map's state, with only the members that the app calls.
 */
package com.amap.api.maps.model;

import java.util.List;

public class Polygon {
    private final Overlays owner;
    private final PolygonOptions options;

    Polygon(Overlays owner, PolygonOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    public int getFillColor() {
        return options.fillColor;
    }

    public void setFillColor(int color) {
        options.fillColor = color;
    }

    public int getStrokeColor() {
        return options.strokeColor;
    }

    public void setStrokeColor(int color) {
        options.strokeColor = color;
    }

    /** Whether the point lies inside the outline (even-odd rule). */
    public boolean contains(LatLng point) {
        List<LatLng> path = options.points;
        boolean inside = false;
        for (int i = 0, j = path.size() - 1; i < path.size(); j = i++) {
            LatLng a = path.get(i);
            LatLng b = path.get(j);
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude)
                    && point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }

    public void remove() {
        owner.remove(this);
    }
}
