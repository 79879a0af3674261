/*
 * Holds the fields shared by every map overlay record: an id, the JSON it was built from and a
 * type tag. Equality and hashing depend only on the id. Marker, polyline and polygon subclasses
 * build on it, and comparePosition picks one representative coordinate from whichever subclass the
 * object is.
 */
package com.zalrevio.libgaodemaptcrender.bean;

import com.amap.api.maps.model.LatLng;

import java.util.Objects;

import org.json.JSONObject;

public class BaseInfo {
    private String id;
    private JSONObject original;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public JSONObject getOriginal() {
        return original;
    }

    public void setOriginal(JSONObject original) {
        this.original = original;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof BaseInfo) {
            // Two records with the same id are equal even when their type or position differ, and
            // two null ids also count as equal.
            return Objects.equals(this.id, ((BaseInfo) obj).id);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0.
        return this.id != null ? this.id.hashCode() : 0;
    }

    /**
     * Returns the marker position, or the first vertex of a polyline or polygon path; a null or
     * empty path falls back to (0, 0).
     */
    public LatLng comparePosition() {
        if (this instanceof BaseMarkerInfo) {
            return ((BaseMarkerInfo) this).getPosition();
        }else {
            LatLng[] path = null;
            if (this instanceof PolylineInfo) {
                path = ((PolylineInfo) this).getPath();
            }else if (this instanceof PolygonInfo) {
                path = ((PolygonInfo) this).getPath();
            }
            if (path != null && path.length > 0) return path[0];
        }
        return new LatLng(0, 0);
    }

    /**
     * Does nothing here; the subclasses override it to take their own overlay off the map.
     */
    public void remove() {
    }
}
