/*
 * Stand-in for the AMap map SDK (its served jars need Android native libraries; the map is a
 * renderer): a plain stand-in that keeps the map's state, with only the members that the app calls.
 */
package com.amap.api.maps.model;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.animation.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * What one map shows: markers, polylines, polygons, multi-point overlays and buildings. The app
 * adds from its worker thread and taps read from the main thread, so every list is guarded.
 */
public class Overlays {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Object> all = new ArrayList<>();
    private BuildingOverlay buildingOverlay;

    public synchronized Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        all.add(marker);
        return marker;
    }

    public synchronized Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        all.add(polyline);
        return polyline;
    }

    public synchronized Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        all.add(polygon);
        return polygon;
    }

    public synchronized MultiPointOverlay addMultiPointOverlay(MultiPointOverlayOptions options) {
        MultiPointOverlay overlay = new MultiPointOverlay(this, options);
        all.add(overlay);
        return overlay;
    }

    public synchronized BuildingOverlay addBuildingOverlay() {
        buildingOverlay = new BuildingOverlay();
        return buildingOverlay;
    }

    public synchronized BuildingOverlay getBuildingOverlay() {
        return buildingOverlay;
    }

    synchronized void remove(Object overlay) {
        all.remove(overlay);
    }

    synchronized boolean contains(Object overlay) {
        return all.contains(overlay);
    }

    /** Everything of one kind, in the order added. */
    public synchronized <T> List<T> get(Class<T> kind) {
        List<T> list = new ArrayList<>();
        for (Object overlay : all) {
            if (kind.isInstance(overlay)) {
                list.add(kind.cast(overlay));
            }
        }
        return list;
    }

    public synchronized void clear() {
        all.clear();
        buildingOverlay = null;
    }

    void play(Animation animation) {
        main.post(() -> {
            Animation.AnimationListener listener = animation.getAnimationListener();
            if (listener != null) {
                listener.onAnimationStart();
            }
            main.postDelayed(() -> {
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }, animation.getDuration());
        });
    }
}
