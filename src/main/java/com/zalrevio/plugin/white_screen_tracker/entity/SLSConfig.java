/*
 * Plain holder that Gson fills from the config server's data object and that the DAO stores;
 * Utils.getLOGClient reads the endpoint and the three credential fields from it.
 */
package com.zalrevio.plugin.white_screen_tracker.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Where and with which temporary keys the logs are posted; a row of sls_config, and the data of
 * the log-config server's answer, under the same names.
 */
public class SLSConfig {

    public long id;
    private String project;
    /**
     * The server's keys are snake_case, so each SerializedName maps one onto its camel-case field;
     * project, endpoint and expiration match by their own names.
     */
    @SerializedName("log_store")
    private String logStore;
    private String endpoint;
    @SerializedName("access_key_secret")
    private String accessKeySecret;
    @SerializedName("access_key_id")
    private String accessKeyId;
    /**
     * Kept as the server's raw text; nothing in this class parses or checks it.
     */
    private String expiration;
    @SerializedName("security_token")
    private String securityToken;

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getLogStore() {
        return logStore;
    }

    public void setLogStore(String logStore) {
        this.logStore = logStore;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }
}
