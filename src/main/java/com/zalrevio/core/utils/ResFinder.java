/*
 * Looks up resource ids by name and type with Resources.getIdentifier against the context's own
 * package. The typed helpers and string all build on getId.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.view.View;

/**
 * Resources looked up by name in the app's package; 0 (or "") when there is none.
 */
public class ResFinder {

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static int getId(Context context, String name, String type) {
        // getIdentifier searches by name rather than reading a constant, so it is slower than
        // using R fields directly.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int layoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int viewId(Context context, String name) {
        return getId(context, name, "id");
    }

    public static View findViewById(Context context, View parent, String name) {
        // An unknown name gives id 0, so callers must be ready for no view to be found.
        return parent.findViewById(viewId(context, name));
    }

    public static String string(Context context, String name) {
        int id = getId(context, name, "string");
        // Checks for 0 first, because getString(0) throws Resources.NotFoundException.
        return id == 0 ? "" : context.getString(id);
    }
}
