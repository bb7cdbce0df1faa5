package com.allezo.yxf;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import androidx.work.Configuration;

import com.allezo.component_mqtt.AllezoMqttService;
import com.allezo.component_widget.AD;
import com.allezo.component_widget.CarouselView;
import com.allezo.component_widget.ICarouselView;
import com.allezo.standin.AdServiceStandIn;
import com.allezo.standin.Mosquitto;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The host app's part under Robolectric, with the stand-in ad service and broker the tests share. */
final class Host {
    /** The test application: provides WorkManager's configuration, as a host app does. */
    public static class App extends Application implements Configuration.Provider {
        @Override
        public Configuration getWorkManagerConfiguration() {
            return new Configuration.Builder().build();
        }
    }

    static AdServiceStandIn service;
    static Mosquitto broker;
    static File ads;
    static File materials;
    /** The ad service's side of the broker, and the device reports it heard since start(). */
    static MqttClient server;
    static final List<JsonObject> reports = new CopyOnWriteArrayList<>();

    private Host() {
    }

    /** Points the SDK at the stand-ins, grants location, sets up the :mqtt process and the service binder. */
    static Application start() throws Exception {
        if (service == null) {
            materials = Files.createTempDirectory("materials").toFile();
            for (String name : new String[]{"a.png", "b.png", "c.png", "v.mp4", "cover.png"}) {
                Files.write(new File(materials, name).toPath(), ("material " + name).getBytes(StandardCharsets.UTF_8));
            }
            ads = File.createTempFile("ads", ".json");
            service = new AdServiceStandIn(0, ads, materials);
            service.setQuiet(true);
            broker = new Mosquitto();
            server = new MqttClient(broker.uri(), "server", new MemoryPersistence());
            server.connect();
            server.subscribe("/yxf/+/user/report", (topic, message) -> reports.add(JsonParser.parseString(new String(message.getPayload(), StandardCharsets.UTF_8)).getAsJsonObject()));
        }
        reports.clear();
        for (String path : new String[]{"/app", "/ad", "/device", "/file", "/t.shtm", "/yxf-logs", "/projects"}) {
            service.fail(path, 0, null);
        }
        service.rejectRecords(0);
        serveAds();
        System.setProperty("yxf.http.host", service.url());
        System.setProperty("yxf.mqtt.broker", broker.uri());
        // WorkManager keeps its instance and constraint trackers in statics: a new app needs new ones
        for (String[] field : new String[][]{{"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
                {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"}, {"androidx.work.impl.constraints.trackers.Trackers", "sInstance"}}) {
            Field instance = Class.forName(field[0]).getDeclaredField(field[1]);
            instance.setAccessible(true);
            instance.set(null, null);
        }

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowApplication.setProcessName(app.getPackageName() + ":mqtt");
        Yxf.getInstance().attachBaseContext(app);
        ShadowApplication.setProcessName(app.getPackageName());
        Yxf.getInstance().attachBaseContext(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AllezoMqttService.class),
                new ComponentName(app, AllezoMqttService.class),
                Robolectric.buildService(AllezoMqttService.class).create().get().onBind(null));
        return app;
    }

    /** One ad of the ad service, playable now, of duration seconds. */
    static JsonObject ad(long id, int slot, String type, String file, long duration) {
        JsonObject ad = new JsonObject();
        ad.addProperty("id", id);
        ad.addProperty("slot-id", slot);
        ad.addProperty("material-type", type);
        ad.addProperty("url", "http://cdn.sdk-host.example/m/" + file);
        ad.addProperty("duration", duration);
        ad.addProperty("start-time", String.valueOf(System.currentTimeMillis() - 60_000));
        ad.addProperty("end-time", String.valueOf(System.currentTimeMillis() + 3_600_000));
        ad.addProperty("track-url", "http://track.sdk-host.example/t.shtm?ad=" + id);
        return ad;
    }

    static void serveAds(JsonObject... list) {
        JsonArray array = new JsonArray();
        for (JsonObject ad : list) {
            array.add(ad);
        }
        try {
            Files.write(ads.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Initialises the SDK as an app does, with a location fix, and waits for the result. */
    static String[] init(Application app, String appId, int... slotIds) {
        String[] outcome = new String[1];
        Yxf.getInstance().report(slotIds);
        Yxf.getInstance().init(app, appId, "key", "unicode-1", new OnInitListener() {
            @Override
            public void onSuccess() {
                outcome[0] = "success";
            }

            @Override
            public void onFailed(int errorCode, String errorDescription) {
                outcome[0] = errorCode + " " + errorDescription;
            }
        });
        Location fix = new Location("gps");
        fix.setLongitude(113.9);
        fix.setLatitude(22.5);
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> outcome[0] != null);
        return outcome;
    }

    /** The device's reports of one command. */
    static List<JsonObject> reports(String command) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject report : reports) {
            if (command.equals(report.get("command").getAsString())) {
                found.add(report);
            }
        }
        return found;
    }

    /** Waits for the device's connect report, and for its command subscription. */
    static void connected() {
        waitFor(() -> !reports("DEVICE_SUB_REPORT").isEmpty());
        sleep(500);
    }

    /** Publishes a command to the device as the ad service's server does. */
    static void send(String command, int type, long timestamp, String data) throws Exception {
        String json = "{\"id\":1,\"command\":\"" + command + "\",\"timestamp\":" + timestamp + ",\"traceId\":\"t\",\"type\":" + type + ",\"data\":" + data + "}";
        server.publish("/yxf/" + Yxf.getInstance().getDeviceNum() + "/user/command", json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** Records what a slot plays: "start <ad id>", "end <ad id>", "idle". */
    static List<String> plays(CarouselView view) {
        List<String> plays = new CopyOnWriteArrayList<>();
        view.addOnCarouselListener(new ICarouselView.OnCarouselListener() {
            @Override
            public void onCarouselIdle(CarouselView carouselView) {
                plays.add("idle");
            }

            @Override
            public void onAdPlayStart(CarouselView carouselView, List<AD> playList, AD ad) {
                plays.add("start " + ad.getADId());
            }

            @Override
            public void onAdPlayEnd(CarouselView carouselView, List<AD> playList, AD ad) {
                plays.add("end " + ad.getADId());
            }
        });
        return plays;
    }

    /** Lets millis pass on the main looper, with real time for the I/O threads. */
    static void advance(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 0);
    }

    /** The same, letting step millis pass on the main looper each round. */
    static void waitFor(BooleanSupplier condition, long step) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            sleep(10);
        }
    }
}
