/*
 * Stand-in for the AMap location SDK (not usable here; the location is a device): a plain stand-in
 * that reports the fix which Android's LocationManager holds, with the address of the nearest place
 * from the search replacement's data; only the members that the app calls.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

import org.json.JSONObject;

/** One fix per startLocation, from the providers that the mode uses, on the main thread. */
public class AMapLocationClient {
    /** How far a place may be for the fix to take its address, in metres. */
    private static final float ADDRESS_RADIUS = 1000;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        started = true;
        main.post(() -> {
            if (started && listener != null) {
                listener.onLocationChanged(locate());
            }
        });
    }

    public void stopLocation() {
        started = false;
    }

    public void onDestroy() {
        started = false;
        listener = null;
    }

    private Location lastFix(String provider) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            return manager.isProviderEnabled(provider) ? manager.getLastKnownLocation(provider) : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    private AMapLocation locate() {
        Location fix = null;
        if (option.mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
            fix = lastFix(LocationManager.GPS_PROVIDER);
        }
        if (fix == null && option.mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
            fix = lastFix(LocationManager.NETWORK_PROVIDER);
        }
        if (fix == null) {
            return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "定位失败，GPS和网络定位都没有得到位置");
        }
        AMapLocation location = new AMapLocation(fix);
        if (option.needAddress) {
            JSONObject place = Places.nearest(context, new LatLonPoint(fix.getLatitude(), fix.getLongitude()), ADDRESS_RADIUS);
            if (place != null) {
                location.address = Places.formattedAddress(place);
                location.country = "中国";
                location.province = place.optString("province");
                location.city = place.optString("city");
                location.district = place.optString("district");
                location.street = place.optString("street");
                location.streetNum = place.optString("number");
            }
        }
        return location;
    }
}
