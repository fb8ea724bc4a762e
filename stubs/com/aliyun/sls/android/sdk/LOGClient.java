/*
 * Stand-in for the Aliyun SLS Android SDK's client: posts a log group as JSON over HTTP (okhttp)
 * to <endpoint>/logstores/<log store>, with the project and the temporary keys in headers, and
 * reports the log service's answer.
 */
package com.aliyun.sls.android.sdk;

import android.content.Context;
import android.util.Base64;

import com.aliyun.sls.android.sdk.request.PostLogRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LOGClient {

    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String endpoint;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;

    public LOGClient(Context context, String endpoint, String accessKeyId, String accessKeySecret, String securityToken) {
        this.endpoint = endpoint;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }

    public PostLogTask asyncPostLog(PostLogRequest request, CompletedCallback callback) {
        return new PostLogTask(EXECUTOR.submit(() -> {
            try {
                int code = post(request);
                if (callback != null) {
                    callback.onResult(request, null);
                }
                return code;
            } catch (LogException e) {
                if (callback != null) {
                    callback.onResult(request, e);
                }
                throw e;
            }
        }));
    }

    private int post(PostLogRequest request) throws LogException {
        String body = request.logGroup.LogGroupToJsonString();
        Request http = new Request.Builder()
                .url(endpoint + "/logstores/" + request.logStoreName)
                .header("x-log-project", String.valueOf(request.project))
                .header("x-acs-security-token", String.valueOf(securityToken))
                .header("Authorization", "LOG " + accessKeyId + ":" + sign(body))
                .post(RequestBody.create(MediaType.parse("application/json"), body))
                .build();
        try (Response response = HTTP.newCall(http).execute()) {
            if (response.isSuccessful()) {
                return response.code();
            }
            String answer = response.body() == null ? "" : response.body().string();
            JSONObject json = answer.startsWith("{") ? new JSONObject(answer) : new JSONObject();
            LogException e = new LogException(json.optString("errorCode"), json.optString("errorMessage", response.message()), null);
            e.responseCode = response.code();
            throw e;
        } catch (IOException | org.json.JSONException e) {
            throw new LogException("ClientException", e.getMessage(), e);
        }
    }

    /** The body signed with the secret key (HMAC-SHA1, Base64). */
    private String sign(String body) throws LogException {
        // Only the JSON body is signed here. The log service's own scheme signs a canonical string
        // built from the method, Content-MD5, content type, date, x-log headers and resource.
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(String.valueOf(accessKeySecret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new LogException("ClientException", e.getMessage(), e);
        }
    }
}
