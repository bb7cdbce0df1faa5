/*
 * Result of a log upload: the file's object-storage path, a remark, and its size. The size is
 * stored as a String of kilobytes rather than a number, so whoever sets it also formats it.
 */
package com.allezo.yxf.mqtt;

/**
 * 日志上传结果: oss路径、备注、大小(kb)
 */
public class RequestUploadLogPayload implements IPayload {
    private String ossLogPath;
    private String remark;
    private String size;

    public String getOssLogPath() {
        return ossLogPath;
    }

    public void setOssLogPath(String ossLogPath) {
        this.ossLogPath = ossLogPath;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
