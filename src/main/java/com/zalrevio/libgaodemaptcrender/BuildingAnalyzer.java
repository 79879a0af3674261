/*
 * Draws custom-coloured building footprints on an AMap map from JSON. The constructor turns off
 * the map's own buildings and creates one building overlay with default colours; renderBuildings
 * turns a JSON array into overlay options and replaces the custom set held before; destroy drops
 * that set. Replacement goes through removeCustomOptions, which reaches into the overlay's
 * internal option list by reflection.
 */
package com.zalrevio.libgaodemaptcrender;

import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BuildingOverlay;
import com.amap.api.maps.model.BuildingOverlayOptions;
import com.amap.api.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuildingAnalyzer {
    
    /**
     * Created once in the constructor; every render and destroy works on this same overlay.
     */
    private final BuildingOverlay buildingOverlay;
    
    public BuildingAnalyzer(AMap aMap) {
        aMap.showBuildings(false);
        buildingOverlay = aMap.addBuildingOverlay();
        // Default colours are a light grey for tops and a darker grey for sides, both with alpha
        // 220.
        buildingOverlay.getDefaultOptions()
            .setBuildingTopColor(Color.argb(220, 240, 240, 240))
            .setBuildingSideColor(Color.argb(220, 180, 180, 180));
    }
    
    public void destroy() {
        removeCustomOptions(buildingOverlay.getCustomOptions());
    }
    
    /**
     * Each item needs sideColor and topColor strings that Color.parseColor accepts and a path of
     * [longitude, latitude] pairs; an item that fails any of these is logged and skipped while the
     * remaining items are still added.
     */
    public void renderBuildings(JSONArray buildings) {
        List<BuildingOverlayOptions> list = new ArrayList<>();
        for (int i = 0; i < buildings.length(); i++) {
            try {
                JSONObject item = buildings.getJSONObject(i);
                String sideColor = item.getString("sideColor");
                String topColor = item.getString("topColor");
                JSONArray path = item.getJSONArray("path");
                List<LatLng> latLngList = new ArrayList<>();
                for (int j = 0; j < path.length(); j++) {
                    latLngList.add(MapTools.jsonArrayToLatLng(path.getJSONArray(j)));
                }
                BuildingOverlayOptions options = new BuildingOverlayOptions();
                options.setBuildingSideColor(Color.parseColor(sideColor));
                options.setBuildingTopColor(Color.parseColor(topColor));
                options.setBuildingLatlngs(latLngList);
                list.add(options);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // Old options are removed first; if no item parsed, a single default
        // BuildingOverlayOptions is set, so setCustomOptions never receives an empty list.
        removeCustomOptions(buildingOverlay.getCustomOptions());
        if (list.isEmpty()) {
            list.add(new BuildingOverlayOptions());
        }
        buildingOverlay.setCustomOptions(list);
    }
    
    private void removeCustomOptions(List<BuildingOverlayOptions> buildingOverlayOptionsList) {
        if (buildingOverlayOptionsList == null || buildingOverlayOptionsList.isEmpty()) {
           return;
        }
        try {
            // Both field names are looked up at runtime; if either is absent or the value is not a
            // List, nothing is removed and the exception is only logged.
            Field buildingOverlayTotalOptions = buildingOverlay.getClass().getDeclaredField("buildingOverlayTotalOptions");
            buildingOverlayTotalOptions.setAccessible(true);
            Object totalOptions = buildingOverlayTotalOptions.get(buildingOverlay);
            if (totalOptions == null) {
                return;
            }
            Field allOptionList = totalOptions.getClass().getField("allOptionList");
            Object list = allOptionList.get(totalOptions);
            if (list instanceof  List<?>) {
                ((List<BuildingOverlayOptions>)list).removeAll(buildingOverlayOptionsList);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
