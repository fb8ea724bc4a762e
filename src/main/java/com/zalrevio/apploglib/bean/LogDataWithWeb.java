/*
 * A page's log line as log data: dataToString gives the line itself unchanged, and the page's
 * callback rides along so the writer can answer once the line is written.
 */
package com.zalrevio.apploglib.bean;

import com.zalrevio.websocketlib.plugin.callback.WebSocketCallbackContext;

/**
 * A log line from the page, answered once it is written.
 */
public class LogDataWithWeb extends LogData {

    private String data;
    /**
     * transient: left out when the object is serialized.
     */
    private transient WebSocketCallbackContext callbackContext;

    public void setData(String data) {
        this.data = data;
    }

    public WebSocketCallbackContext getCallbackContext() {
        return callbackContext;
    }

    public void setCallbackContext(WebSocketCallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    @Override
    public String dataToString() {
        return data;
    }
}
