/*
 * Keeps failed tracking requests for one tracking endpoint and resends them on a schedule through
 * WorkManager. A failed report is stored in the shared cache under an id of the form
 * pxb-<slotId>-<adId>, keyed by its failure time in milliseconds, with the track URL as the value.
 * Each run takes the names of cache-directory entries that start with pxb as ids and drops entries
 * dated before local midnight. It then sums the play counts of the remaining entries and sends one
 * request per id, with the total appended after &ts=. A success clears the id, while a failure
 * folds the summed entries into a single new entry carrying the total; report must be called after
 * startup for any run to happen.
 */
package com.allezo.yxf;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.allezo.component_common.ConfigManager;
import com.allezo.component_common.cache.ICache;
import com.allezo.component_common.net.INetRequest;
import com.allezo.component_log.Log;
import com.allezo.component_widget.AD;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * PXB上报worker（每次PXB上报失败都会保存在本地，后可通过本worker周期性补报）。
 *
 * 须在应用启动后调用PXBReportWork#report
 */
public class PXBReportWork extends Worker {

    /**
     * Marker placed before the play count: text after its first occurrence is parsed as the count,
     * and text before it is the bare track URL.
     */
    private static final String COUNT_KEY = "&ts=";

    public static final String PXB_DIR = "pxb";
    /**
     * Failed reports are saved for resending only when their track URL begins with this prefix
     * (see SupportTrackReportListener).
     */
    public static final String PXB_URL = "http://api6.pingxiaobao.com/t.shtm";

