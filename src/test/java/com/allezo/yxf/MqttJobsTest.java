package com.allezo.yxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import com.allezo.component_common.ConfigManager;
import com.allezo.yxf.mqtt.AliCommand;
import com.allezo.yxf.mqtt.SupportMqtt;
import com.allezo.yxf.remote.OnDefRemoteControlListener;
import com.allezo.yxf.remote.OnRemoteControlListener;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Jobs 10-14 over mosquitto: ad-update push, remote control, log upload, device reports, download status. */
@RunWith(RobolectricTestRunner.class)
public class MqttJobsTest {
    /**
     * Message-type codes passed as the second argument of Host.send; DEVICE_BASE is sent both as
     * REQUEST and as NOTIFY in the tests below.
     */
    private static final int REQUEST = 1;
    private static final int NOTIFY = 3;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        // Every test here starts with ad id 1 on slot 5 on offer, so any list the SDK fetches has
        // exactly one entry.
        Host.serveAds(Host.ad(1, 5, "IMG", "a.png", 2));
    }

    @After
    public void tearDown() {
        Yxf.getInstance().destroy();
    }

    private int fetches() {
        return Host.service.requests("/ad/list.shtml").size();
    }

    @Test
    public void anAdUpdateIsDebouncedClearsTheStatusRecordsAndTellsTheRemoteListeners() throws Exception {
        Host.init(app, "app-1", 5);
        Host.connected();
        List<Integer> pushed = new CopyOnWriteArrayList<>();
        Yxf.getInstance().addOnRemoteListener(adList -> pushed.add(adList.size()));
        // Seeds the download-status record for ad "1" with 5, so the -1 read at the end proves the
        // update cleared it rather than never writing it.
        ConfigManager.getInstance().getCache().put(Yxf.NAME_CACHE_AD_DOWNLOAD_STATUS, "1", 5L);
        // Lets the fetch triggered by init finish before taking the baseline, so only fetches
        // caused by the AD_UPDATE messages are counted.
        Host.advance(500);
        int fetches = fetches();
        long now = System.currentTimeMillis();
        Host.send("AD_UPDATE", NOTIFY, now, "{}");
        // A second AD_UPDATE one millisecond later must fold into the first: the asserts expect
        // one extra fetch and one listener call, not two.
        Host.send("AD_UPDATE", NOTIFY, now + 1, "{}");
        Host.sleep(500);
        // Real sleep first, then the scheduler is advanced, so whatever delay the update waits on
        // has both real and scheduled time to pass.
        Host.advance(1000);
        Host.waitFor(() -> pushed.size() == 1);
        assertEquals(fetches + 1, fetches());
        assertEquals(Arrays.asList(1), pushed);
        assertEquals(-1L, (long) ConfigManager.getInstance().getCache().get(Yxf.NAME_CACHE_AD_DOWNLOAD_STATUS, "1", long.class));

        // Timestamped 5 s before the first update; the fetch count staying at fetches + 1 shows an
        // older update is dropped.
        Host.send("AD_UPDATE", NOTIFY, now - 5000, "{}");
        Host.sleep(500);
        Host.advance(1500);
        assertEquals(fetches + 1, fetches());
    }

    @Test
    public void deviceBaseIsEchoedThenReachesTheRemoteControlListener() throws Exception {
        List<String> told = new CopyOnWriteArrayList<>();
        Yxf.getInstance().setOnRemoteControlListener(new OnRemoteControlListener() {
            public void onBrightness(int brightness) {
                told.add("brightness " + brightness);
            }

            public void onVolume(int volume) {
                told.add("volume " + volume);
            }

            public void onReboot() {
                told.add("reboot");
            }

            public void onShutDown() {
                told.add("shutdown");
            }

            public void onClear() {
                told.add("clear");
            }
        });
        Host.init(app, "app-1", 5);
        Host.connected();
        // Brightness 300 is out of range; the listener is expected to receive it clamped to 255,
        // with the other four fields passed through in order.
        Host.send("DEVICE_BASE", REQUEST, System.currentTimeMillis(),
                "{\"obj\":[{\"brightness\":300,\"volume\":40,\"reboot\":true,\"shutDown\":true,\"clearCache\":true}]}");
        Host.waitFor(() -> !Host.reports("DEVICE_BASE").isEmpty());
        // Checked right after the echo report appears: the reply goes out before any
        // remote-control callback runs.
        assertTrue(told.isEmpty());
        Host.waitFor(() -> told.size() == 5, 100);
        assertEquals(Arrays.asList("brightness 255", "volume 40", "reboot", "shutdown", "clear"), told);
    }

    @Test
    public void theDefaultListenerSetsBrightnessAndVolumeAndCleansMaterial() throws Exception {
        // The default listener writes system settings, so WRITE_SETTINGS is granted; automatic
        // mode is set first so the switch to manual below is visible.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Yxf.getInstance().setOnRemoteControlListener(new OnDefRemoteControlListener());
        Host.init(app, "app-1", 5);
        Host.connected();
        // A file in yxf_data that no ad names, so its removal shows clearCache ran.
        File stray = new File(app.getFilesDir(), "yxf_data/stray.png");
        Files.write(stray.toPath(), new byte[]{1});
        Host.send("DEVICE_BASE", NOTIFY, System.currentTimeMillis(), "{\"obj\":[{\"brightness\":100,\"volume\":50,\"clearCache\":true}]}");
        Host.waitFor(() -> !stray.exists(), 100);
        // The requested brightness of 100 ends up stored as 113, and the mode is forced to manual
        // so the value takes effect.
        assertEquals(113, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume is a percentage of the music stream's maximum, with integer division: a maximum
        // of 15 gives 50 * 15 / 100 = 7.
        assertEquals(50 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void aMessageWithoutACommandReachesTheAliCommandListener() throws Exception {
        List<AliCommand> heard = new CopyOnWriteArrayList<>();
        SupportMqtt.getInstance().setOnAliCommandListener(heard::add);
        Host.init(app, "app-1", 5);
        Host.connected();
        // Published straight to the device's user/command topic with a method but no command
        // field, which routes it to the AliCommand listener instead of the command handlers.
        Host.server.publish("/yxf/" + Yxf.getInstance().getDeviceNum() + "/user/command",
                "{\"id\":\"7\",\"version\":\"1.0\",\"method\":\"thing.service.restart\",\"params\":{}}".getBytes(), 1, false);
        Host.waitFor(() -> !heard.isEmpty());
        assertEquals("thing.service.restart", heard.get(0).getMethod());
    }

    @Test
    public void aLogRequestUploadsTheLogsWithoutTodaysAndRepliesWithPathAndSize() throws Exception {
        Host.init(app, "app-1", 5);
        Host.connected();
        File logs = new File(app.getFilesDir(), "yxf_data/logs/" + app.getPackageName());
        // An old dated log of 3000 bytes that must be in the upload; today's log, named with the
        // same yyyy_MM_dd pattern, must be left out.
        Files.write(new File(logs, "2020_01_01.log").toPath(), new byte[3000]);
        String today = new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".log";
        Host.send("SERVER_DOWNLOAD_LOG", REQUEST, System.currentTimeMillis(), "{}");
        Host.waitFor(() -> !Host.reports("DEVICE_DOWNLOAD_LOG").isEmpty());
        JsonObject reply = Host.reports("DEVICE_DOWNLOAD_LOG").get(0).getAsJsonObject("data");
        // The uploaded zip is found by matching the reply's ossLogPath against the suffix of each
        // stored object key.
        Map.Entry<String, byte[]> zip = Host.service.objects().entrySet().stream()
                .filter(object -> reply.get("ossLogPath").getAsString().endsWith(object.getKey())).findFirst().get();
        assertTrue(zip.getKey().contains("/android/" + Yxf.getInstance().getDeviceNum() + "/LOGS/"));
        // Size is reported in whole KiB by integer division, e.g. a 2500-byte zip is reported as
        // "2".
        assertEquals(String.valueOf(zip.getValue().length / 1024), reply.get("size").getAsString());
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getValue()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        assertTrue(names.contains("logs/" + app.getPackageName() + "/2020_01_01.log"));
        assertTrue(names.stream().noneMatch(name -> name.endsWith(today)));
    }

    @Test
    public void aRefusedTokenUploadsNothingAndAFailedUploadRepliesWithTheRemark() throws Exception {
        Host.init(app, "app-1", 5);
        Host.connected();
        // Token requests under /file are refused, so the upload never starts and no
        // DEVICE_DOWNLOAD_LOG reply may be sent; the sleep and advance give a late reply time to
        // show up.
        Host.service.fail("/file", 403, "no token");
        Host.send("SERVER_DOWNLOAD_LOG", REQUEST, System.currentTimeMillis(), "{}");
        Host.waitFor(() -> !Host.service.requests("/file/apply.shtm").isEmpty());
        Host.sleep(1000);
        Host.advance(500);
        assertTrue(Host.reports("DEVICE_DOWNLOAD_LOG").isEmpty());

        // Status 0 clears the /file failure; the storage path is made to fail instead, so the
        // upload itself fails and a reply with the failure remark is expected.
        Host.service.fail("/file", 0, null);
        Host.service.fail("/yxf-logs", 403, "denied");
        Host.send("SERVER_DOWNLOAD_LOG", REQUEST, System.currentTimeMillis(), "{}");
        Host.waitFor(() -> !Host.reports("DEVICE_DOWNLOAD_LOG").isEmpty());
        JsonObject reply = Host.reports("DEVICE_DOWNLOAD_LOG").get(0).getAsJsonObject("data");
        // A failed upload replies with an empty path, size "0" and a remark starting with the
        // fixed failure prefix.
        assertEquals("", reply.get("ossLogPath").getAsString());
        assertEquals("0", reply.get("size").getAsString());
        assertTrue(reply.get("remark").getAsString().startsWith("上传到oss失败"));
    }

    @Test
    public void eachConnectReportsTheDeviceInfoAndTellsTheAppAndLocationsArePublished() {
        // Held in an array so the lambda can set it; it is checked right after connected()
        // returns, so the listener must run within that call.
        boolean[] told = {false};
        Yxf.getInstance().addOnConnectSuccessListener(() -> told[0] = true);
        Host.init(app, "app-1", 5);
        Host.connected();
        assertTrue(told[0]);
        // The first sub-report on connect carries the location the host starts with, before any
        // publishLocation call.
        assertEquals("{\"latitude\":22.5,\"longitude\":113.9}", Host.reports("DEVICE_SUB_REPORT").get(0).get("data").toString());
        Yxf.getInstance().publishLocation(1.5, 2.5);
        Host.waitFor(() -> Host.reports("DEVICE_SUB_REPORT").size() == 2);
        assertEquals("{\"latitude\":1.5,\"longitude\":2.5}", Host.reports("DEVICE_SUB_REPORT").get(1).get("data").toString());
    }

    @Test
    public void anAdThatStartsPlayingIsReportedOnceUntilTheNextAdUpdate() throws Exception {
        Host.init(app, "app-1", 5);
        Host.connected();
        List<String> plays = Host.plays(Yxf.getInstance().newSlotView(5, "five"));
        Yxf.getInstance().getNormalAdList(null);
        // Ad 1 starts three times but only one status report is sent; the short sleep gives any
        // extra report time to appear.
        Host.waitFor(() -> plays.stream().filter("start 1"::equals).count() == 3, 100);
        Host.sleep(300);
        assertEquals(1, Host.reports("AD_DOWNLOAD_STATUS_DEVICE").size());
        JsonObject report = Host.reports("AD_DOWNLOAD_STATUS_DEVICE").get(0);
        assertEquals(1, report.getAsJsonObject("data").get("advId").getAsLong());

        Host.send("AD_UPDATE", NOTIFY, System.currentTimeMillis(), "{}");
        Host.waitFor(() -> Host.reports("AD_DOWNLOAD_STATUS_DEVICE").size() == 2, 100);
        // After AD_UPDATE clears the status records, the same ad is reported again under a new
        // traceId.
        assertFalse(report.get("traceId").equals(Host.reports("AD_DOWNLOAD_STATUS_DEVICE").get(1).get("traceId")));
    }
}
