/*
 * Stand-in for the AMap search SDK (its server cannot be reached): a small working replacement
 * over the places in places.json beside this package; only the members that the app calls.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The address of a place, as seen from the query's point: its administrative area always, the rest
 * only when the place is near the point.
 */
public class RegeocodeAddress {
    /** The administrative area's fields, given for any point. */
    private static final List<String> AREA = Arrays.asList("province", "city", "citycode", "district", "adcode");

    private final JSONObject place;
    private final LatLonPoint from;
    private final boolean near;

    RegeocodeAddress(JSONObject place, LatLonPoint from, boolean near) {
        this.place = place;
        this.from = from;
        this.near = near;
    }

    /** A field of the place: those of its administrative area always, the rest only when it is near. */
    private String field(String key) {
        return near || AREA.contains(key) ? place.optString(key) : "";
    }

    public String getFormatAddress() {
        return Places.formattedAddress(this::field);
    }

    public String getCountry() {
        return "中国";
    }

    public String getCountryCode() {
        return "CHN";
    }

    public String getProvince() {
        return place.optString("province");
    }

    public String getCity() {
        return place.optString("city");
    }

    public String getCityCode() {
        return place.optString("citycode");
    }

    public String getDistrict() {
        return place.optString("district");
    }

    public String getAdCode() {
        return place.optString("adcode");
    }

    public String getTownship() {
        return field("township");
    }

    public String getTowncode() {
        return field("towncode");
    }

    public String getNeighborhood() {
        return field("neighborhood");
    }

    public String getBuilding() {
        return field("building");
    }

    /** Null when the place isn't near. */
    public StreetNumber getStreetNumber() {
        if (!near) {
            return null;
        }
        LatLonPoint at = Places.location(place);
        String direction = (at.getLongitude() >= from.getLongitude() ? "东" : "西") + (at.getLatitude() >= from.getLatitude() ? "北" : "南");
        return new StreetNumber(place.optString("street"), place.optString("number"), direction,
                (float) Places.distance(from, at), at);
    }

    public List<BusinessArea> getBusinessAreas() {
        List<BusinessArea> areas = new ArrayList<>();
        if (!field("businessArea").isEmpty()) {
            areas.add(new BusinessArea(place.optString("businessArea"), Places.location(place)));
        }
        return areas;
    }
}
