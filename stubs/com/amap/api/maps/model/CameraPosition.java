/*
 * Stand-in for the AMap map SDK (its served jars need Android native libraries; the map is a
 * renderer): a plain stand-in that keeps the map's state, with only the members that the app calls.
 */
package com.amap.api.maps.model;

import java.util.Objects;

public class CameraPosition {
    /** Where a map opens when no target is given. */
    static final LatLng DEFAULT_TARGET = new LatLng(39.90923, 116.397428);

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CameraPosition)) {
            return false;
        }
        CameraPosition other = (CameraPosition) o;
        return target.equals(other.target) && zoom == other.zoom && tilt == other.tilt && bearing == other.bearing;
    }

    @Override
    public int hashCode() {
        return Objects.hash(target, zoom, tilt, bearing);
    }

    @Override
    public String toString() {
        return "target: " + target + ", zoom: " + zoom + ", tilt: " + tilt + ", bearing: " + bearing;
    }

    public static class Builder {
        private LatLng target = DEFAULT_TARGET;
        private float zoom = 10;
        private float tilt;
        private float bearing;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
