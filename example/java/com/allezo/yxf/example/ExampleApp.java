/*
 * Starts the SDK inside the application lifecycle. attachBaseContext passes the base context to
 * Yxf before any other app code runs. onCreate then turns on debug output, reports the slot ids,
 * registers listeners for pushed ads and remote control, and only after that calls init. Once init
 * succeeds, it reads the device number and fetches the normal ad list; on failure it only prints
 * the code and description. The class also supplies WorkManager's configuration through
 * Configuration.Provider.
 */
package com.allezo.yxf.example;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;

import com.allezo.yxf.OnInitListener;
import com.allezo.yxf.Yxf;
import com.allezo.yxf.remote.OnSimpleRemoteControlListener;

/**
 * The example signage app: starts the SDK as an app does.
 */
public class ExampleApp extends Application implements Configuration.Provider {
    /**
     * The slot ids reported to the SDK here; ExampleActivity also uses them to build one view per
     * id.
     */
    static final int[] SLOT_IDS = {1, 2};

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Yxf.getInstance().attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Yxf yxf = Yxf.getInstance();
        yxf.debug(true);
        // Reported before init, in the same order Host.init uses in the tests, where the ids are
        // later sent together with the registered device uuid.
        yxf.report(SLOT_IDS);
        yxf.addOnRemoteListener(adList -> System.out.println("app: ads pushed, " + adList.size() + " ads"));
        yxf.setOnRemoteControlListener(new OnSimpleRemoteControlListener() {
            @Override
            public void onBrightness(int brightness) {
                System.out.println("app: remote brightness " + brightness);
            }

            @Override
            public void onVolume(int volume) {
                System.out.println("app: remote volume " + volume);
            }

            @Override
            public void onClear() {
                System.out.println("app: remote clear");
            }
        });
        // The listeners are set before init, so no push or remote command that arrives once init
        // completes can be missed.
        yxf.init(this, "example-app", "example-key", new OnInitListener() {
            @Override
            public void onSuccess() {
                System.out.println("app: init success, device number " + Yxf.getInstance().getDeviceNum());
                // The ad list is fetched only after success because the device number stays null
                // until registration succeeds, as CoreJobsTest shows for a refused registration.
                Yxf.getInstance().getNormalAdList(adList -> System.out.println("app: ads fetched " + adList));
            }

            @Override
            public void onFailed(int errorCode, String errorDescription) {
                System.out.println("app: init failed " + errorCode + " " + errorDescription);
            }
        });
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        // Returns a default WorkManager configuration; the tests' Host.App provides the same.
        return new Configuration.Builder().build();
    }
}
