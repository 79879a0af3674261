/*
 * Stand-in for the AMap map SDK (its served jars need Android native libraries; the map is a
 * renderer): a plain stand-in that keeps the map's state, with only the members that the app calls.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Buildings drawn from a default style and custom footprints; every options object drawn stands
 * in one combined list.
 */
public class BuildingOverlay {
    private final BuildingOverlayOptions defaultOptions = new BuildingOverlayOptions();
    private List<BuildingOverlayOptions> customOptions;
    private final TotalOptions buildingOverlayTotalOptions = new TotalOptions();

    public static class TotalOptions {
        public final List<BuildingOverlayOptions> allOptionList = new ArrayList<>();
    }

    BuildingOverlay() {
        buildingOverlayTotalOptions.allOptionList.add(defaultOptions);
    }

    public BuildingOverlayOptions getDefaultOptions() {
        return defaultOptions;
    }

    public List<BuildingOverlayOptions> getCustomOptions() {
        return customOptions;
    }

    public void setCustomOptions(List<BuildingOverlayOptions> options) {
        customOptions = options;
        buildingOverlayTotalOptions.allOptionList.addAll(options);
    }

    /** Every options object drawn: the default first, then the custom footprints. */
    public List<BuildingOverlayOptions> getAllOptions() {
        return buildingOverlayTotalOptions.allOptionList;
    }
}
