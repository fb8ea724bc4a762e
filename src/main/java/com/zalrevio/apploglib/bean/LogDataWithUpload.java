/*
 * A page's upload request as log data: its written content is always the word upload, and it holds
 * the page's callback so the answer can follow the upload.
 */
package com.zalrevio.apploglib.bean;

import com.zalrevio.websocketlib.plugin.callback.WebSocketCallbackContext;

/**
 * The page's upload request, answered once the upload ends.
 */
public class LogDataWithUpload extends LogData {

    /**
     * transient: left out when the object is serialized.
     */
    private transient WebSocketCallbackContext callbackContext;

    public WebSocketCallbackContext getCallbackContext() {
        return callbackContext;
    }

    public void setCallbackContext(WebSocketCallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    @Override
    public String dataToString() {
        return "upload";
    }
}
