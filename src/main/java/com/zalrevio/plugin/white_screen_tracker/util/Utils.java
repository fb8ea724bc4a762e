/*
 * Helpers for the tracker: they read the network state and the tenant from stored meta data, and
 * load the log-service config from the DAO or else from the config server. getSLSConfig sends
 * getTenantCode's result with its request and stores what it gets, and getLOGClient turns a config
 * into a client.
 */
package com.zalrevio.plugin.white_screen_tracker.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.aliyun.sls.android.sdk.LOGClient;
import com.lzy.okgo.OkGo;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.DeviceIdentifier;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.white_screen_tracker.db.SLSConfigDao;
import com.zalrevio.plugin.white_screen_tracker.entity.SLSConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.Response;

import org.json.JSONObject;

import timber.log.Timber;

public class Utils {

    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both end as none.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than Wi-Fi, such as ethernet, is reported as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    /**
     * The tenant of the newest meta data that the app keeps under files/metaData; empty when none.
     */
    public static String getTenantCode(Context context) {
        File newest = null;
        // Looks exactly one level down: a file lying directly in metaData gives null from
        // listFiles and is skipped, and a missing metaData folder gives an empty result.
        File[] dirs = new File(context.getFilesDir(), "metaData").listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                File[] files = dir.listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    // Only a strictly newer file wins, so of two files with equal times the one
                    // listed first is kept.
                    if (newest == null || file.lastModified() > newest.lastModified()) {
                        newest = file;
                    }
                }
            }
        }
        if (newest == null) {
            return "";
        }
        try {
            // Reads the whole file as UTF-8 JSON; a missing tenant_id gives empty text, and a read
            // or parse failure also ends as empty.
            return new JSONObject(new String(Files.readAllBytes(newest.toPath()), StandardCharsets.UTF_8))
                    .optString("tenant_id");
        } catch (Exception e) {
            Timber.e(e);
            return "";
        }
    }

    /**
     * The stored config, else one asked of the log-config server and stored; null when none can
     * be had.
     */
    public static SLSConfig getSLSConfig(Context context, SLSConfigDao dao) {
        SLSConfig config = dao.getSLSConfig();
        if (config != null) {
            return config;
        }
        String url = PrefsHelper.getPrefs(AppPrefs.class).getSlsConfigUrl();
        if (StrUtils.isEmpty(url)) {
            return null;
        }
        // A synchronous request on the caller's thread; try-with-resources closes the response so
        // its connection goes back to the pool.
        try (Response response = OkGo.get(url)
                .params("device_id", DeviceIdentifier.getDeviceId(context))
                .params("tenant_code", getTenantCode(context))
                .params("platform", "android")
                .execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            JSONObject json = new JSONObject(response.body().string());
            // A missing code counts as failure through the default -1; only code 0 together with a
            // data object goes on.
            if (json.optInt("code", -1) != 0 || json.optJSONObject("data") == null) {
                return null;
            }
            config = GsonInit.fromJson(json.getJSONObject("data"), SLSConfig.class);
            // Stored before returning, so the next call returns it from the DAO; on any failure
            // nothing is stored and the next call asks the server again.
            dao.insert(config);
            return config;
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    public static LOGClient getLOGClient(Context context, SLSConfig config) {
        return new LOGClient(context, config.getEndpoint(), config.getAccessKeyId(),
                config.getAccessKeySecret(), config.getSecurityToken());
    }
}
