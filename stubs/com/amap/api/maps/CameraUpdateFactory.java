/*
 * Stand-in for the AMap map SDK (its served jars need Android native libraries; the map is a
 * renderer): a plain stand-in that keeps the map's state, with only the members that the app calls.
 */
package com.amap.api.maps;

import android.graphics.PointF;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate changeLatLng(LatLng target) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(target, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate changeTilt(float tilt) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(c.target, c.zoom, tilt, c.bearing));
    }

    public static CameraUpdate changeBearing(float bearing) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(c.target, c.zoom, c.tilt, bearing));
    }

    /** Moves the view by x, y pixels: the content moves the other way. */
    public static CameraUpdate scrollBy(float x, float y) {
        return new CameraUpdate((c, w, h) -> new CameraPosition(
                Projection.fromScreen(c, w, h, w / 2f + x, h / 2f + y), c.zoom, c.tilt, c.bearing));
    }

    /** Centres the bounds and zooms so that they fit the view less padding pixels on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((c, w, h) -> {
            PointF sw = Projection.toWorld(bounds.southwest, 0);
            PointF ne = Projection.toWorld(bounds.northeast, 0);
            LatLng centre = Projection.fromWorld((sw.x + ne.x) / 2.0, (sw.y + ne.y) / 2.0, 0);
            double spanX = Math.max(ne.x - sw.x, 1e-9);
            double spanY = Math.max(sw.y - ne.y, 1e-9);
            double zoom = Math.min(Math.log(Math.max(1, w - 2 * padding) / spanX),
                    Math.log(Math.max(1, h - 2 * padding) / spanY)) / Math.log(2);
            return new CameraPosition(centre, (float) zoom, 0, 0);
        });
    }
}
