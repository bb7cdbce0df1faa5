/*
 * Static helpers for the package: finding the current process name, creating the SDK data folder
 * and its subfolders under the app's files directory, deriving a stable device id, scheduling an
 * alarm broadcast, and taking a file name from a URL.
 */
package com.allezo.yxf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class Utils {
    /*SDK数据目录*/
    private static final String CACHE_DIR_NAME = "yxf_data";

    private Utils() {
    }

    /**
     * 当前进程名, e.g. "com.app" or "com.app:mqtt"
     */
    static String getProcessName(Context context) {
        // From API 28, uses Application.getProcessName. Before that, it reads /proc/self/cmdline
        // and lets trim strip the trailing NUL bytes. At most 256 bytes are read, so longer names
        // are cut off. An empty read or an IOException returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buffer = new byte[256];
            int length = in.read(buffer);
            return length <= 0 ? null : new String(buffer, 0, length, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * SDK数据目录,不存在则创建
     */
    static File getCacheDir(Context context) {
        // The result of mkdirs is not checked, so the File is returned whether or not the folder
        // could be created. The same holds for the subfolder overload below.
        File dir = new File(context.getFilesDir(), CACHE_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    static File getCacheDir(Context context, String name) {
        File dir = new File(getCacheDir(context), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 由ANDROID_ID得到的设备唯一标识
     */
    static String getOnlyDeviceId(Context context) {
        // ANDROID_ID may be null; String.valueOf then gives "null". nameUUIDFromBytes always maps
        // the same bytes to the same UUID, so the id stays stable as long as ANDROID_ID does not
        // change.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * 定时广播
     */
    static void alarmBroadcast(Context context, int requestCode, long triggerAtMillis, Intent intent) {
        // With FLAG_UPDATE_CURRENT, a later call using the same requestCode and a matching intent
        // updates the same PendingIntent, and set then replaces that alarm instead of adding a
        // second one. RTC_WAKEUP counts in wall-clock time and wakes the device.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }

    /**
     * 链接保存的文件名:链接路径的最后一段
     */
    static String url2Name(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return Uri.parse(url).getLastPathSegment();
    }
}
