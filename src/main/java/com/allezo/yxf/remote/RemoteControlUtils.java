/*
 * Carries out remote-control actions on the device. It sets media volume through AudioManager and
 * screen brightness through system settings, and reboots or powers off by piping a command into a
 * root shell. The brightness and shell methods report success as a boolean and log failures
 * instead of throwing.
 */
package com.allezo.yxf.remote;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.IntRange;

import com.allezo.component_log.Log;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 远程控制 工具类
 */
public class RemoteControlUtils {


    /**
     * 设置音量
     *
     * @param volume  0-100
     */
    public static void setVolumeByNative(Context context, @IntRange(from = 0, to = 100) int volume) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolumeStream = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Scales 0–100 to the stream's own range with integer division, which truncates. For
        // example, 50 with a maximum of 15 gives 750 / 100 = 7; 100 gives the maximum and 0 gives
        // 0.
        volume = volume * maxVolumeStream / 100;
        int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Writes only on a change; FLAG_SHOW_UI shows the system volume panel.
        if (streamVolume != volume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * 设置屏幕亮度
     *
     * @param brightness [0,255]
     */
    public static boolean setBrightnessByNative(Context context, @IntRange(from = 0, to = 255) int brightness) {
        // From API 23, writing system settings needs user-granted write access. Without it the
        // method returns false before touching anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canWrite = Settings.System.canWrite(context);
            if (!canWrite) {
                Log.w("Can't set brightness,No permissions to modify Settings. see Settings.ACTION_MANAGE_WRITE_SETTINGS");
                return false;
            }
        }
        ContentResolver contentResolver = context.getContentResolver();
        try {
            int mode = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
            // In automatic mode the system would override the written value, so the mode is
            // switched to manual first and left that way.
            if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            }
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
            return true;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            Log.w("Can't set brightness", e);

        }
        return false;
    }


    /**
     * 重启
     */
    public static boolean rebootByCommand() {
        return exe("reboot", "su");
    }

    /**
     * 关机
     */
    public static boolean shutdownByCommand() {
        // reboot -p powers the device off rather than restarting it.
        return exe("reboot -p", "su");
    }

    /**
     * Java直接执行Shell命令
     *
     * @return 成功返回 true
     */
    static boolean exe(String command, String by) {
        Process process = null;
        DataOutputStream out = null;
        try {
            // Starts the given program (here su) and feeds it the command on stdin. The trailing
            // exit lets the shell end, so waitFor returns.
            process = Runtime.getRuntime().exec(by);
            out = new DataOutputStream(process.getOutputStream());
            out.writeBytes(command + " \n");
            out.writeBytes("exit\n");
            out.flush();
            int result = process.waitFor();
            Log.i("exe " + by + " : " + command + ",result : " + result);
            // Only exit code 0 counts as success; for example, a refused su gives a nonzero code
            // and false.
            if (0 != result) {
                return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.w("exe " + by + " : " + command, e);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.w("exe " + by + " : " + command, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {

                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return false;
    }
}
