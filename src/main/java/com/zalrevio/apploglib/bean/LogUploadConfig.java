package com.zalrevio.apploglib.bean;

import android.text.TextUtils;

/**
 * Where the logs go: the log service's endpoint, project and log store, and the keys to post
 * with.
 */
public class LogUploadConfig {

    private String endpoint;
    private String project;
    private String logStore;
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;

    /** What is missing, empty when the config can be used. */
    public String checkArgs() {
        String[][] required = {{endpoint, "endpoint"}, {project, "project"}, {logStore, "logStore"},
                {accessKeyId, "accessKeyId"}, {accessKeySecret, "accessKeySecret"}};
        for (String[] arg : required) {
            if (TextUtils.isEmpty(arg[0])) {
                return arg[1] + "不能为空";
            }
        }
        return "";
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getProject() {
        return project;
    }

    public String getLogStore() {
        return logStore;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }
}
