/*
 * Generic server response with a code, a message and a payload of type T. isSuccess accepts
 * exactly 200, so any other code, including an unset 0, counts as failure.
 */
package com.allezo.yxf;

/**
 * 服务端响应: code 200 为成功
 */
public class Result<T> {
    private int code;
    private String message;
    private T payload;

    public boolean isSuccess() {
        return code == 200;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getPayload() {
        return payload;
    }
}
