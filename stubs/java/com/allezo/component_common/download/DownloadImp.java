/*
 * Stand-in for the maker's common library (component_common): IDownload over HttpURLConnection.
 * A file is written in the sub-folder "downloading" and moved into the folder once whole; the
 * same URL is fetched once at a time. URLs go through NetRequestImp.redirect (the yxf.http.host setting).
 */
package com.allezo.component_common.download;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.allezo.component_common.ThreadPool;
import com.allezo.component_common.net.NetRequestImp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public class DownloadImp implements IDownload {
    private static final ExecutorService POOL = ThreadPool.newCachedThreadPool("download");

    private final File dir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, List<DownloadListener>> running = new HashMap<>();

    public DownloadImp(File dir) {
        this.dir = dir;
    }

    /** A URL without a file name gives the folder itself, which is never a completed download. */
    @Override
    public File url2File(String url) {
        String name = url == null ? null : Uri.parse(url).getLastPathSegment();
        return name == null ? dir : new File(dir, name);
    }

    @Override
    public boolean alreadyCompleted(String url) {
        File file = url2File(url);
        return file != null && file.isFile();
    }

    @Override
    public void download(String url, DownloadListener listener) {
        File file = url2File(url);
        if (file.equals(dir) || file.isFile()) {
            boolean done = file.isFile();
            finish(done, file, done ? 200 : -1, done ? "already downloaded" : "no file name in " + url, listener);
            return;
        }
        synchronized (running) {
            List<DownloadListener> waiting = running.get(url);
            if (waiting != null) {
                waiting.add(listener);
                return;
            }
            waiting = new ArrayList<>();
            waiting.add(listener);
            running.put(url, waiting);
        }
        POOL.execute(() -> fetch(url, file));
    }

    private void fetch(String url, File file) {
        int code = -1;
        String description;
        boolean success = false;
        File part = new File(new File(dir, "downloading"), file.getName());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(NetRequestImp.redirect(url)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            code = connection.getResponseCode();
            description = connection.getResponseMessage();
            if (code == HttpURLConnection.HTTP_OK) {
                part.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                success = part.renameTo(file);
            }
            connection.disconnect();
        } catch (IOException e) {
            description = e.toString();
        }
        part.delete();
        List<DownloadListener> waiting;
        synchronized (running) {
            waiting = running.remove(url);
        }
        for (DownloadListener listener : waiting) {
            finish(success, file, code, description, listener);
        }
    }

    private void finish(boolean success, File file, int code, String description, DownloadListener listener) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onCompleted(success, file, code, description);
            }
            for (DownloadListener each : listeners) {
                each.onCompleted(success, file, code, description);
            }
        });
    }

    @Override
    public void addDownloadListener(DownloadListener listener) {
        listeners.add(listener);
    }

    @Override
    public void cleanDownloadListener() {
        listeners.clear();
    }
}
