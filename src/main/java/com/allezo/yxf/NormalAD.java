/*
 * Ad received from the server. Gson fills it from hyphenated JSON keys via @SerializedName.
 * Derived values come from raw fields: content type from the material-type name, duration in
 * milliseconds from seconds, and plan start and end from numeric strings. withinPlan combines the
 * date window with the per-day play-count check in SupportDayPlayCountListener. equals and
 * hashCode use id, slot and track URL, so the same ad in different slots or with different track
 * URLs counts as distinct.
 */
package com.allezo.yxf;

import com.allezo.component_log.Log;
import com.allezo.component_widget.AD;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class NormalAD implements AD {
    public static final String TAG = NormalAD.class.getSimpleName();

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    private String traceId;

    @SerializedName("limit-type")
    private int limitType;

    @SerializedName("limit-data")
    private String limitCount;

    @SerializedName("content")
    private String webContent;

    @Deprecated
    @SerializedName("day-play-num")
    private int dayPlayNum;

    public int getLimitType() {
        return limitType;
    }

    public void setLimitType(int limitType) {
        this.limitType = limitType;
    }

    public String getLimitCount() {
        return limitCount;
    }

    public void setLimitCount(String limitCount) {
        this.limitCount = limitCount;
    }

    public String getWebContent() {
        return webContent;
    }

    public void setWebContent(String webContent) {
        this.webContent = webContent;
    }

    public int getDayPlayNum() {
        return dayPlayNum;
    }

    public void setDayPlayNum(int dayPlayNum) {
        this.dayPlayNum = dayPlayNum;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getSlotId() {
        return slotId;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getMaterialType() {
        return materialType;
    }

    public void setMaterialType(String materialType) {
        this.materialType = materialType;
    }

    @Override
    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getCompressStr() {
        return compressStr;
    }

    public void setCompressStr(String compressStr) {
        this.compressStr = compressStr;
    }

    public void setTrackUrl(String trackUrl) {
        this.trackUrl = trackUrl;
    }

    /**
     * The raw value as received, treated as seconds by getDurationMillis.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getId() {
        return id;
    }

    @Override
    public long getADId() {
        return id;
    }

    @Override
    public int slotId() {
        return slotId;
    }

    /**
     * Always NORMAL. The adType int field does not affect it and is only set and printed by
     * toString.
     */
    public Type getAdType() {
        return Type.NORMAL;
    }

    @Override
    public ContentType getContentType() {
        // materialType must match a ContentType constant name exactly, case included. An unknown
        // or missing name yields null, so callers must handle a null content type.
        try {
            return ContentType.valueOf(materialType);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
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
        // Converts seconds to milliseconds, for example 15 becomes 15000.
        return duration * 1000;
    }

    @Override
    public long getPlanStartMillis() {
        // startTime must hold a plain integer in the same units as System.currentTimeMillis,
        // because withinDatePlan compares the two directly. Anything unparsable gives -1.
        return parseLong(startTime);
    }

    @Override
    public long getPlanEndMillis() {
        return parseLong(endTime);
    }

    /**
     * Equal when id and slotId match and both trackUrls are null or equal strings. URL, times and
     * material type are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof NormalAD)) return false;
        NormalAD other = (NormalAD) obj;
        if (id != other.id) return false;
        if (slotId != other.slotId) return false;
        if (trackUrl == null && other.trackUrl == null) return true;
        return trackUrl != null && trackUrl.equals(other.trackUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares. Arrays.hashCode accepts a null trackUrl.
        return Arrays.hashCode(new Object[]{id, slotId, trackUrl});
    }

    @Override
    public String toString() {
        return "NormalAD{" +
                "id=" + id +
                ", adType=" + adType +
                ", url='" + url + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", materialType='" + materialType + '\'' +
                ", coverUrl='" + coverUrl + '\'' +
                ", compressStr='" + compressStr + '\'' +
                ", trackUrl='" + trackUrl + '\'' +
                ", duration=" + duration +
                '}';
    }
    @SerializedName("material-type")
    private String materialType;
    @SerializedName("cover-url")
    private String coverUrl;
    @SerializedName("compress-str")
    private String compressStr;
    @SerializedName("track-url")
    private String trackUrl;
    @SerializedName("duration")
    private long duration;
    private long id;
    @SerializedName("slot-id")
    private int slotId;
    @SerializedName("ad-type")
    private int adType;
    @SerializedName("url")
    private String url;
    @SerializedName("start-time")
    private String startTime;
    @SerializedName("end-time")
    public String endTime;

    /**
     * Long.parseLong throws NumberFormatException for null, empty and non-numeric input alike.
     * Each such case is logged and returns -1. For example, "120" gives 120 and "abc" gives -1.
     */
    public static long parseLong(String s) {
        long result;
        try {
            result = Long.parseLong(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.e(TAG, "类型转换异常", e);
            result = -1;
        }

        return result;
    }

    /**
     * The && stops early, so the play-count check runs only when the date window passes.
     */
    public boolean withinPlan() {
        return withinDatePlan() && SupportDayPlayCountListener.withinPlayCountPlan(this);
    }

    /**
     * Both bounds are inclusive. A start that fails to parse becomes -1, which any current time
     * exceeds, so it never blocks. An end that fails to parse also becomes -1, so now <= -1 is
     * false and the ad always falls outside the plan.
     */
    public boolean withinDatePlan() {
        final long startMillis = getPlanStartMillis();
        final long end = getPlanEndMillis();
        final long now = System.currentTimeMillis();
        return now <= end && now >= startMillis;
    }
}
