/*
 * Message kinds with the integer codes 1, 2 and 3 that type returns.
 */
package com.allezo.yxf.mqtt;

public enum MessageType {
    REQUEST(1),RESPONSE(2),NOTIFY(3);
    private int type;
    MessageType(int type) {
        this.type = type;
    }

    public int type() {
        return type;
    }
}
