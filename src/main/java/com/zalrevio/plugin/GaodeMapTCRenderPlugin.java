/*
 * Embeds a native map view beneath a Cordova WebView and exposes map, location and geocoding
 * actions to JavaScript. onExecute routes each action through two switches: the first handles
 * actions that work without a map, and the second handles actions that run only once create has
 * built the map view. The map sits behind a transparent WebView inside a shared container, and the
 * RegionManager decides through onMessage whether a touch belongs to a web element or to the
 * native map. Lifecycle callbacks are forwarded to the map view, and onDestroy releases the map,
 * the location client and the region manager.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.libgaodemaptcrender.LocationClient;
import com.zalrevio.libgaodemaptcrender.MapTools;
import com.zalrevio.libgaodemaptcrender.MapViewImpl;
import com.zalrevio.libgaodemaptcrender.RegionManager;
import com.zalrevio.libgaodemaptcrender.bean.POIParams;
import com.zalrevio.plugin.gaodemap.MapCompatImpl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GaodeMapTCRenderPlugin extends BaseCordovaPlugin {

    /**
     * The first argument to wrapper.success on the create callback. 1 marks that the map has
     * loaded (or already existed), and 2 marks a map event whose object names the event.
     */
    private static final int SUCCESS_CODE = 1;
    private static final int EVENT_CODE = 2;

    /**
     * Null until create succeeds on the UI thread, and null again after destroy or onDestroy. The
     * second switch in onExecute and most other methods check it before use.
     */
    MapViewImpl mapView;

    private RegionManager regionManager;
    /**
     * Created on the first granted getCurrentPosition call and reused by later calls. It is
     * released only in onDestroy.
     */
    private LocationClient locationClient;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        regionManager = new RegionManager(cordova.getContext());
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper wrapper) throws JSONException {
        Timber.d("action: %s", action);

        switch (action) {
            case "create":
                create(args, wrapper);
                break;
            case "display":
                display(args);
                break;
            case "destroy":
                destroy(args);
                break;
            case "setWebElementRegions":
                setWebElementRegions(args);
                break;
            case "setNativeViewRegion":
                setNativeViewRegion(args);
                break;
            case "getMapApps":
                getMapApps(wrapper);
                break;
            case "openMap":
                openMap(args, wrapper);
                break;
            case "getCurrentPosition":
                getCurrentPosition(args, wrapper);
                break;
            case "isGpsOpen":
                isGpsOpen(wrapper);
                break;
            case "openGps":
                openGps();
                break;
            case "searchPOI":
                searchPOI(args, wrapper);
                break;
            case "reGeocode":
                regeocode(args, wrapper);
                break;
            default:
                break;
        }

        if (mapView != null) {
            switch (action) {
                case "getZoom":
                    wrapper.success(mapView.getZoom());
                    break;
                case "setZoom":
                    // The zoom arrives as a string. Text that does not parse, such as "abc",
                    // leaves value at 0f, and the map is zoomed to 0 rather than left unchanged.
                    String zoom = args.optString(0);
                    float value = 0f;
                    try {
                        value = Float.parseFloat(zoom);
                    } catch (NumberFormatException e) {
                    }
                    mapView.setZoom(value);
                    break;
                case "setCenter":
                    // Points from JavaScript are [longitude, latitude] pairs. Any array without
                    // exactly two entries is ignored, and no callback is sent either way.
                    JSONArray point = args.optJSONArray(0);
                    if (point != null && point.length() == 2) {
                        double longitude = point.optDouble(0);
                        double latitude = point.optDouble(1);

                        mapView.setCenter(longitude, latitude);
                    }
                    break;
                case "setZoomCenter":
                    double centerZoom = args.optDouble(0);
                    // The centre is optional. If it is missing or not a two-element array, only
                    // the zoom is applied.
                    JSONArray center = args.optJSONArray(1);
                    if (center != null && center.length() == 2) {
                        double centerLongitude = center.optDouble(0);
                        double centerLatitude = center.optDouble(1);

                        mapView.setZoomCenter((float) centerZoom, centerLongitude, centerLatitude);
                    } else {
                        mapView.setZoom((float) centerZoom);
                    }
                    break;
                case "setTilt":
                    double tilt = args.optDouble(0);
                    mapView.setTilt((float) tilt);
                    break;
                case "getTilt":
                    wrapper.success(mapView.getTilt());
                    break;
                case "setBearing":
                    double bearing = args.optDouble(0);
                    mapView.setBearing((float) bearing);
                    break;
                case "getBearing":
                    wrapper.success(mapView.getBearing());
                    break;
                case "geolocationCurrent":
                    // Defaults to true when no argument is given. With true, the map locates and
                    // moves only when GPS is enabled and a network is connected. If either check
                    // fails, nothing happens and the callback is never answered.
                    boolean moveToCenter = args.optBoolean(0, true);
                    if (moveToCenter) {
                        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                        boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
                        boolean available = !(activeNetworkInfo == null || !activeNetworkInfo.isConnected());
                        if (gpsEnable && available) {
                            mapView.geolocationCurrent(true, location -> {
                                try {
                                    JSONObject obj = new JSONObject();
                                    obj.put("longitude", location.getLongitude());
                                    obj.put("latitude", location.getLatitude());
                                    wrapper.success(obj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                    } else {
                        // Passing false with no listener asks the map to locate without a result
                        // being reported back to JavaScript.
                        mapView.geolocationCurrent(false, null);
                    }
                    break;
                case "renderMarkers":
                    JSONArray markers = args.optJSONArray(0);
                    mapView.renderMarkers(markers);
                    break;
                case "renderPoints":
                    String fileName = args.optString(0);
                    // The script passes only a file name, and FileManager turns it into the
                    // absolute path that the map view loads points from.
                    String path = FileManager.getAbsolutePath(fileName);
                    mapView.renderPoints(path);
                    break;
                case "clearPoints":
                    mapView.clearPoints();
                    break;
                case "getCity":
                    // The reply joins the reverse-geocoded province, city and district with the
                    // coordinates from mapView.getLocation() read when the callback runs. A null
                    // result is reported as an error instead.
                    mapView.getAddress(location -> {
                        if (location == null) {
                            wrapper.defError("逆地理编码错误");
                            return;
                        }
                        try {
                            JSONObject result = new JSONObject();
                            result.put("province", location.getProvince());
                            result.put("city", location.getCity());
                            result.put("district", location.getDistrict());
                            LatLng latLng = mapView.getLocation();
                            result.put("latitude", latLng.latitude);
                            result.put("longitude", latLng.longitude);
                            wrapper.success(result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                    break;
                case "panBy":
                    double x = args.optDouble(0);
                    double y = args.optDouble(1);
                    mapView.panBy((float) x, (float) y);
                    break;
                case "setFitView":
                    mapView.setFitView();
                    break;
                case "setMapType":
                    // When no integer argument is given, map type 3 is passed.
                    int mapType = args.optInt(0, 3);
                    mapView.setMapType(mapType);
                    break;
                case "renderBuildings":
                    JSONArray buildings = args.optJSONArray(0);
                    mapView.renderBuildings(buildings);
                    break;
                case "test":
                    mapView.setZoom(16);
                    mapView.setCenter(113.95563958842243, 22.539554678868058);
                    break;
            }
        }

        return true;
    }

    @Override
    public void onResume(boolean multitasking) {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (null != mapView) {
            mapView.onSaveInstanceState(state);
        }
    }

    @Override
    public void onDestroy() {
        regionManager = null;

        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        if (locationClient != null) {
            locationClient.destroy();
            locationClient = null;
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Touch events are forwarded here as messages. A touch that falls outside every registered
        // web element region is offered to the native view, and returning true consumes it. Any
        // touch the native view does not take falls through to the base handler and reaches the
        // WebView.
        if ("dispatchTouchEvent".equals(id) && null != data) {
            MotionEvent motionEvent = (MotionEvent) data;
            if (!regionManager.isWebElementTouchEvent(motionEvent)) {
                if (regionManager.dispatchNativeViewTouchEvent(motionEvent)) {
                    return true;
                }
            }
        }
        return super.onMessage(id, data);
    }

    /**
     * Builds the view tree only once and reuses it on later calls. The first call puts a
     * FrameLayout at the WebView's index in its parent and moves the WebView into it. The map is
     * then added at child index 0, so it draws behind the WebView. Returns null only when the
     * WebView's parent is not a ViewGroup.
     */
    final MapViewImpl generateMapView(CameraPosition.Builder builder, double minZoomLevel, double maxZoomLevel) {
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ViewParent cordovaView = webView.getView().getParent();
        if (!(cordovaView instanceof ViewGroup)) return null;
        ViewGroup cordovaViewGroup = (ViewGroup) cordovaView;

        int mapContainerId = ResFinder.viewId(activity, "map_container");
        ViewGroup mapPluginContainer = activity.findViewById(mapContainerId);
        // The container is found by resource id, so a container inserted by an earlier call is
        // reused instead of wrapping the WebView a second time.
        if (null == mapPluginContainer) {
            mapPluginContainer = new FrameLayout(activity);
            mapPluginContainer.setId(mapContainerId);
            int index = cordovaViewGroup.indexOfChild(webView.getView());
            cordovaViewGroup.removeView(webView.getView());
            cordovaViewGroup.addView(mapPluginContainer, index, layoutParams);
            mapPluginContainer.addView(webView.getView(), layoutParams);
        }

        MapViewImpl mapView;
        int mapId = ResFinder.viewId(activity, "map_view");
        mapView = activity.findViewById(mapId);
        // onCreate with an empty Bundle runs only for a newly built map view. A map view found by
        // id is returned as it is.
        if (null == mapView) {
            mapView = new MapViewImpl(activity, new MapCompatImpl(), builder.build(), (float) minZoomLevel, (float) maxZoomLevel);
            mapView.setId(mapId);
            mapPluginContainer.addView(mapView, 0, layoutParams);
            mapView.onCreate(new Bundle());
        }
        return mapView;
    }

    /**
     * The callback is kept open for the life of the map, and each later event is sent through it
     * with EVENT_CODE. A second create while a map exists only repeats the load success on the
     * same kind of kept callback.
     */
    private void create(JSONArray args, CallbackWrapper wrapper) {
        if (mapView != null) {
            wrapper.keep(true).success(SUCCESS_CODE, "onSuccess");
            return;
        }

        JSONObject config = args.optJSONObject(0);
        if (null == config) config = new JSONObject();
        JSONArray centerJSON = config.optJSONArray("position");
        // Defaults when the config omits them: zoom 3, minimum zoom 3 and maximum zoom 19.
        double zoom = config.optDouble("zoom", 3);
        double minZoomLevel = config.optDouble("minZoomLevel", 3);
        double maxZoomLevel = config.optDouble("maxZoomLevel", 19);

        CameraPosition.Builder builder = CameraPosition.builder();
        if (centerJSON != null && centerJSON.length() == 2) {
            // LatLng takes latitude first, so the [longitude, latitude] indices are swapped. For
            // example, [113.9, 22.5] becomes LatLng(22.5, 113.9). Without a valid pair the builder
            // gets no target.
            LatLng latLng = new LatLng(centerJSON.optDouble(1), centerJSON.optDouble(0));
            builder.target(latLng);
        }
        builder.zoom((float) zoom);

        requestPermission(wrapper, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                // View creation and listener setup must happen on the UI thread. The permission
                // callback gives no such guarantee, so the work is posted there.
                runOnUiThread(() -> {
                    mapView = generateMapView(builder, minZoomLevel, maxZoomLevel);
                    if (mapView == null) {
                        wrapper.defError("can't create map");
                        return;
                    }

                    // The load listener is registered after the view is built. The first success
                    // with SUCCESS_CODE therefore comes when the map finishes loading, not when
                    // create returns.
                    mapView.setOnMapLoadedListener(result -> {
                        if (wrapper != null) {
                            wrapper.keep(true).success(SUCCESS_CODE, "onSuccess");
                        }
                    });

                    mapView.setOnZoomChangeFinish(position -> {
                        if (wrapper != null) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("event", "zoomChange");
                                obj.put("zoom", position.zoom);
                                wrapper.keep(true).success(EVENT_CODE, obj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    mapView.setOnMoveChangeFinish(position -> {
                        if (wrapper != null) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("event", "moveEnd");
                                wrapper.keep(true).success(EVENT_CODE, obj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    mapView.setOnMarkerClickListener(data -> {
                        if (wrapper != null) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("event", "layerClick");
                                obj.put("data", data);
                                wrapper.keep(true).success(EVENT_CODE, obj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    mapView.setOnPointClickListener(data -> {
                        if (wrapper != null) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("event", "pointClick");
                                obj.put("data", data);
                                wrapper.keep(true).success(EVENT_CODE, obj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    mapView.setOnMapClickListener(latLng -> {
                        if (wrapper != null) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("event", "mapClick");
                                // The tapped point is sent back in the same [longitude, latitude]
                                // order that setCenter and create accept.
                                obj.put("position", new JSONArray().put(latLng.longitude).put(latLng.latitude));
                                wrapper.keep(true).success(EVENT_CODE, obj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                });
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * A truthy first argument makes the WebView background transparent so the map behind it shows
     * through. Anything else paints the WebView white and sets the map to GONE, so it takes no
     * layout space.
     */
    private void display(JSONArray args) {
        runOnUiThread(() -> {
            if (args.optBoolean(0)) {
                webView.getView().setBackgroundColor(Color.TRANSPARENT);
                if (mapView != null) mapView.setVisibility(View.VISIBLE);
            } else {
                webView.getView().setBackgroundColor(Color.WHITE);
                if (mapView != null) mapView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The map view is detached from its container before onDestroy, and the field is cleared so
     * the next create builds a new view. The container and the WebView stay where they are. The
     * region manager is told to destroy its state even when no map existed.
     */
    private void destroy(JSONArray args) {
        runOnUiThread(() -> {
            if (mapView != null) {
                if (mapView.getParent() instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) mapView.getParent();
                    viewGroup.removeView(mapView);
                }
                mapView.onDestroy();
                mapView = null;
            }

            regionManager.destroy();
        });
    }

    private void setWebElementRegions(JSONArray args) {
        try {
            // getJSONArray throws when the first argument is missing or not an array, and the
            // error is only printed. The regions that were already set stay in place.
            JSONArray regions = args.getJSONArray(0);
            regionManager.setWebElementRegions(regions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setNativeViewRegion(JSONArray args) {
        try {
            // Without a map the region is not stored at all, so a region sent before create has no
            // effect.
            if (null == mapView) return;
            JSONObject region = args.getJSONObject(0);
            regionManager.setNativeViewRegion(region);
            regionManager.setNativeView(mapView);
            // The region is stored on the calling thread, while the layout change is posted to the
            // UI thread. The map's size becomes the region's width and height, and its position
            // comes from left and top margins. This works only when the map's parent is a
            // FrameLayout, such as the container from generateMapView.
            runOnUiThread(() -> {
                ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
                if (layoutParams instanceof FrameLayout.LayoutParams) {
                    Rect rect = regionManager.getNativeViewRegion();
                    layoutParams.width = rect.width();
                    layoutParams.height = rect.height();
                    ((FrameLayout.LayoutParams) layoutParams).setMargins(rect.left, rect.top, 0, 0);
                    mapView.setLayoutParams(layoutParams);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getMapApps(CallbackWrapper wrapper) {
        // A LinkedHashMap keeps insertion order, so installed apps are always listed in this fixed
        // order.
        Map<String, String> apps = new LinkedHashMap<>();
        apps.put("com.autonavi.minimap", "amap");
        apps.put("com.baidu.BaiduMap", "baidumap");
        apps.put("com.tencent.map", "tencentmap");

        JSONArray result = new JSONArray();
        for (Map.Entry<String, String> entry : apps.entrySet()) {
            try {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed, and that entry is then skipped. The reply lists only the labels of
                // installed packages.
                activity.getPackageManager().getApplicationInfo(entry.getKey(), 0);
                result.put(entry.getValue());
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        wrapper.success(result);
    }

    private void openMap(JSONArray args, CallbackWrapper wrapper) {
        String uri = args.optString(0);
        if (StrUtils.isEmpty(uri)) {
            wrapper.paramsError("uri不能为空");
            return;
        }
        try {
            // The intent carries only the data URI, with no action or component, so the system
            // resolves it by the URI. A failure such as no matching activity is caught and
            // returned as an error.
            Intent intent = new Intent();
            intent.setData(Uri.parse(uri));
            activity.startActivity(intent);
            wrapper.success();
        } catch (Exception e) {
            wrapper.defError(StrUtils.transformThrowable(e));
        }
    }

    private void getCurrentPosition(JSONArray params, CallbackWrapper callback) {
        requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                LocationClient.Accuracy accuracy;
                try {
                    // Any string that is not the exact name of an Accuracy constant falls back to
                    // high accuracy.
                    accuracy = LocationClient.Accuracy.valueOf(params.optString(0));
                } catch (IllegalArgumentException e) {
                    accuracy = LocationClient.Accuracy.high;
                }

                if (locationClient == null) locationClient = new LocationClient();
                // Results and errors pass straight through to the JavaScript callback. An error
                // keeps the code the location client reports.
                locationClient.getCurrentPosition(activity, accuracy, new LocationClient.Callback() {
                    @Override
                    public void onLocation(JSONObject result) {
                        callback.success(result);
                    }

                    @Override
                    public void onError(int errCode, String errMessage) {
                        callback.error(errCode, errMessage);
                    }
                });
            }
        }, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void isGpsOpen(CallbackWrapper wrapper) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A null LocationManager counts as GPS being off.
        boolean isOpen = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        wrapper.success(isOpen);
    }

    private void openGps() {
        // Opens the system location settings screen. No callback is sent, and the GPS state is
        // never checked afterwards.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void searchPOI(JSONArray array, CallbackWrapper wrapper) {
        JSONObject obj = array.optJSONObject(0);
        // A missing or non-object argument becomes an empty object, so POIParams is built by Gson
        // with its field defaults.
        if (null == obj) obj = new JSONObject();
        POIParams params = GsonInit.fromJson(obj, POIParams.class);
        MapTools.searchPOI(activity, params, wrapper::success, wrapper::error);
    }

    private void regeocode(JSONArray array, CallbackWrapper wrapper) {
        JSONArray position = array.optJSONArray(0);
        // At least two elements are required, and any beyond the first two are ignored. The order
        // is [longitude, latitude], as elsewhere in this plugin.
        if (null == position || position.length() < 2) {
            wrapper.paramsError("position入参错误");
            return;
        }
        double longitude = position.optDouble(0);
        double latitude = position.optDouble(1);
        MapTools.regeocode(activity, longitude, latitude, wrapper::success, wrapper::error);
    }
}
