/*
 * Runs GaodeMapTCRenderPlugin in a launched DaemonActivity and checks the map's state, the answers
 * and the events. exec sends one action with JSON args through AppStart.call, then settle advances
 * the main looper and real time so map work, animations and answers can finish; results(id) lists
 * that call's answers as strings. Map tests call create first, which keeps the create call's id in
 * map, because events later arrive as results of that id and events() extracts them. Taps go
 * through the activity's dispatchTouchEvent, either at raw window points or at a LatLng projected
 * to the screen.
 */
package com.zalrevio.plugin;

import static com.mivania.mingyuanwisdomspace.AppStart.call;
import static com.mivania.mingyuanwisdomspace.AppStart.results;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BuildingOverlayOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MultiPointOverlay;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.Polyline;
import com.mivania.mingyuanwisdomspace.AppStart;
import com.zalrevio.core.activity.DaemonActivity;
import com.zalrevio.libgaodemaptcrender.MapViewImpl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The tests do the host's part: taps, GPS fixes and installed apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GaodeMapPluginTest {
    /**
     * The plugin name every call is routed to.
     */
    private static final String P = "GaodeMapTCRenderPlugin";
    /** Shenzhen's software park, one of the replacement's places. */
    private static final double LNG = 113.95583;
    /**
     * These coordinates are both the camera's start and the GPS fix, so the map centre, the click
     * position and the located position all compare against them.
     */
    private static final double LAT = 22.539702;
    /**
     * A fresh activity from AppStart.launch for each test, so no map or results carry over.
     */
    private DaemonActivity app;
    /**
     * Id of the latest create call; events() reads its results.
     */
    private String map;

    @Before
    public void setUp() throws Exception {
        app = AppStart.launch();
    }

    /** Lets the map lay out, its worker and animations finish, and answers arrive. */
    private static void settle() throws Exception {
        // 40 rounds of 100 ms looper time plus a 15 ms real sleep. The looper time runs animations
        // and posted work, and the sleeps give background threads real time to post back.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(15);
        }
    }

    private String exec(String action, String args) throws Exception {
        String id = call(app, P, action, args);
        settle();
        return id;
    }

    private void create() throws Exception {
        // Zoom 15 sits within the bounds 3 to 19, and later zoom calls are clamped to those
        // bounds.
        map = exec("create", "[{\"position\":[" + LNG + "," + LAT + "],\"zoom\":15,\"minZoomLevel\":3,\"maxZoomLevel\":19}]");
        // A 320x400 region at the window origin, so a tap at its centre (160, 200) hits the camera
        // target.
        exec("setNativeViewRegion", "[{\"x\":0,\"y\":0,\"width\":320,\"height\":400}]");
    }

    private MapViewImpl mapView() {
        return app.findViewById(app.getResources().getIdentifier("map_view", "id", app.getPackageName()));
    }

    private AMap aMap() {
        return mapView().getMap();
    }

    /** The events after the create answer, as "event data". */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (String result : results(map)) {
            // Answers starting with "1 true [2, " carry events. The prefix and the closing bracket
            // are cut, so "1 true [2, {\"event\":\"moveEnd\"}]" gives {"event":"moveEnd"}. The
            // create answer starts with "1 true [1," and is left out.
            if (result.startsWith("1 true [2, ")) {
                events.add(result.substring("1 true [2, ".length(), result.length() - 1));
            }
        }
        return events;
    }

    private void tap(float x, float y) throws Exception {
        // Down and up at one point, 50 ms apart, so the map sees a click.
        long t = SystemClock.uptimeMillis();
        app.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        app.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private void tap(LatLng at) throws Exception {
        // Projects with the current camera and the view size, then adds the view's window offset,
        // because the activity takes window coordinates.
        PointF point = Projection.toScreen(aMap().getCameraPosition(), mapView().getWidth(), mapView().getHeight(), at);
        int[] location = new int[2];
        mapView().getLocationInWindow(location);
        tap(point.x + location[0], point.y + location[1]);
    }

    private String icon(String name, int color) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return "file://" + file.getPath();
    }

    @Test
    public void createDisplayDestroyAndTouchRouting() throws Exception {
        create();
        assertEquals(Collections.singletonList("1 true [1, \"onSuccess\"]"), results(map));
        ViewGroup container = app.findViewById(app.getResources().getIdentifier("map_container", "id", app.getPackageName()));
        // The map view is the first child and the web view the second, so the page is drawn over
        // the map.
        assertEquals(mapView(), container.getChildAt(0));
        assertEquals(AppStart.webView(app).getView(), container.getChildAt(1));
        // A second create with empty options also answers success.
        assertEquals(Collections.singletonList("1 true [1, \"onSuccess\"]"), results(exec("create", "[{}]")));

        exec("display", "[false]");
        assertEquals(View.GONE, mapView().getVisibility());
        exec("display", "[true]");
        assertEquals(View.VISIBLE, mapView().getVisibility());

        // A touch in a web element's region is left to the page (Robolectric's WebView has no size
        // to take it, so the plug-in's answer is checked).
        exec("setWebElementRegions", "[[{\"x\":0,\"y\":0,\"width\":100,\"height\":50}]]");
        long t = SystemClock.uptimeMillis();
        // (20, 20) falls inside the 100x50 web region, and the plugin answers null, leaving the
        // touch to the page; no event follows.
        assertNull(AppStart.webView(app).getPluginManager().getPlugin(P).onMessage("dispatchTouchEvent",
                MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0)));
        assertTrue(events().isEmpty());
        // The centre of the region projects to the camera target, so the mapClick position equals
        // the start coordinates.
        tap(160, 200);
        assertEquals(1, events().size());
        JSONObject click = new JSONObject(events().get(0));
        assertEquals("mapClick", click.getString("event"));
        assertEquals(LNG, click.getJSONArray("position").getDouble(0), 0.001);
        assertEquals(LAT, click.getJSONArray("position").getDouble(1), 0.001);

        exec("destroy", "[]");
        // destroy removes the map view. A new create builds it again, and that call gets its own
        // single success answer.
        assertNull(mapView());
        create();
        assertNotNull(mapView());
        assertEquals(Collections.singletonList("1 true [1, \"onSuccess\"]"), results(map));
    }

    @Test
    public void cameraCallsRunInOrderAndReportEvents() throws Exception {
        create();
        // Plain answers start with "1 false", and the zoom reads back as 15.0.
        assertEquals("1 false 15.0", results(exec("getZoom", "[]")).get(0));
        // The zoom may be given as a string.
        exec("setZoom", "[\"12\"]");
        exec("setCenter", "[[116.397755,39.903179]]");
        // 30 exceeds maxZoomLevel 19, so the camera ends at 19 and zoomChange reports 19.
        exec("setZoomCenter", "[30,[121.499718,31.239703]]");
        assertEquals(19, aMap().getCameraPosition().zoom, 0);
        assertEquals(31.239703, aMap().getCameraPosition().target.latitude, 1e-6);
        exec("setTilt", "[30]");
        exec("setBearing", "[90]");
        assertEquals("1 false 30.0", results(exec("getTilt", "[]")).get(0));
        assertEquals("1 false 90.0", results(exec("getBearing", "[]")).get(0));
        LatLng before = aMap().getCameraPosition().target;
        exec("panBy", "[10,0]");
        // Panning 10 px east moves the camera target.
        assertNotEquals(before, aMap().getCameraPosition().target);
        // The whole event list is compared in order, so the events from these camera calls must
        // keep the sequence of the calls.
        assertEquals(Arrays.asList("{\"event\":\"zoomChange\",\"zoom\":12}", "{\"event\":\"moveEnd\"}",
                "{\"event\":\"zoomChange\",\"zoom\":19}", "{\"event\":\"moveEnd\"}", "{\"event\":\"moveEnd\"}",
                "{\"event\":\"moveEnd\"}"), events());

        // Pairs of plugin map type and the AMap type it must set: 1 to 4, 2 to 3, 4 to 2, and 3 to
        // 1.
        int[][] types = {{1, 4}, {2, 3}, {4, 2}, {3, 1}};
        for (int[] type : types) {
            exec("setMapType", "[" + type[0] + "]");
            assertEquals(type[1], aMap().getMapType());
        }

        exec("renderMarkers", "[[{\"id\":\"a\",\"type\":\"circle\",\"position\":[113.93,22.52],\"title\":\"A\",\"content\":\"\"},"
                + "{\"id\":\"b\",\"type\":\"circle\",\"position\":[113.96,22.54],\"title\":\"B\",\"content\":\"\"}]]");
        // Fit view centres between the two markers: (113.93+113.96)/2 = 113.945 and
        // (22.52+22.54)/2 = 22.53, within the tolerances.
        exec("setFitView", "[]");
        LatLng centre = aMap().getCameraPosition().target;
        assertEquals(113.945, centre.longitude, 0.001);
        assertEquals(22.53, centre.latitude, 0.002);
    }

    private Marker markerAt(double lng, double lat) {
        // Matches by exact position. LatLng takes latitude first, so the longitude and latitude
        // arguments are swapped here.
        for (Marker marker : aMap().getOverlays().get(Marker.class)) {
            if (marker.getPosition().equals(new LatLng(lat, lng))) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void overlaysRenderSelectResetAndDiffById() throws Exception {
        create();
        String blue = icon("blue.png", Color.BLUE);
        String red = icon("red.png", Color.RED);
        // Seven entries: four marker kinds, a polyline, a polygon, and a circle with no position.
        exec("renderMarkers", "[[{\"id\":\"icon\",\"type\":\"icon\",\"position\":[113.950,22.535],\"icon\":\"" + blue + "\",\"selectIcon\":\"" + red + "\"},"
                + "{\"id\":\"text\",\"type\":\"iconText\",\"position\":[113.960,22.535],\"icon\":\"" + blue + "\",\"selectIcon\":\"" + red + "\",\"text\":\"T\"},"
                + "{\"id\":\"circle\",\"type\":\"circle\",\"position\":[113.950,22.545],\"title\":\"C\",\"content\":\"c\"},"
                + "{\"id\":\"bubble\",\"type\":\"bubble\",\"position\":[113.960,22.545],\"title\":\"B\",\"count\":3},"
                + "{\"id\":\"line\",\"type\":\"polyline\",\"path\":[[113.940,22.530],[113.940,22.550]],\"strokeColor\":\"#00FF00\"},"
                + "{\"id\":\"area\",\"type\":\"polygon\",\"path\":[[113.962,22.530],[113.966,22.530],[113.966,22.534]],"
                + "\"fillColor\":\"#0000FF\",\"strokeColor\":\"#800000FF\",\"strokeOpacity\":0.5},"
                + "{\"id\":\"bad\",\"type\":\"circle\"}]]");
        // The entry without a position draws nothing, which leaves four markers.
        assertEquals(4, aMap().getOverlays().get(Marker.class).size());
        Polygon area = aMap().getOverlays().get(Polygon.class).get(0);
        // "#RRGGBB" takes the opacity (fill 0.35 by default); "#AARRGGBB" keeps its own.
        assertEquals(0x590000FF, area.getFillColor());
        assertEquals(0x800000FF, area.getStrokeColor());
        Polyline line = aMap().getOverlays().get(Polyline.class).get(0);

        Marker icon = markerAt(113.950, 22.535);
        tap(icon.getPosition());
        // Once selected, the marker shows the red selectIcon image.
        assertEquals(Color.RED, icon.getIcon().getBitmap().getPixel(15, 15));
        JSONObject layer = new JSONObject(events().get(0));
        assertEquals("layerClick", layer.getString("event"));
        assertEquals("icon", layer.getJSONObject("data").getString("id"));

        // This point lies on the polyline's path at longitude 113.940, between latitudes 22.530
        // and 22.550. The icon goes back to blue and the line takes the 0xFFEB3B3B highlight.
        tap(new LatLng(22.540, 113.940));
        assertEquals(Color.BLUE, icon.getIcon().getBitmap().getPixel(15, 15));
        assertEquals(0xFFEB3B3B, line.getColor());
        // This point is inside the triangle: 0.0035 east and 0.0015 north of its corner at
        // (113.962, 22.530), so below the diagonal. The line returns to green and the area takes
        // the highlight at its 0x59 alpha.
        tap(new LatLng(22.5315, 113.9655));
        assertEquals(0xFF00FF00, line.getColor());
        assertEquals(0x59EB3B3B, area.getFillColor());
        // This point is far from every overlay, so the area's fill resets.
        tap(new LatLng(22.560, 113.980));
        assertEquals(0x590000FF, area.getFillColor());
        List<String> events = events();
        assertEquals("icon", new JSONObject(events.get(0)).getJSONObject("data").getString("id"));
        assertEquals("line", new JSONObject(events.get(1)).getJSONObject("data").getString("id"));
        assertEquals("mapClick", new JSONObject(events.get(2)).getString("event"));
        assertEquals("area", new JSONObject(events.get(3)).getJSONObject("data").getString("id"));
        assertEquals("mapClick", new JSONObject(events.get(4)).getString("event"));

        Marker circle = markerAt(113.950, 22.545);
        // A second render keeps the entry whose id already exists, adds the new one, and drops
        // every id that is absent.
        exec("renderMarkers", "[[{\"id\":\"circle\",\"type\":\"circle\",\"position\":[113.950,22.545],\"title\":\"C\",\"content\":\"c\"},"
                + "{\"id\":\"new\",\"type\":\"circle\",\"position\":[113.955,22.540],\"title\":\"N\",\"content\":\"\"}]]");
        List<Marker> markers = aMap().getOverlays().get(Marker.class);
        assertEquals(2, markers.size());
        // The circle is the same Marker object, not a redrawn copy, and the line and polygon are
        // gone because their ids were not sent.
        assertTrue(markers.contains(circle));
        assertTrue(aMap().getOverlays().get(Polyline.class).isEmpty());
        assertTrue(aMap().getOverlays().get(Polygon.class).isEmpty());
    }

    @Test
    public void massPointsFromAFile() throws Exception {
        create();
        File points = new File(app.getFilesDir(), "points.json");
        // One group with an icon, a selected icon and two points with numeric ids, written to the
        // files dir.
        Files.write(points.toPath(), ("[{\"icon\":\"" + icon("p.png", Color.GREEN) + "\",\"selectIcon\":\"" + icon("s.png", Color.RED)
                + "\",\"points\":[{\"id\":7,\"point\":[113.955,22.538]},{\"id\":8,\"point\":[113.958,22.538]}]}]").getBytes("UTF-8"));
        // The file is named relative to the files dir.
        exec("renderPoints", "[\"points.json\"]");
        assertEquals(2, aMap().getOverlays().get(MultiPointOverlay.class).get(0).getItems().size());
        tap(new LatLng(22.538, 113.955));
        JSONObject click = new JSONObject(events().get(0));
        assertEquals("pointClick", click.getString("event"));
        assertEquals(7, click.getJSONObject("data").getInt("id"));
        // The tapped point gets a marker at its position, and clearPoints then removes the point
        // overlay.
        assertNotNull(markerAt(113.955, 22.538));
        exec("clearPoints", "[]");
        assertTrue(aMap().getOverlays().get(MultiPointOverlay.class).isEmpty());
    }

    @Test
    public void buildingsReplaceEachOtherAndSkipBadEntries() throws Exception {
        create();
        // The second entry has a bad colour and an empty path and is skipped, so the valid entry
        // is the one read at index 1.
        exec("renderBuildings", "[[{\"sideColor\":\"#FF0000\",\"topColor\":\"#00FF00\",\"path\":[[113.95,22.53],[113.951,22.53],[113.951,22.531]]},"
                + "{\"sideColor\":\"nope\",\"topColor\":\"#00FF00\",\"path\":[]}]]");
        List<BuildingOverlayOptions> drawn = aMap().getOverlays().getBuildingOverlay().getAllOptions();
        assertEquals(2, drawn.size());
        assertEquals(Color.RED, drawn.get(1).getBuildingSideColor());
        assertEquals(3, drawn.get(1).getBuildingLatlngs().size());
        // A new render replaces the previous buildings. The list read earlier still holds two
        // options and now shows blue, so a one-point path is drawn.
        exec("renderBuildings", "[[{\"sideColor\":\"#0000FF\",\"topColor\":\"#0000FF\",\"path\":[[113.95,22.53]]}]]");
        assertEquals(2, drawn.size());
        assertEquals(Color.BLUE, drawn.get(1).getBuildingSideColor());
    }

    private void gpsFix(boolean on) {
        // Turns the GPS provider on or off and sets the last known fix at the start coordinates
        // with altitude 12, or clears it.
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setAltitude(12);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, on ? fix : null);
    }

    @Test
    public void locationGpsAndCity() throws Exception {
        gpsFix(true);
        // "high" uses the GPS fix and answers its coordinates, its altitude and the address of the
        // nearby place.
        JSONObject high = new JSONObject(results(exec("getCurrentPosition", "[\"high\"]")).get(0).substring("1 false ".length()));
        assertEquals(LAT, high.getDouble("latitude"), 1e-9);
        assertEquals(12, high.getDouble("altitude"), 1e-9);
        assertEquals("广东省深圳市南山区粤海街道科苑南路3099号", high.getString("address"));
        assertEquals("深圳市", high.getJSONObject("addressDetail").getString("city"));
        // "middle" answers error 13 even with this fix in place, while "low" answers a position
        // object.
        assertEquals("9 false {\"code\":13,\"message\":\"定位失败，GPS和网络定位都没有得到位置\"}",
                results(exec("getCurrentPosition", "[\"middle\"]")).get(0));
        assertTrue(results(exec("getCurrentPosition", "[\"low\"]")).get(0).startsWith("1 false {"));
        assertEquals("1 false true", results(exec("isGpsOpen", "[]")).get(0));

        create();
        // After create, getCity answers the district and longitude for the camera centre.
        JSONObject city = new JSONObject(results(exec("getCity", "[]")).get(0).substring("1 false ".length()));
        assertEquals("南山区", city.getString("district"));
        assertEquals(LNG, city.getDouble("longitude"), 1e-9);
        // A centre far from every place still has its city.
        exec("setCenter", "[[113.97,22.545]]");
        assertEquals("深圳市", new JSONObject(results(exec("getCity", "[]")).get(0).substring("1 false ".length())).getString("city"));
        // true places a marker at the fix and answers its position; false removes the marker.
        String here = exec("geolocationCurrent", "[true]");
        assertEquals("1 false {\"longitude\":" + LNG + ",\"latitude\":" + LAT + "}", results(here).get(0));
        assertNotNull(markerAt(LNG, LAT));
        exec("geolocationCurrent", "[false]");
        assertNull(markerAt(LNG, LAT));
        // A failed fix places no marker and answers no position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // Without a fix there is no answer at all, so the results are empty.
        assertTrue(results(exec("geolocationCurrent", "[true]")).isEmpty());
        assertTrue(aMap().getOverlays().get(Marker.class).isEmpty());
        // Without a network the address lookups fail.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("9 false {\"code\":999,\"message\":\"逆地理编码错误\"}", results(exec("getCity", "[]")).get(0));
        assertEquals("9 false {\"code\":999,\"message\":\"逆地理编码错误\"}", results(exec("reGeocode", "[[113.9559,22.5398]]")).get(0));

        // With GPS off, isGpsOpen answers false and openGps starts the location settings screen.
        gpsFix(false);
        assertEquals("1 false false", results(exec("isGpsOpen", "[]")).get(0));
        exec("openGps", "[]");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void searchPOIWithCityPagesAndClamps() throws Exception {
        // City given by name: three stations, the first one in 龙华区.
        String all = results(exec("searchPOI", "[{\"keywords\":\"火车站\",\"city\":\"深圳\"}]")).get(0);
        assertTrue(all, all.startsWith("1 false [{\"district\":\"龙华区\""));
        assertEquals(3, new org.json.JSONArray(all.substring("1 false ".length())).length());
        // City given by its code with cityLimit; offset 0 and page 1 still yield exactly one
        // result.
        String limited = results(exec("searchPOI", "[{\"keywords\":\"火车站\",\"city\":\"0755\",\"cityLimit\":true,\"offset\":0,\"page\":1}]")).get(0);
        org.json.JSONArray one = new org.json.JSONArray(limited.substring("1 false ".length()));
        assertEquals(1, one.length());
        assertEquals("深圳北站", one.getJSONObject(0).getString("name"));
        assertEquals(114.029254, one.getJSONObject(0).getJSONObject("location").getDouble("longitude"), 1e-9);
        // Search by type code at one result per page; page 2 gives the second match.
        String page2 = results(exec("searchPOI", "[{\"types\":\"0601\",\"offset\":1,\"page\":2}]")).get(0);
        assertEquals("海岸城购物中心", new org.json.JSONArray(page2.substring("1 false ".length())).getJSONObject(0).getString("name"));
        // An unmatched keyword is answered 999.
        assertEquals("9 false {\"code\":999,\"message\":\"未能搜索到结果\"}",
                results(exec("searchPOI", "[{\"keywords\":\"火星\"}]")).get(0));
    }

    @Test
    public void reverseGeocoding() throws Exception {
        JSONObject address = new JSONObject(results(exec("reGeocode", "[[113.9559,22.5398]]")).get(0).substring("1 false ".length()));
        assertEquals("广东省深圳市南山区粤海街道科苑南路3099号", address.getString("formattedAddress"));
        JSONObject component = address.getJSONObject("addressComponent");
        assertEquals("440305", component.getString("adcode"));
        assertEquals("科苑南路", component.getJSONObject("streetNumber").getString("street"));
        assertEquals("西南", component.getJSONObject("streetNumber").getString("direction"));
        assertEquals("科技园", component.getJSONArray("businessAreas").getJSONObject(0).getString("name"));
        // 1.5 km from the nearest place: its district, and nothing of its street.
        JSONObject far = new JSONObject(results(exec("reGeocode", "[[113.97,22.545]]")).get(0).substring("1 false ".length()));
        assertEquals("广东省深圳市南山区", far.getString("formattedAddress"));
        assertEquals("440305", far.getJSONObject("addressComponent").getString("adcode"));
        assertEquals(0, far.getJSONObject("addressComponent").getJSONObject("streetNumber").length());
        assertEquals(0, far.getJSONObject("addressComponent").getJSONArray("businessAreas").length());
        // A position with only one number, or no position at all, is answered 1001.
        assertEquals("9 false {\"code\":1001,\"message\":\"position入参错误\"}", results(exec("reGeocode", "[[113.9]]")).get(0));
        assertEquals("9 false {\"code\":1001,\"message\":\"position入参错误\"}", results(exec("reGeocode", "[]")).get(0));
    }

    @Test
    public void otherMapApps() throws Exception {
        // Installs both packages so the plugin finds them present.
        for (String pkg : new String[]{"com.tencent.map", "com.autonavi.minimap"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // The answer lists amap before tencentmap, not in install order.
        assertEquals("1 false [\"amap\",\"tencentmap\"]", results(exec("getMapApps", "[]")).get(0));
        // openMap answers "OK" and starts an activity whose data is the given uri.
        assertEquals("1 false \"OK\"", results(exec("openMap", "[\"androidamap://viewMap?lat=22.5&lon=113.9\"]")).get(0));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("androidamap://viewMap?lat=22.5&lon=113.9", opened.getDataString());
        // An empty uri is refused with 1001.
        assertEquals("9 false {\"code\":1001,\"message\":\"uri不能为空\"}", results(exec("openMap", "[\"\"]")).get(0));
        // checkActivities(true) makes starting an unresolvable intent throw, so the nomap uri is
        // answered 999.
        shadowOf(app.getApplication()).checkActivities(true);
        assertTrue(results(exec("openMap", "[\"nomap://x\"]")).get(0).startsWith("9 false {\"code\":999,"));
    }
}
