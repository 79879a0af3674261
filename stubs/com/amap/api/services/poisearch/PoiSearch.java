/*
 * Stand-in for the AMap search SDK (its server cannot be reached): a small working replacement
 * over the places in places.json beside this package; only the members that the app calls.
 */
package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.Places;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the places whose name, address or type holds one of the keywords ("|" between them) and
 * whose type code or type matches one of the types; the city limits them or, without cityLimit,
 * comes first; distance order needs the query's location; then one page is answered.
 */
public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem item, int code);
    }

    public static class Query {
        private final String keywords;
        private final String types;
        private final String city;
        private boolean distanceSort;
        private boolean cityLimit;
        private int pageSize = 20;
        private int pageNum = 1;
        private LatLonPoint location;

        public Query(String keywords, String types, String city) {
            this.keywords = keywords == null ? "" : keywords;
            this.types = types == null ? "" : types;
            this.city = city == null ? "" : city;
        }

        public void setDistanceSort(boolean distanceSort) {
            this.distanceSort = distanceSort;
        }

        public void setCityLimit(boolean cityLimit) {
            this.cityLimit = cityLimit;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /** Pages count from 1. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public void setLocation(LatLonPoint location) {
            this.location = location;
        }

        /**
         * Ignored in this stub; in the SDK the extensions value chooses how much detail each
         * result carries.
         */
        public void setExtensions(String extensions) {
        }

        /**
         * Ignored in this stub, so no sub-POIs are returned, whereas the SDK requests them when
         * this is true.
         */
        public void requireSubPois(boolean require) {
        }
    }

    private final Context context;
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) throws AMapException {
        this.context = context;
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    private static boolean anyIn(String terms, String... fields) {
        for (String term : terms.split("\\|")) {
            for (String field : fields) {
                if (!term.trim().isEmpty() && field.contains(term.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A type is a type code prefix, such as "0601", or a part of the type's name. */
    private static boolean ofType(String types, JSONObject place) {
        for (String type : types.split("\\|")) {
            String t = type.trim();
            if (!t.isEmpty() && (place.optString("typecode").startsWith(t) || place.optString("type").contains(t))) {
                return true;
            }
        }
        return false;
    }

    private boolean inCity(JSONObject place) {
        String city = query.city;
        return city.equals(place.optString("citycode")) || city.equals(place.optString("adcode"))
                || place.optString("city").startsWith(city) || place.optString("district").startsWith(city);
    }

    /**
     * Searches places.json on the calling thread and always answers CODE_AMAP_SUCCESS, even
     * without a network, unlike the SDK, which queries its server and reports a failure code when
     * it cannot reach it.
     */
    public void searchPOIAsyn() {
        List<JSONObject> found = new ArrayList<>();
        if (!query.keywords.trim().isEmpty() || !query.types.trim().isEmpty()) {
            for (JSONObject place : Places.all(context)) {
                boolean keyword = query.keywords.trim().isEmpty()
                        || anyIn(query.keywords, place.optString("name"), place.optString("address"), place.optString("type"));
                boolean type = query.types.trim().isEmpty() || ofType(query.types, place);
                if (keyword && type && (query.city.isEmpty() || !query.cityLimit || inCity(place))) {
                    found.add(place);
                }
            }
        }
        if (!query.city.isEmpty() && !query.cityLimit) {
            found.sort((a, b) -> Boolean.compare(!inCity(a), !inCity(b)));
        }
        if (query.distanceSort && query.location != null) {
            found.sort((a, b) -> Double.compare(Places.distance(query.location, Places.location(a)),
                    Places.distance(query.location, Places.location(b))));
        }
        ArrayList<PoiItem> page = new ArrayList<>();
        int from = (query.pageNum - 1) * query.pageSize;
        for (int i = Math.max(0, from); i < Math.min(found.size(), from + query.pageSize); i++) {
            JSONObject place = found.get(i);
            int distance = query.location == null ? -1 : (int) Places.distance(query.location, Places.location(place));
            page.add(new PoiItem(place, distance));
        }
        PoiResult result = new PoiResult(page);
        Places.answer(() -> {
            if (listener != null) {
                listener.onPoiSearched(result, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }
}
