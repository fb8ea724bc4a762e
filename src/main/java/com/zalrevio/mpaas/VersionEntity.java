/*
 * Holds the version check's answer: code and msg at the top level, and the details in data.
 * toString leaves data out, so logs show only code and msg. In DataBean, metadata_version maps
 * each role to its meta version and starts empty; the other fields stay null when they are absent.
 */
package com.zalrevio.mpaas;

import com.google.gson.internal.LinkedTreeMap;

/**
 * The version server's answer: a new app (app_url or channel), or the newest web files and the
 * meta version of each role.
 */
public class VersionEntity {

    private int code;
    private String msg;
    /**
     * No default, unlike metadata_version, so callers must check it for null before reading any
     * details.
     */
    private DataBean data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public DataBean getData() {
        return data;
    }

    @Override
    public String toString() {
        return "VersionEntity{code=" + code + ", msg='" + msg + "'}";
    }

    public static class DataBean {
        private String app_url;
        private String channel;
        private String webapp_zip_url;
        private String webapp_version;
        /**
         * Starts as an empty map, so code that reads it without a null check gets no entries when
         * none were set.
         */
        private LinkedTreeMap<String, String> metadata_version = new LinkedTreeMap<>();

        public String getApp_url() {
            return app_url;
        }

        public String getChannel() {
            return channel;
        }

        public String getWebapp_zip_url() {
            return webapp_zip_url;
        }

        public String getWebapp_version() {
            return webapp_version;
        }

        public LinkedTreeMap<String, String> getMetadata_version() {
            return metadata_version;
        }
    }
}
