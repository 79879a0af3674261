/*
 * Wraps the AMap location client to answer one-shot position requests with JSON.
 * getCurrentPosition creates the client lazily, queues the caller's callback and starts a single
 * fix; onLocationChanged delivers that fix, or its error, to every queued callback and empties the
 * queue, so requests made while a fix is pending share one result. destroy stops and discards the
 * client, so the next request builds a new one.
 */
package com.zalrevio.libgaodemaptcrender;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationClient {
    
    /**
     * Callbacks are added, read and cleared under this object's lock.
     */
    private final List<Callback> callbacks = Collections.synchronizedList(new ArrayList<>());
    /**
     * One listener instance is kept so every call registers the same method reference.
     */
    private final AMapLocationListener locationListener = this::onLocationChanged;
    /**
     * Null until the first getCurrentPosition and again after destroy.
     */
    private volatile AMapLocationClient client;
    
    private synchronized void onLocationChanged(AMapLocation aMapLocation) {
        // A fix that arrives with no pending callbacks is ignored.
        if (callbacks.isEmpty()) {
            return;
        }
        // Any code but success is passed on together with the SDK's location detail text.
        if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
    
            try {
                JSONObject location = new JSONObject();
                location.put("latitude", aMapLocation.getLatitude());
                location.put("longitude", aMapLocation.getLongitude());
                location.put("altitude", aMapLocation.getAltitude());
                location.put("address", aMapLocation.getAddress());
                JSONObject addressDetail = new JSONObject() {
                    {
                        put("country", aMapLocation.getCountry());
                        put("province", aMapLocation.getProvince());
                        put("city", aMapLocation.getCity());
                        put("district", aMapLocation.getDistrict());
                        put("streetName", aMapLocation.getStreet());
                        put("streetNumber", aMapLocation.getStreetNum());
                    }
                };
                location.put("addressDetail", addressDetail);
                for (Callback callback : callbacks) {
                    callback.onLocation(location);
                }
                // The queue is cleared only after the JSON is built; if a put throws, the
                // callbacks stay queued for the next fix.
                callbacks.clear();
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        } else {
            for (Callback callback : callbacks) {
                callback.onError(aMapLocation.getErrorCode(), aMapLocation.getLocationDetail());
            }
            callbacks.clear();
        }
    }
    
    /**
     * Maps each level to an SDK mode: low uses device sensors, middle the battery-saving mode,
     * high the high-accuracy mode.
     */
    public enum Accuracy {
        low(AMapLocationClientOption.AMapLocationMode.Device_Sensors),
        middle(AMapLocationClientOption.AMapLocationMode.Battery_Saving),
        high(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        
        private final AMapLocationClientOption.AMapLocationMode mode;
        Accuracy(AMapLocationClientOption.AMapLocationMode mode) {
            this.mode = mode;
        }
    }
   
    public interface Callback {
        void onLocation(JSONObject location);
        
        void onError(int code, String description);
    }
    
    
    public synchronized void getCurrentPosition(Context context, Accuracy accuracy, Callback callback) {
        try {
            // On first use the privacy flags are set before the client is constructed, and the
            // client is given the application context rather than the caller's.
            if (client == null) {
                // 设置是否已经弹出隐私协议声明
                AMapLocationClient.updatePrivacyShow(context, true, true);
                // 设置隐私协议是否已经同意
                AMapLocationClient.updatePrivacyAgree(context, true);
                
                client = new AMapLocationClient(context.getApplicationContext());
            }
            // A fresh option is applied on every call: one fix, the latest rather than cached,
            // with address lookup, mock locations refused, Wi-Fi scanning and an HTTP timeout of
            // 30000; the most recent caller's accuracy applies to the whole pending batch.
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(accuracy.mode);
            option.setLocationCacheEnable(false);
            option.setOnceLocation(true);
            option.setOnceLocationLatest(true);
            option.setNeedAddress(true);
            option.setMockEnable(false);
            option.setHttpTimeOut(30000);
            option.setWifiScan(true);
            callbacks.add(callback);
            client.setLocationOption(option);
            client.setLocationListener(locationListener);
            client.startLocation();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    /**
     * Does nothing when no client exists; otherwise pending callbacks are discarded without being
     * called.
     */
    public synchronized void destroy() {
        if (client != null) {
            client.stopLocation();
            client.onDestroy();
            client = null;
            callbacks.clear();
        }
    }
    
}
