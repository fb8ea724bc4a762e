/*
 * Shows an indeterminate progress dialog that the user cannot cancel, and returns it so the caller
 * can dismiss it.
 */
package com.zalrevio.core.util;

import android.app.Activity;
import android.app.ProgressDialog;

public class MProgressDialog {

    @SuppressWarnings("deprecation")
    public static ProgressDialog show(Activity activity, String title, String message) {
        return ProgressDialog.show(activity, title, message, true, false);
    }
}
