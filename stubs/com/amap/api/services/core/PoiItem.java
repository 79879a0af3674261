/*
 * Stand-in for the AMap search SDK (its server cannot be reached): a small working replacement
 * over the places in places.json beside this package; only the members that the app calls.
 */
package com.amap.api.services.core;

import com.amap.api.services.poisearch.Photo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A place found by a search, read from its record. */
public class PoiItem {
    private final JSONObject place;
    private final int distance;

    /**
     * Built here from a places.json record and a precomputed distance, unlike the SDK's public
     * constructor, which takes an id, a LatLonPoint, a title and a snippet; each getter below
     * reads the record, and a missing field gives an empty string.
     */
    public PoiItem(JSONObject place, int distance) {
        this.place = place;
        this.distance = distance;
    }

    public String getPoiId() {
        return place.optString("id");
    }

    public String getTitle() {
        return place.optString("name");
    }

    public String getSnippet() {
        return place.optString("address");
    }

    public String getTypeDes() {
        return place.optString("type");
    }

    public String getTypeCode() {
        return place.optString("typecode");
    }

    public String getTel() {
        return place.optString("tel");
    }

    public String getProvinceName() {
        return place.optString("province");
    }

    public String getProvinceCode() {
        return place.optString("pcode");
    }

    public String getCityName() {
        return place.optString("city");
    }

    public String getCityCode() {
        return place.optString("citycode");
    }

    public String getAdName() {
        return place.optString("district");
    }

    public String getAdCode() {
        return place.optString("adcode");
    }

    public String getBusinessArea() {
        return place.optString("businessArea");
    }

    public String getPostcode() {
        return place.optString("postcode");
    }

    public String getWebsite() {
        return place.optString("website");
    }

    public String getEmail() {
        return place.optString("email");
    }

    public String getDirection() {
        return place.optString("direction");
    }

    public String getParkingType() {
        return place.optString("parkingType");
    }

    public String getShopID() {
        return place.optString("shopID");
    }

    public boolean isIndoorMap() {
        return place.optBoolean("indoorMap");
    }

    /** Metres from the query's location, or -1 when the query has none. */
    public int getDistance() {
        return distance;
    }

    public LatLonPoint getLatLonPoint() {
        return Places.location(place);
    }

    public List<Photo> getPhotos() {
        List<Photo> photos = new ArrayList<>();
        JSONArray array = place.optJSONArray("photos");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject photo = array.optJSONObject(i);
            photos.add(new Photo(photo.optString("title"), photo.optString("url")));
        }
        return photos;
    }
}
