/*
 * Ties an ad SDK to a remote service: it registers the device, connects MQTT, fetches ad lists and
 * feeds each linked SlotView a play list filtered by slot ID and plan time. init stores the
 * Application and a main-thread Handler, then initHelper uses a cached MqttConfig or registers
 * after a location fix through awaitInit; either path ends in connectMqtt, which installs
 * interceptors, connects, uploads pending slot IDs and requests ads. Every ad list goes through
 * OnAdListenerProxy, which refreshes the shared normalCache and calls updateAllPlayList. Custom
 * ads enter through a dynamic proxy that triggers the same refresh, and CheckNonArrivalAdReceiver
 * re-runs it when a future ad's start time is reached.
 */
package com.allezo.yxf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.collection.ArrayMap;

import com.allezo.component_common.ConfigManager;
import com.allezo.component_common.ThreadPool;
import com.allezo.component_common.cache.ICache;
import com.allezo.component_common.download.DownloadListener;
import com.allezo.component_common.download.IDownload;
import com.allezo.component_common.net.INetRequest;
import com.allezo.component_location.LocationManager;
import com.allezo.component_log.Log;
import com.allezo.component_mqtt.IotConfig;
import com.allezo.component_mqtt.OnSendListener;
import com.allezo.component_mqtt.aliyun.AlinkImp;
import com.allezo.component_widget.AD;
import com.allezo.component_widget.CarouselView;
import com.allezo.component_widget.ICarouselView;
import com.allezo.yxf.datahub.SupportDataHub;
import com.allezo.yxf.mqtt.AbstractInterceptor;
import com.allezo.yxf.mqtt.BasicInterceptor;
import com.allezo.yxf.mqtt.Command;
import com.allezo.yxf.mqtt.CommandConstant;
import com.allezo.yxf.mqtt.CommandDeviceInfo;
import com.allezo.yxf.mqtt.DownloadAdStatus;
import com.allezo.yxf.mqtt.MessageSource;
import com.allezo.yxf.mqtt.MessageType;
import com.allezo.yxf.mqtt.MqttConfig;
import com.allezo.yxf.mqtt.PublishDeviceInfo;
import com.allezo.yxf.mqtt.RequestDownloadAD;
import com.allezo.yxf.mqtt.ResponseAdUpdate;
import com.allezo.yxf.mqtt.SupportMqtt;
import com.allezo.yxf.remote.OnRemoteControlListener;
import com.google.gson.Gson;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * 意幸福投放
 */
public final class Yxf implements IYXF {
    /**
     * Log tag shared by every log call in this class that passes one.
     */
    public static final String TAG = Yxf.class.getSimpleName();

    /*注册信息*/
    @Nullable
    private MqttConfig mqttConfig;

    /**
     * 注册返回的设备UUID
     */
    protected String deviceUuid;
    /**
     * Set by init and read by most later calls, including newSlotView, cleanUpMaterial and alarm
     * scheduling, so init must run before them.
     */
    public Application application;

    /*待上报的广告位ID*/
    private int[] slotIds;

    /**
     * Bound to the main looper in init; initHelper and the slot-ID retry post to it, so it must
     * exist before either runs.
     */
    private Handler handler;

    /**
     * Assigned only in initHelper; getNormalAdList, the private report, setDownloadListener and
     * cleanUpMaterial return early while it is null.
     */
    private ConfigManager configManager;

    /**
     * Runs per process: it names a log directory after the process and sets up logging. Only a
     * process whose name contains ":mqtt" also gets the MQTT implementation and trace directory.
     * An empty process name skips all of it.
     */
    @Override
    public void attachBaseContext(Context context) {
        String processName = Utils.getProcessName(context);

        if (TextUtils.isEmpty(processName)) {
            return;
        }

        // The directory is created before Log.init so that the log files have somewhere to go.
        File file = new File(Utils.getCacheDir(context, "logs"), convertProcessName(processName));
        if (!file.exists()) {
            file.mkdirs();
        }
        Log.init(context, file);

        // mqtt进程初始化mqtt实现与trace目录
        if (processName.contains(":mqtt")) {
            // Only the MQTT process sets the MQTT implementation. Other processes reach MQTT
            // through SupportMqtt.
            IotConfig.setMqttImp(new AlinkImp(context));
            IotConfig.setTraceDir(Utils.getCacheDir(context, "traces"));
        }
    }

    // 进程名中的":"替换为"_"作为日志目录名
    private String convertProcessName(String processName) {
        // Every colon is replaced, so "app:mqtt" becomes "app_mqtt", while a name without a colon
        // is returned unchanged.
        if (processName.contains(":")) {
            return processName.replace(":", "_");
        }
        return processName;
    }


    /**
     * Endpoint and key constants. The base URL is fixed to the release host at compile time.
     */
    static class Constant {
        private static final String URL_BASE_RELEASE = "https://api7.sdk-host.example";
        private static final String URL_BASE_DEBUG = "https://test1.sdk-host.example";
        private static final String URL_BASE = URL_BASE_RELEASE;
        /**
         * The sequence and timestamp values are read once when Constant is first loaded, so the
         * same numbers go into every ad-list request for the life of the process.
         */
        private static final String URL_AD_LIST = URL_BASE + "/ad/list.shtml?appid=YOUR_APP_ID&sequence=" + System.currentTimeMillis() + "&timestamp=" + System.currentTimeMillis() + "&uuid=&version=" + BuildConfig.VERSION_NAME + "&sign=YOUR_SIGN";

        private static final String URL_INIT = URL_BASE + "/app/sdk/register.shtm";
        public static final String URL_OSS_TOKEN = URL_BASE + "/file/apply.shtm";
        /*上报广告位ID*/
        public static final String URL_REPORT_SLOT_IDS = URL_BASE+"/device/scene/add/permission.shtml?appid=YOUR_APP_ID&sequence=" + System.currentTimeMillis() + "&timestamp=" + System.currentTimeMillis() + "&uuid=&version=" + BuildConfig.VERSION_NAME + "&sign=YOUR_SIGN";
        public static final String PAYLOAD_KEY = "payload";
        /*平台标识*/
        private static final String PLATFORM = "androidSdk";

        public static final String CACHE_AD_LIST_KEY = "adListCache";
    }

