/*
 * Wraps a Cordova CallbackContext so every answer goes through send, which applies the keep flag,
 * logs the answer with MAppLog.pluginLog once log has been called, then sends it. success turns
 * Java values into PluginResults through toResult, one value as a plain result and several as a
 * multipart one; the error methods send either plain text or a JSON body with code and msg. keep
 * and log return this, so they chain before the answer.
 */
package com.zalrevio.core.base;

import android.content.Context;

import com.zalrevio.plugin.applog.MAppLog;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A plugin call's callback. Several values given to success reach the page's callback as several
 * arguments (Cordova's multipart result); keep(true) leaves the callback open for later results.
 */
public class CallbackWrapper {

    /**
     * Codes put in the JSON error body: defError uses 1000, paramsError 1001.
     */
    public static final int DEF_ERROR = 1000;
    public static final int PARAMS_ERROR = 1001;

    private final CallbackContext callbackContext;
    private boolean keep;
    private Context logContext;
    private String className;
    private String method;

    public CallbackWrapper(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    /**
     * put throws JSONException only for a null key or a non-finite number, neither possible here,
     * so it is rethrown unchecked.
     */
    public static JSONObject errorJSON(int code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public CallbackWrapper keep(boolean keep) {
        this.keep = keep;
        return this;
    }

    /** Logs each answer with MAppLog.pluginLog, as the answer to this plugin's action. */
    public CallbackWrapper log(Context context, String className, String method) {
        this.logContext = context;
        this.className = className;
        this.method = method;
        return this;
    }

    public void success(Object... values) {
        PluginResult result;
        // Example: success(5) sends the plain int 5; success(0, "a") sends a two-part multipart
        // result that the page receives as two arguments; success() sends OK with no message.
        if (values.length == 1) {
            result = toResult(PluginResult.Status.OK, values[0]);
        } else {
            List<PluginResult> parts = new ArrayList<>();
            for (Object value : values) {
                parts.add(toResult(PluginResult.Status.OK, value));
            }
            result = values.length == 0 ? new PluginResult(PluginResult.Status.OK)
                    : new PluginResult(PluginResult.Status.OK, parts);
        }
        send(result);
    }

    public void error(String msg) {
        send(new PluginResult(PluginResult.Status.ERROR, msg));
    }

    public void error(int code, String msg) {
        send(new PluginResult(PluginResult.Status.ERROR, errorJSON(code, msg)));
    }

    public void defError(String msg) {
        error(DEF_ERROR, msg);
    }

    public void paramsError(String msg) {
        error(PARAMS_ERROR, msg);
    }

    private void send(PluginResult result) {
        // Set on every result just before it goes, so keep must be called before the answer.
        result.setKeepCallback(keep);
        // logContext is set only by log; without it answers go out unlogged.
        if (logContext != null) {
            MAppLog.pluginLog(logContext, false, className, method, message(result), callbackContext.getCallbackId());
        }
        callbackContext.sendPluginResult(result);
    }

    /** The answer's values as the page gets them, a multipart result's comma-separated. */
    private static String message(PluginResult result) {
        if (result.getMessageType() != PluginResult.MESSAGE_TYPE_MULTIPART) {
            return result.getMessage();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < result.getMultipartMessagesSize(); i++) {
            text.append(i == 0 ? "" : ",").append(result.getMultipartMessage(i).getMessage());
        }
        return text.toString();
    }

    private static PluginResult toResult(PluginResult.Status status, Object value) {
        // Integer, Long and Short become int, a Long being narrowed; other Numbers such as Double
        // become float; anything else becomes its toString, and null a null message.
        if (value instanceof JSONObject) {
            return new PluginResult(status, (JSONObject) value);
        } else if (value instanceof JSONArray) {
            return new PluginResult(status, (JSONArray) value);
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short) {
            return new PluginResult(status, ((Number) value).intValue());
        } else if (value instanceof Number) {
            return new PluginResult(status, ((Number) value).floatValue());
        } else if (value instanceof Boolean) {
            return new PluginResult(status, (Boolean) value);
        }
        return new PluginResult(status, value == null ? null : value.toString());
    }
}
