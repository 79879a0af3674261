/*
 * Stand-in for the AMap search SDK (its server cannot be reached): a small working replacement
 * over the places in places.json beside this package; only the members that the app calls.
 */
package com.amap.api.services.core;

import android.content.Context;

public final class ServiceSettings {
    private ServiceSettings() {
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }
}
