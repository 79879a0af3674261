/*
 * Stand-in for the AMap map SDK (its served jars need Android native libraries; the map is a
 * renderer): a plain stand-in that keeps the map's state, with only the members that the app calls.
 */
package com.amap.api.maps;

import android.graphics.PointF;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

/**
 * Web Mercator: at zoom z the world is 256 * 2^z pixels wide; the camera target sits at the
 * view's centre and the bearing turns the map about it.
 */
public final class Projection {
    private Projection() {
    }

    static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    static PointF toWorld(LatLng latLng, float zoom) {
        double size = worldSize(zoom);
        double x = (latLng.longitude + 180) / 360 * size;
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new PointF((float) x, (float) y);
    }

    static LatLng fromWorld(double x, double y, float zoom) {
        double size = worldSize(zoom);
        double lng = x / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(lat, lng);
    }

    /** The screen point of a position, for a view of width by height. */
    public static PointF toScreen(CameraPosition camera, int width, int height, LatLng latLng) {
        PointF target = toWorld(camera.target, camera.zoom);
        PointF point = toWorld(latLng, camera.zoom);
        double angle = Math.toRadians(-camera.bearing);
        double dx = point.x - target.x;
        double dy = point.y - target.y;
        return new PointF((float) (width / 2f + dx * Math.cos(angle) - dy * Math.sin(angle)),
                (float) (height / 2f + dx * Math.sin(angle) + dy * Math.cos(angle)));
    }

    /** The position at a screen point. */
    public static LatLng fromScreen(CameraPosition camera, int width, int height, float x, float y) {
        PointF target = toWorld(camera.target, camera.zoom);
        double angle = Math.toRadians(camera.bearing);
        double dx = x - width / 2f;
        double dy = y - height / 2f;
        return fromWorld(target.x + dx * Math.cos(angle) - dy * Math.sin(angle),
                target.y + dx * Math.sin(angle) + dy * Math.cos(angle), camera.zoom);
    }
}
