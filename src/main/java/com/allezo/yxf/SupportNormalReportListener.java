/*
 * Carousel listener that acts only when an ad starts playing, passing that ad to
 * Yxf.reportDownloadStatus; idle and end events do nothing.
 */
package com.allezo.yxf;

import com.allezo.component_widget.AD;
import com.allezo.component_widget.CarouselView;
import com.allezo.component_widget.ICarouselView;

import java.util.List;

final class SupportNormalReportListener implements ICarouselView.OnCarouselListener {
    public SupportNormalReportListener() {
    }

    @Override
    public void onCarouselIdle(CarouselView carouselView) {

    }

    @Override
    public void onAdPlayStart(CarouselView carouselView, List<AD> playList, AD playingAd) {
        Yxf.getInstance().reportDownloadStatus(playingAd);
    }

    @Override
    public void onAdPlayEnd(CarouselView carouselView, List<AD> playList, AD playedAd) {

    }
}
