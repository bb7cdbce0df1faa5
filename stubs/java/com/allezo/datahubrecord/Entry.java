/*
 * Stand-in for the maker's DataHub library (datahubrecord), which no registry serves: keeps
 * records in the host's cache and uploads them every few minutes, off the main thread, to
 * <endpoint>/projects/<project>/topics/<topic>/shards. Records older than seven days are dropped;
 * those DataHub does not take stay for the next upload.
 */
package com.allezo.datahubrecord;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.collection.ArrayMap;

import com.allezo.datahubrecord.beans.RecordEntrys;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class Entry {
    private static final int BATCH = 100;
    private static final long RETENTION_MILLIS = TimeUnit.DAYS.toMillis(7);
    private static final Entry INSTANCE = new Entry();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService uploader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "datahub");
        thread.setDaemon(true);
        return thread;
    });
    private final Runnable tick = this::tick;

    private volatile IDataHubCache cache;
    private volatile IDataHubRequest request;
    private volatile OnReportPreListener onReportPreListener;
    private String accessId;
    private String projectName;
    private String endpoint;
    private volatile boolean started;
    private long periodMillis;

    private Entry() {
    }

    /** The one Entry, set up anew with what is given. */
    public static synchronized Entry getInstance(Context context, IDataHubCache cache, IDataHubRequest request,
                                                 String accessId, String accessKey, String projectName, String endpoint) {
        INSTANCE.cache = cache;
        INSTANCE.request = request;
        INSTANCE.accessId = accessId;
        INSTANCE.projectName = projectName;
        INSTANCE.endpoint = endpoint;
        return INSTANCE;
    }

    public void setOnReportPreListener(OnReportPreListener listener) {
        onReportPreListener = listener;
    }

    /** Uploads every minutes from now on; below 1, neither records nor uploads. */
    public void start(int minutes) {
        handler.removeCallbacks(tick);
        started = minutes >= 1;
        if (started) {
            periodMillis = TimeUnit.MINUTES.toMillis(minutes);
            handler.postDelayed(tick, periodMillis);
        }
    }

    public void notifyRecord(String topicName, RecordEntrys.RecordEntry entry) {
        if (started) {
            cache.put(topicName, entry);
        }
    }

    private void tick() {
        uploader.execute(this::upload);
        handler.postDelayed(tick, periodMillis);
    }

    private void upload() {
        for (String topic : cache.allTopic()) {
            List<RecordEntrys.RecordEntry> batch = cache.get(topic, BATCH);
            if (batch == null || batch.isEmpty()) {
                continue;
            }
            List<RecordEntrys.RecordEntry> send = new ArrayList<>();
            List<RecordEntrys.RecordEntry> expired = new ArrayList<>();
            long oldest = System.currentTimeMillis() - RETENTION_MILLIS;
            for (RecordEntrys.RecordEntry entry : batch) {
                if (entry == null) {
                    continue;
                }
                if (onReportPreListener != null && onReportPreListener.isExpiration(topic, oldest, entry)) {
                    expired.add(entry);
                } else {
                    send.add(entry);
                }
            }
            cache.remove(topic, expired);
            if (send.isEmpty()) {
                continue;
            }
            if (onReportPreListener != null) {
                send = onReportPreListener.process(topic, send);
            }
            ArrayMap<String, String> headers = new ArrayMap<>();
            headers.put("x-datahub-client-version", "1.1");
            headers.put("x-datahub-request-action", "pub");
            headers.put("x-datahub-access-id", accessId);
            String url = endpoint + "/projects/" + projectName + "/topics/" + topic + "/shards";
            List<RecordEntrys.RecordEntry> failed = request.postJson(url, headers, new Gson().toJson(new RecordEntrys(send)), send);
            if (failed == null) {
                continue;
            }
            List<RecordEntrys.RecordEntry> taken = new ArrayList<>(send);
            taken.removeAll(failed);
            cache.remove(topic, taken);
        }
    }
}
