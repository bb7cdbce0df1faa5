/*
 * Gson-mapped bean of MQTT connection settings. The device secret, product key, device UUID and
 * the report and command topics bind to hyphenated JSON keys through SerializedName. appId,
 * appKey, latitude and longitude bind by their field names. It holds only accessors and a
 * toString.
 */
package com.allezo.yxf.mqtt;

import com.google.gson.annotations.SerializedName;

public class MqttConfig {
    @SerializedName("device-secret")
    private String devicesecret;
    @SerializedName("topic-product-key")
    private String topicproductkey;
    /**
     * When these keys are absent from the JSON, the primitive doubles keep 0.0.
     */
    private double latitude;
    private double longitude;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    private String appId;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    private String appKey;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDevicesecret() {
        return devicesecret;
    }

    public void setDevicesecret(String devicesecret) {
        this.devicesecret = devicesecret;
    }

    public String getTopicproductkey() {
        return topicproductkey;
    }

    public void setTopicproductkey(String topicproductkey) {
        this.topicproductkey = topicproductkey;
    }

    public String getDeviceuuid() {
        return deviceuuid;
    }

    public void setDeviceuuid(String deviceuuid) {
        this.deviceuuid = deviceuuid;
    }

    public String getTopicsubreport() {
        return topicsubreport;
    }

    public void setTopicsubreport(String topicsubreport) {
        this.topicsubreport = topicsubreport;
    }

    public String getTopicsubcommand() {
        return topicsubcommand;
    }

    public void setTopicsubcommand(String topicsubcommand) {
        this.topicsubcommand = topicsubcommand;
    }

    /**
     * Gson binds by the annotation, not by field position, so declaring these fields below the
     * accessors changes nothing.
     */
    @SerializedName("device-uuid")
    private String deviceuuid;
    @SerializedName("topic-sub-report")

    private String topicsubreport;
    @SerializedName("topic-sub-command")

    private String topicsubcommand;

    @Override
    public String toString() {
        // Prints only the five hyphen-mapped fields and leaves out appId, appKey, latitude and
        // longitude.
        return "MqttConfig{" +
                "devicesecret='" + devicesecret + '\'' +
                ", topicproductkey='" + topicproductkey + '\'' +
                ", deviceuuid='" + deviceuuid + '\'' +
                ", topicsubreport='" + topicsubreport + '\'' +
                ", topicsubcommand='" + topicsubcommand + '\'' +
                '}';
    }
}
