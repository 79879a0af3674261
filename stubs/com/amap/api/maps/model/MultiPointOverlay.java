/*
 * Stand-in for the AMap map SDK (its served jars need Android native libraries; the map is a
 * renderer): a plain stand-in that keeps the map's state, with only the members that the app calls.
 */
package com.amap.api.maps.model;

import java.util.List;

public class MultiPointOverlay {
    private final Overlays owner;
    private final MultiPointOverlayOptions options;

    MultiPointOverlay(Overlays owner, MultiPointOverlayOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public List<MultiPointItem> getItems() {
        return options.items;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public float getAnchorU() {
        return options.anchorU;
    }

    public float getAnchorV() {
        return options.anchorV;
    }

    public void destroy() {
        owner.remove(this);
    }
}