    /**
     * Outside listeners that receive ad lists after a server push. addOnRemoteListener keeps it
     * free of duplicates, and destroy empties it.
     */
    private final List<OnAdListener> onAdListeners = new ArrayList<>();


    //region ad-------------------------------------

    // mqtt推送 更新广告通知
    AbstractInterceptor<ResponseAdUpdate> adInterceptor = new AbstractInterceptor<ResponseAdUpdate>() {
        // Tells SupportMqtt which command this interceptor handles, namely the ad-update command
        // value.
        @Override
        public String which() {
            return CommandConstant.AD_UPDATE.getCommandValue();
        }

        // Clearing the download-status records first lets reportDownloadStatus report the new ads
        // again. The refetched list reaches each registered listener, and also normalCache and the
        // slots, through OnAdListenerProxy.
        @Override
        protected void onIntercept(String topic, Command command, ResponseAdUpdate data) {
            Log.d(TAG, "接收到广告更新");
            // 接收到广告更新后删除下载状态上报记录
            ConfigManager.getInstance().getCache().clean(NAME_CACHE_AD_DOWNLOAD_STATUS);

            // 接收到广告内容更新,重新获取广告列表
            getNormalAdList(new OnAdListener() {
                @Override
                public void onAd(List<? extends AD> adList) {
                    if (!onAdListeners.isEmpty()) {
                        for (OnAdListener onAdListener : onAdListeners) {
                            onAdListener.onAd(adList);
                        }
                    }
                }
            });
        }
    };

    //endregion ---------------------------------------------------------


    private final BasicInterceptor basicInterceptor = new BasicInterceptor();

