/*
 * Routes touches between web content and an embedded native view, using rectangles that the web
 * side reports in dp. toRect converts each JSON region to pixels. isWebElementTouchEvent checks a
 * touch against the web element rectangles, and dispatchNativeViewTouchEvent shifts an event into
 * the native view's coordinates before passing it on.
 */
package com.zalrevio.libgaodemaptcrender;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionManager {

    private final List<Rect> webElementRegions = new ArrayList<>();
    private final Rect nativeViewRegion = new Rect();
    private View nativeView;
    private final float density;

    public RegionManager(Context context) {
        density = QMUIDisplayHelper.getDensity(context);
    }

    /**
     * Scales dp to px and truncates; density 2 with x 10, y 20, width 100 and height 50 gives
     * Rect(20, 40, 220, 140).
     */
    public Rect toRect(JSONObject region) throws JSONException {
        int left = (int) (region.getInt("x") * density);
        int top = (int) (region.getInt("y") * density);
        int right = (int) (left + region.getInt("width") * density);
        int bottom = (int) (top + region.getInt("height") * density);
        return new Rect(left, top, right, bottom);
    }

    /**
     * If an entry throws, the list keeps only the entries before it.
     */
    public synchronized void setWebElementRegions(JSONArray regions) throws JSONException {
        webElementRegions.clear();
        for (int i = 0; i < regions.length(); i++) {
            JSONObject region = regions.getJSONObject(i);
            webElementRegions.add(toRect(region));
        }
    }

    public synchronized void setNativeViewRegion(JSONObject region) throws JSONException {
        nativeViewRegion.set(toRect(region));
    }

    public Rect getNativeViewRegion() {
        return nativeViewRegion;
    }

    public synchronized boolean isWebElementTouchEvent(MotionEvent event) {
        for (Rect region : webElementRegions) {
            // Rect.contains includes the left and top edges but not the right and bottom ones.
            if (region.contains((int) event.getX(), (int) event.getY())) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean dispatchNativeViewTouchEvent(MotionEvent ev) {
        // 重新计算node坐标
        ev.offsetLocation(-nativeViewRegion.left, -nativeViewRegion.top);
        return nativeView != null && nativeView.dispatchTouchEvent(ev);
    }

    public void setNativeView(View view) {
        nativeView = view;
    }

    public synchronized void destroy() {
        webElementRegions.clear();
        nativeViewRegion.setEmpty();
        nativeView = null;
    }
}
