package com.zalrevio;

import static com.zalrevio.AppTestSupport.waitUntil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A page's callback: keeps each result as "OK 1,\"text\"" (status, then the values as the page
 * gets them, a multipart result's values comma-separated).
 */
public class RecordingCallback extends CallbackContext {

    public final List<String> results = new CopyOnWriteArrayList<>();

    public RecordingCallback() {
        super("test", null);
    }

    /** The page's exec: the action with these arguments, answered to a new callback. */
    public static RecordingCallback exec(CordovaPlugin plugin, String action, Object... args) throws JSONException {
        RecordingCallback callback = new RecordingCallback();
        JSONArray array = new JSONArray();
        for (Object arg : args) {
            array.put(arg);
        }
        if (!plugin.execute(action, array, callback)) {
            throw new AssertionError("action not handled: " + action);
        }
        return callback;
    }

    @Override
    public void sendPluginResult(PluginResult result) {
        StringBuilder text = new StringBuilder(result.getStatus() == PluginResult.Status.OK.ordinal() ? "OK " : "ERROR ");
        if (result.getMessageType() == PluginResult.MESSAGE_TYPE_MULTIPART) {
            for (int i = 0; i < result.getMultipartMessagesSize(); i++) {
                text.append(i == 0 ? "" : ",").append(result.getMultipartMessage(i).getMessage());
            }
        } else {
            text.append(result.getMessage());
        }
        results.add(text.toString().replace("\\/", "/"));
    }

    /** Waits for the n-th result (from 1) and returns it. */
    public String await(int n) {
        waitUntil(() -> results.size() >= n);
        return results.get(n - 1);
    }

    public String last() {
        waitUntil(() -> !results.isEmpty());
        return results.get(results.size() - 1);
    }
}
