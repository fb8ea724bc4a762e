package com.zalrevio.core.rxlifecycle_cordova;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;

import org.json.JSONArray;

/**
 * Base of the plugins that only follow the page's and the activity's lifecycle and offer no action.
 */
public class RxBaseCordovaPlugin extends BaseCordovaPlugin {

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callbackWrapper) {
        return false;
    }
}
