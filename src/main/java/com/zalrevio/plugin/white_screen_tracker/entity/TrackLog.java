package com.zalrevio.plugin.white_screen_tracker.entity;

import com.aliyun.sls.android.sdk.model.Log;

/**
 * A row of track_log: the startup facts, the event's tag, time and extra. logId is the row id.
 */
public class TrackLog {

    public long logId;
    private String id;
    private long time;
    private String deviceId;
    private String deviceModel;
    private String platform;
    private String networkType;
    private String osVersion;
    private String appVersion;
    private String manufacturer;
    private String bundleId;
    private String deviceName;
    private String tag;
    private String tenantCode;
    private long timestamp;
    private String extra;

    public TrackLog() {
    }

    public TrackLog(StartupInfo info) {
        id = info.getId();
        time = info.getTime();
        deviceId = info.getDeviceId();
        deviceModel = info.getDeviceModel();
        platform = info.getPlatform();
        networkType = info.getNetworkType();
        osVersion = info.getOsVersion();
        appVersion = info.getAppVersion();
        manufacturer = info.getManufacturer();
        bundleId = info.getBundleId();
    }

    /**
     * The log as the log service takes it: one key per column, under the column's name.
     */
    public Log toSLSLog() {
        Log log = new Log();
        log.PutContent("id", id);
        log.PutContent("time", String.valueOf(time));
        log.PutContent("device_id", deviceId);
        log.PutContent("device_model", deviceModel);
        log.PutContent("platform", platform);
        log.PutContent("network_type", networkType);
        log.PutContent("os_version", osVersion);
        log.PutContent("app_version", appVersion);
        log.PutContent("manufacturer", manufacturer);
        log.PutContent("bundle_id", bundleId);
        log.PutContent("device_name", deviceName);
        log.PutContent("tag", tag);
        log.PutContent("tenantCode", tenantCode);
        log.PutContent("timestamp", String.valueOf(timestamp));
        log.PutContent("extra", extra);
        return log;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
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
        return "TrackLog{logId=" + logId + ", tag='" + tag + "', extra='" + extra + "'}";
    }
}
