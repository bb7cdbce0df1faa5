/*
 * A message made of id, version, method and params. It has only getters, so the fields are filled
 * by field-level deserialisation. params stays a raw JsonElement for the caller to interpret
 * according to method.
 */
package com.allezo.yxf.mqtt;

import com.google.gson.JsonElement;

/**
 * 不含command字段的物联网平台消息(Alink: id, version, method, params)
 */
public class AliCommand {
    private String id;
    private String version;
    private String method;
    private JsonElement params;

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getMethod() {
        return method;
    }

    public JsonElement getParams() {
        return params;
    }
}
