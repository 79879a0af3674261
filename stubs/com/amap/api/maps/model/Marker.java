/*
 * Stand-in for the AMap map SDK (its served jars need Android native libraries; the map is a
 * renderer): a plain stand-in that keeps the map's state, with only the members that the app calls.
 */
package com.amap.api.maps.model;

import com.amap.api.maps.model.animation.Animation;

/** A marker on the map; it leaves the map's markers when destroyed. */
public class Marker {
    private final Overlays owner;
    private final MarkerOptions options;
    private Animation animation;

    Marker(Overlays owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setIcon(BitmapDescriptor icon) {
        options.icon = icon;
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

    public float getZIndex() {
        return options.zIndex;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    /** Plays the animation on the main thread; its listener hears the start and the end. */
    public void startAnimation() {
        if (animation != null) {
            owner.play(animation);
        }
    }

    public void destroy() {
        owner.remove(this);
    }

    public boolean isRemoved() {
        return !owner.contains(this);
    }
}
