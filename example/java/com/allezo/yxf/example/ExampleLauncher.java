/*
 * Runs ExampleApp under Robolectric as a command-line program. main starts a Mosquitto broker and
 * an AdServiceStandIn HTTP service that serves data from the given directory, and publishes their
 * addresses in the yxf.http.host and yxf.mqtt.broker system properties. It then runs this class's
 * single test, run, through JUnitCore and exits with 0 or 1. run prepares the host side, opens the
 * activity, and plays a fixed script of server commands, pause, resume and destroy while advancing
 * the main looper. A watcher client subscribed to every topic prints all broker traffic.
 */
package com.allezo.yxf.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.allezo.component_mqtt.AllezoMqttService;
import com.allezo.standin.AdServiceStandIn;
import com.allezo.standin.Mosquitto;
import com.allezo.yxf.Yxf;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Runs the example app with Robolectric as its Android host, against the stand-in ad service and
 * mosquitto on this machine, and prints what a user would see. The launcher does only the host's
 * part: the stand-ins, the :mqtt process's start, location, the MQTT service binder, time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleLauncher {

    public static void main(String[] args) throws Exception {
        // The directory defaults to "example", relative to the working directory, and must contain
        // ads.json and a materials folder.
        File dir = new File(args.length > 0 ? args[0] : "example");
        boolean passed;
        // Both services are closed when the block ends, before System.exit is reached. passed is
        // set inside the block, so the exit code reflects the test result.
        try (Mosquitto broker = new Mosquitto();
             AdServiceStandIn service = new AdServiceStandIn(0, new File(dir, "ads.json"), new File(dir, "materials"))) {
            // The properties are set before JUnitCore starts, so code in the Robolectric run reads
            // these addresses; run() itself reads yxf.mqtt.broker at the watcher.
            System.setProperty("yxf.http.host", service.url());
            System.setProperty("yxf.mqtt.broker", broker.uri());
            System.out.println("host: ad service stand-in at " + service.url() + ", mosquitto at " + broker.uri());
            // Runs every @Test in this class, which here is only run(), under the
            // RobolectricTestRunner named in @RunWith.
            org.junit.runner.Result result = JUnitCore.runClasses(ExampleLauncher.class);
            for (Failure failure : result.getFailures()) {
                System.out.println("host: failed " + failure.getTrace());
            }
            passed = result.wasSuccessful();
        }
        System.exit(passed ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // attachBaseContext is called once under the ":mqtt" process name and once under the main
        // one, so the SDK's per-process setup for both processes happens in this one JVM. The main
        // name is set last, so all later code runs as the main process.
        ShadowApplication.setProcessName(app.getPackageName() + ":mqtt");
        Yxf.getInstance().attachBaseContext(app);
        ShadowApplication.setProcessName(app.getPackageName());
        Yxf.getInstance().attachBaseContext(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric does not start services by itself. This maps the AllezoMqttService intent to
        // the binder of a service created directly, so a bindService call for that intent gets
        // this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AllezoMqttService.class),
                new ComponentName(app, AllezoMqttService.class),
                Robolectric.buildService(AllezoMqttService.class).create().get().onBind(null));
        // A simulated GPS location at longitude 113.94, latitude 22.54, given to the
        // LocationManager after the location permission above has been granted.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(113.94);
        fix.setLatitude(22.54);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        // Uses its own client id so that it does not clash with the device's MQTT session on the
        // same broker.
        MqttClient watcher = new MqttClient(System.getProperty("yxf.mqtt.broker"), "example-watcher", new MemoryPersistence());
        watcher.connect();
        // "#" matches every topic, so both the device's reports and the commands sent below are
        // printed.
        watcher.subscribe("#", (topic, message) -> System.out.println("broker: " + topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8)));

        // setup() creates, starts and resumes the activity, so onResume has already called
        // Yxf.resume.
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Gives init, registration and the first ad fetch 30 seconds. The command topic is built
        // from getDeviceNum only after this wait, because that number is null until registration
        // succeeds.
        run(30);
        String commands = "/yxf/" + Yxf.getInstance().getDeviceNum() + "/user/command";
        // Each command is followed by a pause so that the device can react before the next one
        // arrives.
        send(watcher, commands, "AD_UPDATE", 30007, 3, "{}");
        run(5);
        // The data matches ResponseBasicControl: one obj entry with brightness 100, volume 50 and
        // clearCache true.
        send(watcher, commands, "DEVICE_BASE", 30004, 1, "{\"obj\":[{\"brightness\":100,\"volume\":50,\"clearCache\":true}]}");
        run(5);
        send(watcher, commands, "SERVER_DOWNLOAD_LOG", 30021, 1, "{}");
        // The longest wait in the script; it follows the log download command.
        run(65);
        // Pausing the controller calls ExampleActivity.onPause, which pauses the SDK; the resume
        // below reverses this.
        screen.pause();
        System.out.println("host: activity paused");
        run(10);
        screen.resume();
        System.out.println("host: activity resumed");
        run(10);
        // Destroys the SDK before the watcher disconnects, so any traffic the destroy produces is
        // still printed.
        Yxf.getInstance().destroy();
        System.out.println("host: SDK destroyed");
        watcher.disconnect();
    }

    /** Lets the given seconds pass on the main looper, with real time for the I/O threads. */
    private static void run(int seconds) throws InterruptedException {
        // Each round moves the main looper 250 ms and sleeps 25 ms of real time. For example,
        // run(30) makes 120 rounds, advancing the looper 30 s in about 3 s of wall time plus the
        // work done.
        for (int i = 0; i < seconds * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(25);
        }
    }

    /** Publishes a command as the ad service's server does. */
    private static void send(MqttClient client, String topic, String command, int bizId, int type, String data) throws Exception {
        // The JSON is built by concatenation: command goes in unescaped inside quotes, and data is
        // inserted raw, so data must already be valid JSON.
        String json = "{\"id\":1,\"command\":\"" + command + "\",\"timestamp\":" + System.currentTimeMillis() + ",\"traceId\":\"example\","
                + "\"bizId\":" + bizId + ",\"type\":" + type + ",\"remote\":1,\"version\":\"1.2.0\",\"data\":" + data + "}";
        System.out.println("host: server sends " + command);
        // Published with QoS 1 and not retained, so only a subscriber connected at that moment
        // receives it.
        client.publish(topic, json.getBytes(StandardCharsets.UTF_8), 1, false);
    }
}
