/*
 * Builds, at construction, a notify command for the device-report action, stamped with a fresh
 * random trace id, the current time, the app version name and the device number from Yxf. Its data
 * object holds the last known location when one is available.
 */
package com.allezo.yxf.mqtt;

import android.content.Context;

import com.allezo.component_location.LocationManager;
import com.allezo.component_location.PointD;
import com.allezo.yxf.BuildConfig;
import com.allezo.yxf.Yxf;

import java.util.UUID;

public class PublishDeviceInfo {
    /**
     * Public and final, so callers take the finished command from here, for example to hand it to
     * SupportMqtt.publishReport.
     */
    public final Command command = new Command();

    public PublishDeviceInfo(Context appContext) {
        command.setTraceId(UUID.randomUUID().toString());
        command.setBizBatchId(0);
        command.setBizName(CommandConstant.DEVICE_SUB_REPORT.getCommandName());
        command.setBizId(0);
        command.setId(0);
        command.setType(MessageType.NOTIFY.type());
        command.setRemote(MessageSource.ANDROID.remote());
        command.setUuid(Yxf.getInstance().getDeviceNum());
        command.setVersion(BuildConfig.VERSION_NAME);
        command.setCommand(CommandConstant.DEVICE_SUB_REPORT.getCommandValue());
        command.setTimestamp(System.currentTimeMillis());

        CommandDeviceInfo commandDeviceInfo = new CommandDeviceInfo();
        PointD location = LocationManager.getInstance().getLocation();
        // With no location the payload is still attached, only without coordinates; x is stored as
        // longitude and y as latitude.
        if (location != null) {
            commandDeviceInfo.setLongitude(location.x);
            commandDeviceInfo.setLatitude(location.y);
        }
        command.setDataObj(commandDeviceInfo);
    }
}
