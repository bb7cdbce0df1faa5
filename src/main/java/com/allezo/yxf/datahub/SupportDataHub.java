/*
 * Singleton that wires up the DataHub reporter. init builds the Entry with this package's cache
 * and request implementations and the project settings, installs a pre-report listener, and starts
 * reporting with the given minutes. notifyDisplayRecord and notifyFaceRecord wrap a data array in
 * a RecordEntry for one of the two topics and hand it to the reporter. Both log and drop records
 * until init has run. Before upload, the listener rewrites a time field in each record, and it
 * judges only display records as expired, using their end-time field.
 */
package com.allezo.yxf.datahub;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.allezo.component_log.Log;
import com.allezo.datahubrecord.Entry;
import com.allezo.datahubrecord.OnReportPreListener;
import com.allezo.datahubrecord.beans.RecordEntrys;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class SupportDataHub {
    public static final String TAG = SupportDataHub.class.getSimpleName();
    /**
     * This stays null until init runs, and both notify methods check it.
     */
    private Entry dataHubReport = null;

    private static final String accessId = "YOUR_ACCESS_ID";
    private static final String accessKey = "YOUR_ACCESS_KEY";
    private static final String endpoint = "https://dh-cn-shenzhen.aliyuncs.com";
    private static final String projectName = "es_yxf_sdk_pro";
    protected static final String TOPIC_DISPLAY_DETAIL = "ad_display_details";
    protected static final String TOPIC_FACE_RECOGNITION = "device_collection_face_recognition";
    /**
     * Local date and time to the second. It fills the last field of face records at upload.
     */
    public static final SimpleDateFormat TOPIC_FACE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SupportDataHub mSupportDataHub = new SupportDataHub();

    private SupportDataHub() {
        // 私有化
    }

    public static SupportDataHub getInstance() {
        return mSupportDataHub;
    }

    /**
     * init must run before the notify methods, and minutes is passed straight to start.
     */
    public void init(Context context, int minutes) {
        dataHubReport = Entry.getInstance(
                context,
                new DataHubCacheImp(),
                new DataHubRequestImp(),
                accessId,
                accessKey,
                projectName,
                endpoint);
        dataHubReport.setOnReportPreListener(ON_REPORT_PRE_LISTENER);
        dataHubReport.start(minutes);

    }

    /**
     * One static listener instance is shared by every reporter that init creates.
     */
    private static final OnReportPreListener ON_REPORT_PRE_LISTENER = new OnReportPreListener() {

        @Override
        public List<RecordEntrys.RecordEntry> process(@NonNull String topicName, @NonNull List<RecordEntrys.RecordEntry> entrys) {
            if (TOPIC_DISPLAY_DETAIL.equals(topicName)) {
                for (RecordEntrys.RecordEntry e : entrys) {
                    if (e == null) continue;
                    String[] strings = e.getData();
                    // Display records shorter than 8 fields are padded to 8. Copied fields keep
                    // their positions, the last slot is set empty, and other new slots stay null.
                    // For example, with 6 fields, indexes 0 to 5 are copied, index 6 gets the
                    // timestamp, and index 7 gets "". With 5 fields, index 5 stays null.
                    if (strings.length < 8) {
                        String[] newStrings = new String[8];
                        System.arraycopy(strings, 0, newStrings, 0, strings.length);
                        newStrings[newStrings.length - 1] = "";
                        strings = newStrings;
                    }
                    // The second-to-last field becomes the current time in microseconds
                    // (milliseconds × 1000), the same unit SupportDataHubReportListener uses when
                    // it builds the record.
                    strings[strings.length - 2] = String.valueOf(System.currentTimeMillis() * 1000L);// 修改成上报时间戳
                    e.setData(strings);
                }
            }

            if (TextUtils.equals(topicName, TOPIC_FACE_RECOGNITION)) {
                for (RecordEntrys.RecordEntry e : entrys) {
                    String[] strings = e.getData();
                    // The last field of each face record is overwritten with the upload time,
                    // formatted as text.
                    strings[strings.length - 1] = TOPIC_FACE_DATE_FORMAT.format(new Date());
                    e.setData(strings);
                }
            }
            return entrys;
        }

        @Override
        public boolean isExpiration(@NonNull String topicName, long maximumMillis, RecordEntrys.RecordEntry entry) {
            // Only display records can expire. A missing topic, entry or data array keeps the
            // record.
            if (TextUtils.isEmpty(topicName) || entry == null) return false;
            String[] strings = entry.getData();
            if (strings == null || strings.length == 0) return false;
            if (TOPIC_DISPLAY_DETAIL.equals(topicName)) {
                return isDisplayExpiration(maximumMillis, strings);
            }
            return false;
        }

        private boolean isDisplayExpiration(long maximumMillis, String[] strings) {
            // At least four fields are needed so that the third-from-last field exists.
            if (strings == null || strings.length <= 3) return false;
            // The third-from-last field is the end time in microseconds, which is divided by 1000
            // to get milliseconds. For example, 5,000,000 becomes 5,000, which is expired when
            // maximumMillis is 6,000. Unparsable text leaves 0, so any positive maximumMillis
            // marks the record expired.
            String endTime = strings[strings.length - 3];
            long timestamp = 0L;
            try {
                timestamp = Long.parseLong(endTime) / 1000;
            } catch (Exception ignored) {
            }
            return maximumMillis > timestamp;
        }
    };

    public void notifyDisplayRecord(String[] data) {
        if (dataHubReport == null) {
            Log.e(TAG, "must init");
            return;
        }
        // The first constructor argument is a random value from "0" to "24". The cache keys
        // entries by data[0], not by this value.
        RecordEntrys.RecordEntry recordEntry = new RecordEntrys.RecordEntry(String.valueOf(new Random().nextInt(25)), data);
        dataHubReport.notifyRecord(TOPIC_DISPLAY_DETAIL, recordEntry);
    }

    public void notifyFaceRecord(String[] data) {
        if (dataHubReport == null) {
            Log.e(TAG, "must init");
            return;
        }
        // Face records always pass "0" as the first constructor argument.
        RecordEntrys.RecordEntry recordEntry = new RecordEntrys.RecordEntry("0", data);
        dataHubReport.notifyRecord(TOPIC_FACE_RECOGNITION, recordEntry);
    }
}
