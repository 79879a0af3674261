/*
 * A map view that wraps the AMap SDK: it sets up the map, turns the SDK's touch and camera events
 * into caller-supplied callbacks, and exposes camera and rendering commands. Click handling goes
 * through the marker, point and building analyzers, and the marker and point selections are kept
 * exclusive: picking one kind clears the other. Camera moves and render jobs are queued on one
 * single-thread executor. Each camera task starts an animation and blocks that worker until the
 * animation finishes, is cancelled, or 800 ms pass, so queued moves play one after another.
 * Detaching releases the analyzers and the location client and shuts the executor down, after
 * which it accepts no further tasks.
 */
package com.zalrevio.libgaodemaptcrender;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.zalrevio.libgaodemaptcrender.bean.BaseInfo;
import com.zalrevio.libgaodemaptcrender.bean.BaseMarkerInfo;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The only constructor takes map-specific arguments, so this view is built in code rather than
 * inflated from layout XML.
 */
@SuppressLint("ViewConstructor")
public class MapViewImpl extends MapView {

    /**
     * Fetched once from this view; every listener, camera task and setter below acts on this
     * controller.
     */
    private final AMap aMap;
    /**
     * Holds the marker for the latest successful location fix. Each new fix replaces it, and
     * calling geolocationCurrent(false, ...) removes it.
     */
    private Marker locationMarker;
    /**
     * Created lazily on the first animated geolocation request, reused on later requests, and
     * released on detach.
     */
    private AMapLocationClient locationClient;

    private final MarkerAnalyzer markerAnalyzer;
    private final MultiPointAnalyzer multiPointAnalyzer;
    private final BuildingAnalyzer buildingAnalyzer;

    /**
     * Each callback may stay null, in which case the matching event is only logged.
     */
    private ValueCallback<?> onMapLoadedListener;
    private ValueCallback<CameraPosition> onZoomChangeFinish;
    private ValueCallback<CameraPosition> onMoveChangeFinish;
    private ValueCallback<JSONObject> onMarkerClickListener;
    private ValueCallback<JSONObject> onPointClickListener;
    private ValueCallback<LatLng> onMapClickListener;

    /**
     * A polyline click sets this to false so that the next map click that hits no polygon keeps
     * the current marker selection. That map click then sets it back to true.
     */
    private boolean isResetCurrentMarkerInfo = true;

