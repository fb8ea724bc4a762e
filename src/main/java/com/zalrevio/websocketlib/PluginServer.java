package com.zalrevio.websocketlib;

import com.zalrevio.websocketlib.plugin.WebSocketPlugin;
import com.zalrevio.websocketlib.plugin.callback.WebSocketCallbackContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

/**
 * The app's WebSocket bridge on this device's loopback: the page sends
 * {"plugin", "event", "args": […], "callbackId"} and the named plugin answers on the same
 * connection. One server runs per process; registering a plugin again replaces the old one.
 */
public class PluginServer extends WebSocketServer {

    private static PluginServer server;

    private final Map<String, WebSocketPlugin> plugins = new ConcurrentHashMap<>();

    private PluginServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts the bridge on port, if it is not running yet, and registers the plugin under name. */
    public static synchronized void register(int port, String name, WebSocketPlugin plugin) {
        if (server == null) {
            server = new PluginServer(port);
            server.start();
        }
        WebSocketPlugin old = server.plugins.remove(name);
        if (old != null) {
            old.onDestroy();
        }
        plugin.initialize();
        server.plugins.put(name, plugin);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        String callbackId = null;
        try {
            JSONObject json = new JSONObject(message);
            callbackId = json.optString("callbackId");
            WebSocketCallbackContext callback = new WebSocketCallbackContext(conn, callbackId);
            WebSocketPlugin plugin = plugins.get(json.optString("plugin"));
            JSONArray args = json.optJSONArray("args");
            if (plugin == null || !plugin.execute(json.optString("event"), args == null ? new JSONArray() : args, callback)) {
                callback.defError("不支持: " + json.optString("plugin") + "." + json.optString("event"));
            }
        } catch (Exception e) {
            Timber.e(e);
            new WebSocketCallbackContext(conn, callbackId).defError(String.valueOf(e.getMessage()));
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        Timber.e(ex);
    }

    @Override
    public void onStart() {
        Timber.d("plugin server on %s", getAddress());
    }
}
