/*
 * Draws large point sets from a JSON file as AMap multi-point overlays, one overlay per group, and
 * shows a single separate marker for the tapped point. renderPoints reads the file and builds one
 * MultiPointItem per point, each with an ExtraInfo holding the point's JSON and the group's select
 * bitmap. It keeps the overlays so that clearPoints can destroy them. onPointClick uses the
 * ExtraInfo to place the select marker, which clearCheckedMarker removes. renderPoints adds to the
 * existing overlays, so replacing the points needs clearPoints first.
 */
package com.zalrevio.libgaodemaptcrender;

import android.content.Context;
import android.graphics.Bitmap;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MultiPointItem;
import com.amap.api.maps.model.MultiPointOverlay;
import com.amap.api.maps.model.MultiPointOverlayOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiPointAnalyzer {

    private final AMap aMap;
    private final Context context;
    private final MapCompat mapCompat;
    private final List<MultiPointOverlay> multiPointOverlays = new ArrayList<>();
    private Marker checkedMarker;

    public MultiPointAnalyzer(Context context, AMap aMap, MapCompat mapCompat) {
        this.context = context;
        this.aMap = aMap;
        this.mapCompat = mapCompat;
    }

    public void destroy() {
        clearPoints();
        clearCheckedMarker();
    }

    /**
     * Joins the lines with nothing between them, because readLine drops line ends; JSON whitespace
     * that was only a line break disappears. Decodes with the platform default charset.
     */
    private String readFile(File file) throws Exception {
        //加载文件内容
        try (InputStreamReader isr = new InputStreamReader(new FileInputStream(file));
             BufferedReader reader = new BufferedReader(isr)) {
            StringBuilder builder = new StringBuilder();
            String str;
            while ((str = reader.readLine()) != null) {
                builder.append(str);
            }
            return builder.toString();
        }
    }

    /**
     * 渲染标记点
     * @param path 文件路径
     */
    public void renderPoints(String path) throws Exception {
        File file = new File(path);
        // A missing path or a directory returns without drawing. Bad JSON at the top level throws
        // to the caller, while a bad group below it is skipped whole, including all its points.
        if (!file.exists() || !file.isFile()) return;

        String jsonStr = readFile(file);
        JSONArray jsonArray = new JSONArray(jsonStr);

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String iconUrl = jsonObject.getString("icon");
                String selectIconUrl = jsonObject.getString("selectIcon");

                JSONArray pointJsonArray = jsonObject.getJSONArray("points");
                List<MultiPointItem> items = new ArrayList<>();
                for (int j = 0; j < pointJsonArray.length(); j++) {
                    JSONObject pointObject = pointJsonArray.getJSONObject(j);

                    JSONArray pointArray = pointObject.getJSONArray("point");
                    MultiPointItem item = new MultiPointItem(MapTools.jsonArrayToLatLng(pointArray));
                    // urlToBitmap is called for every point with the same select URL.
                    item.setObject(new ExtraInfo(pointObject, mapCompat.urlToBitmap(context, selectIconUrl)));
                    items.add(item);
                }

                MultiPointOverlayOptions options = new MultiPointOverlayOptions()
                        .anchor(0.5f, 0.5f);
                options.icon(BitmapDescriptorFactory.fromBitmap(mapCompat.urlToBitmap(context, iconUrl)));
                options.setMultiPointItems(items);

                multiPointOverlays.add(aMap.addMultiPointOverlay(options));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns the point's JSON and marks the point with its group's select icon; items not built
     * by renderPoints yield null.
     */
    public JSONObject onPointClick(MultiPointItem item) {
        if (item.getObject() instanceof ExtraInfo) {
            ExtraInfo extra = (ExtraInfo) item.getObject();
            JSONObject data = extra.data;
            Bitmap bitmap = extra.selectIcon;

            // Markers are compared by position, so tapping the marked point, or another item at
            // the same coordinates, returns its data without adding a second marker.
            if (null != checkedMarker && checkedMarker.getPosition().equals(item.getLatLng())) {
                return data;
            }

            clearCheckedMarker();
            checkedMarker = aMap.addMarker(new MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .position(item.getLatLng())
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

            return data;
        }

        return null;
    }

    public void clearPoints() {
        for (MultiPointOverlay multiPointOverlay : multiPointOverlays) {
            multiPointOverlay.destroy();
        }
        multiPointOverlays.clear();
    }

    public void clearCheckedMarker() {
        if (null != checkedMarker) {
            checkedMarker.destroy();
        }
        checkedMarker = null;
    }

    private static class ExtraInfo {
        private final JSONObject data;
        private final Bitmap selectIcon;

        public ExtraInfo(JSONObject data, Bitmap selectIcon) {
            this.data = data;
            this.selectIcon = selectIcon;
        }
    }
}
