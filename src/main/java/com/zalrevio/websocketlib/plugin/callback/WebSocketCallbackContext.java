/*
 * Wraps one connection and callback id; each helper sends a single JSON answer with its code,
 * success using 0.
 */
package com.zalrevio.websocketlib.plugin.callback;

import com.zalrevio.core.base.CallbackWrapper;

import org.java_websocket.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers one message of the page, on its connection: {"callbackId", "code" (0 success), "msg"}.
 */
public class WebSocketCallbackContext {

    private final WebSocket connection;
    private final String callbackId;

    public WebSocketCallbackContext(WebSocket connection, String callbackId) {
        this.connection = connection;
        this.callbackId = callbackId;
    }

    public void success() {
        send(0, null);
    }

    public void defError(String msg) {
        send(CallbackWrapper.DEF_ERROR, msg);
    }

    public void paramsError(String msg) {
        send(CallbackWrapper.PARAMS_ERROR, msg);
    }

    private void send(int code, String msg) {
        try {
            // A closed connection drops the answer silently; nothing is queued or retried.
            if (connection.isOpen()) {
                // org.json's put removes a key whose value is null, so a success has no msg key,
                // and a null callbackId leaves that key out.
                connection.send(new JSONObject().put("callbackId", callbackId).put("code", code).put("msg", msg).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
