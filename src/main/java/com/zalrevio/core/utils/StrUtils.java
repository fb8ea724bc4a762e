/*
 * Checks whether a string is null or empty, and gives a throwable's message, falling back to its
 * toString when the message is null.
 */
package com.zalrevio.core.utils;

public class StrUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String transformThrowable(Throwable e) {
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }
}
