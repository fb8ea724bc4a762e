package com.zalrevio.mpaas;

import com.google.gson.internal.LinkedTreeMap;

/**
 * Where the page's meta data is asked for: the URL, its query parameters, and how long getMeta
 * waits for the server (ms; 0 or less waits without limit).
 */
public class MetaConfig {

    private String url;
    private LinkedTreeMap<String, String> params = new LinkedTreeMap<>();
    private int timeout;

    public String getUrl() {
        return url;
    }

    public LinkedTreeMap<String, String> getParams() {
        return params;
    }

    public int getTimeout() {
        return timeout;
    }
}
