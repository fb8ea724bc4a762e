/*
 * Older static log calls: each tags the message and passes it to Timber at debug, info or error
 * level; the throwable overload hands the exception first, the order Timber takes.
 */
package com.zalrevio.core;

import timber.log.Timber;

/**
 * The older log calls, handed on to Timber.
 */
public class L {

    public static void d(String tag, String msg) {
        Timber.tag(tag).d(msg);
    }

    public static void i(String tag, String msg) {
        Timber.tag(tag).i(msg);
    }

    public static void e(String tag, String msg) {
        Timber.tag(tag).e(msg);
    }

    public static void e(String tag, String msg, Throwable e) {
        Timber.tag(tag).e(e, msg);
    }
}
