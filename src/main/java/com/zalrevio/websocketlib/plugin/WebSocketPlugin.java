package com.zalrevio.websocketlib.plugin;

import android.content.Context;

import com.zalrevio.websocketlib.plugin.callback.WebSocketCallbackContext;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A plugin that the page reaches over the app's WebSocket bridge (PluginServer): each message for
 * it comes to execute, with a callback that answers on the same connection.
 */
public abstract class WebSocketPlugin {

    protected final Context context;
    private ExecutorService worker;

    public WebSocketPlugin(Context context) {
        this.context = context;
    }

    public void initialize() {
        worker = Executors.newSingleThreadExecutor();
    }

    public void onDestroy() {
        worker.shutdownNow();
    }

    /** Runs the task on the plugin's own worker thread. */
    protected void submit(Runnable task) {
        worker.submit(task);
    }

    /** Returns false for an event it does not know. */
    public abstract boolean execute(String eventName, JSONArray args, WebSocketCallbackContext callbackContext) throws JSONException;
}
