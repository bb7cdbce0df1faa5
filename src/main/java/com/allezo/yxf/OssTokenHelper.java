/*
 * Uploads a file to Aliyun OSS in two stages. First it posts the device uuid, wrapped in a JSON
 * payload, to the token endpoint. If that returns a successful Result, it reports the raw JSON to
 * the listener and queues a resumable upload on a dedicated cached thread pool. The upload uses
 * the returned access key, secret, security token, bucket and region. The object key is built from
 * the current day, device name, FLAG and time of day. Resumable progress records go to an "oss"
 * cache directory, and the outcome goes to onUploadSuccess or onUploadFailed.
 */
package com.allezo.yxf;

import android.content.Context;

import androidx.collection.ArrayMap;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.allezo.alioss.OssEntry;
import com.allezo.alioss.OssListener;
import com.allezo.component_common.ConfigManager;
import com.allezo.component_common.ThreadPool;
import com.allezo.component_common.net.INetRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

final class OssTokenHelper {
    /**
     * dayFormat puts slashes between year, month and day, which gives each day three directory
     * levels in the object key. timeFormat uses underscores between hour, minute and second.
     */
    static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy/MM/dd");
    static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH_mm_ss");

    // 阿里云OSS使用线程池
    static final ExecutorService ossPool = ThreadPool.newCachedThreadPool("oss");

    /**
     * 申请OSS token后上传文件
     */
    public static void uploadFile2OSS(final Context context,
                                      final String deviceName,
                                      File uploadFile,
                                      FLAG flag,
                                      OnUploadFileListener onUploadFileListener) {
        final INetRequest netManager = ConfigManager.getInstance().getNetRequest();
        final ArrayMap<String, String> params = new ArrayMap<>();
        JSONObject object = new JSONObject();
        try {
            // If put throws, the exception is only printed and the object stays empty, so the
            // payload sent is {}.
            object.put("uuid", Yxf.getInstance().deviceUuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put(Yxf.Constant.PAYLOAD_KEY, object.toString());
        netManager.post(Yxf.Constant.URL_OSS_TOKEN, params, new INetRequest.OnNetRequestListener<Result<OssTokenModel>>() {
            @Override
            public void onCompleted(boolean success, String rawJSON, Result<OssTokenModel> result, int httpCode, String httpDescription) {
                // With a null listener the request is still sent, but its response is dropped and
                // no upload happens.
                if (onUploadFileListener == null) return;
                // Any failure (transport, missing body, or a Result reporting failure) produces
                // onOssToken(false, null) and stops. No upload is tried without a token.
                if (!success || result == null || !result.isSuccess()) {
                    onUploadFileListener.onOssToken(false, null);
                    return;
                }
                // onOssToken(true) fires before the upload is queued, so the listener sees the
                // token response before any upload callback.
                onUploadFileListener.onOssToken(true, rawJSON);
                onOssTokenSuccess(deviceName, uploadFile, flag, result.getPayload(), onUploadFileListener);
            }

            private void onOssTokenSuccess(String deviceName,
                                           final File uploadFile,
                                           FLAG flag,
                                           OssTokenModel ossToken,
                                           final OnUploadFileListener onUploadFileListener) {
                // 断点记录目录
                final String recordDirectory = Utils.getCacheDir(context, "oss").getAbsolutePath();
                String accessKeyId = ossToken.getAccesskeyid();
                String accesskeySecret = ossToken.getAccesskeysecret();
                String securitytoken = ossToken.getSecuritytoken();
                String ossBucket = ossToken.getBucket();
                Date date = new Date();
                // For device "dev1", flag LOGS and file "a.log", the key is
                // "<yyyy/MM/dd>/android/dev1/LOGS/<HH_mm_ss>_a.log". Both parts come from the same
                // Date, and a null deviceName appears as "null".
                String ossPath = String.format("%s/android/%s/%s/%s_%s", dayFormat.format(date), deviceName, flag, timeFormat.format(date), uploadFile.getName());
                String region = ossToken.getRegion();
                ossPool.execute(() -> OssEntry.uploadFile(context, accessKeyId, accesskeySecret, securitytoken,
                        ossBucket, ossPath, uploadFile.getAbsolutePath(), recordDirectory, region, new OssListener() {
                            @Override
                            public void onSuccess(ResumableUploadRequest request, ResumableUploadResult result) {
                                onUploadFileListener.onUploadSuccess(uploadFile, result.getLocation(), ossPath);
                            }

                            @Override
                            public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {
                                onUploadFileListener.onUploadFailed(uploadFile, clientException, serviceException);
                            }
                        })
                );
            }
        });
    }

    /**
     * The constant's name goes into the object key, so renaming a constant changes where its
     * uploads are stored.
     */
    public enum FLAG {
        /**
         * 日志
         */
        LOGS,
        /**
         * 截图
         */
        SCREENSHOTS,
        /**
         * 其他
         */
        OTHER
    }

    /**
     * 阿里云上传回调
     */
    public interface OnUploadFileListener {
        /**
         * 获取token回调
         * @param success 表示token是否获取成功
         * @param rawJSON 原始响应
         */
        void onOssToken(boolean success, String rawJSON);

        /**
         * url is the upload result's location, and ossPath is the object key built before the
         * upload.
         */
        void onUploadSuccess(File uploadFile, String url, String ossPath);

        void onUploadFailed(File uploadFile, ClientException clientException, ServiceException serviceException);
    }
}
