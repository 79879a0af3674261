/*
 * Adds a map position and the AMap Marker drawn for it, animating the marker with a scale from 0
 * to 1 when it is attached and back to 0 when it is removed.
 */
package com.zalrevio.libgaodemaptcrender.bean;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.ScaleAnimation;

public class BaseMarkerInfo extends BaseInfo {
    private LatLng position;
    private Marker marker;

    private final Animation showAnimation = new ScaleAnimation(0, 1, 0, 1);
    private final Animation hideAnimation = new ScaleAnimation(1, 0, 1, 0);

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public Marker getMarker() {
        return marker;
    }

    /**
     * The new marker starts growing from zero scale at once; remove relies on this stored marker,
     * so it must be set first.
     */
    public void setMarker(Marker marker) {
        this.marker = marker;
        this.marker.setAnimation(showAnimation);
        this.marker.startAnimation();
    }

    @Override
    public void remove() {
        // The marker is destroyed only in onAnimationEnd, so it stays on the map until the shrink
        // finishes.
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart() {

            }

            @Override
            public void onAnimationEnd() {
                marker.destroy();
            }
        });
        marker.setAnimation(hideAnimation);
        marker.startAnimation();
    }
}
