/*
 * Plain holder of device and app facts for one start; TrackLog's copy constructor takes over each
 * of its ten fields, and TrackLog.toSLSLog writes them out under snake_case keys.
 */
package com.zalrevio.plugin.white_screen_tracker.entity;

/**
 * One start of the app: every log recorded after it carries these facts. The page reads it as
 * window.startupInfo.
 */
public class StartupInfo {

    /**
     * Goes out as the id key of every log built from this start.
     */
    private String id;
    private long time;
    private String deviceId;
    private String deviceModel;
    private String platform;
    /**
     * Plain text; Utils.getNetworkType yields none, wifi or mobile, though this class accepts any
     * string.
     */
    private String networkType;
    private String osVersion;
    private String appVersion;
    private String manufacturer;
    /**
     * A field added here is lost from the logs unless TrackLog's copy constructor and toSLSLog
     * also take it.
     */
    private String bundleId;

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
}
