/*
 * Thin wrapper on Android Base64: encoding emits one unbroken line, and decoding uses the default
 * flags.
 */
package com.zalrevio.plugin.security;

import android.util.Base64;

public class Base64Utils {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
