/*
 * Keeps the AMap overlays in step with a JSON array of marker, polyline and polygon entries, and
 * tracks which one is selected. renderMarkers compares the incoming entries with curBaseInfos and
 * removes the ones that vanished. It then builds typed infos for new entries through the add*
 * parsers and toArgbColor, and draws them nearest the camera centre first. The click handlers look
 * up the tapped object in curBaseInfos, call resetCurrentMarker to restore the previous
 * selection's normal look, restyle the hit and store it in curInfo. Rendering and clicks share the
 * set and curInfo, so a click only finds objects drawn by an earlier renderMarkers.
 */
package com.zalrevio.libgaodemaptcrender;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.zalrevio.libgaodemaptcrender.bean.BaseInfo;
import com.zalrevio.libgaodemaptcrender.bean.BaseMarkerInfo;
import com.zalrevio.libgaodemaptcrender.bean.BubbleMarkerInfo;
import com.zalrevio.libgaodemaptcrender.bean.CircleMarkerInfo;
import com.zalrevio.libgaodemaptcrender.bean.IconMarkerInfo;
import com.zalrevio.libgaodemaptcrender.bean.IconTextMarkerInfo;
import com.zalrevio.libgaodemaptcrender.bean.PolygonInfo;
import com.zalrevio.libgaodemaptcrender.bean.PolylineInfo;
import com.zalrevio.libgaodemaptcrender.marker.BubbleMarker;
import com.zalrevio.libgaodemaptcrender.marker.CircleMarker;
import com.zalrevio.libgaodemaptcrender.marker.IconMarker;
import com.zalrevio.libgaodemaptcrender.marker.IconTextMarker;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MarkerAnalyzer {

    /**
     * Default select color for bubbles, polylines and polygons when an entry gives none. It is a
     * 7-character "#RRGGBB" value, so toArgbColor prefixes it with the entry's opacity.
     */
    private static final String DEF_SELECT_COLOR = "#EB3B3B";

    /**
     * Infos currently drawn on the map, each holding its own Marker, Polyline or Polygon.
     * Membership and the comparison in renderMarkers rely on BaseInfo's equals and hashCode.
     */
    private final Set<BaseInfo> curBaseInfos = new HashSet<>();
    private BaseInfo curInfo; // 当前选中的标记，包括标记点、折线、区域
    /**
     * Multiplied into stroke weights, so the JSON gives them in dp; for example, strokeWeight 4 at
     * density 3 draws 12 px.
     */
    private final float density;
    private final AMap aMap;
    private final Context context;
    private final MapCompat mapCompat;

    public MarkerAnalyzer(Context context, AMap aMap, MapCompat mapCompat) {
        this.context = context;
        this.aMap = aMap;
        this.mapCompat = mapCompat;
        density = QMUIDisplayHelper.getDensity(context);
    }

    /**
     * Clears every overlay on the map and swallows any exception; curBaseInfos and curInfo are
     * left as they are.
     */
    public void destroy() {
        try {
            aMap.clear(true);
        } catch (Exception e) {
        }
    }

    /**
     * 获取当前正在显示中的标记信息
     */
    public Set<BaseInfo> getBaseInfos() {
        // Returns the live set, not a copy, so callers see later renders, and any change they make
        // alters what renderMarkers compares against.
        return curBaseInfos;
    }

    /**
     * 渲染标记
     */
    public void renderMarkers(JSONArray jsonArray) {

        // Parse every entry into a plain BaseInfo. An entry that is not an object or lacks "type"
        // throws JSONException and is skipped.
        Set<BaseInfo> baseInfos = new HashSet<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                BaseInfo baseInfo = new BaseInfo();
                // A missing id gets a fresh random UUID on each call, so two renders never give
                // such an entry the same id.
                baseInfo.setId(jsonObject.optString("id", UUID.randomUUID().toString()));
                baseInfo.setType(jsonObject.getString("type"));
                // The raw object is kept so that the typed parsers can read their own keys and the
                // click handlers can hand it back to the caller.
                baseInfo.setOriginal(jsonObject);
                // 暂存，下一步整理去留
                baseInfos.add(baseInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The items present both before and now. These are the existing instances, which still own
        // their map objects.
        Set<BaseInfo> kept = new HashSet<>(curBaseInfos);
        // retainAll keeps elements of the copy, so kept holds the old instances; a new entry that
        // compares equal but carries changed data is not parsed again or redrawn.
        kept.retainAll(baseInfos);

        // After these two removals, curBaseInfos holds only entries that vanished and baseInfos
        // only entries that are new. Example: current {a, b} and incoming {b, c} give kept {b},
        // remove {a}, add {c}.
        curBaseInfos.removeAll(kept);
        baseInfos.removeAll(kept);

        Timber.d("remove [%d], add [%d]", curBaseInfos.size(), baseInfos.size());

        List<BaseInfo> infoList = new ArrayList<>();
        for (BaseInfo info : baseInfos) {
            try {
                // Turn each new entry into its typed info. An unknown type is silently ignored. A
                // missing required key or a failed icon load skips just that entry.
                switch (info.getType()) {
                    case "icon":
                        addIconMarker(infoList, info);
                        break;
                    case "iconText":
                        addIconTextMarker(infoList, info);
                        break;
                    case "circle":
                        addCircleMarker(infoList, info);
                        break;
                    case "bubble":
                        addBubbleMarker(infoList, info);
                        break;
                    case "polyline":
                        addPolyline(infoList, info);
                        break;
                    case "polygon":
                        addPolygon(infoList, info);
                        break;
                }
            } catch (Exception e) {
                // A failed entry is left out of infoList and so out of curBaseInfos; the next
                // render sees it as new again and retries it.
                e.printStackTrace();
            }
        }

        Timber.d("marker count: %d", infoList.size());

        // 清除已经消失的图标
        for (Iterator<BaseInfo> iterator = curBaseInfos.iterator (); iterator.hasNext ();) {
            BaseInfo info = iterator.next();
            // Removes the info's map object. A vanished selection is also dropped from curInfo, so
            // later resets don't touch a removed object.
            info.remove();
            iterator.remove();
            if (info == curInfo) curInfo = null;
        }

        // Add items nearest the camera centre first. The camera target is read inside the
        // comparator, once per comparison.
        Collections.sort(infoList, (a, b) -> {
            LatLng center = aMap.getCameraPosition().target;
            float f1 = AMapUtils.calculateLineDistance(center, a.comparePosition());
            float f2 = AMapUtils.calculateLineDistance(center, b.comparePosition());
            return Float.compare(f1, f2);
        });

        // Create the map objects. A marker info whose view stays null gets no Marker.
        for (BaseInfo info : infoList) {
            if (info instanceof BaseMarkerInfo) {
                View view = null;
                if (info instanceof IconMarkerInfo) {
                    IconMarkerInfo iconMarkerInfo = (IconMarkerInfo) info;
                    view = IconMarker.newIconMarker(context, iconMarkerInfo.getIcon());
                } else if (info instanceof IconTextMarkerInfo) {
                    IconTextMarkerInfo iconTextMarkerInfo = (IconTextMarkerInfo) info;
                    view = IconTextMarker.newIconTextMarker(context, iconTextMarkerInfo.getIcon(), iconTextMarkerInfo.getText());
                } else if (info instanceof CircleMarkerInfo) {
                    CircleMarkerInfo circleMarkerInfo = (CircleMarkerInfo) info;
                    view = CircleMarker.newCircleMarker(context, circleMarkerInfo.getTitle(), circleMarkerInfo.getContent(),
                            circleMarkerInfo.getTextColor(), circleMarkerInfo.getBgColor());
                } else if (info instanceof BubbleMarkerInfo) {
                    BubbleMarkerInfo bubbleMarkerInfo = (BubbleMarkerInfo) info;
                    // Bubbles are drawn here without their select color; onMarkerClick passes that
                    // color when the bubble is selected.
                    view = BubbleMarker.newBubbleMarker(context, bubbleMarkerInfo.getTitle(), bubbleMarkerInfo.getCount());
                }

                if (view != null) {
                    // The anchor centres the view's bitmap on the coordinate.
                    MarkerOptions markerOptions = new MarkerOptions()
                            .anchor(0.5f, 0.5f)
                            .position(((BaseMarkerInfo) info).getPosition())
                            .icon(BitmapDescriptorFactory.fromView(view))
                            ;
                    ((BaseMarkerInfo) info).setMarker(aMap.addMarker(markerOptions));
                }

            } else if (info instanceof PolylineInfo) {
                PolylineInfo polylineInfo = (PolylineInfo) info;
                // Width and color come from addPolyline, already in pixels and ARGB.
                PolylineOptions polylineOptions = new PolylineOptions()
                        .add(polylineInfo.getPath())
                        .width((float) polylineInfo.getStrokeWeight())
                        .color(polylineInfo.getStrokeColor())
                        ;

                // Keeping the Polyline lets onPolylineClick match the tapped object and recolor
                // it.
                polylineInfo.setPolyline(aMap.addPolyline(polylineOptions));
            } else if (info instanceof PolygonInfo) {
                PolygonInfo polygonInfo = (PolygonInfo) info;

                PolygonOptions polygonOptions = new PolygonOptions()
                        .add(polygonInfo.getPath())
                        .fillColor(polygonInfo.getFillColor())
                        .strokeWidth((float) polygonInfo.getStrokeWeight())
                        .strokeColor(polygonInfo.getStrokeColor())
                        ;

                // Keeping the Polygon lets onPolygonClick test positions with contains and restyle
                // it.
                polygonInfo.setPolygon(aMap.addPolygon(polygonOptions));
            }
        }

        // The new curBaseInfos is the survivors plus what this call built. Vanished entries were
        // removed above, so the set matches what is on the map.
        curBaseInfos.addAll(kept);
        curBaseInfos.addAll(infoList);
    }

    /**
     * Builds an IconMarkerInfo from position, icon and selectIcon, all required; a missing key
     * throws and renderMarkers skips the entry. Both bitmaps are loaded now, so a click can swap
     * icons without another load.
     */
    private void addIconMarker(List<BaseInfo> addedInfos, BaseInfo info) throws Exception {
        JSONObject data = info.getOriginal();

        IconMarkerInfo iconMarkerInfo = new IconMarkerInfo();
        iconMarkerInfo.setPosition(MapTools.jsonArrayToLatLng(data.getJSONArray("position")));
        iconMarkerInfo.setIcon(mapCompat.urlToBitmap(context, data.getString("icon")));
        iconMarkerInfo.setSelectIcon(mapCompat.urlToBitmap(context, data.getString("selectIcon")));
        copy(info, iconMarkerInfo);
        addedInfos.add(iconMarkerInfo);
    }

    /**
     * Same as addIconMarker, plus a required text that is passed to the view together with the
     * icon.
     */
    private void addIconTextMarker(List<BaseInfo> addedInfos, BaseInfo info) throws Exception {
        JSONObject data = info.getOriginal();

        IconTextMarkerInfo iconTextMarkerInfo = new IconTextMarkerInfo();
        iconTextMarkerInfo.setPosition(MapTools.jsonArrayToLatLng(data.getJSONArray("position")));
        iconTextMarkerInfo.setIcon(mapCompat.urlToBitmap(context, data.getString("icon")));
        iconTextMarkerInfo.setSelectIcon(mapCompat.urlToBitmap(context, data.getString("selectIcon")));
        iconTextMarkerInfo.setText(data.getString("text"));
        copy(info, iconTextMarkerInfo);
        addedInfos.add(iconTextMarkerInfo);
    }

    /**
     * Title and content are required. The text color defaults to "#FFFFFF" at full opacity, and
     * the background to "#0D86FF" at opacity 0.9, which toArgbColor turns into 0xE50D86FF.
     */
    private void addCircleMarker(List<BaseInfo> addedInfos, BaseInfo info) throws Exception {
        JSONObject data = info.getOriginal();

        CircleMarkerInfo circleMarkerInfo = new CircleMarkerInfo();
        circleMarkerInfo.setPosition(MapTools.jsonArrayToLatLng(data.getJSONArray("position")));
        circleMarkerInfo.setTitle(data.getString("title"));
        circleMarkerInfo.setContent(data.getString("content"));
        circleMarkerInfo.setTextColor(toArgbColor(data.optString("textColor", "#FFFFFF"), 1.));
        circleMarkerInfo.setBgColor(toArgbColor(data.optString("color", "#0D86FF"), data.optDouble("opacity", 0.9)));
        copy(info, circleMarkerInfo);
        addedInfos.add(circleMarkerInfo);
    }

    /**
     * count must be an integer. The opacity applies only to the select color; with neither
     * selectColor nor opacity given, the result is 0xE5EB3B3B.
     */
    private void addBubbleMarker(List<BaseInfo> addedInfos, BaseInfo info) throws Exception {
        JSONObject data = info.getOriginal();

        BubbleMarkerInfo bubbleMarkerInfo = new BubbleMarkerInfo();
        bubbleMarkerInfo.setPosition(MapTools.jsonArrayToLatLng(data.getJSONArray("position")));
        bubbleMarkerInfo.setTitle(data.getString("title"));
        bubbleMarkerInfo.setCount(data.getInt("count"));
        bubbleMarkerInfo.setSelectColor(toArgbColor(data.optString("selectColor", DEF_SELECT_COLOR), data.optDouble("opacity", 0.9)));
        copy(info, bubbleMarkerInfo);
        addedInfos.add(bubbleMarkerInfo);
    }

    /**
     * strokeColor and path are required. The same strokeOpacity is applied to both the normal and
     * the select color, so a selected line keeps its transparency.
     */
    private void addPolyline(List<BaseInfo> addedInfos, BaseInfo info) throws Exception {
        JSONObject data = info.getOriginal();

        PolylineInfo polylineInfo = new PolylineInfo();
        double strokeOpacity = data.optDouble("strokeOpacity", 1.);
        polylineInfo.setStrokeColor(toArgbColor(data.getString("strokeColor"), strokeOpacity));
        polylineInfo.setSelectStrokeColor(toArgbColor(data.optString("selectStrokeColor", DEF_SELECT_COLOR), strokeOpacity));
        polylineInfo.setStrokeWeight(data.optDouble("strokeWeight", 4.0) * density);

        JSONArray pathJSonArray = data.getJSONArray("path");
        // Each path element must itself be an array that MapTools.jsonArrayToLatLng can read; the
        // first bad element throws and the whole line is skipped.
        LatLng[] path = new LatLng[pathJSonArray.length()];
        for (int m = 0; m < pathJSonArray.length() ; m++) {
            path[m] = MapTools.jsonArrayToLatLng(pathJSonArray.getJSONArray(m));
        }
        polylineInfo.setPath(path);
        copy(info, polylineInfo);
        addedInfos.add(polylineInfo);
    }

    /**
     * Like addPolyline, with a required fillColor whose opacity defaults to 0.35. For example,
     * "#00FF00" becomes 0x5900FF00, because 0.35 × 255 = 89.25, truncated to 89 = 0x59.
     */
    private void addPolygon(List<BaseInfo> addedInfos, BaseInfo info) throws Exception {
        JSONObject data = info.getOriginal();

        PolygonInfo polygonInfo = new PolygonInfo();
        double fillOpacity = data.optDouble("fillOpacity", 0.35);
        polygonInfo.setFillColor(toArgbColor(data.getString("fillColor"), fillOpacity));
        polygonInfo.setSelectFillColor(toArgbColor(data.optString("selectFillColor", DEF_SELECT_COLOR), fillOpacity));
        double strokeOpacity = data.optDouble("strokeOpacity", 1.);
        polygonInfo.setStrokeColor(toArgbColor(data.getString("strokeColor"), strokeOpacity));
        polygonInfo.setSelectStrokeColor(toArgbColor(data.optString("selectStrokeColor", DEF_SELECT_COLOR), strokeOpacity));
        polygonInfo.setStrokeWeight(data.optDouble("strokeWeight", 4.0) * density);

        JSONArray pathJSonArray = data.getJSONArray("path");
        LatLng[] path = new LatLng[pathJSonArray.length()];
        for (int m = 0; m < pathJSonArray.length() ; m++) {
            path[m] = MapTools.jsonArrayToLatLng(pathJSonArray.getJSONArray(m));
        }
        polygonInfo.setPath(path);
        copy(info, polygonInfo);
        addedInfos.add(polygonInfo);
    }

    /**
     * Carries id, type and raw JSON from the parsed placeholder to the typed info, which takes its
     * place in curBaseInfos.
     */
    private void copy(BaseInfo src, BaseInfo dst) {
        dst.setId(src.getId());
        dst.setType(src.getType());
        dst.setOriginal(src.getOriginal());
    }

    /**
     * Only an exact "#RRGGBB" gets the opacity: it is clamped to 0–1, scaled to 0–255 and
     * truncated, so 0.9 gives 229 = e5. Any other string, such as "#AARRGGBB", goes to
     * Color.parseColor as is and the opacity is ignored. A string parseColor cannot read throws,
     * and renderMarkers skips the entry.
     */
    private int toArgbColor(String rgbColor, double opacity) {
        if (!TextUtils.isEmpty(rgbColor) && rgbColor.startsWith("#") && rgbColor.length() == 7) {
            String rgb = rgbColor.substring(1);
            double alpha = (opacity < 0) ? 0 : Math.min(opacity, 1);
            // 透明度需补足两位十六进制
            return Color.parseColor("#" + String.format("%02x", (int) (alpha * 255)) + rgb);
        } else {
            return Color.parseColor(rgbColor);
        }
    }

    /**
     * Returns the tapped marker's raw JSON, or null if no current info owns it. Tapping the
     * current selection returns early without rebuilding its icon. Otherwise the old selection is
     * reset first. Then icon and icon-text markers get their select icon, and bubbles get their
     * select color; a circle marker becomes current with its look unchanged.
     */
    public JSONObject onMarkerClick(Marker marker) {
        if (curInfo != null && curInfo instanceof BaseMarkerInfo) {
            if (marker.equals(((BaseMarkerInfo) curInfo).getMarker())) {
                return curInfo.getOriginal();
            }
        }

        for (BaseInfo info : curBaseInfos) {
            if (!(info instanceof BaseMarkerInfo)) continue;

            BaseMarkerInfo baseMarkerInfo = ((BaseMarkerInfo) info);
            if (marker.equals(baseMarkerInfo.getMarker())) {
                resetCurrentMarker();

                if (baseMarkerInfo instanceof IconMarkerInfo) {
                    IconMarkerInfo iconMarkerInfo = ((IconMarkerInfo) baseMarkerInfo);
                    IconMarker iconMarker = IconMarker.newIconMarker(context, iconMarkerInfo.getSelectIcon());
                    marker.setIcon(BitmapDescriptorFactory.fromView(iconMarker));

                } else if (baseMarkerInfo instanceof IconTextMarkerInfo) {
                    IconTextMarkerInfo iconTextMarkerInfo = ((IconTextMarkerInfo) baseMarkerInfo);
                    IconTextMarker iconTextMarker = IconTextMarker.newIconTextMarker(context, iconTextMarkerInfo.getSelectIcon(), iconTextMarkerInfo.getText());
                    marker.setIcon(BitmapDescriptorFactory.fromView(iconTextMarker));
                } else if (baseMarkerInfo instanceof BubbleMarkerInfo) {
                    BubbleMarkerInfo bubbleMarkerInfo = ((BubbleMarkerInfo) baseMarkerInfo);
                    BubbleMarker bubbleMarker = BubbleMarker.newBubbleMarker(context,
                            bubbleMarkerInfo.getTitle(),
                            bubbleMarkerInfo.getCount(),
                            bubbleMarkerInfo.getSelectColor()
                    );
                    marker.setIcon(BitmapDescriptorFactory.fromView(bubbleMarker));
                }

                curInfo = baseMarkerInfo;
                return baseMarkerInfo.getOriginal();
            }
        }

        return null;
    }

    /**
     * Same flow as onMarkerClick for polylines. The selected line is recolored to its select
     * stroke color, and resetCurrentMarker restores it.
     */
    public JSONObject onPolylineClick(Polyline polyline) {
        if (curInfo != null && curInfo instanceof PolylineInfo) {
            if (polyline.equals(((PolylineInfo) curInfo).getPolyline())) {
                return curInfo.getOriginal();
            }
        }

        for (BaseInfo info : curBaseInfos) {
            if (!(info instanceof PolylineInfo)) continue;

            PolylineInfo polylineInfo = ((PolylineInfo) info);
            if (polyline.equals(polylineInfo.getPolyline())) {
                resetCurrentMarker();
                polylineInfo.getPolyline().setColor(polylineInfo.getSelectStrokeColor());
                curInfo = polylineInfo;
                return polylineInfo.getOriginal();
            }
        }
        return null;
    }

    /**
     * Takes a map position rather than a Polygon and returns the first drawn polygon that contains
     * it; with overlapping polygons, the winner depends on HashSet iteration order. Clicking the
     * current polygon again returns its data without restyling. Null means no polygon contains the
     * point.
     */
    public JSONObject onPolygonClick(LatLng position) {
        for (BaseInfo info : curBaseInfos) {
            if (!(info instanceof PolygonInfo)) continue;

            PolygonInfo polygonInfo = ((PolygonInfo) info);
            if (polygonInfo.getPolygon().contains(position)) {
                if (!polygonInfo.equals(curInfo)) {
                    resetCurrentMarker();
                    polygonInfo.getPolygon().setFillColor(polygonInfo.getSelectFillColor());
                    polygonInfo.getPolygon().setStrokeColor(polygonInfo.getSelectStrokeColor());
                    curInfo = polygonInfo;

                }
                return polygonInfo.getOriginal();
            }
        }
        return null;
    }

    /**
     * Restores the normal look of curInfo and clears it. Markers get a freshly built view from
     * their normal icon; circle markers match no branch and only lose their selected state. Each
     * click handler calls this before selecting, so at most one object shows as selected.
     */
    public void resetCurrentMarker() {
        if (null == curInfo) return;

        if (curInfo instanceof PolylineInfo) {
            ((PolylineInfo) curInfo).getPolyline().setColor(((PolylineInfo) curInfo).getStrokeColor());
        } else if (curInfo instanceof PolygonInfo) {
            ((PolygonInfo) curInfo).getPolygon().setFillColor(((PolygonInfo) curInfo).getFillColor());
            ((PolygonInfo) curInfo).getPolygon().setStrokeColor(((PolygonInfo) curInfo).getStrokeColor());
        } else if (curInfo instanceof IconMarkerInfo) {
            IconMarkerInfo iconMarkerInfo = ((IconMarkerInfo) curInfo);
            IconMarker iconMarker = IconMarker.newIconMarker(context, iconMarkerInfo.getIcon());
            iconMarkerInfo.getMarker().setIcon(BitmapDescriptorFactory.fromView(iconMarker));
        } else if (curInfo instanceof IconTextMarkerInfo) {
            IconTextMarkerInfo iconTextMarkerInfo = ((IconTextMarkerInfo) curInfo);
            IconTextMarker iconTextMarker = IconTextMarker.newIconTextMarker(context, iconTextMarkerInfo.getIcon(), iconTextMarkerInfo.getText());
            iconTextMarkerInfo.getMarker().setIcon(BitmapDescriptorFactory.fromView(iconTextMarker));
        } else if (curInfo instanceof BubbleMarkerInfo) {
            BubbleMarkerInfo bubbleMarkerInfo = ((BubbleMarkerInfo) curInfo);
            BubbleMarker bubbleMarker = BubbleMarker.newBubbleMarker(context, bubbleMarkerInfo.getTitle(), bubbleMarkerInfo.getCount());
            bubbleMarkerInfo.getMarker().setIcon(BitmapDescriptorFactory.fromView(bubbleMarker));
        }

        curInfo = null;
    }
}
