/*
 * Stand-in for the maker's widget library (component_widget): the carousel's listener.
 */
package com.allezo.component_widget;

import java.util.List;

public interface ICarouselView {
    interface OnCarouselListener {
        /** The play list is empty: nothing to play. */
        void onCarouselIdle(CarouselView carouselView);

        void onAdPlayStart(CarouselView carouselView, List<AD> playList, AD playingAd);

        void onAdPlayEnd(CarouselView carouselView, List<AD> playList, AD playedAd);
    }
}
