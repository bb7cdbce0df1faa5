/*
 * Payload of a basic device control command. obj is a list of entries, each holding brightness,
 * volume and flags for clearing cache, rebooting or shutting down. Fields missing from the JSON
 * keep the defaults 0 and false.
 */
package com.allezo.yxf.mqtt;

import java.util.List;

/**
 * 基本设备控制: 亮度、音量、清理缓存、重启、关机
 */
public class ResponseBasicControl implements IPayload {
    private List<ObjBean> obj;

    public List<ObjBean> getObj() {
        return obj;
    }

    public static class ObjBean {
        private int brightness;
        private int volume;
        private boolean clearCache;
        private boolean reboot;
        private boolean shutDown;

        public int getBrightness() {
            return brightness;
        }

        public int getVolume() {
            return volume;
        }

        public boolean isClearCache() {
            return clearCache;
        }

        public boolean isReboot() {
            return reboot;
        }

        public boolean isShutDown() {
            return shutDown;
        }
    }
}
