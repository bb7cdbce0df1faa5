/*
 * Handles the server's MQTT request for device logs. intercept turns the incoming command into the
 * device's reply, zips the logs directory into logs.zip in the cache directory without today's log
 * files, and uploads the archive through OssTokenHelper. Both upload outcomes end in publish,
 * which attaches the server path, the size and a message to the stored command and sends it
 * through SupportMqtt. The command field is shared state, so publish uses whatever intercept
 * stored last.
 */
package com.allezo.yxf;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.allezo.component_common.ThreadPool;
import com.allezo.component_log.Log;
import com.allezo.yxf.mqtt.Command;
import com.allezo.yxf.mqtt.CommandConstant;
import com.allezo.yxf.mqtt.Interceptor;
import com.allezo.yxf.mqtt.RequestUploadLogPayload;
import com.allezo.yxf.mqtt.SupportMqtt;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

final class UploadLogIntercept implements Interceptor<RequestUploadLogPayload> {
    public static final String TAG = UploadLogIntercept.class.getSimpleName();

    private final ExecutorService pool;
    private Command uploadLogCommand;
    private Context context;

    public UploadLogIntercept(Context context) {
        this.context = context;
        pool = ThreadPool.newCachedThreadPool("UploadLogIntercept");
    }

    @Override
    public boolean intercept(String topic, Command uploadLogCommand, RequestUploadLogPayload uploadLogPayload) {
        // The incoming command object is reused as the reply: its command, business id and name
        // are overwritten with the device-download-log values, and it is kept for publish after
        // the asynchronous upload.
        this.uploadLogCommand = uploadLogCommand;
        this.uploadLogCommand.setCommand(CommandConstant.DEVICE_DOWNLOAD_LOG.getCommandValue());
        this.uploadLogCommand.setBizId(CommandConstant.DEVICE_DOWNLOAD_LOG.getCommandId());
        this.uploadLogCommand.setBizName(CommandConstant.DEVICE_DOWNLOAD_LOG.getCommandName());

        startUploadLog();

        // Returns true on every path, including when there are no logs to upload.
        return true;
    }

    private void startUploadLog() {
        File yxfData = Utils.getCacheDir(context);
        //日志目录
        File logFile = Utils.getCacheDir(context, "logs");

        File[] listFiles = logFile.listFiles();
        // With no log files the method returns before zipping, so no reply is published for this
        // request.
        if (listFiles == null || listFiles.length == 0) {
            Log.w("logs  files isEmpty");
            return;
        }

        // The paths on this list are passed to ZipCompressor and left out of the archive.
        List<String> ignorePathList = getIgnoreList(listFiles);

        File localFile = new File(yxfData, "logs.zip");
        String zipFilePath = localFile.getAbsolutePath();
        ZipCompressor zc = new ZipCompressor(zipFilePath, ignorePathList);

        //压缩到一个后缀为.zip的文件中去
        zc.compress(logFile.getAbsolutePath());

        OssTokenHelper.uploadFile2OSS(context, Yxf.getInstance().deviceUuid, localFile, OssTokenHelper.FLAG.LOGS, new OssTokenHelper.OnUploadFileListener() {
            @Override
            public void onOssToken(boolean success, String msgInfo) {
                if (success) {
                    Log.d("获取ossToken 成功 " + msgInfo);
                } else {
                    Log.w("获取ossToken 失败 " + msgInfo);
                }
            }

            /**
             * 上传成功后
             * @param uploadFile 本地文件
             * @param absolutePathFromServer 服务器绝对路径
             * @param relativePathFromServer 服务器相对路径
             */
            @Override
            public void onUploadSuccess(File uploadFile, final String absolutePathFromServer, final String relativePathFromServer) {
                // The size is in whole kilobytes by integer division, so a 1500-byte archive
                // reports 1.
                String size = String.valueOf(uploadFile.length() / 1024);

                UploadLogIntercept.this.onFinish(absolutePathFromServer, size, "上传oss成功");

                try {
                    // The archive is deleted only after a successful upload; after a failure it
                    // stays on disk.
                    uploadFile.delete();
                } catch (Exception ignore) {
                }
            }

            /**
             * 上传失败
             * @param file 本地文件
             * @param clientException oss 客户端异常
             * @param serviceException oss 服务端异常
             */
            @Override
            public void onUploadFailed(File file, ClientException clientException, ServiceException serviceException) {
                // The client error is used when both errors are set; if neither is set, no reply
                // is published.
                if (clientException != null) {
                    String msg = "上传到oss失败" + clientException.getMessage();
                    UploadLogIntercept.this.onFailed(msg);
                } else if (serviceException != null) {
                    String msg = "上传到oss失败" + serviceException.getMessage();
                    UploadLogIntercept.this.onFailed(msg);
                }
            }
        });
    }

