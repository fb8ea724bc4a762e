/*
 * Converts between JSON text and objects through one shared Gson with default settings. The
 * JSONObject overload serializes the object to a string first.
 */
package com.zalrevio.core.utils;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * The app's one Gson.
 */
public class GsonInit {

    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }

    public static <T> T fromJson(JSONObject json, Class<T> cls) {
        return GSON.fromJson(json.toString(), cls);
    }

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }
}
