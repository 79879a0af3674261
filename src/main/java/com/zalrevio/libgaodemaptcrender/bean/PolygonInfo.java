/*
 * Describes a polygon overlay: fill and stroke colours for the normal and selected states, a
 * stroke width, the vertex path and the AMap Polygon drawn from it. The first vertex of the path
 * serves as the representative point in BaseInfo.comparePosition, and remove takes the drawn
 * polygon off the map.
 */
package com.zalrevio.libgaodemaptcrender.bean;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polygon;

public class PolygonInfo extends BaseInfo {
    private int fillColor;
    private int selectFillColor;

    private int strokeColor;
    private int selectStrokeColor;
    private double strokeWeight;

    /**
     * May be null or empty, in which case comparePosition falls back to (0, 0).
     */
    private LatLng[] path;
    private Polygon polygon;

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getSelectFillColor() {
        return selectFillColor;
    }

    public void setSelectFillColor(int selectFillColor) {
        this.selectFillColor = selectFillColor;
    }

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

    public Polygon getPolygon() {
        return polygon;
    }

    public void setPolygon(Polygon polygon) {
        this.polygon = polygon;
    }

    @Override
    public void remove() {
        // Does nothing when no polygon has been attached yet; the field keeps its reference after
        // removal.
        if (polygon != null) polygon.remove();
    }

}