    /**
     * Today's date in this format is searched for in log file names to find today's files.
     */
    static final SimpleDateFormat LOG_FILE_TIME_FORMAT = new SimpleDateFormat("yyyy_MM_dd");

    /**
     * 获取忽略不需要打包的（当天的日志文件）；
     *
     * @param listFiles 日志文件夹
     */
    private List<String> getIgnoreList(File[] listFiles) {
        List<String> ignoreFilePathList = new ArrayList<>();

        String currentDayStr = LOG_FILE_TIME_FORMAT.format(new Date());

        for (File file : listFiles) {
            // Only subdirectories of the logs directory are scanned, so files lying directly in it
            // never reach the ignore list and are zipped.
            if (file == null || file.isFile()) {
                continue;
            }
            File[] logFiles = file.listFiles();
            if (logFiles == null || logFiles.length == 0) {
                continue;
            }
            for (File tempFile : logFiles) {
                String fileName = tempFile.getName();

                // Any name that contains today's yyyy_MM_dd text is ignored, whatever else the
                // name holds.
                if (!fileName.contains(currentDayStr)) {
                    continue;
                }

                ignoreFilePathList.add(tempFile.getAbsolutePath());
            }
        }

        return ignoreFilePathList;
    }

    @Override
    public String which() {
        // The interceptor is picked for the server-download-log command, while its reply goes out
        // as device-download-log.
        return CommandConstant.SERVER_DOWNLOAD_LOG.getCommandValue();
    }

    /**
     * 上传日志出现异常时回调；
     *
     * @param errorMsg 错误信息
     */
    void onFailed(String errorMsg) {
        Log.w(TAG, "-step3 上传日志失败");
        // A failure reply carries an empty path and a size of 0, with the error text as its
        // remark.
        onFinish("", "0", errorMsg);
    }

    /**
     * 上传日志完成;
     *
     * @param data 服务器上的日志路径
     */
    private void onFinish(final String data, String dataLength, String errorMsg) {
        Log.d(TAG, "-step3 上报上传日志结果");
        publish(data, dataLength, errorMsg);
    }

    /**
     * 发布到服务器
     *
     * @param downloadUrlPath   文件下载路径
     * @param compressSizeStr   压缩大小（单位kb）
     * @param reportErrorDetail 上报错误信息
     */
    void publish(String downloadUrlPath, String compressSizeStr, String reportErrorDetail) {
        RequestUploadLogPayload requestUploadLogPayload = new RequestUploadLogPayload();

        requestUploadLogPayload.setOssLogPath(downloadUrlPath);
        requestUploadLogPayload.setRemark(reportErrorDetail);
        requestUploadLogPayload.setSize(compressSizeStr);

        // intercept must have set uploadLogCommand first; the new payload replaces the command's
        // data before it is published.
        uploadLogCommand.setDataObj(requestUploadLogPayload);
        SupportMqtt.getInstance().publishReport(uploadLogCommand, null);
    }
}
