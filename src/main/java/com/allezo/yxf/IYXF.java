package com.allezo.yxf;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.allezo.component_common.download.DownloadListener;
import com.allezo.component_widget.AD;
import com.allezo.yxf.mqtt.SupportMqtt;
import com.allezo.yxf.remote.OnRemoteControlListener;

/**
 * Package-private contract for the SDK entry point. The init overloads differ only in unicode and
 * deviceName. The Application, appId, appKey and listener are always required; unicode and
 * deviceName may be null.
 */
interface IYXF {
    /**
     * 初始化SDK
     *
     * @param application   Application
     * @param appId         应用Id
     * @param appKey        应用AppKey
     * @param initListener  Event
     */
    void init(@NonNull Application application, @NonNull String appId,
              @NonNull String appKey, @NonNull OnInitListener initListener);

    /**
     * 初始化SDK
     *
     * @param application   Application
     * @param appId         应用Id
     * @param appKey        应用AppKey
     * @param unicode       设备唯一码,为空时使用安卓硬件ID
     * @param initListener  Event
     */
    void init(@NonNull Application application, @NonNull String appId,
              @NonNull String appKey, @Nullable String unicode, @NonNull OnInitListener initListener);

    /**
     * 初始化SDK
     *
     * @param application   Application
     * @param appId         应用Id
     * @param appKey        应用AppKey
     * @param unicode       设备唯一码,为空时使用安卓硬件ID
     * @param deviceName    设备名称
     * @param initListener  Event
     */
    void init(@NonNull Application application, @NonNull String appId,
              @NonNull String appKey, @Nullable String unicode, @Nullable String deviceName, @NonNull OnInitListener initListener);
    /**
     * 上报广告位
     *
     * @param slotIds 广告位ID
     */
    void report(int... slotIds);

    /**
     * 添加广告监听器
     *
     * @param adListener 广告监听器
     */
    void addOnRemoteListener(OnAdListener adListener);

    /**
     * 调试模式
     *
     * @param debug 是否开启
     */
    void debug(boolean debug);

    /**
     * 拉取广告
     */
    void getNormalAdList(OnAdListener listener);

    /**
     * 链接已经创建SlotView
     *
     * @param slotView 播放控件
     */
    void link(SlotView slotView);

    /**
     * 创建广告位播放控件
     *
     * @param slotId 广告位id
     * @param tag    广告位标识
     * @return 广告位播放控件
     */
    SlotView newSlotView(int slotId, String tag);

    /**
     * 销毁所有资源
     */
    void destroy();

    /**
     * 获取设备码
     *
     * @return 设备码
     */
    String getDeviceNum();

    /**
     * @param ad 广告
     */
    void reportDownloadStatus(AD ad);

    /**
     * 取消向云服务发送数据
     */
    @Deprecated
    void disableDataHubReport();

    /**
     * 行为数据上报周期
     *
     * @param period 上报周期(分钟),<1 不采集
     */
    void reportPeriod(int period);

    /**
     * 获取自定义广告集
     * @return 自定义广告集
     */
    CustomADSet getCustomADSet();

    void setSupportDataHubReport(boolean supportDataHub);

    boolean isSupportDataHubReport();

    /**
     * 设置下载监听器
     * @param downloadListener 下载监听器
     */
    @Deprecated
    void setDownloadListener(DownloadListener downloadListener);

    void attachBaseContext(Context newBase);

    void cleanUpMaterial();

    void pause();

    void resume();

    void setOnRemoteControlListener(OnRemoteControlListener remoteControlListener);

    void setVisibility(SlotView slotView, boolean automatic);

    void setVisibilityAll(boolean automatic);

    void addOnConnectSuccessListener(SupportMqtt.OnConnectSuccessListener listener);

    void noteFace(int slotId, int adId, String sex, int age);
}