    public PXBReportWork(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * 开始周期性上报
     *
     * @param application
     * @param interval 上报间隔（分钟）
     */
    public static void report(Application application, int interval) {
        WorkManager workManager = WorkManager.getInstance(application);

        // WorkManager tags every request with its worker class name, so this cancels any earlier
        // schedule and a repeated call replaces it instead of adding a second one.
        workManager.cancelAllWorkByTag(PXBReportWork.class.getName());

        Constraints.Builder constraintsBuilder = new Constraints.Builder()
                 .setRequiredNetworkType(NetworkType.CONNECTED);
        // Runs only while a network is connected; WorkManager raises periods below its 15-minute
        // minimum to that minimum.
        PeriodicWorkRequest.Builder periodicWorkRequestBuilder = new PeriodicWorkRequest
                .Builder(PXBReportWork.class, interval, TimeUnit.MINUTES)
                .setConstraints(constraintsBuilder.build());
        PeriodicWorkRequest periodicWorkRequest = periodicWorkRequestBuilder.build();

        workManager.enqueue(periodicWorkRequest);
    }

    /**
     * 上报失败时调用，保存有效数据
     */
    public static void saveReportFailedItem(AD ad) {
        ICache cache = ConfigManager.getInstance().getCache();

        int slotId = ad.slotId();
        long id = ad.getADId();
        String trackUrl = ad.getTrackUrl();

        Log.w("PXBReportWork.saveReportFailedItem " + trackUrl + " report failed save");

        // For slot 5 and ad 42 the id is pxb-5-42; each failure adds another timestamp key under
        // it, so repeated failures of one ad accumulate.
        String idName = PXB_DIR + "-" + slotId + "-" + id;
        cache.put(idName, String.valueOf(System.currentTimeMillis()), trackUrl);
    }

    /**
     * 保存有效数据
     */
    private static void saveReportFailedItem(String idName, String trackUrl) {
        // Used by the retry path, which already has the id and a URL that carries its summed
        // count.
        ICache cache = ConfigManager.getInstance().getCache();

        Log.w("PXBReportWork.saveReportFailedItem " + trackUrl + "report failed save");
        cache.put(idName, String.valueOf(System.currentTimeMillis()), trackUrl);
    }

    /**
     * 获取数据
     *
     * @param idName 广告唯一键
     * @param key 上报时间
     * @return null：无效、trackUrl 广告数据
     */
    private static String getReportFailedItem(String idName, String key) {
        ICache cache = ConfigManager.getInstance().getCache();

        String trackUrl = cache.get(idName, key, String.class);
        // An empty or missing value makes the entry useless, so it is removed on read and null is
        // returned; because counting and URL lookup both read through here, reading also prunes.
        if (TextUtils.isEmpty(trackUrl)) {
            cache.remove(idName, key);

            Log.w("PXBReportWork.getCount idName : " + idName + ",key : " + key + " trackUrl isEmpty");

            return null;
        }
        return trackUrl;
    }

    @Override
    public @NonNull Result doWork() {
        Log.d("PXBReportWork.doWork");

        File cacheDir = Utils.getCacheDir(getApplicationContext());

        File[] files = cacheDir.listFiles();
        // listFiles gives null for a missing or unreadable directory; the run then ends as a
        // success and the next period tries again.
        if (files == null || files.length == 0) {
            Log.d("PXBReportWork.doWork listFiles.isEmpty");
            return Result.success();
        }

        List<File> reportFileList = getReportFileList(files);
        if (reportFileList.isEmpty()) {
            Log.d("PXBReportWork.doWork reportFileList.isEmpty");
            return Result.success();
        }

        int size = reportFileList.size();
        for (int i = 0; i < size; i++) {
            File file = reportFileList.get(i);
            String idName = file.getName();
            // Counting must run before the URL lookup: it removes expired and non-numeric keys, so
            // the URL is then taken from an entry dated today.
            int validCount = getValidCount(idName);
            if (0 == validCount) {
                Log.d("PXBReportWork.doWork idName : " + idName + "- 有效次数0");
                continue;
            }

            String trackUrl = getTrackUrlWithoutCountKey(idName);
            if (TextUtils.isEmpty(trackUrl)) {
                Log.d("PXBReportWork.doWork idName : " + idName + "- getTrackUrlWithoutCountKey isEmpty");
                continue;
            }

            // Entries valued URL&ts=4, URL and URL give 4+1+1, so the request is the bare URL
            // followed by &ts=6.
            String url = trackUrl + COUNT_KEY + validCount;
            // The keys are captured before the request, so the failure path removes exactly the
            // entries whose counts went into this URL.
            final String[] summedKeys = ConfigManager.getInstance().getCache().allKeys(idName);

            INetRequest netRequest = ConfigManager.getInstance().getNetRequest();
            netRequest.get(url, new INetRequest.OnNetRequestListener<com.allezo.yxf.Result>() {
                @Override
                public void onCompleted(boolean success, String response, com.allezo.yxf.Result t, int code, String describe) {
                    ICache cache = ConfigManager.getInstance().getCache();

                    // A transport failure, a missing parsed body and a body that does not report
                    // success are all handled as a failure.
                    if (!success || t == null || !t.isSuccess()) {
                        Log.w("PXBReportWork.doWork idName : " + idName + " report failed.save");

                        // The URL already includes the summed count, so it replaces the
                        // entries it sums under a new timestamp key.
                        for (String key : summedKeys) {
                            cache.remove(idName, key);
                        }
                        // The id now holds one entry, URL&ts=6, under a fresh timestamp; the next
                        // run counts it as 6 and adds any newer failures to it.
                        saveReportFailedItem(idName, url);
                    } else {
                        cache.clean(idName);

                        Log.i("PXBReportWork.doWork idName : " + idName + " report success.clean");
                    }
                }
            });
        }

        // The requests complete through callbacks, so this result is returned once every request
        // has been issued, not once they have finished.
        return Result.success();
    }

    /**
     * 仅仅获取trackUrl，不加COUNT_KEY和有效次数（因为还没获取）
     */
    private String getTrackUrlWithoutCountKey(@NonNull String idName) {
        // Returns the first non-empty value with everything from &ts= onward cut off (URL&ts=3
        // becomes URL); empty values met on the way are removed.
        ICache cache = ConfigManager.getInstance().getCache();
        String[] allKeys = cache.allKeys(idName);
        if (allKeys == null || allKeys.length == 0) {
            Log.d("PXBReportWork.getTrackUrlWithoutCountKey idName : " + idName + "- allKeys.isEmpty");
            return null;
        }

        for (String key : allKeys) {
            String reportFailedItem = getReportFailedItem(idName, key);
            if (!TextUtils.isEmpty(reportFailedItem)) {
                if (reportFailedItem.contains(COUNT_KEY)) {
                    return reportFailedItem.substring(0, reportFailedItem.indexOf(COUNT_KEY));
                } else {
                    return reportFailedItem;
                }
            }
        }
        return null;
    }

    private int getValidCount(String idName) {
        ICache cache = ConfigManager.getInstance().getCache();

        String[] allKeys = cache.allKeys(idName);
        // An id with no keys counts 0, which makes doWork skip it.
        if (allKeys == null || allKeys.length == 0) {
            Log.d("PXBReportWork.getValidCount idName : " + idName + "- allKeys.isEmpty");
            return 0;
        }

        long limitTimeInMillis = getLimitTimeInMillis();

        return getValidCount(cache, limitTimeInMillis, idName, allKeys);
    }

    private int getValidCount(ICache cache, long limitTimeInMillis, String idName, String[] allKeys) {
        int countSum = 0;

        for (int i = 0; i < allKeys.length; i++) {
            String key = allKeys[i];
            long longKey;
            // A key counts only if it parses to a positive millisecond time that is not before
            // local midnight; a non-numeric key (parseLong gives -1) or a key from yesterday is
            // removed from the cache during the scan.
            if ((longKey = parseLong(key)) > 0 && longKey >= limitTimeInMillis) {
                countSum += getValidCount(idName, key);
            } else {
                if (longKey <= 0) {
                    Log.d("PXBReportWork.getValidCount," + key + ",<= 0");
                } else if (longKey < limitTimeInMillis) {
                    Log.d("PXBReportWork.getValidCount," + key + ",过期");
                }
                cache.remove(idName, key);
            }
        }

        return countSum;
    }

    /**
     * Count for one entry: the integer after &ts=, or 1 when that text is not an integer, or 1
     * when there is no marker; an empty value counts 0 and has already been removed by
     * getReportFailedItem.
     */
    private int getValidCount(String idName, String key) {
        int count = 0;

        String reportFailedItem = getReportFailedItem(idName, key);
        if (TextUtils.isEmpty(reportFailedItem)) {
            return count;
        }

        // 带有次数的链接，次数在COUNT_KEY之后
        if (reportFailedItem.contains(COUNT_KEY)) {
            String countStr = reportFailedItem.substring(reportFailedItem.indexOf(COUNT_KEY) + COUNT_KEY.length());
            try {
                count = Integer.parseInt(countStr);
            } catch (NumberFormatException e) {
                count = 1;

                e.printStackTrace();
            }
        } else {
            // 不含次数，按一次计
            count = 1;
        }
        return count;
    }

    private long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // Returning -1 for non-numeric text sends the key to the removal branch of the
            // counting loop.
            return -1L;
        }
    }

    /**
     * 获取过期时间点（当天0点），用于筛选
     */
    private long getLimitTimeInMillis() {
        Calendar calendar = Calendar.getInstance();
        // Clearing the hour, minute and second of the current local time gives the start of today;
        // entries older than that are treated as expired.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    private List<File> getReportFileList(File[] files) {
        List<File> fileList = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String name = file.getName();
            // Names that start with pxb and contain no dot are taken as cache ids; any name with a
            // dot, such as a file with an extension, is skipped.
            if (name.startsWith(PXB_DIR) && !name.contains(".")) {
                fileList.add(file);
            }
        }
        return fileList;
    }

}
