/*
 * Stand-in for the AMap search SDK (its server cannot be reached): a small working replacement
 * over the places in places.json beside this package; only the members that the app calls.
 */
package com.amap.api.services.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** The replacement's data: the places of places.json, and what the searches share. */
public final class Places {
    private static List<JSONObject> places;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Places() {
    }

    /** Every place, as its JSON record. */
    public static synchronized List<JSONObject> all(Context context) {
        if (places == null) {
            try (InputStream in = Places.class.getResourceAsStream("/com/amap/api/services/places.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                JSONArray array = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
                places = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    places.add(array.getJSONObject(i));
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("places.json", e);
            }
        }
        return places;
    }

    public static LatLonPoint location(JSONObject place) {
        JSONArray location = place.optJSONArray("location");
        return new LatLonPoint(location.optDouble(1), location.optDouble(0));
    }

    /** The great-circle distance in metres. */
    public static double distance(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6378137 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The nearest place within radius metres, or null. */
    public static JSONObject nearest(Context context, LatLonPoint point, double radius) {
        JSONObject best = null;
        double bestDistance = radius;
        for (JSONObject place : all(context)) {
            double d = distance(point, location(place));
            if (d <= bestDistance) {
                best = place;
                bestDistance = d;
            }
        }
        return best;
    }

    /** Province, city (when it isn't the province), district, township, street and number. */
    public static String formattedAddress(JSONObject place) {
        return formattedAddress(place::optString);
    }

    /** The same, with each of a place's fields read through field. */
    public static String formattedAddress(Function<String, String> field) {
        String province = field.apply("province");
        String city = field.apply("city");
        return province + (city.equals(province) ? "" : city) + field.apply("district")
                + field.apply("township") + field.apply("street") + field.apply("number");
    }

    /** Answers arrive on the main thread, as the SDK's do. */
    public static void answer(Runnable runnable) {
        MAIN.post(runnable);
    }
}
