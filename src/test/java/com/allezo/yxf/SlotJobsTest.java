/*
 * Robolectric tests for linked slot views as an app uses them: views built from XML attributes,
 * custom ads mixed into the normal ones, ads that wait for their start time, visibility while
 * idle, pause and resume, material clean-up, download listeners and command-id lookup. Most tests
 * init the SDK for slot 5 and attach a play recorder through linked. They then drive time with
 * Host.advance, or real time with Host.sleep, and assert on the recorded play events. setUp serves
 * one image ad, which some tests replace; tearDown destroys the singleton.
 */
package com.allezo.yxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.allezo.component_widget.AD;
import com.allezo.yxf.mqtt.CommandConstant;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 6-9, 18, 19, 23 and the SlotView from XML attributes: what linked slots do as an app uses them. */
@RunWith(RobolectricTestRunner.class)
public class SlotJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        Host.serveAds(Host.ad(1, 5, "IMG", "a.png", 1));
    }

    @After
    public void tearDown() {
        Yxf.getInstance().destroy();
    }

    /**
     * The recorder is attached before the list is fetched, so the first start and end of each ad
     * are captured.
     */
    private List<String> linked(SlotView view) {
        List<String> plays = Host.plays(view);
        Yxf.getInstance().getNormalAdList(null);
        return plays;
    }

    @Test
    public void aSlotViewFromXmlAttributesReadsItsIdAndDescriptionAndPlaysWhenLinked() {
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.yxfSlotId, "5").addAttribute(R.attr.yxfSlotDes, "lobby").build();
        Host.init(app, "app-1", 5);
        SlotView view = new SlotView(app, attributes);
        assertEquals(5, view.getYxfSlotId());
        assertEquals("lobby", view.getYxfSlotDes());
        Yxf.getInstance().link(view);
        List<String> plays = linked(view);
        Host.waitFor(() -> plays.contains("start 1"), 100);

        // a slot taken off its window before its first draw, and collected, cancels none of the window's draws
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = activity.findViewById(android.R.id.content);
        WeakReference<SlotView> gone = new WeakReference<>(new SlotView(activity, attributes));
        content.addView(gone.get());
        content.removeAllViews();
        // Up to 100 collection attempts, 10 ms apart, until the removed view is collected.
        for (int i = 0; i < 100 && gone.get() != null; i++) {
            System.gc();
            Host.sleep(10);
        }
        assertNull(gone.get());
        // dispatchOnPreDraw returns true when any listener cancels the draw; false shows the
        // collected slot left nothing that does.
        assertFalse(content.getViewTreeObserver().dispatchOnPreDraw());
    }

    @Test
    public void customAdsPlayAfterTheNormalOnesUntilTakenOff() {
        // The test counts notifyCustomSetDataChange log messages read through ShadowLog.
        Yxf.getInstance().debug(true);
        Host.init(app, "app-1", 5);
        List<String> plays = linked(Yxf.getInstance().newSlotView(5, "five"));
        Host.waitFor(() -> plays.contains("start 1"), 100);
        CustomADSet set = Yxf.getInstance().getCustomADSet();
        set.addCustom(new CustomAD(77, 5, AD.ContentType.IMG, "http://cdn.sdk-host.example/m/c.png", 1000));
        // The custom ad plays as id -1, and ad 1 starting again after it shows normal play goes
        // on.
        Host.waitFor(() -> plays.contains("start -1") && plays.lastIndexOf("start 1") > plays.indexOf("start -1"), 100);
        long refreshes = ShadowLog.getLogs().stream().filter(log -> log.msg.equals("notifyCustomSetDataChange")).count();
        // A second add with id 77 leaves the set at one entry and logs no further refresh.
        set.addCustom(new CustomAD(77, 5, AD.ContentType.VDO, "http://cdn.sdk-host.example/m/v.mp4", 1000));
        assertEquals(1, set.size());
        assertEquals(refreshes, ShadowLog.getLogs().stream().filter(log -> log.msg.equals("notifyCustomSetDataChange")).count());

        // Removal matches the earlier add although the URL and duration differ.
        set.removeCustom(new CustomAD(77, 5, AD.ContentType.IMG, "", 0));
        // Lets the current play finish before the check window, so a custom ad already on screen
        // is not counted.
        Host.advance(2500);
        plays.clear();
        Host.advance(3000);
        assertFalse(plays.contains("start -1"));
        set.addCustom(new CustomAD(79, 5, AD.ContentType.IMG, "http://cdn.sdk-host.example/m/c.png", 1000));
        // clear also drops an entry added just before it.
        set.clear();
        Host.advance(2500);
        plays.clear();
        Host.advance(3000);
        assertFalse(plays.contains("start -1"));
    }

    @Test
    public void anAdAheadOfItsStartWaitsForTheAlarmAndAnEndedAdNeverPlays() {
        // Ad 2 may start 2 s from now and ad 3 ended 1 s ago; only ad 1 can play at first.
        long start = System.currentTimeMillis() + 2000;
        JsonObject later = Host.ad(2, 5, "IMG", "b.png", 1);
        later.addProperty("start-time", String.valueOf(start));
        JsonObject ended = Host.ad(3, 5, "IMG", "c.png", 1);
        ended.addProperty("end-time", String.valueOf(System.currentTimeMillis() - 1000));
        Host.serveAds(Host.ad(1, 5, "IMG", "a.png", 1), later, ended);
        Host.init(app, "app-1", 5);
        List<String> plays = linked(Yxf.getInstance().newSlotView(5, "five"));
        Host.waitFor(() -> plays.contains("end 1"), 100);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm that will start ad 2 is set for exactly its start time.
        assertEquals(start, alarm.getTriggerAtMs());
        assertFalse(plays.contains("start 2"));

        // Sleeps in real time until 50 ms past the start, so ad 2 is inside its date plan when the
        // alarm fires.
        Host.sleep(Math.max(0, start - System.currentTimeMillis() + 50));
        alarms.fireAlarm(alarm);
        Host.waitFor(() -> plays.contains("start 2"), 100);
        assertFalse(plays.contains("start 3"));
    }

    @Test
    public void anIdleSlotHidesOnlyWhenAskedAndShowsAgainWithSomethingToPlay() {
        Host.serveAds();
        Host.init(app, "app-1", 5);
        SlotView hiding = Yxf.getInstance().newSlotView(5, "hides");
        SlotView staying = Yxf.getInstance().newSlotView(5, "stays");
        // Only the first view asks to be hidden while idle; with no ads served it becomes
        // invisible and the other stays visible.
        Yxf.getInstance().setVisibility(hiding, true);
        Yxf.getInstance().setVisibility(staying, false);
        List<String> plays = linked(hiding);
        Host.waitFor(() -> plays.contains("idle"));
        assertEquals(View.INVISIBLE, hiding.getVisibility());
        assertEquals(View.VISIBLE, staying.getVisibility());

        Host.serveAds(Host.ad(1, 5, "IMG", "a.png", 1));
        Yxf.getInstance().getNormalAdList(null);
        // Once an ad is on offer again, the hidden slot shows again.
        Host.waitFor(() -> hiding.getVisibility() == View.VISIBLE);

        Host.serveAds();
        // setVisibilityAll applies to every view, so the view set to stay visible now hides too.
        Yxf.getInstance().setVisibilityAll(true);
        Yxf.getInstance().getNormalAdList(null);
        Host.waitFor(() -> staying.getVisibility() == View.INVISIBLE && hiding.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void pauseHoldsEveryLinkedSlotOnItsAdAndResumeGoesOn() {
        Host.init(app, "app-1", 5);
        List<String> plays = linked(Yxf.getInstance().newSlotView(5, "five"));
        Host.waitFor(() -> plays.contains("start 1"));
        Yxf.getInstance().pause();
        int seen = plays.size();
        // While paused, 3 s of scheduled time must add no play event.
        Host.advance(3000);
        assertEquals(seen, plays.size());
        Yxf.getInstance().resume();
        Host.advance(1100);
        // After resume, the first new event is the end of the ad that was held.
        assertEquals("end 1", plays.get(seen));
    }

    @Test
    public void cleanUpDeletesOnlyMaterialTheCachedAdListNoLongerNames() throws Exception {
        JsonObject video = Host.ad(4, 5, "VDO", "v.mp4", 1);
        // A video's cover URL also names material that must be kept.
        video.addProperty("cover-url", "http://cdn.sdk-host.example/m/cover.png");
        Host.serveAds(Host.ad(1, 5, "IMG", "a.png", 1), video);
        Host.init(app, "app-1", 5);
        Object[] fetched = {null};
        Yxf.getInstance().getNormalAdList(adList -> fetched[0] = adList);
        Host.waitFor(() -> fetched[0] != null);
        File data = new File(app.getFilesDir(), "yxf_data");
        List<File> kept = new ArrayList<>();
        for (String name : new String[]{"a.png", "v.mp4", "cover.png", "old.png.crc"}) {
            kept.add(new File(data, name));
        }
        // MqttConfig is not written by this test, so it must already be in yxf_data and survive
        // the clean-up.
        kept.add(new File(data, "MqttConfig"));
        File old = new File(data, "old.png");
        // The first four files are written here; old.png is the only one the cached list does not
        // name.
        for (File file : kept.subList(0, 4)) {
            Files.write(file.toPath(), new byte[]{1});
        }
        Files.write(old.toPath(), new byte[]{1});
        Yxf.getInstance().cleanUpMaterial();
        Host.waitFor(() -> !old.exists());
        for (File file : kept) {
            assertTrue(file.getName(), file.exists());
        }
    }

    @Test
    public void onlyTheLatestDownloadListenerHearsEachCompletedDownload() {
        // A listener set before init must never hear a download; it throws if called.
        Yxf.getInstance().setDownloadListener((success, file, code, description) -> {
            throw new AssertionError("set before init");
        });
        Host.init(app, "app-1", 5);
        List<File> first = new ArrayList<>();
        List<File> second = new ArrayList<>();
        Yxf.getInstance().setDownloadListener((success, file, code, description) -> first.add(file));
        Yxf.getInstance().setDownloadListener((success, file, code, description) -> second.add(file));
        linked(Yxf.getInstance().newSlotView(5, "five"));
        // Only the last listener set hears the completed download of a.png; the one it replaced
        // hears nothing.
        Host.waitFor(() -> !second.isEmpty(), 100);
        assertEquals("a.png", second.get(0).getName());
        assertTrue(first.isEmpty());
    }

    @Test
    public void commandIdsLookUpTheirCommand() {
        // 30007 maps to the AD_UPDATE constant; 30012 has no command, so the lookup gives null and
        // isExists gives false.
        assertSame(CommandConstant.AD_UPDATE, CommandConstant.getCommandId(30007));
        assertNull(CommandConstant.getCommandId(30012));
        assertTrue(CommandConstant.isExists(30007));
        assertFalse(CommandConstant.isExists(30012));
    }
}
