/*
 * Builds the example screen as a row of slot views, one for each id in ExampleApp.SLOT_IDS, and
 * prints each slot's carousel events to standard output. Pausing and resuming the activity is
 * passed on to the Yxf singleton, so playback follows whether the screen is visible.
 */
package com.allezo.yxf.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.allezo.component_widget.AD;
import com.allezo.component_widget.CarouselView;
import com.allezo.component_widget.ICarouselView;
import com.allezo.yxf.SlotView;
import com.allezo.yxf.Yxf;

import java.util.List;

/**
 * The example's screen: one slot view for each reported slot id.
 */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        // These ids should match the ones ExampleApp passes to Yxf.report. CoreJobsTest checks
        // that a slot view made for an id that was never reported starts no ads.
        for (int slotId : ExampleApp.SLOT_IDS) {
            SlotView slotView = Yxf.getInstance().newSlotView(slotId, "slot " + slotId);
            // Each listener captures its own slotId, so every printed line says which slot raised
            // the event.
            slotView.addOnCarouselListener(new ICarouselView.OnCarouselListener() {
                @Override
                public void onCarouselIdle(CarouselView carouselView) {
                    System.out.println("app: slot " + slotId + " has nothing to play");
                }

                @Override
                public void onAdPlayStart(CarouselView carouselView, List<AD> playList, AD ad) {
                    System.out.println("app: slot " + slotId + " starts ad " + ad.getADId() + " (" + ad.getContentType() + " " + ad.getUrl() + ")");
                }

                @Override
                public void onAdPlayEnd(CarouselView carouselView, List<AD> playList, AD ad) {
                    System.out.println("app: slot " + slotId + " ends ad " + ad.getADId());
                }
            });
            // A width of 0 with weight 1 splits the row evenly. With the two ids in SLOT_IDS, each
            // view takes half the width of the horizontal LinearLayout.
            layout.addView(slotView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        setContentView(layout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Calls super first, then tells the SDK that the screen has left the foreground. onResume
        // below mirrors this.
        Yxf.getInstance().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Yxf.getInstance().resume();
    }
}
