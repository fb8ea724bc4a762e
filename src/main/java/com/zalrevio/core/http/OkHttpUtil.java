/*
 * Posts a text body with the given media type to url, synchronously on OkGo's shared OkHttp
 * client; it blocks the calling thread, and the caller must close the returned Response.
 */
package com.zalrevio.core.http;

import com.lzy.okgo.OkGo;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtil {

    public static Response postString(String url, String mediaType, String body) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.parse(mediaType), body))
                .build();
        return OkGo.getOkHttpClient().newCall(request).execute();
    }
}
