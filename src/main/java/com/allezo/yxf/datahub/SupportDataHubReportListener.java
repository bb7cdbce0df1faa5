/*
 * Carousel listener that reports each finished ad play as a display record and acts only at play
 * end. It skips null ads, ads whose id is not positive, and plays when Yxf has DataHub reporting
 * turned off.
 */
package com.allezo.yxf.datahub;

import com.allezo.component_widget.AD;
import com.allezo.component_widget.CarouselView;
import com.allezo.component_widget.ICarouselView;
import com.allezo.yxf.Yxf;

import java.util.List;
import java.util.UUID;

public final class SupportDataHubReportListener implements ICarouselView.OnCarouselListener {

    @Override
    public void onCarouselIdle(CarouselView view) {

    }

    @Override
    public void onAdPlayStart(CarouselView view, List<AD> playList, AD currentAD) {

    }

    @Override
    public void onAdPlayEnd(CarouselView view, List<AD> playList, AD playAD) {
        if (playAD == null) return;
        long adId = playAD.getADId();
        if (adId <= 0L) return;

        if (!Yxf.getInstance().isSupportDataHubReport()) return;

        long duration = playAD.getDurationMillis();
        long currentTimeMillis = System.currentTimeMillis();

        // The eight fields are: a fresh UUID, ad id, slot id, device number, start, end and report
        // times in microseconds, and the track URL. The start time is the end time minus the
        // duration. For example, a time of 10,000 ms and a duration of 3,000 ms give 7,000,000 and
        // 10,000,000. Index 5 is later read as the end time for expiry, and index 6 is replaced
        // with the upload time.
        SupportDataHub.getInstance().notifyDisplayRecord(
                new String[]{
                        UUID.randomUUID().toString(),
                        String.valueOf(adId),
                        String.valueOf(playAD.slotId()),
                        Yxf.getInstance().getDeviceNum(),
                        String.valueOf((currentTimeMillis - duration) * 1000L),
                        String.valueOf(currentTimeMillis * 1000L),
                        String.valueOf(currentTimeMillis * 1000L),
                        playAD.getTrackUrl(),
                });
    }

}