    /**
     * A single worker thread, so camera updates and render jobs run strictly in the order they
     * were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public MapViewImpl(Context context, MapCompat mapCompat, CameraPosition cameraPosition, float minZoom, float maxZoom) {
        // Compass, scale and zoom controls are hidden and rotate gestures are enabled; the start
        // camera comes from the caller.
        super(context, new AMapOptions()
                .camera(cameraPosition)
                .compassEnabled(false)
                .rotateGesturesEnabled(true)
                .scaleControlsEnabled(false)
                .zoomControlsEnabled(false)
        );

        // Privacy consent is reported before getMap() and before any location or geocode client is
        // created.
        MapsInitializer.updatePrivacyShow(context, true, true);
        MapsInitializer.updatePrivacyAgree(context, true);

        this.aMap = this.getMap();

        // Posted so it runs on the UI thread after construction. The negative bottom margin pushes
        // the logo below the visible edge.
        post(() -> aMap.getUiSettings().setLogoBottomMargin(-100));

        aMap.setMinZoomLevel(minZoom);
        aMap.setMaxZoomLevel(maxZoom);

        // Listeners are registered before the analyzer fields are assigned. This works because the
        // listeners only read those fields when an event fires, which happens after the
        // constructor has returned.
        setListener();

        this.markerAnalyzer = new MarkerAnalyzer(context, aMap, mapCompat);
        this.multiPointAnalyzer = new MultiPointAnalyzer(context, aMap, mapCompat);
        this.buildingAnalyzer = new BuildingAnalyzer(aMap);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (markerAnalyzer != null) {
            markerAnalyzer.destroy();
        }
        if (multiPointAnalyzer != null) {
            multiPointAnalyzer.destroy();
        }
        if (buildingAnalyzer != null) {
            buildingAnalyzer.destroy();
        }
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
        }
        // shutdownNow interrupts a camera task that is waiting, and that task restores the
        // interrupt flag in its catch block.
        executor.shutdownNow();
    }

    private void setListener() {
        aMap.setOnMapLoadedListener(() -> {
            Timber.d("onMapLoaded");
            if (onMapLoadedListener != null) {
                onMapLoadedListener.onReceive(null);
            }
        });

        // Sorts each finished camera movement into a zoom or a move by comparing where the
        // movement ended with where it started.
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

            private CameraPosition oldCameraPosition;

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Only the first change of a movement is stored, so this field holds the camera as
                // it was when the movement began. It reads the map's current position rather than
                // the argument.
                if (oldCameraPosition == null) {
                    oldCameraPosition = aMap.getCameraPosition();
                }
            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // If no change was recorded, or the camera ended where it started, no callback
                // fires and the stored start stays. For example, zoom 15 to 16 reports a zoom,
                // while the same zoom with a new target reports a move. A pinch that both zooms
                // and pans reports only the zoom.
                if (oldCameraPosition != null && (!oldCameraPosition.equals(cameraPosition))) {
                    if (oldCameraPosition.zoom != cameraPosition.zoom) {
                        Timber.d("onCameraZoomFinish: %s", cameraPosition.toString());
                        if (onZoomChangeFinish != null) {
                            onZoomChangeFinish.onReceive(cameraPosition);
                        }
                    } else {
                        Timber.d("onCameraMoveFinish: %s", cameraPosition.toString());
                        if (onMoveChangeFinish != null) {
                            onMoveChangeFinish.onReceive(cameraPosition);
                        }
                    }
                    oldCameraPosition = null;
                }
            }
        });

        // The analyzer returns JSON only for markers it manages. Returning true consumes the
        // click, while false leaves the SDK's default marker handling in place.
        aMap.setOnMarkerClickListener(marker -> {
            JSONObject jsonObject = markerAnalyzer.onMarkerClick(marker);
            if (jsonObject != null) {
                Timber.d("onMarkerClick: %s", jsonObject.toString());
                multiPointAnalyzer.clearCheckedMarker();
                if (onMarkerClickListener != null) {
                    onMarkerClickListener.onReceive(jsonObject);
                }
                return true;
            }
            return false;
        });

        aMap.setOnPolylineClickListener(polyline -> {
            JSONObject jsonObject = markerAnalyzer.onPolylineClick(polyline);
            if (jsonObject != null) {
                // Stops the map-click handler from resetting the selection if a map click without
                // a polygon hit follows this polyline selection.
                isResetCurrentMarkerInfo = false;
                Timber.d("onPolylineClick: %s", jsonObject.toString());
                multiPointAnalyzer.clearCheckedMarker();
                if (onMarkerClickListener != null) {
                    onMarkerClickListener.onReceive(jsonObject);
                }
            }
        });

        // A point selection clears the marker selection, just as a marker selection clears the
        // checked point.
        aMap.setOnMultiPointClickListener(item -> {
            JSONObject jsonObject = multiPointAnalyzer.onPointClick(item);
            if (jsonObject != null) {
                markerAnalyzer.resetCurrentMarker();
                Timber.d("onPointClick: %s", jsonObject.toString());
                if (onPointClickListener != null) {
                    onPointClickListener.onReceive(jsonObject);
                }
                return true;
            }
            return false;
        });

        // The tapped coordinate is tested against polygons first, and a polygon hit is reported
        // through the marker-click callback. Only a tap that misses every polygon counts as a
        // plain map click.
        aMap.setOnMapClickListener(latLng -> {
            multiPointAnalyzer.clearCheckedMarker();
            JSONObject jsonObject = markerAnalyzer.onPolygonClick(latLng);
            if (jsonObject != null) {
                Timber.d("onMarkerClick: %s", jsonObject.toString());
                if (onMarkerClickListener != null) {
                    onMarkerClickListener.onReceive(jsonObject);
                }
            } else {
                if (isResetCurrentMarkerInfo) {
                    markerAnalyzer.resetCurrentMarker();
                }
                isResetCurrentMarkerInfo = true;
                if (onMapClickListener != null) {
                    onMapClickListener.onReceive(latLng);
                }
            }
        });
    }

    public void setOnMapLoadedListener(ValueCallback<?> onMapLoadedListener) {
        this.onMapLoadedListener = onMapLoadedListener;
    }

    public void setOnZoomChangeFinish(ValueCallback<CameraPosition> onZoomChangeFinish) {
        this.onZoomChangeFinish = onZoomChangeFinish;
    }

    public void setOnMoveChangeFinish(ValueCallback<CameraPosition> onMoveChangeFinish) {
        this.onMoveChangeFinish = onMoveChangeFinish;
    }

    public void setOnMarkerClickListener(ValueCallback<JSONObject> onMarkerClickListener) {
        this.onMarkerClickListener = onMarkerClickListener;
    }

    public void setOnPointClickListener(ValueCallback<JSONObject> onPointClickListener) {
        this.onPointClickListener = onPointClickListener;
    }

    public void setOnMapClickListener(ValueCallback<LatLng> onMapClickListener) {
        this.onMapClickListener = onMapClickListener;
    }

    /**
     * With animate true, requests one high-accuracy fix and drops a marker there. With animate
     * false, it only removes the existing marker and makes no location request.
     */
    public void geolocationCurrent(boolean animate, ValueCallback<Location> aMapLocationCallback) {
        if (animate) {
            if (locationClient == null) {
                try {
                    locationClient = new AMapLocationClient(getContext());
                    // One fresh fix per start: caching is off, the latest fix is preferred, no
                    // address is fetched, mock locations are refused, and there is a 30 s network
                    // timeout.
                    locationClient.setLocationOption(new AMapLocationClientOption()
                            .setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
                            .setLocationCacheEnable(false)
                            .setOnceLocation(true)
                            .setOnceLocationLatest(true)
                            .setNeedAddress(false)
                            .setMockEnable(false)
                            .setHttpTimeOut(30000).setWifiScan(true)
                    );
                } catch (Exception e) {
                    // If the client cannot be created, the call ends here and the callback never
                    // fires.
                    e.printStackTrace();
                    return;
                }
            }
            // The listener is replaced on every call, so a fix is delivered to the callback of the
            // most recent request.
            locationClient.setLocationListener(aMapLocation -> {
                Timber.d("onLocationChanged: %s", aMapLocation.toString());
                // A failed fix places no marker and is not handed on.
                if (aMapLocation.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
                    return;
                }

                // The previous marker is destroyed first, so at most one location marker is on the
                // map.
                if (this.locationMarker != null) {
                    this.locationMarker.destroy();
                }

                // The icon is centred on the fix, and the highest z-index draws it above every
                // other overlay.
                this.locationMarker = aMap.addMarker(new MarkerOptions()
                        .position(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.gaodemap_gps_point))
                        .anchor(0.5f, 0.5f)
                        .zIndex(Integer.MAX_VALUE));

                if (aMapLocationCallback != null) {
                    aMapLocationCallback.onReceive(aMapLocation);
                }
            });
            locationClient.startLocation();
        } else {
            if (locationMarker != null) {
                locationMarker.destroy();
                locationMarker = null;
            }
        }
    }

    /**
     * Reverse-geocodes the camera centre within a 200 m radius and passes the address to the
     * callback asynchronously. If creating the search throws, the callback is never called.
     */
    public void getAddress(ValueCallback<RegeocodeAddress> callback) {
        try {
            GeocodeSearch geocoderSearch = new GeocodeSearch(getContext());
            geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                    Timber.d("onRegeocodeSearched: %s, rCode = %d", regeocodeResult, rCode);
                    if (callback != null) {
                        // A failed search hands on a null address.
                        RegeocodeAddress regeocodeAddress = rCode == AMapException.CODE_AMAP_SUCCESS && regeocodeResult != null
                                ? regeocodeResult.getRegeocodeAddress() : null;
                        callback.onReceive(regeocodeAddress);
                    }
                }

                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
                    Timber.d("onGeocodeSearched: %s, rCode = %d", geocodeResult, rCode);
                }
            });
            // The target is read when the request is made, so panning before the result arrives
            // does not change which place is looked up.
            LatLng latLng = aMap.getCameraPosition().target;
            geocoderSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(latLng.latitude, latLng.longitude), 200.0f, GeocodeSearch.AMAP));
        } catch (AMapException e) {
            e.printStackTrace();
        }
    }

    // 获得当前地图的所有信息
    public CameraPosition getCameraPosition() {
        return aMap.getCameraPosition();
    }

    // 获得当前的地图缩放等级
    public float getZoom() {
        return getCameraPosition().zoom;
    }

    // 获得当前的地图中心点
    public LatLng getLocation() {
        return getCameraPosition().target;
    }

    // 获得当前的地图视角
    public float getTilt() {
        return getCameraPosition().tilt;
    }

    // 获得当前的地图旋转角度
    public float getBearing() {
        return getCameraPosition().bearing;
    }

    // 设置当前的地图缩放等级
    public void setZoom(float zoom) {
        CameraUpdate update = CameraUpdateFactory.zoomTo(zoom);
        // Queued rather than applied at once, so it runs after earlier camera tasks and render
        // jobs have finished.
        executor.execute(new CameraUpdateTask(update));
    }

    // 设置当前的地图中心点
    public void setCenter(double longitude, double latitude) {
        // Arguments arrive as longitude then latitude, while LatLng takes latitude first, hence
        // the swap.
        CameraUpdate update = CameraUpdateFactory.changeLatLng(new LatLng(latitude, longitude));
        executor.execute(new CameraUpdateTask(update));
    }

    // 设置当前的地图缩放等级与中心点
    public void setZoomCenter(float zoom, double longitude, double latitude) {
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom);
        executor.execute(new CameraUpdateTask(update));
    }

    // 设置当前的地图视角
    public void setTilt(float tilt) {
        CameraUpdate update = CameraUpdateFactory.changeTilt(tilt);
        executor.execute(new CameraUpdateTask(update));
    }

    // 设置当前的地图旋转角度
    public void setBearing(float bearing) {
        CameraUpdate update = CameraUpdateFactory.changeBearing(bearing);
        executor.execute(new CameraUpdateTask(update));
    }

    /**
     * The offsets are in dp and are converted to pixels and negated. With density 3 and dx 10, the
     * camera scrolls by -30 px, so the content follows the drag direction.
     */
    public void panBy(float dx, float dy) {
        float density = QMUIDisplayHelper.getDensity(getContext());
        CameraUpdate update = CameraUpdateFactory.scrollBy(-dx * density, -dy * density);
        executor.execute(new CameraUpdateTask(update));
    }

    public void setFitView() {
        // Runs on the worker, so it sees the markers from any render jobs queued before it.
        executor.execute(() -> {
            Set<BaseInfo> baseInfos = markerAnalyzer.getBaseInfos();
            if (!baseInfos.isEmpty()) {
                int count = 0;
                LatLngBounds.Builder builder = LatLngBounds.builder();
                for (BaseInfo baseInfo : baseInfos) {
                    // Only marker entries widen the bounds; other entries are skipped. If none are
                    // markers, the camera is left unchanged.
                    if (baseInfo instanceof BaseMarkerInfo) {
                        Marker marker = ((BaseMarkerInfo) baseInfo).getMarker();
                        LatLng markerPosition = marker.getPosition();
                        builder.include(markerPosition);

                        count++;
                    }
                }

                if (count > 0) {
                    LatLngBounds latLngBounds = builder.build();
                    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(latLngBounds, QMUIDisplayHelper.dp2px(getContext(), 16));
                    // Called directly on the worker thread, so the fit blocks the queue like any
                    // other camera task.
                    new CameraUpdateTask(update).run();
                }
            }
        });
    }

    /**
     * Runs at once and not through the executor, so render jobs still queued may add overlays
     * again after this clear.
     */
    public void clear() {
        aMap.clear(true);
    }

    /**
     * A failing render is printed and swallowed, so the queue keeps running later tasks.
     */
    public void renderMarkers(JSONArray jsonArray) {
        executor.execute(() -> {
            try {
                markerAnalyzer.renderMarkers(jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void renderPoints(String points) {
        executor.execute(() -> {
            try {
                multiPointAnalyzer.renderPoints(points);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void clearPoints() {
        // Queued behind any earlier renderPoints calls, so it clears what those calls render.
        executor.execute(multiPointAnalyzer::clearPoints);
    }

    // 将外部的地图类型编号映射为高德地图类型
    public void setMapType(int id) {
        // Only ids 1, 2 and 4 are mapped to special types; any other id, including 3, selects the
        // normal map.
        switch (id) {
            case 1:
                aMap.setMapType(AMap.MAP_TYPE_NAVI);
                break;
            case 2:
                aMap.setMapType(AMap.MAP_TYPE_NIGHT);
                break;
            case 4:
                aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
                break;
            default:
                aMap.setMapType(AMap.MAP_TYPE_NORMAL);
                break;
        }
    }

    public void renderBuildings(JSONArray buildings) {
        executor.execute(() -> {
            try {
                buildingAnalyzer.renderBuildings(buildings);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Runs one camera animation and holds the worker thread until the SDK reports finish or
     * cancel. The 800 ms wait limit gives the 500 ms animation extra time, so a lost callback
     * cannot block the queue.
     */
    private class CameraUpdateTask implements Runnable, AMap.CancelableCallback {

        private final CameraUpdate cameraUpdate;

        private CameraUpdateTask(CameraUpdate cameraUpdate) {
            this.cameraUpdate = cameraUpdate;
        }

        @Override
        public void run() {
            aMap.animateCamera(cameraUpdate, 500, this);
            try {
                synchronized (this) {
                    this.wait(800);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void onFinish() {
            synchronized (this) {
                // Wakes the worker waiting in run() so the next queued task can start.
                this.notifyAll();
            }
        }

        @Override
        public void onCancel() {
            // A cancelled animation, such as one interrupted by a user gesture, also releases the
            // waiting worker.
            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    /**
     * A single-method callback used for every event and result this view hands to its caller.
     */
    public interface ValueCallback<T> {
        void onReceive(T value);
    }
}
