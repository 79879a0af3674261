/*
 * Stand-in for the AMap search SDK (its server cannot be reached): a small working replacement
 * over the places in places.json beside this package; only the members that the app calls.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The address of a place, as seen from the query's point. */
public class RegeocodeAddress {
    private final JSONObject place;
    private final LatLonPoint from;

    RegeocodeAddress(JSONObject place, LatLonPoint from) {
        this.place = place;
        this.from = from;
    }

    public String getFormatAddress() {
        return Places.formattedAddress(place);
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
        return place.optString("township");
    }

    public String getTowncode() {
        return place.optString("towncode");
    }

    public String getNeighborhood() {
        return place.optString("neighborhood");
    }

    public String getBuilding() {
        return place.optString("building");
    }

    public StreetNumber getStreetNumber() {
        LatLonPoint at = Places.location(place);
        String direction = (at.getLatitude() >= from.getLatitude() ? "北" : "南") + (at.getLongitude() >= from.getLongitude() ? "东" : "西");
        return new StreetNumber(place.optString("street"), place.optString("number"), direction,
                (float) Places.distance(from, at), at);
    }

    public List<BusinessArea> getBusinessAreas() {
        List<BusinessArea> areas = new ArrayList<>();
        if (!place.optString("businessArea").isEmpty()) {
            areas.add(new BusinessArea(place.optString("businessArea"), Places.location(place)));
        }
        return areas;
    }
}
