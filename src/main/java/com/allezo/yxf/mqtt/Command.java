/*
 * Mutable envelope for a device command or report: id, uuid, command name, timestamp, trace id,
 * business id, name and batch, type, remote flag and version. The body is kept untyped in data.
 * The JSON built by ExampleLauncher.send uses these same field names. setDataObj puts a typed
 * object into the envelope as a JSON tree, while getData leaves the reader to convert the body
 * back into its payload class.
 */
package com.allezo.yxf.mqtt;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * 物联网指令消息
 */
public class Command {
    private long id;
    private String uuid;
    private String command;
    private long timestamp;
    private String traceId;
    private int bizId;
    private String bizName;
    private long bizBatchId;
    private int type;
    private int remote;
    private String version;
    /**
     * Can hold an object or an array. For example, the DEVICE_BASE body {"obj":[...]} matches the
     * shape of ResponseBasicControl.
     */
    private JsonElement data;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public int getBizId() {
        return bizId;
    }

    public void setBizId(int bizId) {
        this.bizId = bizId;
    }

    public String getBizName() {
        return bizName;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public long getBizBatchId() {
        return bizBatchId;
    }

    public void setBizBatchId(long bizBatchId) {
        this.bizBatchId = bizBatchId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRemote() {
        return remote;
    }

    public void setRemote(int remote) {
        this.remote = remote;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public JsonElement getData() {
        return data;
    }

    public void setData(JsonElement data) {
        this.data = data;
    }

    /**
     * 以对象设置data
     */
    public void setDataObj(Object dataObj) {
        // Uses a new Gson with default settings, so field names become keys and null fields are
        // left out. A null dataObj gives JsonNull rather than null.
        this.data = new Gson().toJsonTree(dataObj);
    }
}