    /**
     * Needs init to have set application and handler first. A cached config with the same appId
     * connects straight away and reports success without a location fix or network call. Otherwise
     * the code waits for a location fix and posts registration to the main thread.
     */
    @RequiresPermission(anyOf = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION})
    final void initHelper(@NonNull final Application application, @NonNull final String appId, @NonNull final String appKey, @Nullable String unicode, @Nullable String deviceName, @NonNull OnInitListener onInitListener) {
        if (TextUtils.isEmpty(unicode)) {
            /*使用安卓硬件ID*/
            unicode = Utils.getOnlyDeviceId(application);
        }
        // Copied into a final local so the location lambda below can capture it.
        final String deviceUnicode = unicode;
        File cacheDir = Utils.getCacheDir(this.application);
        String absolutePath = cacheDir.getAbsolutePath();
        /*日志目录就随着缓存文件夹*/
        this.configManager = ConfigManager.getInstance();
        configManager.init(application, absolutePath, absolutePath);
        final ICache cache = configManager.getCache();

        // The cache key is the simple class name, the same key awaitInit writes under.
        final String configKey = MqttConfig.class.getSimpleName();
        MqttConfig cachedConfig = cache.get(configKey, MqttConfig.class);
        // A cached config for a different appId is thrown away together with the reported slot
        // IDs, so the new app registers and reports its slots again.
        if (cachedConfig != null) {
            if (appId.equals(cachedConfig.getAppId())) {
                /*mqtt配置信息本地缓存*/
                Log.d("本地缓存连接");
                connectMqtt(cachedConfig);
                onInitListener.onSuccess();
                return;
            } else {
                Log.d("change appId,remove cache MqttConfig、report_slotIds");
                cache.remove(configKey);
                cache.remove(NAME_CACHE_SLOT_IDS);
            }
        }

        // The location callback runs awaitInit through handler, which puts registration on the
        // main thread whatever thread delivers the fix.
        LocationManager locationManager = LocationManager.getInstance();
        /*获取定位*/
        locationManager.location(application, 5,
                /*longitude 经度,latitude 纬度*/
                (longitude, latitude) -> handler.post(() -> awaitInit(this.configManager, appId, appKey, deviceUnicode, deviceName, longitude, latitude, onInitListener)));
    }

    /*请求注册信息*/
    void awaitInit(ConfigManager configManager, @NonNull final String appId, @NonNull final String appKey, @Nullable final String unicode, @Nullable final String deviceName, double longitude/*经度*/, double latitude/*纬度*/, @NonNull OnInitListener onInitListener) {
        // Sends the registration request and hands the result to connectMqtt. The request is a
        // JSON InitModel under the payload key, carrying the coordinates.
        INetRequest netRequest = configManager.getNetRequest();
        final ICache cache = configManager.getCache();
        /*请求key,value*/
        ArrayMap<String, String> params = new ArrayMap<>();

        /*初始化模型*/
        final InitModel initModel = new InitModel(appId, appKey, unicode, BuildConfig.VERSION_NAME, Constant.PLATFORM, deviceName);
        initModel.setLongitude(longitude);
        initModel.setLatitude(latitude);

        // Every request in this class sends its body as one form field named by PAYLOAD_KEY.
        params.put(Constant.PAYLOAD_KEY, new Gson().toJson(initModel));
        /*提交注册请求*/
        netRequest.post(Constant.URL_INIT, params, new INetRequest.OnNetRequestListener<Result<MqttConfig>>() {
            @Override
            public void onCompleted(boolean isSuccess, String reason, Result<MqttConfig> resultMqttConfig, int code, String describe) {
                // Success needs a transport success, a non-null Result flagged successful, and a
                // non-null payload. The server config is then filled in with the local
                // coordinates, appId and appKey before it is cached, so a later initHelper can
                // compare appId.
                if (isSuccess && resultMqttConfig != null && resultMqttConfig.isSuccess()) {
                    MqttConfig mqttConfig = resultMqttConfig.getPayload();
                    if (mqttConfig != null) {

                        mqttConfig.setLatitude(initModel.getLatitude());
                        mqttConfig.setLongitude(initModel.getLongitude());
                        mqttConfig.setAppId(appId);
                        mqttConfig.setAppKey(appKey);

                        Log.i(TAG, "init success");
                        cache.put(MqttConfig.class.getSimpleName(), mqttConfig);
                        connectMqtt(mqttConfig);
                        onInitListener.onSuccess();
                        return;
                    }
                }
                // On failure the code still tries the last cached config. If there is none,
                // connectMqtt gets null and only logs an error.
                Log.w(TAG, "init failed code : " + code + ",describe: " + describe);
                connectMqtt(cache.get(MqttConfig.class.getSimpleName(), MqttConfig.class));

                // A null Result is reported as code -2. Otherwise the server's own code and
                // message are passed through.
                onInitListener.onFailed(resultMqttConfig == null ? -2 : resultMqttConfig.getCode(), resultMqttConfig == null ? "mqttConfigResult = null" : resultMqttConfig.getMessage());
            }

        });
    }

    /**
     * 建立联系
     */
    @Override
    @RequiresPermission(anyOf = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION})
    public void init(@NonNull final Application application, @NonNull String appId, @NonNull String appKey, @Nullable final String unicode, @Nullable String deviceName, @NonNull OnInitListener onInitListener) {
        // Stores application and creates the main-thread handler before initHelper, which depends
        // on both.
        this.application = application;

        handler = new Handler(application.getMainLooper());

        // The overloads below reach this method with unicode and deviceName set to null, so a null
        // unicode falls back to the hardware device ID.
        initHelper(application, appId, appKey, unicode, deviceName, onInitListener);
    }

    @Override
    @RequiresPermission(anyOf = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION})
    public void init(@NonNull final Application application, @NonNull String appId, @NonNull String appKey, @Nullable final String unicode, @NonNull OnInitListener onInitListener) {
        // Same as the six-argument init with deviceName set to null.
        init(application, appId, appKey, unicode, null, onInitListener);
    }

    @Override
    @RequiresPermission(anyOf = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION})
    public void init(@NonNull final Application application, @NonNull String appId, @NonNull String appKey, @NonNull OnInitListener onInitListener) {
        // Same as the full init with both unicode and deviceName set to null.
        init(application, appId, appKey, null, null, onInitListener);
    }


    /*上报广告位*/
    @Override
    public void report(int... slotIds) {
        // Only stores the IDs. The upload happens in the private report(), which runs from
        // connectMqtt, so IDs set after connecting wait for the next connectMqtt.
        this.slotIds = slotIds;
        Log.d("slotIds : " + Arrays.toString(slotIds));
    }

    /**
     * Cache key for the last slot-ID array the server accepted. getNormalAdListByCache also reads
     * it to decide whether a slot is reported.
     */
    private static final String NAME_CACHE_SLOT_IDS = "report_slotIds";

    /**
     * Uploads slotIds unless they equal the cached accepted array. Arrays.equals is
     * order-sensitive, so [1,2] and [2,1] count as different and trigger a new upload.
     */
    private void report() {
        if (slotIds == null || configManager == null) {
            return;
        }
        final ICache cache = configManager.getCache();
        /*已上报广告位缓存*/
        int[] reportedSlotIds = cache.get(NAME_CACHE_SLOT_IDS, int[].class);
        Log.d("cache slotIds ： " + Arrays.toString(reportedSlotIds));
        // A null cache entry means nothing was reported yet, so the upload goes ahead.
        if (reportedSlotIds != null && Arrays.equals(reportedSlotIds, this.slotIds)) {
            /*和缓存相同*/
            Log.d("slotIds 已上报");
            return;
        }

        INetRequest netRequest = configManager.getNetRequest();
        /*请求key,value*/
        ArrayMap<String, String> params = new ArrayMap<>();
        ReportSlotIdsModel reportSlotIdsModel = new ReportSlotIdsModel(deviceUuid, slotIds);
        params.put(Constant.PAYLOAD_KEY, new Gson().toJson(reportSlotIdsModel));
        // The field slotIds is read again inside the callback, so a report(int...) call made while
        // the request is in flight changes what gets cached.
        netRequest.post(Constant.URL_REPORT_SLOT_IDS, params, new INetRequest.OnNetRequestListener<Result>() {
            @Override
            public void onCompleted(boolean isSuccess, String reason, Result retResult, int code, String describe) {
                if (isSuccess && retResult != null && retResult.isSuccess()) {
                    // Caching marks these IDs as accepted, and a fresh ad fetch follows so the
                    // newly reported slots get content.
                    cache.put(NAME_CACHE_SLOT_IDS, slotIds);

                    /*成功请求,刷新广告*/
                    getNormalAdList(null);
                    Log.d(TAG, "报备广告位成功 " + Arrays.toString(slotIds) + ",重新获取广告列表");

                    return;
                }
                Log.w(TAG, "报备广告位失败 5s后重试");
                // Any failure, transport or server-side, schedules a full retry 5000 ms later on
                // the main thread. It keeps retrying until a request succeeds.
                handler.postDelayed(() -> Yxf.this.report(), 5000);
            }
        });
    }


    @Override
    public void addOnRemoteListener(OnAdListener onAdListener) {
        // The contains check stops one listener from being registered twice and called twice per
        // push.
        if (!onAdListeners.contains(onAdListener)) {
            onAdListeners.add(onAdListener);
        }
    }

    /**
     * Runs on each successful MQTT connection and publishes the device-info command without a send
     * callback.
     */
    final SupportMqtt.OnConnectSuccessListener onConnectSuccessListener = new SupportMqtt.OnConnectSuccessListener() {
        @Override
        public void onConnectSuccess() {
            //上报硬件信息
            Command command = new PublishDeviceInfo(application).command;
            SupportMqtt.getInstance().publishReport(command, null);
        }
    };

    /*初始化mqtt*/
    private void connectMqtt(MqttConfig mqttConfig) {
        // Stored before the null check, so a null config also clears the field and makes
        // getNormalAdList and noteFace return early.
        this.mqttConfig = mqttConfig;
        if (mqttConfig != null) {
            //初始化DataHub上报 (stays off once switched off)
            SupportDataHub.getInstance().init(application, supportDataHub ? reportPeriod : -1);

            // deviceUuid is taken from the config here, so getDeviceNum, ReportSlotIdsModel and
            // download-status commands only see it after a non-null connect.
            deviceUuid = mqttConfig.getDeviceuuid();
            Log.i(TAG, "deviceUuid : " + deviceUuid);
            // Interceptors are cleared before they are added, so a repeated connectMqtt does not
            // register the ad, basic and log interceptors twice.
            SupportMqtt supportMqtt = SupportMqtt.getInstance();
            //清理所有拦截器
            supportMqtt.cleanInterceptors();
            //添加广告更新推送拦截
            supportMqtt.addInterceptor(adInterceptor);
            //添加基础指令拦截
            supportMqtt.addInterceptor(basicInterceptor);
            supportMqtt.addInterceptor(new UploadLogIntercept(application));
            /*添加连接监听*/
            supportMqtt.addOnConnectSuccessListener(onConnectSuccessListener);
            /*建立连接*/
            supportMqtt.connect(application, mqttConfig);

            // The order matters: the connection starts first, then pending slot IDs are uploaded,
            // periodic work is scheduled, and the first ad fetch is sent.
            report();

            /*开启定时上报任务*/
            PXBReportWork.report(application, reportPeriod);

            /*获取最新广告列表*/
            getNormalAdList(null);
            // The early return keeps the null-config error log from running after a successful
            // setup.
            return;
        }
        Log.e(TAG, "mqttConfig == null");
    }

    @Override
    public void debug(boolean isDebug) {
        // Controls only console output of the log component.
        Log.setConsoleLogOpen(isDebug);
    }


    @Override
    public void getNormalAdList(OnAdListener onAdListener) {
        // Every result path, including these early failures, goes through the proxy. It filters
        // content types, updates normalCache and refreshes slots, and it still works when
        // onAdListener is null.
        final OnAdListenerProxy onAdListenerProxy = new OnAdListenerProxy(onAdListener);
        // If init or connection has not finished, the listener gets null at once and no request is
        // sent.
        if (configManager == null) {
            Log.e(TAG, "configManager == null");
            onAdListenerProxy.onAd(null);
            return;
        }
        if (mqttConfig == null) {
            Log.e(TAG, "mqttConfig == null");
            onAdListenerProxy.onAd(null);
            return;
        }

        // The UUID is read from mqttConfig rather than the deviceUuid field, though connectMqtt
        // sets both from the same config.
        String deviceUuid = mqttConfig.getDeviceuuid();
        if (TextUtils.isEmpty(deviceUuid)) {
            Log.e(TAG, "deviceUuid isEmpty");
            onAdListenerProxy.onAd(null);
            return;
        }

        /*请求key,value*/
        ArrayMap<String, String> params = new ArrayMap<>();
        // The body is the JSON built by getPayloadValue, with template-id 0 and the device UUID.
        String payloadValue = getPayloadValue(deviceUuid);
        params.put(Constant.PAYLOAD_KEY, payloadValue);
        INetRequest netRequest = configManager.getNetRequest();
        netRequest.post(Constant.URL_AD_LIST, params, new INetRequest.OnNetRequestListener<Result<ResponseAdList>>() {
            @Override
            public void onCompleted(boolean isSuccess, String reason, Result<ResponseAdList> responseAdListResult, int code, String describe) {
                // configManager is read through the field when the callback runs, not when the
                // request is made.
                final ICache cache = configManager.getCache();

                if (isSuccess && responseAdListResult != null && responseAdListResult.isSuccess()) {
                    ResponseAdList responseAdList = responseAdListResult.getPayload();
                    if (responseAdList != null) {
                        List<NormalAD> adList = responseAdList.getAdList();

                        // All ads in one response share a single random traceId, which
                        // reportDownloadStatus later sends with their download status.
                        if (!adList.isEmpty()) {
                            /*添加一个跟踪标识 traceId*/
                            UUID uuid = UUID.randomUUID();
                            for (NormalAD normalAD : adList) {
                                normalAD.setTraceId(uuid.toString());
                            }
                        }

                        // The whole response is cached so a later failure, getNormalAdListByCache
                        // and cleanUpMaterial can use the last good list.
                        cache.put(Constant.CACHE_AD_LIST_KEY, responseAdList);

                        onAdListenerProxy.onAd(adList);
                        return;
                    }
                }
                // Any failure falls back to the cached list. The listener gets null only when no
                // list was ever cached.
                ResponseAdList responseAdList = cache.get(Constant.CACHE_AD_LIST_KEY, ResponseAdList.class);
                if (responseAdList == null) {
                    onAdListenerProxy.onAd(null);
                } else {
                    List<NormalAD> adList = responseAdList.getAdList();
                    Log.w(TAG, "获取广告列表失败 使用缓存数据 " + adList);
                    onAdListenerProxy.onAd(adList);
                }


            }
        });
    }

    /**
     * 本地 拿出关联位置AD
     */
    List<AD> getNormalAdListByCache(SlotView slotView) {
        // Returns the normal and custom ads for one slot, or null when the slot is unusable. Null
        // makes updateAllPlayList clear that slot, while an empty list just leaves it with nothing
        // to play.
        if (slotView == null || configManager == null) {
            return null;
        }
        int yxfSlotId = slotView.getYxfSlotId();
        final ICache cache = configManager.getCache();

        // A slot counts only when its ID is in the server-accepted array. For example, with cached
        // [3,7] a slot with ID 9 gets null.
        int[] reportedSlotIds = cache.get(NAME_CACHE_SLOT_IDS, int[].class);
        if (reportedSlotIds == null || reportedSlotIds.length == 0) {
            Log.w(TAG, "广告位未报备");
            return null;
        }
        // Only the found or not-found result is used here; the index itself is ignored.
        int index = indexOf(reportedSlotIds, yxfSlotId);
        if (-1 == index) {
            Log.w(TAG, "广告位 " + yxfSlotId + " 未报备");
            return null;
        }
        List<AD> adListBySlotId = new ArrayList<>();
        // normalCache is refilled from the cached response only when it is empty and a config is
        // present, for example when a slot is asked for before any fetch this session has
        // finished.
        if (normalCache.isEmpty() && mqttConfig != null) {
            ResponseAdList responseAdList = cache.get(Constant.CACHE_AD_LIST_KEY, ResponseAdList.class);
            if (responseAdList != null) {
                List<NormalAD> adList = responseAdList.getAdList();
                if (adList != null && !adList.isEmpty()) {
                    normalCache.addAll(adList);
                }
            }
        }


        // Normal ads come first and custom ads after them. For slot 7 with normal ads for slots 7
        // and 3 and one custom ad for slot 7, the result is the slot-7 normal ad then the custom
        // one.
        for (AD ad : normalCache) {
            if (ad == null) {
                continue;
            }
            if (yxfSlotId != ad.slotId()) {
                continue;
            }
            adListBySlotId.add(ad);
        }

        // size and iterator pass through the proxy without triggering a refresh, because the
        // handler skips those names.
        if (customADSetProxy != null && customADSetProxy.size() > 0) {
            Iterator<CustomAD> iterator = customADSetProxy.iterator();
            while (iterator.hasNext()) {
                CustomAD next = iterator.next();
                if (next == null) {
                    continue;
                }
                if (yxfSlotId != next.slotId()) {
                    continue;
                }
                adListBySlotId.add(next);
            }
        }

        // An empty list, not null, is returned when the slot is reported but has no matching ads.
        return adListBySlotId;
    }


    /**
     * Linear search returning the first matching position. [3,7,9] with 7 gives 1. A null or empty
     * array, or no match, gives -1.
     */
    private int indexOf(int[] array, int val) {
        if (array == null) {
            return -1;
        }
        int length = array.length;
        if (length == 0) {
            return -1;
        }

        for (int i = 0; i < length; i++) {
            if (array[i] == val) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the ad-list JSON by hand. The UUID "abc" gives {"template-id":0,"device-uuid":"abc"}.
     */
    private String getPayloadValue(String deviceuuid) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append("\"template-id\":0,");
        stringBuilder.append("\"device-uuid\":");
        stringBuilder.append("\"" + deviceuuid + "\"");
        stringBuilder.append("}");
        return stringBuilder.toString();
    }


    /**
     * Linked slots are held through SoftReference so the set does not keep views alive.
     * SoftReference does not override equals, so linking the same view twice adds a second entry.
     */
    private final Set<SoftReference<SlotView>> linkSlotList = new HashSet<>();

    /**
     * 连接
     *
     * @param slotView 视图插槽
     * @throws NullPointerException     slotView为null
     * @throws IllegalArgumentException yxfSlotId <= 0
     */
    @Override
    public void link(SlotView slotView) {
        // Rejects a null view and any slot ID of zero or below before touching shared state.
        if (slotView == null) {
            throw new NullPointerException("slotView is null");
        }
        int yxfSlotId = slotView.getYxfSlotId();
        if (yxfSlotId <= 0) {
            throw new IllegalArgumentException("yxfSlotId must be > 0");
        }
        // One AssistImp is created lazily and shared by every linked slot.
        if (assist == null) {
            assist = new AssistImp();
        }
        Log.d("link slotView : " + slotView);
        slotView.setAssist(assist);
        slotView.addOnCarouselListener(onCarouselListener);
        // Linking does not fill the slot with ads. Content arrives at the next updateAllPlayList,
        // after a fetch or a custom-set change.
        linkSlotList.add(new SoftReference<>(slotView));
    }

    /**
     * When true, every idle carousel is hidden whatever its own tag says.
     */
    private boolean automaticAll;

    /**
     * Handles only the idle event. The play start and end callbacks are empty.
     */
    ICarouselView.OnCarouselListener onCarouselListener = new ICarouselView.OnCarouselListener() {

        @Override
        public void onCarouselIdle(CarouselView carouselView) {
            // Hides an idle carousel when the global flag is set, or when its own tag holds
            // Boolean true. A missing tag or a non-Boolean tag leaves it visible.
            if (null == carouselView) {
                return;
            }
            if (automaticAll) {
                carouselView.setVisibility(View.INVISIBLE);
                return;
            }
            // The tag is written by setVisibility.
            Object visibilityAutomatic = carouselView.getTag(R.id.tag_slot_visibility_automatic);
            if (visibilityAutomatic == null) {
                return;
            }
            if (visibilityAutomatic instanceof Boolean) {
                Boolean automatic = (Boolean) visibilityAutomatic;
                if (automatic) {
                    carouselView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onAdPlayStart(CarouselView carouselView, List<AD> adList, AD ad) {

        }

        @Override
        public void onAdPlayEnd(CarouselView carouselView, List<AD> adList, AD ad) {

        }
    };

    // 广告下载状态上报记录缓存名
    static final String NAME_CACHE_AD_DOWNLOAD_STATUS = "normal_status_report";


    /**
     * Creates a slot with the Application from init, sets its ID and description, and links it, so
     * a slot ID of zero or below throws IllegalArgumentException here.
     */
    @Override
    public SlotView newSlotView(int yxfSlotId, String yxfSlotDes) {
        SlotView slotView = new SlotView(application);
        slotView.setYxfSlotId(yxfSlotId);
        slotView.setYxfSlotDes(yxfSlotDes);
        link(slotView);
        return slotView;
    }

    private AssistImp assist;


    /**
     * volatile makes the object built inside the synchronized block visible to threads that read
     * it outside the lock.
     */
    private static volatile Yxf mYxf = null;

    private Yxf() {

    }

    /**
     * Double-checked locking creates at most one instance at a time. After destroy sets mYxf to
     * null, the next call builds a new, uninitialized instance.
     */
    public static Yxf getInstance() {
        if (mYxf == null) {
            synchronized (Yxf.class) {
                if (mYxf == null) {
                    mYxf = new Yxf();
                }
            }
        }
        return mYxf;
    }

    /**
     * Clears slots, config, listeners and cached ads and disconnects MQTT. configManager, handler
     * and the custom set are not reset on this object.
     */
    @Override
    public void destroy() {
        linkSlotList.clear();

        /*清理一切*/
        mqttConfig = null;
        deviceUuid = null;
        adInterceptor = null;
        onAdListeners.clear();
        normalCache.clear();

        // Disconnecting happens after the local state is cleared, so nothing here acts on MQTT
        // messages through the cleared fields.
        SupportMqtt.getInstance().disConnect();

        // Dropping the singleton means later getInstance callers, such as
        // CheckNonArrivalAdReceiver, get a fresh object.
        mYxf = null;
    }

    /**
     * Returns the UUID from the last non-null connectMqtt, or null before that and after destroy.
     */
    @Override
    public String getDeviceNum() {
        return deviceUuid;
    }


    /**
     * Reports at most one successful download per ad ID until an ad-update push clears the
     * records. Only NormalAD instances with a traceId are reported; anything else is ignored.
     */
    @Override
    public void reportDownloadStatus(AD ad) {
        if (ad instanceof NormalAD) {
            final ICache cache = ConfigManager.getInstance().getCache();
            // Records are stored under the status cache name and keyed by ad ID as a string. The
            // value is the send time, so any positive value means already reported.
            Long l = cache.get(NAME_CACHE_AD_DOWNLOAD_STATUS, String.valueOf(ad.getADId()), long.class);
            if (l != null && l > 0) {
                /*已上报过*/
                return;
            }

            // The traceId comes from getNormalAdList, so an ad built any other way has none and is
            // skipped with a warning.
            String traceId = ((NormalAD) ad).getTraceId();
            if (TextUtils.isEmpty(traceId)) {
                /*不能为空*/
                Log.w(TAG, "TextUtils.isEmpty(traceId)");
                return;
            }

            // The command fields are all copied from the download-status command constant, with
            // type NOTIFY and source ANDROID.
            Command command = new Command();
            command.setUuid(deviceUuid);
            command.setCommand(CommandConstant.AD_DOWNLOAD_STATUS_DEVICE.getCommandValue());
            command.setTimestamp(System.currentTimeMillis());
            command.setTraceId(traceId);
            command.setBizId(CommandConstant.AD_DOWNLOAD_STATUS_DEVICE.getCommandId());
            command.setBizName(CommandConstant.AD_DOWNLOAD_STATUS_DEVICE.getCommandName());
            command.setType(MessageType.NOTIFY.type());
            command.setRemote(MessageSource.ANDROID.remote());
            command.setVersion(BuildConfig.VERSION_NAME);
            RequestDownloadAD requestDownloadAD = new RequestDownloadAD();
            requestDownloadAD.setAdvId(ad.getADId());
            // The status is always SUCCESS at 100 percent progress; no other state is sent from
            // here.
            requestDownloadAD.setDownloadStatus(DownloadAdStatus.SUCCESS.status());
            requestDownloadAD.setUpgradeProgress(100);
            command.setDataObj(requestDownloadAD);
            // The callback is an OnSendListener.Stub, so the result comes back through the Binder
            // interface, which may involve the separate MQTT process.
            SupportMqtt.getInstance().publishReport(command, new OnSendListener.Stub() {
                @Override
                public void onSend(boolean isSuccess, String reason) throws RemoteException {
                    // The record is written only after a confirmed send, so a failed send is tried
                    // again the next time this method is called.
                    if (isSuccess) {
                        // 记录下已上报
                        cache.put(NAME_CACHE_AD_DOWNLOAD_STATUS, String.valueOf(ad.getADId()), System.currentTimeMillis());
                    }
                }
            });
        }
    }

    //region datahub ---------------------------------- 行为数据分析 --------------------------------

    private int reportPeriod = 1; // 上报周期，<1,不采集

    //endregion ---------------------------------- 行为数据分析 --------------------------------

    @Override
    public void disableDataHubReport() {
        // Turns collection off by re-initializing the data hub with period -1. The flag also makes
        // connectMqtt pass -1, so collection stays off through reconnects.
        supportDataHub = false;

        //关闭所有数据收集
        SupportDataHub.getInstance().init(application, -1);

    }

    /**
     * Stores the period that connectMqtt later passes to the data hub and to PXBReportWork. A
     * value below 1, such as 0, also turns data-hub collection off at once.
     */
    @Override
    public void reportPeriod(int period) {
        this.reportPeriod = period;

        if (period < 1) {
            //关闭所有数据收集
            disableDataHubReport();
        }
    }

    //region custom ad --------------------------------

    private final CustomADSet customADSet = new CustomADSetImp();
    // 代理和CustomADSetImp 的区别是,集合数据改变之后更新播放列表
    private CustomADSet customADSetProxy = (CustomADSet) Proxy.newProxyInstance(CustomADSet.class.getClassLoader(), new Class[]{CustomADSet.class}, (proxy, method, args) -> {
        /**
         * proxy：指被代理的对象。
         method：要调用的方法
         args：方法调用时所需要的参数
         */
        String name = method.getName();
        // Sizes are read on customADSet directly, not through the proxy, so these calls do not
        // re-enter this handler.
        int beforeSize = customADSet.size();
        Object invoke = method.invoke(customADSet, args);
        int afterSize = customADSet.size();
        // Read-only calls pass straight through. Any other call refreshes the slots only if the
        // element count changed: an add that takes the size from 2 to 3 refreshes, while a
        // rejected add or a same-size change does not.
        if ("getCustomList".equals(name) || "size".equals(name) || "iterator".equals(name)) {

        } else {
            // 比较 add 或者 remove 到底有没有改变数据
            if (beforeSize != afterSize) {
                /*数据改变*/
                notifyCustomSetDataChange();
            }
        }
        // The real method's return value is passed back unchanged to the caller of the proxy.
        return invoke;
    });

    /**
     * Custom-set changes rebuild every slot's play list from normalCache plus the custom ads, with
     * no network call.
     */
    private void notifyCustomSetDataChange() {
        Log.d(TAG, "notifyCustomSetDataChange");

        // 更新最新广告列表
        updateAllPlayList();
    }

    /**
     * Callers always get the proxy, so their additions and removals refresh the linked slots.
     */
    @Override
    public CustomADSet getCustomADSet() {
        return customADSetProxy;
    }

    //endregion --------------------------------custom ad -------------------------------------------

    private boolean supportDataHub = true;

    /**
     * Passing false turns collection off at once. Passing true only sets the flag, and collection
     * starts again at the next connectMqtt.
     */
    @Override
    public void setSupportDataHubReport(boolean supportDataHub) {
        this.supportDataHub = supportDataHub;
        if (!supportDataHub) {
            disableDataHubReport();
        }
    }

    @Override
    public boolean isSupportDataHubReport() {
        return supportDataHub;
    }

    /**
     * Replaces all download listeners with this one. Before init it only logs a warning.
     */
    @Override
    public void setDownloadListener(DownloadListener downloadListener) {
        if (configManager == null) {
            Log.w("uninitialized");
            return;
        }
        IDownload download = configManager.getDownload();
        // Clearing first makes this a set-only-one call instead of an add.
        download.cleanDownloadListener();
        download.addDownloadListener(downloadListener);
    }

    /**
     * Created lazily on the first cleanUpMaterial call and reused afterwards.
     */
    private ExecutorService cleanUpMaterialPool;

    @Override
    public void cleanUpMaterial() {
        if (configManager == null) {
            return;
        }
        if (cleanUpMaterialPool == null) {
            cleanUpMaterialPool = ThreadPool.newCachedThreadPool("cleanUpMaterial");
        }
        // The disk scan and deletes run on the pool, off the caller's thread.
        cleanUpMaterialPool.execute(() -> {
            Set<String> localMaterialSet = getLocalMaterial();
            Set<String> playMaterialSet = getPlayMaterial();
            Log.d("localMaterial : " + localMaterialSet.toString());
            Log.d("playMaterial : " + playMaterialSet.toString());
            // Deletes every candidate file in the cache directory that no ad in the cached list
            // points to. A failed delete is not logged.
            for (String filePath : localMaterialSet) {
                if (playMaterialSet.contains(filePath)) {
                    continue;
                }
                File file = new File(filePath);
                if (file.delete()) {
                    Log.d("delete : " + filePath);
                }
            }
        });
    }

    /**
     * Pauses every linked slot whose view is still reachable. Cleared references are skipped but
     * stay in the set.
     */
    @Override
    public void pause() {
        for (SoftReference<SlotView> slotViewSoftReference : linkSlotList) {
            if (slotViewSoftReference == null) {
                continue;
            }
            SlotView slotView = slotViewSoftReference.get();
            if (null == slotView) {
                continue;
            }
            slotView.pause();
        }
    }

    @Override
    public void resume() {
        // Mirrors pause, resuming each reachable linked slot.
        for (SoftReference<SlotView> slotViewSoftReference : linkSlotList) {
            if (slotViewSoftReference == null) {
                continue;
            }
            SlotView slotView = slotViewSoftReference.get();
            if (null == slotView) {
                continue;
            }
            slotView.resume();
        }
    }

    /**
     * Remote-control commands are handled by basicInterceptor, which connectMqtt registers with
     * SupportMqtt.
     */
    @Override
    public void setOnRemoteControlListener(OnRemoteControlListener onRemoteControlListener) {
        basicInterceptor.setOnRemoteControlListener(onRemoteControlListener);
    }

    /*设置广告位空闲时是否自动隐藏*/
    @Override
    public void setVisibility(SlotView slotView, boolean automatic) {
        // Stores the per-slot flag that onCarouselIdle reads. A null view is ignored.
        if (slotView != null) {
            slotView.setTag(R.id.tag_slot_visibility_automatic, automatic);
        }
    }

    /**
     * Overrides the per-slot tags while true. Setting it false falls back to each slot's own tag.
     */
    @Override
    public void setVisibilityAll(boolean automatic) {
        automaticAll = automatic;
    }

    /**
     * Adds to SupportMqtt directly, next to the listener that connectMqtt registers.
     */
    @Override
    public void addOnConnectSuccessListener(SupportMqtt.OnConnectSuccessListener onConnectSuccessListener) {
        SupportMqtt.getInstance().addOnConnectSuccessListener(onConnectSuccessListener);
    }

    /*记录人脸识别数据*/
    @Override
    public void noteFace(int slotId, int adId, String sex, int age) {
        // Needs a connected config with a device UUID; otherwise the record is dropped with a
        // warning.
        if (mqttConfig == null) {
            Log.w("mqttConfig == null");
            return;
        }
        String deviceuuid = mqttConfig.getDeviceuuid();
        if (TextUtils.isEmpty(deviceuuid)) {
            Log.w("deviceuuid isEmpty");
            return;
        }
        // The same formatted time fills the last two record fields.
        String noteTime = SupportDataHub.TOPIC_FACE_DATE_FORMAT.format(new Date());
        // Field order: random record ID, ad ID, device UUID, slot ID, sex, age, then the time
        // twice.
        SupportDataHub.getInstance().notifyFaceRecord(new String[]{UUID.randomUUID().toString(), String.valueOf(adId), deviceuuid, String.valueOf(slotId), sex, String.valueOf(age), noteTime, noteTime});
    }

    /*上报设备位置*/
    public void publishLocation(double latitude, double longitude) {
        // Sends the device-info command with its data object replaced by a payload that carries
        // only the coordinates. Only the send result is logged.
        CommandDeviceInfo commandDeviceInfo = new CommandDeviceInfo();
        commandDeviceInfo.setLatitude(latitude);
        commandDeviceInfo.setLongitude(longitude);
        Command command = new PublishDeviceInfo(application).command;
        command.setDataObj(commandDeviceInfo);
        SupportMqtt.getInstance().publishReport(command, new OnSendListener.Stub() {
            @Override
            public void onSend(boolean isSuccess, String reason) throws RemoteException {
                Log.d("publishLocation  : " + isSuccess);
            }
        });
    }

    /**
     * Collects the absolute local paths of every file the cached ad list refers to: each ad's URL,
     * plus the cover for video ads. An empty set is returned when no list is cached.
     */
    private Set<String> getPlayMaterial() {
        Set<String> playMaterialSet = new HashSet<>();
        ConfigManager configManager = ConfigManager.getInstance();
        final ICache cache = configManager.getCache();
        ResponseAdList responseAdList = cache.get(Constant.CACHE_AD_LIST_KEY, ResponseAdList.class);
        if (null == responseAdList) {
            return playMaterialSet;
        }
        List<NormalAD> adList = responseAdList.getAdList();
        if (adList == null || adList.isEmpty()) {
            return playMaterialSet;
        }
        // url2File maps each URL to its download location, so these paths can be compared with the
        // cache-directory listing.
        IDownload download = configManager.getDownload();
        for (NormalAD ad : adList) {
            AD.ContentType contentType = ad.getContentType();
            if (AD.ContentType.VDO.equals(contentType)) {
                String coverUrl = ad.getCoverUrl();
                playMaterialSet.add(download.url2File(coverUrl).getAbsolutePath());
            }
            String url = ad.getUrl();
            playMaterialSet.add(download.url2File(url).getAbsolutePath());
        }
        return playMaterialSet;
    }

    /**
     * Lists top-level cache files that have a dot in the name and do not contain ".crc". For
     * example, "a.mp4" is a candidate, while "a.mp4.crc" and "noext" are skipped.
     */
    private Set<String> getLocalMaterial() {
        Set<String> localMaterialSet = new HashSet<>();
        File cacheDir = Utils.getCacheDir(application);
        File[] files = cacheDir.listFiles();
        for (File file : files) {
            if (file == null || file.isDirectory()) {
                continue;
            }
            // Directories were skipped above, so only plain files reach this check.
            String name = file.getName();
            /*需要过滤.crc文件*/
            if (!name.contains(".") || name.contains(".crc")) {
                continue;
            }
            localMaterialSet.add(file.getAbsolutePath());

        }
        return localMaterialSet;
    }

    /*广告列表缓存*/
    private final List<AD> normalCache = new ArrayList<>();

    /*监听本地广告列表,在有自定义广告之前*/
    private OverallAdListener overallAdListener;

    /**
     * The listener is called with each filtered normal ad list before custom ads are merged into
     * the slots.
     */
    public void setOverallAdListener(OverallAdListener overallAdListener) {
        this.overallAdListener = overallAdListener;
    }

    /**
     * Wraps a caller's listener so every ad result, even with no caller, is filtered and then
     * refreshes the shared cache and all slots.
     */
    static class OnAdListenerProxy implements OnAdListener {

        private OnAdListener onAdListener;

        public OnAdListenerProxy(OnAdListener onAdListener) {
            this.onAdListener = onAdListener;
        }

        /**
         * Ads with a null content type are dropped. Three ads with one null type give the caller
         * two. A null input stays null and is passed on as is.
         */
        @Override
        public void onAd(List<? extends AD> adList) {
            /*去掉不支持的广告类型*/
            List<AD> supportList = null;
            if (adList != null) {
                supportList = new ArrayList<>();
                for (AD ad : adList) {
                    /*不支持解析的广告类型*/
                    if (ad.getContentType() == null) {
                        continue;
                    }
                    supportList.add(ad);
                }
            }
            // The caller hears first, then the global state is updated.
            if (onAdListener != null) {
                /*最终外部监听对象*/
                onAdListener.onAd(supportList);
            }

            // A null result leaves normalCache and the slots untouched, so the last good ads keep
            // playing.
            if (supportList == null) {
                return;
            }
            /*全局广告*/
            Yxf yxf = Yxf.getInstance();
            // normalCache is replaced, not merged, so ads missing from the new list disappear from
            // every slot.
            yxf.normalCache.clear();
            yxf.normalCache.addAll(supportList);

            if (yxf.overallAdListener != null) {
                yxf.overallAdListener.onAdRequest(supportList);
            }

            // Refreshes every linked slot from the new normalCache plus the custom ads.
            yxf.updateAllPlayList();

        }
    }

    /**
     * Rebuilds each slot's play list from getNormalAdListByCache and keeps ads whose plan window
     * covers now. At the start or end millisecond an ad still counts as playable. Ads that have
     * not started, from every slot, are collected for one alarm.
     */
    private void updateAllPlayList() {
        int size = linkSlotList.size();
        if (size == 0) {
            Log.w(TAG, "关联广告位数量为0");
            return;
        }
        // Shared across all slots, so a single alarm covers the earliest upcoming start anywhere.
        List<AD> nonArrivalAdList = new ArrayList<>(); // 未到播放开始时间的广告集合

        for (SoftReference<SlotView> slotViewSoftReference : linkSlotList) {
            if (slotViewSoftReference == null) {
                Log.w("updateAllPlayList slotViewSoftReference == null");
                continue;
            }
            SlotView slotView = slotViewSoftReference.get();
            if (null == slotView) {
                Log.w("updateAllPlayList slotView == null");
                continue;
            }

            /*从本地缓存过滤当前slot位置*/
            List<AD> selfAdList = getNormalAdListByCache(slotView);
            // Null means the slot is not reported, so its play list is cleared.
            if (null == selfAdList) {
                slotView.setPlayList(null);
                continue;
            }
            List<AD> usefulAdList = new ArrayList<>(); // 已到播放时间的广告集合
            // Read once per slot, so all ads in one slot are judged against the same instant.
            long currentTimeMillis = System.currentTimeMillis();
            // 按计划播放时间段过滤
            for (AD ad : selfAdList) {
                // An ad not started yet is not played now but is kept for the alarm. With now =
                // 100 and start = 160, it waits for the alarm.
                if (currentTimeMillis < ad.getPlanStartMillis()) {
                    nonArrivalAdList.add(ad);
                    continue;
                }
                // An ad past its end is dropped and never scheduled.
                if (currentTimeMillis > ad.getPlanEndMillis()) {
                    continue;
                }
                usefulAdList.add(ad);
            }
            Log.d(slotView.toString() + " setPlayList : " + usefulAdList);
            slotView.setPlayList(usefulAdList);
        }

        // 关联的广告播放时间在当前时间之后,设置定时器detect它们的播放时间
        checkNonArrivalAd(nonArrivalAdList);

    }

    /**
     * Fixed request code used for every start-time alarm this class schedules.
     */
    private final int requestCode_checkNonArrivalAd = 20210112;

    /**
     * Sorts the pending ads by start time and schedules one broadcast at the earliest start that
     * is still in the future. With starts at now+60s and now+10s, the alarm fires at now+10s.
     */
    private void checkNonArrivalAd(List<AD> nonArrivalAdList) {
        if (nonArrivalAdList.isEmpty())
            return;
        // 保证第一次调用为距离当前最近的时间
        Collections.sort(nonArrivalAdList, (o1, o2) -> Long.compare(o1.getPlanStartMillis(), o2.getPlanStartMillis()));

        // The time is re-checked during the loop because an ad might have reached its start since
        // updateAllPlayList looked at it.
        for (AD ad : nonArrivalAdList) {
            if (System.currentTimeMillis() < ad.getPlanStartMillis()) {
                Utils.alarmBroadcast(application, requestCode_checkNonArrivalAd, ad.getPlanStartMillis(), new Intent(application, CheckNonArrivalAdReceiver.class));
                return;
            }
        }

    }

    /**
     * When the alarm fires, the play lists are rebuilt, which moves the started ads in and
     * schedules the next upcoming start.
     */
    public static class CheckNonArrivalAdReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("notify update");
            // Goes through getInstance, so after destroy this refreshes a fresh instance that has
            // no linked slots.
            Yxf.getInstance().updateAllPlayList();

        }
    }


}
