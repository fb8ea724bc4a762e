/*
 * Stand-in for OkGo (com.lzy.okgo), which no registry serves: the members this app calls, doing
 * their HTTP work through okhttp.
 */
package com.lzy.okgo;

import com.lzy.okgo.request.GetRequest;

import okhttp3.OkHttpClient;

public class OkGo {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static OkHttpClient getOkHttpClient() {
        return CLIENT;
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }
}
