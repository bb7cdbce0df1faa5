/*
 * Catalog of command kinds, each with a numeric id, a string value and a display name.
 * Interceptors return the string value from which() to name the command they handle. Both lookups
 * scan every constant linearly by id. The ids run from 30001 to 30023, with 30012 absent.
 */
package com.allezo.yxf.mqtt;

/**
 * 功能：指令常量
 */

public enum  CommandConstant {
    UPDATE_RTB(30001,"UPDATE_RTB","RTB广告修改"),
    SLOT_RTB(30002,"SLOT_RTB","广告位RTB"),
    DEVICE_RTB(30003,"DEVICE_RTB","设备RTB"),
    DEVICE_BASE(30004,"DEVICE_BASE","基本设备"),
    DEVICE_SWICTH(30005,"DEVICE_SWICTH","开关机"),
    DEVICE_SCREEN(30006,"DEVICE_SCREEN","截屏"),
    AD_UPDATE(30007,"AD_UPDATE","广告更新"),
    TEMPLATE_UPDATE(30008,"TEMPLATE_UPDATE","模板更新"),
    AD_SYNC(30009,"AD_SYNC","同步播放"),
    DEVICE_DELETE(30010,"DEVICE_DELETE","设备删除"),
    VERSION_UPDATE(30011,"VERSION_UPDATE","更新版本"),
    BUTTON_TIPS_UPDATE(30013,"BUTTON_TIPS_UPDATE","按键弹窗图片更新"),
    ACCOUNT_AGENT_UPDATE(30014,"ACCOUNT_AGENT_UPDATE","开机界面更新"),
    FIRMWARE_UPGRADE(30015,"FIRMWARE_UPGRADE","固件升级"),
    DATA_ELIMINATING(30016,"DATA_ELIMINATING","数据清除"),
    AD_DOWNLOAD_STATUS(30017,"AD_DOWNLOAD_STATUS","广告下载状态"),
    AD_DOWNLOAD_STATUS_DEVICE(30018,"AD_DOWNLOAD_STATUS_DEVICE","广告下载状态通知"),
    DEVICE_SUB_REPORT(30019,"DEVICE_SUB_REPORT","设备属性上报"),
    DEVICE_SCREEN_RESP(30020,"DEVICE_SCREEN_RESP","截屏结果通知"),
    SERVER_DOWNLOAD_LOG(30021,"SERVER_DOWNLOAD_LOG","日志请求"),
    DEVICE_DOWNLOAD_LOG(30022,"DEVICE_DOWNLOAD_LOG","日志上传结果回传"),
    SDK_RTB_TOGGLE(30023,"SDK_RTB_TOGGLE","SDK_RTB开关");





    CommandConstant(Integer commandId, String commandValue, String commandName) {
        this.commandId = commandId;
        this.commandValue = commandValue;
        this.commandName = commandName;
    }

    Integer commandId;
    String commandValue;
    String commandName;

    public String getCommandValue() {
        return commandValue;
    }

    public Integer getCommandId() {
        return commandId;
    }


    public String getCommandName() {
        return commandName;
    }

    /**
     * Returns null when no id matches, and a null argument never matches because equals(null) is
     * false.
     */
    public static CommandConstant getCommandId(Integer commandId) {
        for (CommandConstant e : CommandConstant.values()) {
            if (e.getCommandId().equals(commandId)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Uses the same scan as the lookup above and returns true or false, never null.
     */
    public static Boolean isExists(Integer commandId) {
        for (CommandConstant e : CommandConstant.values()) {
            if (e.getCommandId().equals(commandId)) {
                return true;
            }
        }
        return false;
    }

}
