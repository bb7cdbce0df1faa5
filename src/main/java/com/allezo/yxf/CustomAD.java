/*
 * A locally built ad that the app creates rather than receives from the server. Its ad id is fixed
 * at -1, its width and height are -1, and its ad type is null. The play window is computed fresh
 * on each call as one calendar month before and after the current time, so a date-window check
 * made at call time sees it as current. Identity rests only on customId. Two instances with the
 * same customId but a different URL or slot count as equal, and a LinkedHashSet-backed set keeps
 * only the first.
 */
package com.allezo.yxf;

import com.allezo.component_widget.AD;

import java.util.Arrays;
import java.util.Calendar;

/**
 * 自定义AD
 */
public class CustomAD implements AD {
    /**
     * This constructor and the next leave coverUrl null, and this one also leaves trackUrl null.
     * Callers reading them must allow for null.
     */
    public CustomAD(long customId, int slotId, ContentType contentType, String url, long durationMillis) {
        this.customId = customId;
        this.slotId = slotId;
        this.contentType = contentType;
        this.url = url;
        this.durationMillis = durationMillis;
    }

    public CustomAD(long customId, int slotId, ContentType contentType, String url, long durationMillis, String trackUrl) {
        this.customId = customId;
        this.slotId = slotId;
        this.contentType = contentType;
        this.trackUrl = trackUrl;
        this.url = url;
        this.durationMillis = durationMillis;
    }

    public CustomAD(long customId, int slotId, ContentType contentType, String url, long durationMillis, String trackUrl, String coverUrl) {
        this.customId = customId;
        this.slotId = slotId;
        this.contentType = contentType;
        this.trackUrl = trackUrl;
        this.coverUrl = coverUrl;
        this.url = url;
        this.durationMillis = durationMillis;
    }

    /**
     * Every custom ad reports -1 here, so this id cannot tell custom ads apart. Only customId,
     * through equals, does.
     */
    @Override
    public long getADId() {
        return -1;
    }

    @Override
    public int slotId() {
        return slotId;
    }

    /**
     * Returns null rather than a Type constant, so code that switches on or compares the ad type
     * must handle null.
     */
    public Type getAdType() {
        return null;
    }

    @Override
    public ContentType getContentType() {
        return contentType;
    }

    @Override
    public String getTrackUrl() {
        return trackUrl;
    }

    public int width() {
        return -1;
    }

    public int height() {
        return -1;
    }

    @Override
    public long getDurationMillis() {
        return durationMillis;
    }

    @Override
    public long getPlanStartMillis() {
        // Uses the current clock on each call, so the start moves forward over time. Calendar.add
        // clamps the day of month when the target month is shorter.
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTimeInMillis();
    }

    @Override
    public long getPlanEndMillis() {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTimeInMillis();
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getCoverUrl() {
        return coverUrl;
    }

    /**
     * Compares customId only. slotId, URLs, content type and duration are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CustomAD)) return false;
        CustomAD customAD = (CustomAD) o;
        return customId == customAD.customId;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{customId});
    }

    private long customId;
    private int slotId;
    private ContentType contentType;
    private String trackUrl;
    private String coverUrl;
    private String url;
    private long durationMillis;
}
