/*
 * Maps a download outcome to the integer it carries. SUCCESS, the only value, carries 1.
 */
package com.allezo.yxf.mqtt;

/**
 * 广告下载结果
 */
public enum DownloadAdStatus {
    SUCCESS(1);

    private final int status;

    DownloadAdStatus(int status) {
        this.status = status;
    }

    public int status() {
        return status;
    }
}
