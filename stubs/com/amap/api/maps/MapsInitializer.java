/*
 * Stand-in for the AMap map SDK (its served jars need Android native libraries; the map is a
 * renderer): a plain stand-in that keeps the map's state, with only the members that the app calls.
 */
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }
}
