/*
 * Robolectric tests of the SDK's main paths against the HTTP service and broker shared through
 * Host. Each test starts with Host.start and ends with Yxf.destroy, so each one gets a fresh Yxf
 * instance. The tests call the SDK's public methods, then check the requests the service recorded,
 * files under yxf_data, carousel callbacks and log output. Host.advance and Host.waitFor move the
 * main looper forward while the SDK's I/O threads run in real time, so retry delays are measured
 * in looper time.
 */
package com.allezo.yxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ImageView;

import com.allezo.component_log.Log;
import com.allezo.component_mqtt.IotConfig;
import com.allezo.component_mqtt.aliyun.AlinkImp;
import com.allezo.component_widget.AD;
import com.allezo.standin.AdServiceStandIn;
import com.allezo.yxf.mqtt.SupportMqtt;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Jobs 1-5 and 20-22: start, init, slot report, ad list, playback, device number, debug, destroy. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Host.start also clears every failure switch and serves an empty ad list, so the settings
        // of one test do not carry into the next.
        app = Host.start();
    }

    @After
    public void tearDown() {
        // After destroy, the next getInstance returns a new Yxf, as the last test checks.
        Yxf.getInstance().destroy();
    }

    /**
     * The service is shared, so request counts add up across tests. Each test therefore compares
     * against a count taken at its own start.
     */
    private int count(String path) {
        return Host.service.requests(path).size();
    }

    @Test
    public void attachBaseContextLogsPerProcessIntoADatedFile() throws Exception {
        File logs = new File(app.getFilesDir(), "yxf_data/logs");
        // The :mqtt process logs into its own folder, named with "_" where the process name has
        // ":".
        assertTrue(new File(logs, app.getPackageName() + "_mqtt").isDirectory());
        assertTrue(IotConfig.getMqttImp() instanceof AlinkImp);
        Log.i("a line of job 1");
        // The main process writes to a file named after today's date, in yyyy_MM_dd format, inside
        // a folder named after the package.
        File today = new File(logs, app.getPackageName() + "/" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".log");
        assertTrue(new String(Files.readAllBytes(today.toPath())).contains("a line of job 1"));
    }

    @Test
    public void initRegistersOnceThenUsesTheCacheUntilTheAppIdChanges() {
        int registered = count("/app/sdk/register.shtm");
        assertEquals("success", Host.init(app, "app-1")[0]);
        assertEquals(registered + 1, count("/app/sdk/register.shtm"));
        String uuid = Yxf.getInstance().getDeviceNum();
        // The uuid returned by getDeviceNum is also the device-uuid sent in the ad list request.
        Host.waitFor(() -> Host.service.requests("/ad/list.shtml").stream().anyMatch(r -> r.body.contains("\"device-uuid\":\"" + uuid + "\"")));

        Yxf.getInstance().destroy();
        // A second init with the same app id does not register again; the register count stays at
        // registered + 1 and the uuid is unchanged.
        assertEquals("success", Host.init(app, "app-1")[0]);
        assertEquals(registered + 1, count("/app/sdk/register.shtm"));
        assertEquals(uuid, Yxf.getInstance().getDeviceNum());

        Yxf.getInstance().destroy();
        // Changing the app id registers again, so the count goes from registered + 1 to registered
        // + 2.
        assertEquals("success", Host.init(app, "app-2")[0]);
        assertEquals(registered + 2, count("/app/sdk/register.shtm"));
    }

    @Test
    public void aRefusedRegistrationFailsWithTheServiceCodeAndMessage() {
        // Every request under /app now returns 403. onFailed receives the service's code and
        // message, and the device number stays null.
        Host.service.fail("/app", 403, "appId refused");
        assertEquals("403 appId refused", Host.init(app, "app-1")[0]);
        assertNull(Yxf.getInstance().getDeviceNum());
    }

    @Test
    public void slotIdsAreSentOnceWithTheDeviceUuidAndARefusalIsRetriedAfter5s() {
        int reports = count("/device/scene/add/permission.shtml");
        // The first report is answered with 500. fail(path, 0, null) then switches the failure off
        // again.
        Host.service.fail("/device", 500, "busy");
        Host.init(app, "app-1", 3, 4);
        Host.waitFor(() -> count("/device/scene/add/permission.shtml") == reports + 1);
        Host.service.fail("/device", 0, null);
        // At 4000 ms no retry has been sent yet; the retry is sent only once the fifth second has
        // passed.
        Host.advance(4000);
        assertEquals(reports + 1, count("/device/scene/add/permission.shtml"));
        Host.advance(1000);
        Host.waitFor(() -> count("/device/scene/add/permission.shtml") == reports + 2);
        List<AdServiceStandIn.Request> sent = Host.service.requests("/device/scene/add/permission.shtml");
        // The body holds the device uuid and the reported ids, in the order they were passed to
        // init.
        assertEquals("{\"deviceUuid\":\"" + Yxf.getInstance().getDeviceNum() + "\",\"slotIds\":[3,4]}", sent.get(sent.size() - 1).body);

        Host.advance(6000);
        Yxf.getInstance().destroy();
        // After a successful report, a destroy and a new init with the same ids send no further
        // report within the next second.
        Host.init(app, "app-1", 3, 4);
        Host.advance(1000);
        assertEquals(reports + 2, count("/device/scene/add/permission.shtml"));
    }

    private List<? extends AD> fetch() {
        // got[0] starts as this rather than null, because the callback may deliver null when there
        // is no cache. That way a null answer can still be told apart from no answer.
        Object[] got = {this};
        Yxf.getInstance().getNormalAdList(adList -> got[0] = adList);
        Host.waitFor(() -> got[0] != this);
        return (List<? extends AD>) got[0];
    }

    @Test
    public void theAdListComesWithoutUnknownTypesUnderOneTraceIdAndFallsBackToTheCache() throws Exception {
        JsonObject untyped = Host.ad(4, 5, "IMG", "b.png", 5);
        untyped.remove("material-type");
        // Four ads come from the service, but only two come back. In the test's terms, the WEB ad
        // and the ad with no material-type are the unknown types.
        Host.serveAds(Host.ad(1, 5, "IMG", "a.png", 5), Host.ad(2, 5, "VDO", "v.mp4", 5), Host.ad(3, 5, "WEB", "p.html", 5), untyped);
        Host.init(app, "app-1", 5);
        List<? extends AD> ads = fetch();
        assertEquals(2, ads.size());
        // Both ads from one fetch carry the same non-empty trace id.
        String traceId = ((NormalAD) ads.get(0)).getTraceId();
        assertEquals(traceId, ((NormalAD) ads.get(1)).getTraceId());
        assertFalse(traceId.isEmpty());

        Host.service.fail("/ad", 500, "down");
        // When the service fails, the two ads come from the cached list. Once the cache file is
        // deleted, the callback receives null.
        assertEquals(2, fetch().size());
        assertTrue(new File(app.getFilesDir(), "yxf_data/" + Yxf.Constant.CACHE_AD_LIST_KEY).delete());
        assertNull(fetch());
    }

    @Test
    public void aSlotPlaysOnlyItsOwnAdsInsideTheirPlanWindowOnceReported() {
        // Ad 3's end-time is one second in the past, so it is outside its play window.
        JsonObject over = Host.ad(3, 5, "IMG", "c.png", 1);
        over.addProperty("end-time", String.valueOf(System.currentTimeMillis() - 1000));
        JsonObject video = Host.ad(4, 5, "VDO", "v.mp4", 1);
        video.addProperty("cover-url", "http://cdn.sdk-host.example/m/cover.png");
        // Ad 2 belongs to slot 6, which is reported but has no view. Each ad lasts 1 s.
        Host.serveAds(Host.ad(1, 5, "IMG", "a.png", 1), Host.ad(2, 6, "IMG", "b.png", 1), over, video);
        Host.init(app, "app-1", 5, 6);
        SlotView five = Yxf.getInstance().newSlotView(5, "five");
        SlotView seven = Yxf.getInstance().newSlotView(7, "not reported");
        List<String> fivePlays = Host.plays(five);
        List<String> sevenPlays = Host.plays(seven);
        // With a null callback, the ads are fetched only to feed the slot views.
        Yxf.getInstance().getNormalAdList(null);
        // The 100 ms step moves the looper while waiting, so that playback can start.
        Host.waitFor(() -> fivePlays.contains("start 1") && fivePlays.contains("start 4"), 100);
        // Three seconds is enough for both 1-second ads to end.
        Host.advance(3000);
        assertTrue(fivePlays.containsAll(Arrays.asList("end 1", "end 4")));
        // Only ads 1 and 4 are played, matching the pattern "(start|end) [14]".
        assertTrue(fivePlays.stream().allMatch(play -> play.matches("(start|end) [14]")));
        assertTrue(sevenPlays.stream().noneMatch(play -> play.startsWith("start")));
        // The video's cover-url file is downloaded alongside the video and the image.
        for (String file : new String[]{"a.png", "v.mp4", "cover.png"}) {
            assertTrue(file, new File(app.getFilesDir(), "yxf_data/" + file).isFile());
        }
        // No file is downloaded for slot 6's ad b.png.
        assertFalse(new File(app.getFilesDir(), "yxf_data/b.png").exists());
        // The slot view's second child is an ImageView that shows a drawable after playback.
        assertTrue(((ImageView) five.getChildAt(1)).getDrawable() != null);

        assertThrows(NullPointerException.class, () -> Yxf.getInstance().link(null));
        // Slot id 0 is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Yxf.getInstance().newSlotView(0, "zero"));
    }

    @Test
    public void debugTurnsTheConsoleCopyOnAndOff() {
        Yxf.getInstance().debug(true);
        Log.i("on the console");
        Yxf.getInstance().debug(false);
        Log.i("not on the console");
        // ShadowLog records only what reaches the Android log. The first line appears there and
        // the second does not, so debug(false) stops the console copy.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("on the console")));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.equals("not on the console")));
    }

    @Test
    public void destroyUnlinksDisconnectsAndTheNextInstanceStartsClean() {
        Host.serveAds(Host.ad(1, 5, "IMG", "a.png", 1));
        Host.init(app, "app-1", 5);
        Yxf old = Yxf.getInstance();
        SupportMqtt mqtt = SupportMqtt.getInstance();
        List<String> plays = Host.plays(old.newSlotView(5, "five"));
        old.destroy();
        // destroy releases every bound service connection, and both singletons are replaced by new
        // instances.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertNotSame(old, Yxf.getInstance());
        assertNotSame(mqtt, SupportMqtt.getInstance());
        assertNull(Yxf.getInstance().getDeviceNum());
        // After init and a fetch on the new instance, the old slot view's listener records
        // nothing, so destroy has detached it.
        Host.init(app, "app-1", 5);
        Yxf.getInstance().getNormalAdList(null);
        Host.advance(2000);
        assertTrue(plays.isEmpty());
    }
}
