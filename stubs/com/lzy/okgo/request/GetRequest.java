/*
 * Stand-in for OkGo's GET request: query parameters added to the URL, executed at once by okhttp.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class GetRequest {

    private final String url;
    private final HttpUrl.Builder params = new HttpUrl.Builder().scheme("http").host("localhost");

    public GetRequest(String url) {
        this.url = url;
    }

    /**
     * Repeating a key here appends a second value to the query, while OkGo's params replaces the
     * earlier value by default.
     */
    public GetRequest params(String key, String value) {
        params.addQueryParameter(key, value);
        return this;
    }

    public Response execute() throws IOException {
        HttpUrl base = HttpUrl.parse(url);
        if (base == null) {
            throw new IOException("bad url: " + url);
        }
        HttpUrl.Builder builder = base.newBuilder();
        HttpUrl query = params.build();
        for (String name : query.queryParameterNames()) {
            for (String value : query.queryParameterValues(name)) {
                builder.addQueryParameter(name, value);
            }
        }
        Request request = new Request.Builder().url(builder.build()).get().build();
        return OkGo.getOkHttpClient().newCall(request).execute();
    }
}
