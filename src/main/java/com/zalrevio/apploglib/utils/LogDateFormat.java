/*
 * The current time as text down to milliseconds, built with a new SimpleDateFormat on each call so
 * no formatter is shared between threads.
 */
package com.zalrevio.apploglib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogDateFormat {

    public static String getCurrentFormatTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(new Date());
    }
}
