/*
 * Describes a polyline overlay with normal and selected stroke colours, a stroke width, its vertex
 * path and the AMap Polyline drawn from it; the first vertex is what BaseInfo.comparePosition
 * reports.
 */
package com.zalrevio.libgaodemaptcrender.bean;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;

public class PolylineInfo extends BaseInfo {
    private int strokeColor;
    private int selectStrokeColor;
    private double strokeWeight;

    private LatLng[] path;
    private Polyline polyline;

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public int getSelectStrokeColor() {
        return selectStrokeColor;
    }

    public void setSelectStrokeColor(int selectStrokeColor) {
        this.selectStrokeColor = selectStrokeColor;
    }

    public double getStrokeWeight() {
        return strokeWeight;
    }

    public void setStrokeWeight(double strokeWeight) {
        this.strokeWeight = strokeWeight;
    }

    public LatLng[] getPath() {
        return path;
    }

    public void setPath(LatLng[] path) {
        this.path = path;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }


    @Override
    public void remove() {
        // A no-op before setPolyline has been called; the reference is kept after removal.
        if (polyline != null) polyline.remove();
    }
}
