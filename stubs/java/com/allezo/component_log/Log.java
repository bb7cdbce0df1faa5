/*
 * Stand-in for the maker's logging library (component_log), which no registry serves: one log
 * file a day, named yyyy_MM_dd.log, in the folder given to init, and an optional copy of each
 * line on android.util.Log.
 */
package com.allezo.component_log;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log {
    private static final String DEFAULT_TAG = "yxf";
    private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyy_MM_dd");
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private static File dir;
    private static volatile boolean consoleLogOpen;

    private Log() {
    }

    public static synchronized void init(Context context, File logDir) {
        dir = logDir;
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static void setConsoleLogOpen(boolean open) {
        consoleLogOpen = open;
    }

    public static void d(String msg) {
        write(android.util.Log.DEBUG, DEFAULT_TAG, msg, null);
    }

    public static void d(String tag, String msg) {
        write(android.util.Log.DEBUG, tag, msg, null);
    }

    public static void i(String msg) {
        write(android.util.Log.INFO, DEFAULT_TAG, msg, null);
    }

    public static void i(String tag, String msg) {
        write(android.util.Log.INFO, tag, msg, null);
    }

    public static void w(String msg) {
        write(android.util.Log.WARN, DEFAULT_TAG, msg, null);
    }

    public static void w(String tag, String msg) {
        write(android.util.Log.WARN, tag, msg, null);
    }

    public static void w(String msg, Throwable tr) {
        write(android.util.Log.WARN, DEFAULT_TAG, msg, tr);
    }

    public static void e(String tag, String msg) {
        write(android.util.Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        write(android.util.Log.ERROR, tag, msg, tr);
    }

    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        tr.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static synchronized void write(int priority, String tag, String msg, Throwable tr) {
        String text = tr == null ? msg : msg + '\n' + getStackTraceString(tr);
        if (consoleLogOpen) {
            android.util.Log.println(priority, tag, String.valueOf(text));
        }
        if (dir == null) {
            return;
        }
        Date now = new Date();
        try (FileWriter writer = new FileWriter(new File(dir, DAY_FORMAT.format(now) + ".log"), true)) {
            writer.write(TIME_FORMAT.format(now) + " " + "VDIWE".charAt(priority - android.util.Log.VERBOSE) + "/" + tag + ": " + text + "\n");
        } catch (IOException ignored) {
            // a log line that can't be written is dropped
        }
    }
}
