/*
 * Extends the startup facts with one event's tag, tenant, timestamp and extra text, and flattens
 * all fifteen values into a log-service Log keyed by column name.
 */
package com.zalrevio.plugin.white_screen_tracker.entity;

import com.aliyun.sls.android.sdk.model.Log;

/**
 * A row of track_log: the startup facts, the event's tag, time and extra. logId is the row id.
 */
public class TrackLog extends StartupInfo {

    /**
     * Not set by the copy constructor and not written by toSLSLog, so it never reaches the log
     * service.
     */
    public long logId;
    private String deviceName;
    private String tag;
    private String tenantCode;
    private long timestamp;
    private String extra;

    public TrackLog() {
    }

    /**
     * Copies the ten inherited fields one by one; the event fields stay null, and timestamp stays
     * 0, until their setters run.
     */
    public TrackLog(StartupInfo info) {
        setId(info.getId());
        setTime(info.getTime());
        setDeviceId(info.getDeviceId());
        setDeviceModel(info.getDeviceModel());
        setPlatform(info.getPlatform());
        setNetworkType(info.getNetworkType());
        setOsVersion(info.getOsVersion());
        setAppVersion(info.getAppVersion());
        setManufacturer(info.getManufacturer());
        setBundleId(info.getBundleId());
    }

    /**
     * The log as the log service takes it: one key per column, under the column's name.
     */
    public Log toSLSLog() {
        Log log = new Log();
        log.PutContent("id", getId());
        // Numbers become decimal text through String.valueOf, so a time of 1234 is sent as "1234".
        log.PutContent("time", String.valueOf(getTime()));
        log.PutContent("device_id", getDeviceId());
        log.PutContent("device_model", getDeviceModel());
        log.PutContent("platform", getPlatform());
        log.PutContent("network_type", getNetworkType());
        log.PutContent("os_version", getOsVersion());
        log.PutContent("app_version", getAppVersion());
        log.PutContent("manufacturer", getManufacturer());
        log.PutContent("bundle_id", getBundleId());
        log.PutContent("device_name", deviceName);
        log.PutContent("tag", tag);
        // Unlike every other key this one keeps its camel-case spelling, so a reader of the log
        // store must ask for tenantCode.
        log.PutContent("tenantCode", tenantCode);
        log.PutContent("timestamp", String.valueOf(timestamp));
        log.PutContent("extra", extra);
        return log;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        // Shows only logId, tag and extra, leaving out the device facts and the other event
        // fields.
        return "TrackLog{logId=" + logId + ", tag='" + tag + "', extra='" + extra + "'}";
    }
}
