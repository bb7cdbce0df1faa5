/*
 * Plain stand-in for the ad service and the other servers the SDK talks to, on this machine: the
 * ad service (register, ad list, slot ids, OSS token), the tracking URL, DataHub's records call,
 * OSS's multipart upload calls, and the material files. It is not a rebuilt ad service: it answers
 * from an ad file and a material folder given at start, keeps what it is sent, prints each
 * request, and can be told to answer failure. Point the SDK at it with the system property
 * yxf.http.host=http://127.0.0.1:<port>.
 *
 * Usage: AdServiceStandIn [--port N] [--ads ads.json] [--materials dir]
 */
package com.allezo.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdServiceStandIn implements Closeable {
    /** One request as it came. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        /** The body; for a form post, the value of its payload field. */
        public final String body;

        Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private final Gson gson = new Gson();
    private final ServerSocket server;
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> failures = new ConcurrentHashMap<>();
    private final Map<String, ConcurrentSkipListMap<Integer, byte[]>> multipart = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, List<JsonArray>> records = new ConcurrentHashMap<>();
    private volatile File adsFile;
    private volatile File materials;
    private volatile int rejectRecords;
    private volatile boolean quiet;

    public AdServiceStandIn(int port, File adsFile, File materials) throws IOException {
        this.adsFile = adsFile;
        this.materials = materials;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::accept);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        AdServiceStandIn standIn = new AdServiceStandIn(Integer.parseInt(options.getOrDefault("--port", "0")),
                options.containsKey("--ads") ? new File(options.get("--ads")) : null,
                options.containsKey("--materials") ? new File(options.get("--materials")) : null);
        System.out.println("stand-in listening on " + standIn.url());
        Thread.currentThread().join();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public void setAdsFile(File adsFile) {
        this.adsFile = adsFile;
    }

    /** Stops printing each request. */
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    /** Paths that start with pathPrefix answer failure with this code and message; null message: answer normally again. */
    public void fail(String pathPrefix, int code, String message) {
        if (message == null) {
            failures.remove(pathPrefix);
        } else {
            failures.put(pathPrefix, code + " " + message);
        }
    }

    /** DataHub's next uploads refuse their first count records. */
    public void rejectRecords(int count) {
        rejectRecords = count;
    }

    /** The requests so far whose path starts with pathPrefix. */
    public List<Request> requests(String pathPrefix) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.startsWith(pathPrefix)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    /** The records DataHub took for a topic, each as its data fields. */
    public List<JsonArray> records(String topic) {
        return records.getOrDefault(topic, Collections.emptyList());
    }

    /** The objects whole OSS uploads made, by "bucket/key". */
    public Map<String, byte[]> objects() {
        return objects;
    }

    @Override
    public void close() throws IOException {
        server.close();
        pool.shutdownNow();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String header; !(header = readLine(in)).isEmpty(); ) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
            byte[] body = readBody(in, headers);
            String target = line[1];
            int mark = target.indexOf('?');
            String path = URLDecoder.decode(mark < 0 ? target : target.substring(0, mark), "UTF-8");
            String query = mark < 0 ? null : target.substring(mark + 1);
            answer(out, line[0], path, query, headers, body);
        } catch (IOException | RuntimeException e) {
            System.out.println("[stand-in] " + e);
        }
    }

    private void answer(OutputStream out, String method, String path, String query, Map<String, String> headers, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8);
        boolean form = headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded");
        boolean oss = query != null && (query.contains("uploads") || query.contains("uploadId"));
        Request request = new Request(method, path, query, form ? formValue(text, "payload") : oss ? "(" + body.length + " bytes)" : text);
        requests.add(request);
        if (!quiet) {
            String line = request.toString();
            System.out.println("[stand-in] " + (line.length() > 300 ? line.substring(0, 300) + "..." : line));
        }
        for (Map.Entry<String, String> failure : failures.entrySet()) {
            if (path.startsWith(failure.getKey())) {
                String[] codeAndMessage = failure.getValue().split(" ", 2);
                if (oss) {
                    respond(out, 403, "application/xml", "<Error><Code>AccessDenied</Code><Message>" + codeAndMessage[1] + "</Message></Error>", null);
                } else {
                    respond(out, 200, "application/json", result(Integer.parseInt(codeAndMessage[0]), codeAndMessage[1], null), null);
                }
                return;
            }
        }
        if (oss) {
            answerOss(out, method, path, query, body);
        } else if (path.equals("/app/sdk/register.shtm")) {
            respond(out, 200, "application/json", result(200, "ok", register(request.body)), null);
        } else if (path.equals("/ad/list.shtml")) {
            JsonObject payload = new JsonObject();
            payload.add("ad-list", adsFile == null ? new JsonArray() : JsonParser.parseString(new String(Files.readAllBytes(adsFile.toPath()), StandardCharsets.UTF_8)));
            respond(out, 200, "application/json", result(200, "ok", payload), null);
        } else if (path.equals("/device/scene/add/permission.shtml") || path.equals("/t.shtm")) {
            respond(out, 200, "application/json", result(200, "ok", null), null);
        } else if (path.equals("/file/apply.shtm")) {
            JsonObject token = new JsonObject();
            token.addProperty("accesskeyid", "STS.standin");
            token.addProperty("accesskeysecret", "standin-secret");
            token.addProperty("securitytoken", UUID.randomUUID().toString());
            token.addProperty("bucket", "yxf-logs");
            token.addProperty("region", "oss-cn-shenzhen");
            respond(out, 200, "application/json", result(200, "ok", token), null);
        } else if (path.startsWith("/projects/") && path.endsWith("/shards")) {
            // Any topic named in the path is taken, and the ShardId of a record is never checked,
            // unlike DataHub, which refuses a topic or shard that does not exist.
            respond(out, 200, "application/json", putRecords(path.split("/")[4], text), null);
        } else {
            File file = materials == null ? null : new File(materials, path.substring(path.lastIndexOf('/') + 1));
            if (method.equals("GET") && file != null && file.isFile()) {
                respond(out, 200, "application/octet-stream", Files.readAllBytes(file.toPath()), null);
            } else {
                respond(out, 404, "text/plain", "not found", null);
            }
        }
    }

    /** The device's MQTT settings; its uuid follows from the posted unicode. */
    private JsonObject register(String payload) {
        JsonObject init = JsonParser.parseString(payload).getAsJsonObject();
        String unicode = init.has("unicode") ? init.get("unicode").getAsString() : "";
        String uuid = hex(digest("MD5", unicode.getBytes(StandardCharsets.UTF_8))).substring(0, 16);
        JsonObject config = new JsonObject();
        config.addProperty("device-uuid", uuid);
        config.addProperty("device-secret", hex(digest("MD5", ("secret" + uuid).getBytes(StandardCharsets.UTF_8))));
        config.addProperty("topic-product-key", "yxf");
        config.addProperty("topic-sub-command", "/yxf/" + uuid + "/user/command");
        config.addProperty("topic-sub-report", "/yxf/" + uuid + "/user/report");
        return config;
    }

    private String putRecords(String topic, String body) {
        JsonArray sent = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("Records");
        int reject = Math.min(rejectRecords, sent.size());
        JsonArray failed = new JsonArray();
        for (int i = 0; i < sent.size(); i++) {
            JsonArray data = sent.get(i).getAsJsonObject().getAsJsonArray("Data");
            if (i < reject) {
                JsonObject bean = new JsonObject();
                bean.addProperty("Index", i);
                bean.addProperty("ErrorCode", "InvalidRecord");
                bean.addProperty("ErrorMessage", "refused by the stand-in");
                failed.add(bean);
            } else {
                records.computeIfAbsent(topic, t -> Collections.synchronizedList(new ArrayList<>())).add(data);
            }
        }
        if (!quiet) {
            System.out.println("[stand-in] DataHub " + topic + ": took " + (sent.size() - reject) + " records, refused " + reject);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("FailedRecordCount", failed.size());
        answer.add("FailedRecords", failed);
        return answer.toString();
    }

    /**
     * No Authorization header or request signature is read here, so any request is served, unlike
     * OSS, which refuses a request whose signature does not match.
     */
    private void answerOss(OutputStream out, String method, String path, String query, byte[] body) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String object = path.substring(1);
        String bucket = object.substring(0, object.indexOf('/'));
        String key = object.substring(bucket.length() + 1);
        String uploadId = params.get("uploadId");
        String names = "<Bucket>" + bucket + "</Bucket><Key>" + key + "</Key>";
        if (method.equals("POST") && params.containsKey("uploads")) {
            String id = UUID.randomUUID().toString().replace("-", "");
            multipart.put(id, new ConcurrentSkipListMap<>());
            respond(out, 200, "application/xml", "<InitiateMultipartUploadResult>" + names + "<UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>", null);
        } else if (multipart.get(uploadId) == null) {
            respond(out, 404, "application/xml", "<Error><Code>NoSuchUpload</Code><Message>no upload " + uploadId + "</Message></Error>", null);
        } else if (method.equals("DELETE")) {
            multipart.remove(uploadId);
            respond(out, 204, "application/xml", "", null);
        } else if (method.equals("PUT")) {
            multipart.get(uploadId).put(Integer.parseInt(params.get("partNumber")), body);
            respond(out, 200, "application/xml", "", "ETag: \"" + hex(digest("MD5", body)) + "\"");
        } else if (method.equals("GET")) {
            StringBuilder parts = new StringBuilder("<ListPartsResult>" + names + "<UploadId>" + uploadId + "</UploadId>");
            for (Map.Entry<Integer, byte[]> part : multipart.get(uploadId).entrySet()) {
                parts.append("<Part><PartNumber>").append(part.getKey()).append("</PartNumber><ETag>\"")
                        .append(hex(digest("MD5", part.getValue()))).append("\"</ETag><Size>").append(part.getValue().length).append("</Size></Part>");
            }
            respond(out, 200, "application/xml", parts.append("</ListPartsResult>").toString(), null);
        } else {
            // Completing an upload joins every part stored so far, in part-number order, and
            // ignores the part list in the request body. OSS instead builds the object only from
            // the parts that list names, and refuses the list when an ETag does not match its
            // part.
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            for (byte[] part : multipart.remove(uploadId).values()) {
                whole.write(part);
            }
            objects.put(object, whole.toByteArray());
            if (!quiet) {
                System.out.println("[stand-in] OSS stored " + object + " (" + whole.size() + " bytes)");
            }
            respond(out, 200, "application/xml", "<CompleteMultipartUploadResult><Location>" + url() + path + "</Location>" + names
                    + "<ETag>\"" + hex(digest("MD5", whole.toByteArray())) + "\"</ETag></CompleteMultipartUploadResult>", null);
        }
    }

    private String result(int code, String message, JsonElement payload) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("message", message);
        if (payload != null) {
            result.add("payload", payload);
        }
        return gson.toJson(result);
    }

    private static void respond(OutputStream out, int code, String type, String body, String header) throws IOException {
        respond(out, code, type, body.getBytes(StandardCharsets.UTF_8), header);
    }

    /* Writes the header names exactly as given: the OSS SDK reads them case-sensitively. */
    private static void respond(OutputStream out, int code, String type, byte[] body, String header) throws IOException {
        String head = "HTTP/1.1 " + code + (code < 300 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n" + (header == null ? "" : header + "\r\n") + "\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static String formValue(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                body.write(in.readNBytes(size));
            }
            readLine(in);
        } else {
            body.write(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))));
        }
        return body.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
