/*
 * Turns a JSONObject into the given class by reparsing its text with one shared Gson.
 */
package com.zalrevio.core.utils;

import com.google.gson.Gson;

import org.json.JSONObject;

public final class GsonInit {
    private static final Gson GSON = new Gson();

    private GsonInit() {
    }

    public static <T> T fromJson(JSONObject obj, Class<T> cls) {
        return GSON.fromJson(obj.toString(), cls);
    }
}
