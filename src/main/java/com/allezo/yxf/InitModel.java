/*
 * Request body for device registration. App id and key, unicode, version, platform and device name
 * are fixed at construction. Longitude and latitude are set afterwards and stay 0.0 until then.
 * Only the coordinates have accessors.
 */
package com.allezo.yxf;

/**
 * 注册请求模型
 */
public class InitModel {
    private String appId;
    private String appKey;
    private String unicode;
    private String version;
    private String platform;
    private String deviceName;
    private double longitude;
    private double latitude;

    public InitModel(String appId, String appKey, String unicode, String version, String platform, String deviceName) {
        this.appId = appId;
        this.appKey = appKey;
        this.unicode = unicode;
        this.version = version;
        this.platform = platform;
        this.deviceName = deviceName;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
