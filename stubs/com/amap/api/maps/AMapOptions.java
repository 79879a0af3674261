/*
 * Stand-in for the AMap map SDK (its served jars need Android native libraries; the map is a
 * renderer): a plain stand-in that keeps the map's state, with only the members that the app calls.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class AMapOptions {
    CameraPosition camera;

    public AMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public AMapOptions compassEnabled(boolean enabled) {
        return this;
    }

    public AMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public AMapOptions scaleControlsEnabled(boolean enabled) {
        return this;
    }

    public AMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }
}
