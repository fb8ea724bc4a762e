/*
 * Maps resource names to ids by delegating to ResFinder, which searches the running app's own
 * package. A result of 0 means no resource with that name and type exists, so callers should check
 * it before inflating a layout or finding a view.
 */
package com.zalrevio.core.util;

import android.content.Context;

import com.zalrevio.core.APPContext;
import com.zalrevio.core.utils.ResFinder;

/**
 * Resource ids by name, handed on to ResFinder; without a Context, the app's.
 */
public class ResourceUtils {

    public static int drawable(String name) {
        // Needs APPContext to be set up before any call, since it supplies the Context.
        return drawable(APPContext.get(), name);
    }

    public static int drawable(Context context, String name) {
        return ResFinder.getId(context, name, "drawable");
    }

    public static int string(Context context, String name) {
        return ResFinder.getId(context, name, "string");
    }

    public static int layout(Context context, String name) {
        return ResFinder.layoutId(context, name);
    }

    public static int id(Context context, String name) {
        // View ids are looked up under the resource type "id", the same as ResFinder.viewId.
        return ResFinder.viewId(context, name);
    }

    public static int layout(String name) {
        return layout(APPContext.get(), name);
    }

    public static int id(String name) {
        return id(APPContext.get(), name);
    }
}
