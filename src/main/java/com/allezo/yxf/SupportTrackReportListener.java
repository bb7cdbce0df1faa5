/*
 * Carousel listener that sends an ad's track URL as a GET request when the ad finishes playing. If
 * the request fails, the ad is handed to PXBReportWork for later resending, but only when its URL
 * starts with PXBReportWork.PXB_URL; other failed URLs are not kept.
 */
package com.allezo.yxf;

import android.text.TextUtils;

import com.allezo.component_common.ConfigManager;
import com.allezo.component_common.net.INetRequest;
import com.allezo.component_widget.AD;
import com.allezo.component_widget.CarouselView;
import com.allezo.component_widget.ICarouselView;

import java.util.List;

final class SupportTrackReportListener implements ICarouselView.OnCarouselListener {

    /**
     * 实时上报（上报成功或者保存起来以后定时任务上报）
     *
     * @param normalAd
     */
    private void dynamicReport(AD normalAd) {
        final String trackUrl = normalAd.getTrackUrl();
        // An ad without a track URL sends nothing.
        if (TextUtils.isEmpty(trackUrl)) {
            return;
        }

        INetRequest netRequest = ConfigManager.getInstance().getNetRequest();
        netRequest.get(trackUrl, new INetRequest.OnNetRequestListener<Result>() {
            @Override
            public void onCompleted(boolean success, String response, Result t, int code, String describe) {
                // A failed request, a missing parsed Result and a Result that does not report
                // success are all treated as failure.
                if (!success || t == null || !t.isSuccess()) {
                    // 失败，需要保存（PXB），以便定时任务上报
                    boolean pxb = trackUrl.startsWith(PXBReportWork.PXB_URL);
                    if (pxb) {
                        PXBReportWork.saveReportFailedItem(normalAd);
                    }
                }
            }
        });
    }

    @Override
    public void onCarouselIdle(CarouselView carouselView) {

    }

    @Override
    public void onAdPlayStart(CarouselView carouselView, List<AD> playList, AD playingAd) {

    }

    @Override
    public void onAdPlayEnd(CarouselView carouselView, List<AD> playList, AD playedAd) {
        dynamicReport(playedAd);
    }
}
