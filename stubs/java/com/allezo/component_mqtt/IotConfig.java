/*
 * Stand-in for the maker's MQTT component (component_mqtt), which no registry serves: what the
 * MQTT service process uses, set by that process at its start.
 */
package com.allezo.component_mqtt;

import java.io.File;

public final class IotConfig {
    private static IMqtt mqttImp;
    private static File traceDir;

    private IotConfig() {
    }

    public static void setMqttImp(IMqtt imp) {
        mqttImp = imp;
    }

    public static IMqtt getMqttImp() {
        return mqttImp;
    }

    /** The folder the MQTT link writes its daily trace to. */
    public static void setTraceDir(File dir) {
        traceDir = dir;
    }

    public static File getTraceDir() {
        return traceDir;
    }
}
