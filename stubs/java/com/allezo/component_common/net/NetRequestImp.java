/*
 * Stand-in for the maker's common library (component_common): INetRequest over HttpURLConnection,
 * I/O on a pool, results on the main thread. The system property yxf.http.host (e.g.
 * http://127.0.0.1:8080) replaces the scheme, host and port of every URL, so that requests reach
 * the stand-in services on this machine.
 */
package com.allezo.component_common.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.allezo.component_common.ThreadPool;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class NetRequestImp implements INetRequest {
    public static final String HOST_PROPERTY = "yxf.http.host";
    private static final ExecutorService POOL = ThreadPool.newCachedThreadPool("net");

    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The URL with its scheme, host and port replaced by the yxf.http.host setting, if set. */
    public static String redirect(String url) {
        String host = System.getProperty(HOST_PROPERTY);
        int start = url == null ? -1 : url.indexOf("://");
        if (host == null || host.isEmpty() || start < 0) {
            return url;
        }
        int end = url.indexOf('/', start + 3);
        return host + (end < 0 ? "" : url.substring(end));
    }

    @Override
    public <T> void post(String url, Map<String, String> params, OnNetRequestListener<T> listener) {
        Uri.Builder form = new Uri.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        String body = form.build().getEncodedQuery();
        request("POST", url, Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"), body == null ? "" : body, listener);
    }

    @Override
    public <T> void get(String url, OnNetRequestListener<T> listener) {
        request("GET", url, Collections.emptyMap(), null, listener);
    }

    @Override
    public <T> void postJson(String url, Map<String, String> headers, String json, OnNetRequestListener<T> listener) {
        Map<String, String> all = new HashMap<>(headers == null ? Collections.emptyMap() : headers);
        all.put("Content-Type", "application/json");
        request("POST", url, all, json, listener);
    }

    private <T> void request(String method, String url, Map<String, String> headers, String body, OnNetRequestListener<T> listener) {
        POOL.execute(() -> {
            boolean success = false;
            String response;
            T data = null;
            int code = -1;
            String describe;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(redirect(url)).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod(method);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                code = connection.getResponseCode();
                describe = connection.getResponseMessage();
                success = code >= 200 && code < 300;
                response = read(success ? connection.getInputStream() : connection.getErrorStream());
                connection.disconnect();
                Type type = listener == null ? null : listener.getDataType();
                if (type != null && !response.isEmpty()) {
                    data = parse(response, type);
                }
            } catch (IOException | RuntimeException e) {
                success = false;
                response = e.toString();
                describe = e.getMessage();
            }
            if (listener != null) {
                final boolean ok = success;
                final String text = response;
                final T parsed = data;
                final int status = code;
                final String description = describe;
                mainHandler.post(() -> listener.onCompleted(ok, text, parsed, status, description));
            }
        });
    }

    private <T> T parse(String response, Type type) {
        try {
            return gson.fromJson(response, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
