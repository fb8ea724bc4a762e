package com.zalrevio.core.base;

import org.greenrobot.eventbus.EventBus;

/**
 * An app-wide event with a code and its arguments, carried by EventBus.
 */
public class CoreEvent {

    public final int code;
    public final Object[] args;

    public CoreEvent(int code, Object... args) {
        this.code = code;
        this.args = args;
    }

    public static void post(int code, Object... args) {
        EventBus.getDefault().post(new CoreEvent(code, args));
    }

    public String firstArg() {
        if (args == null || args.length == 0 || args[0] == null) {
            return null;
        }
        return args[0].toString();
    }
}
