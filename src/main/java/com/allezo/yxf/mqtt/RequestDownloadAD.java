/*
 * Payload bean for reporting an ad download: the ad id, its progress, its speed as text and a
 * status code, with plain getters and setters.
 */
package com.allezo.yxf.mqtt;

/**
 * No setter checks its value, so a progress outside any expected range or a null speed is stored
 * as given.
 */
public class RequestDownloadAD implements IPayload {

    /**
     * 广告ID
     */
    private long advId;
    /**
     * 下载进度
     */
    private int upgradeProgress;
    /**
     * 下载速度
     */
    private String downloadSpeed;
    /**
     * 下载结果
     */
    private int downloadStatus;

    public long getAdvId() {
        return advId;
    }

    public void setAdvId(long advId) {
        this.advId = advId;
    }

    public int getUpgradeProgress() {
        return upgradeProgress;
    }

    public void setUpgradeProgress(int upgradeProgress) {
        this.upgradeProgress = upgradeProgress;
    }

    public String getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(String downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }
}
