/*
 * Counts how many times each ad has finished playing, stored in the cache under the day_play_count
 * namespace and keyed by ad id. That count decides whether an ad with a daily play limit may still
 * be shown.
 */
package com.allezo.yxf;

import android.text.TextUtils;

import com.allezo.component_common.ConfigManager;
import com.allezo.component_common.cache.ICache;
import com.allezo.component_widget.AD;
import com.allezo.component_widget.CarouselView;
import com.allezo.component_widget.ICarouselView;

import java.util.List;

/**
 * 支持播放次数计划（每日最大播放次数）
 */
public class SupportDayPlayCountListener implements ICarouselView.OnCarouselListener {

    public static final String ID_NAME_DAY_PLAY_COUNT = "day_play_count";

    @Override
    public void onCarouselIdle(CarouselView carouselView) {

    }

    @Override
    public void onAdPlayStart(CarouselView carouselView, List<AD> playList, AD playingAd) {

    }

    @Override
    public void onAdPlayEnd(CarouselView carouselView, List<AD> playList, AD playedAd) {
        updateDayPlayCount(playedAd.getADId());
    }

    /**
     * @param adId
     * @return 0 未曾页面播放 >0 播放
     */
    public static int getDayPlayCount(long adId) {
        ICache cache = ConfigManager.getInstance().getCache();
        // A negative value from the cache is read as zero plays.
        int count = cache.get(ID_NAME_DAY_PLAY_COUNT, String.valueOf(adId), int.class);
        if (count < 0) {
            return 0;
        }
        return count;
    }

    /**
     * 更新次数
     *
     * @param adId
     */
    public static void updateDayPlayCount(long adId) {
        ICache cache = ConfigManager.getInstance().getCache();
        // The count is read, increased by one from the stored value and written back, so each
        // finished play adds one.
        int count = cache.get(ID_NAME_DAY_PLAY_COUNT, String.valueOf(adId), int.class);
        if (count < 0) {
            count = 0;
        }
        count++;

        cache.put(ID_NAME_DAY_PLAY_COUNT, String.valueOf(adId), count);
    }

    /**
     * 是否在播放次数计划里面
     *
     * @param normalAD
     * @return 是？在、否?不在
     */
    public static boolean withinPlayCountPlan(NormalAD normalAD) {
        // 2：每日最大播放次数
        int limitType = normalAD.getLimitType();
        // Ads are allowed whenever they do not use limit type 2, or their limit is empty, zero or
        // negative, or their limit is not a number.
        if (limitType != 2) {
            return true;
        }
        String limitCount = normalAD.getLimitCount();
        if (TextUtils.isEmpty(limitCount)) {
            return true;
        }
        try {
            int playCount = Integer.parseInt(limitCount);
            if (playCount <= 0) {
                return true;
            }

            int dayPlayCount = getDayPlayCount(normalAD.getADId());
            // With a limit of 3, counts 0 to 2 allow playback and a count of 3 or more blocks it.
            if (dayPlayCount < playCount) {
                return true;
            }

            return false;
        } catch (NumberFormatException e) {
            e.printStackTrace();

            return true;
        }
    }

}
