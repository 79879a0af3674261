/*
 * Stand-in for the AMap map SDK (its served jars need Android native libraries; the map is a
 * renderer): a plain stand-in that keeps the map's state, with only the members that the app calls.
 */
package com.amap.api.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BuildingOverlay;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MultiPointItem;
import com.amap.api.maps.model.MultiPointOverlay;
import com.amap.api.maps.model.MultiPointOverlayOptions;
import com.amap.api.maps.model.Overlays;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.List;

/**
 * The map of a MapView: its camera, zoom limits, type and overlays. Camera changes run on the
 * main thread; a tap that reaches the view is reported as AMap does: on the first marker or
 * multi-point item under it, or else on the polyline under it and the map.
 */
public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_NIGHT = 3;
    public static final int MAP_TYPE_NAVI = 4;

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnMultiPointClickListener {
        boolean onPointClick(MultiPointItem item);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView view;
    private final Overlays overlays = new Overlays();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile CameraPosition camera;
    private float minZoom = 3;
    private float maxZoom = 20;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean showBuildings = true;
    private OnMapLoadedListener mapLoadedListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnMultiPointClickListener multiPointClickListener;
    private OnMapClickListener mapClickListener;

    AMap(MapView view, CameraPosition camera) {
        this.view = view;
        this.camera = camera != null ? camera : CameraPosition.builder().build();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    private CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        float bearing = ((position.bearing % 360) + 360) % 360;
        return new CameraPosition(position.target, zoom, position.tilt, bearing);
    }

    /**
     * Applies the change on the main thread: onCameraChange from where the camera was, then, once
     * the animation's time has passed, onCameraChangeFinish and the callback's onFinish.
     */
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        // Unlike AMap, which moves the camera over the duration and reports onCameraChange along
        // the way, this stub sets the end camera in one step: it reports onCameraChange once, with
        // the start position, and after durationMs reports the finish; onCancel is never called
        // here.
        main.post(() -> {
            CameraPosition start = camera;
            CameraPosition end = clamp(update.change.apply(start, view.getWidth(), view.getHeight()));
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(start);
            }
            camera = end;
            main.postDelayed(() -> {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChangeFinish(end);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }, durationMs);
        });
    }

    public void setMinZoomLevel(float zoom) {
        minZoom = zoom;
        camera = clamp(camera);
    }

    public void setMaxZoomLevel(float zoom) {
        maxZoom = zoom;
        camera = clamp(camera);
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * The flag is only stored and never read here, and the stub draws no buildings.
     */
    public void showBuildings(boolean show) {
        showBuildings = show;
    }

    public Marker addMarker(MarkerOptions options) {
        return overlays.addMarker(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return overlays.addPolyline(options);
    }

    public Polygon addPolygon(PolygonOptions options) {
        return overlays.addPolygon(options);
    }

    public MultiPointOverlay addMultiPointOverlay(MultiPointOverlayOptions options) {
        return overlays.addMultiPointOverlay(options);
    }

    public BuildingOverlay addBuildingOverlay() {
        return overlays.addBuildingOverlay();
    }

    /** What the map shows. */
    public Overlays getOverlays() {
        return overlays;
    }

    /**
     * The argument is ignored here and every overlay is removed, while AMap keeps the my-location
     * overlay when it is true.
     */
    public void clear(boolean isKeepMyLocationOverlay) {
        overlays.clear();
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    public void setOnMultiPointClickListener(OnMultiPointClickListener listener) {
        multiPointClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    void loaded() {
        if (mapLoadedListener != null) {
            mapLoadedListener.onMapLoaded();
        }
    }

    private PointF screen(LatLng latLng) {
        return Projection.toScreen(camera, view.getWidth(), view.getHeight(), latLng);
    }

    private static boolean hits(PointF at, BitmapDescriptor icon, float anchorU, float anchorV, float x, float y) {
        if (icon == null) {
            return false;
        }
        float left = at.x - anchorU * icon.getWidth();
        float top = at.y - anchorV * icon.getHeight();
        return x >= left && x <= left + icon.getWidth() && y >= top && y <= top + icon.getHeight();
    }

    private static float distanceToSegment(PointF a, PointF b, float x, float y) {
        float dx = b.x - a.x;
        float dy = b.y - a.y;
        float length = dx * dx + dy * dy;
        float t = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.x) * dx + (y - a.y) * dy) / length));
        return (float) Math.hypot(x - (a.x + t * dx), y - (a.y + t * dy));
    }

    private Polyline polylineAt(float x, float y, float slop) {
        for (Polyline polyline : overlays.get(Polyline.class)) {
            List<LatLng> points = polyline.getPoints();
            for (int i = 1; i < points.size(); i++) {
                if (distanceToSegment(screen(points.get(i - 1)), screen(points.get(i)), x, y) <= Math.max(slop, polyline.getWidth() / 2)) {
                    return polyline;
                }
            }
        }
        return null;
    }

    void tap(float x, float y, float slop) {
        List<Marker> markers = overlays.get(Marker.class);
        markers.sort((a, b) -> Float.compare(b.getZIndex(), a.getZIndex()));
        for (Marker marker : markers) {
            if (hits(screen(marker.getPosition()), marker.getIcon(), marker.getAnchorU(), marker.getAnchorV(), x, y)
                    && markerClickListener != null) {
                markerClickListener.onMarkerClick(marker);
                return;
            }
        }
        for (MultiPointOverlay overlay : overlays.get(MultiPointOverlay.class)) {
            for (MultiPointItem item : overlay.getItems()) {
                if (hits(screen(item.getLatLng()), overlay.getIcon(), overlay.getAnchorU(), overlay.getAnchorV(), x, y)
                        && multiPointClickListener != null && multiPointClickListener.onPointClick(item)) {
                    return;
                }
            }
        }
        Polyline polyline = polylineAt(x, y, slop);
        if (polyline != null && polylineClickListener != null) {
            // A polyline's tap is also the map's: the map click follows.
            polylineClickListener.onPolylineClick(polyline);
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(Projection.fromScreen(camera, view.getWidth(), view.getHeight(), x, y));
        }
    }
}
