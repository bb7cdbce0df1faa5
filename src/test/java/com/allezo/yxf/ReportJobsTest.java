package com.allezo.yxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.allezo.component_common.ConfigManager;
import com.allezo.component_common.cache.ICache;
import com.allezo.standin.AdServiceStandIn;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;

/** Jobs 15-17: tracking with WorkManager re-sends, daily play counts, DataHub analytics. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {
    private static final String DISPLAY = "ad_display_details";
    private static final String FACE = "device_collection_face_recognition";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    @After
    public void tearDown() {
        Yxf.getInstance().destroy();
    }

    /** Plays slot 5 until the ad with this id ended count times, then holds it. */
    private List<String> playUntilEnded(long id, int count) {
        List<String> plays = Host.plays(Yxf.getInstance().newSlotView(5, "five"));
        Yxf.getInstance().getNormalAdList(null);
        // Waits for at least count ends; pause stops the loop so no further end is added after the
        // caller reads the list.
        Host.waitFor(() -> plays.stream().filter(("end " + id)::equals).count() >= count, 100);
        Yxf.getInstance().pause();
        return plays;
    }

    @Test
    public void failedPxbTrackingIsSavedAndTheWorkResendsItWithTheSummedCount() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Marks the active network as having validated internet, so the device looks online to the
        // tracking and re-send code.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        JsonObject pxb = Host.ad(1, 5, "IMG", "a.png", 1);
        // Only ad 1 gets a tracking URL; ad 2 plays too but must save nothing under pxb-5-2.
        pxb.addProperty("track-url", PXBReportWork.PXB_URL + "?ad=1");
        Host.serveAds(pxb, Host.ad(2, 5, "IMG", "b.png", 1));
        // Every tracking request fails, so each end of ad 1 is kept in the cache under pxb-5-1,
        // one key per play.
        Host.service.fail("/t.shtm", 500, "down");
        Host.init(app, "app-1", 5);
        List<String> plays = playUntilEnded(1, 2);
        assertTrue(plays.contains("end 2"));
        long saved = plays.stream().filter("end 1"::equals).count();
        ICache cache = ConfigManager.getInstance().getCache();
        Host.waitFor(() -> cache.allKeys("pxb-5-1").length == saved);
        assertEquals(0, cache.allKeys("pxb-5-2").length);
        // One entry a day old and one whose key is not a time; after the re-send they leave no
        // trace, so only the plays saved here count toward the summed ts.
        cache.put("pxb-5-1", String.valueOf(System.currentTimeMillis() - 86_400_000L), PXBReportWork.PXB_URL + "?ad=1");
        cache.put("pxb-5-1", "not-a-time", PXBReportWork.PXB_URL + "?ad=1");

        // The re-sent query carries the number of saved plays, e.g. three saved ends give
        // "ad=1&ts=3".
        String resent = "ad=1&ts=" + saved;
        Yxf.getInstance().destroy();
        // Re-init runs the re-send while tracking still fails; the saved entries collapse into a
        // single entry holding the summed query.
        Host.init(app, "app-1", 5);
        Host.waitFor(() -> cache.allKeys("pxb-5-1").length == 1
                && cache.get("pxb-5-1", cache.allKeys("pxb-5-1")[0], String.class).endsWith(resent), 100);

        Host.service.fail("/t.shtm", 0, null);
        Yxf.getInstance().destroy();
        Host.init(app, "app-1", 5);
        Host.waitFor(() -> cache.allKeys("pxb-5-1").length == 0, 100);
        List<AdServiceStandIn.Request> sent = Host.service.requests("/t.shtm");
        assertEquals(resent, sent.get(sent.size() - 1).query);
        // Two requests carry the summed query: the failed re-send after the second init and the
        // successful one after the third.
        assertEquals(2, sent.stream().filter(request -> resent.equals(request.query)).count());
    }

    @Test
    public void playsAreCountedAndALimitedAdLeavesItsPlanAtItsDailyLimit() {
        JsonObject limited = Host.ad(1, 5, "IMG", "a.png", 1);
        // With this limit setting, an ad that has played twice today is no longer within its plan.
        limited.addProperty("limit-type", 2);
        limited.addProperty("limit-data", "2");
        Host.serveAds(limited);
        Host.init(app, "app-1", 5);
        NormalAD[] ad = new NormalAD[1];
        Yxf.getInstance().getNormalAdList(adList -> ad[0] = (NormalAD) adList.get(0));
        Host.waitFor(() -> ad[0] != null);
        assertTrue(ad[0].withinPlan());
        playUntilEnded(1, 2);
        assertEquals(2, SupportDayPlayCountListener.getDayPlayCount(1));
        assertFalse(ad[0].withinPlan());

        // An end time that is not a number puts the ad outside its date plan.
        ad[0].setEndTime("soon");
        assertFalse(ad[0].withinDatePlan());
        ad[0].setEndTime(String.valueOf(System.currentTimeMillis() + 60_000));
        // A start 30 s ahead also falls outside the date plan, even though the end is still ahead.
        ad[0].setStartTime(String.valueOf(System.currentTimeMillis() + 30_000));
        assertFalse(ad[0].withinDatePlan());
    }

    @Test
    public void displaysAndFacesReachDataHubEachPeriodAndRefusedRecordsGoNextTime() {
        Host.serveAds(Host.ad(1, 5, "IMG", "a.png", 1));
        Host.init(app, "app-1", 5);
        playUntilEnded(1, 2);
        Yxf.getInstance().noteFace(5, 1, "female", 30);
        int displays = Host.service.records(DISPLAY).size();
        int faces = Host.service.records(FACE).size();
        Host.service.rejectRecords(1);
        Host.advance(60_000);
        Host.waitFor(() -> Host.service.records(DISPLAY).size() > displays);
        Host.waitFor(() -> !Host.service.requests("/projects/es_yxf_sdk_pro/topics/" + FACE).isEmpty());
        assertEquals(faces, Host.service.records(FACE).size());
        JsonArray record = Host.service.records(DISPLAY).get(displays);
        // A display record has 8 fields; field 1 is the ad id and field 3 the device number.
        assertEquals(8, record.size());
        assertEquals("1", record.get(1).getAsString());
        assertEquals(Yxf.getInstance().getDeviceNum(), record.get(3).getAsString());
        ICache cache = ConfigManager.getInstance().getCache();
        // After the refused upload exactly one record per topic is left in the cache.
        assertEquals(1, cache.allKeys(DISPLAY).length);
        assertEquals(1, cache.allKeys(FACE).length);

        Host.service.rejectRecords(0);
        // With nothing refused, the next period drains both cache groups and the face record
        // finally arrives.
        Host.advance(60_000);
        Host.waitFor(() -> cache.allKeys(DISPLAY).length == 0 && cache.allKeys(FACE).length == 0);
        assertEquals(faces + 1, Host.service.records(FACE).size());
    }

    @Test
    public void turningDataHubOffStopsRecordingAndUploading() {
        Host.serveAds(Host.ad(1, 5, "IMG", "a.png", 1));
        Host.init(app, "app-1", 5);
        // Turning DataHub off after init stops both caching and uploading; neither the display nor
        // the face record is kept.
        Yxf.getInstance().setSupportDataHubReport(false);
        assertFalse(Yxf.getInstance().isSupportDataHubReport());
        playUntilEnded(1, 1);
        Yxf.getInstance().noteFace(5, 1, "male", 40);
        int uploads = Host.service.requests("/projects").size();
        // Runs past one 60 s period to show no upload happens while off.
        Host.advance(61_000);
        assertEquals(uploads, Host.service.requests("/projects").size());
        ICache cache = ConfigManager.getInstance().getCache();
        assertEquals(0, cache.allKeys(DISPLAY).length + cache.allKeys(FACE).length);

        Yxf.getInstance().destroy();
        // Setting a report period on the destroyed instance does not turn DataHub back on.
        Yxf.getInstance().reportPeriod(0);
        assertFalse(Yxf.getInstance().isSupportDataHubReport());

        // switched off before init, it stays off once MQTT connects
        Yxf.getInstance().destroy();
        Yxf.getInstance().disableDataHubReport();
        Host.init(app, "app-1", 5);
        Yxf.getInstance().noteFace(5, 1, "male", 40);
        Host.advance(61_000);
        assertEquals(uploads, Host.service.requests("/projects").size());
        assertEquals(0, cache.allKeys(FACE).length);
    }
}
