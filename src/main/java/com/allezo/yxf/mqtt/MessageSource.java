/*
 * Origin of a message, each with the integer code remote returns: 1 for SERVER and 2 for ANDROID.
 */
package com.allezo.yxf.mqtt;

public enum MessageSource {
    SERVER(1),ANDROID(2);
    private int remote;
    MessageSource(int remote) {
        this.remote = remote;
    }

    public int remote() {
        return remote;
    }
}
