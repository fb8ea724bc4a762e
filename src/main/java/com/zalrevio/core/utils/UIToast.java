/*
 * Shows a short toast through the application context, so no activity is needed.
 */
package com.zalrevio.core.utils;

import android.widget.Toast;

import com.zalrevio.core.APPContext;

public class UIToast {

    public static void show(String msg) {
        Toast.makeText(APPContext.get(), msg, Toast.LENGTH_SHORT).show();
    }
}
