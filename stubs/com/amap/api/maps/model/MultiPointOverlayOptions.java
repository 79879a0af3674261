/*
 * Stand-in for the AMap map SDK (its served jars need Android native libraries; the map is a
 * renderer): a plain stand-in that keeps the map's state, with only the members that the app calls.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class MultiPointOverlayOptions {
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 0.5f;
    final List<MultiPointItem> items = new ArrayList<>();

    public MultiPointOverlayOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MultiPointOverlayOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public void setMultiPointItems(List<MultiPointItem> items) {
        this.items.clear();
        this.items.addAll(items);
    }
}
