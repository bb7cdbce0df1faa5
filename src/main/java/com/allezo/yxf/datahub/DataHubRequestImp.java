/*
 * Turns the asynchronous INetRequest JSON post into a blocking call. postJson sends the request,
 * waits up to 30 seconds on a latch that the listener releases, and then returns the entries the
 * server reported as failed. The Listener maps each failed-record index in the RecordResponse back
 * onto the list of entries that was sent, so the result holds the same entry objects the caller
 * passed in.
 */
package com.allezo.yxf.datahub;

import androidx.collection.ArrayMap;

import com.allezo.component_common.ConfigManager;
import com.allezo.component_common.net.INetRequest;
import com.allezo.component_log.Log;
import com.allezo.datahubrecord.IDataHubRequest;
import com.allezo.datahubrecord.beans.RecordEntrys;
import com.allezo.datahubrecord.beans.RecordResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DataHubRequestImp implements IDataHubRequest {
    public static final String TAG = DataHubRequestImp.class.getSimpleName();

    @Override
    public List<RecordEntrys.RecordEntry> postJson(String url, ArrayMap headers, String json, List<RecordEntrys.RecordEntry> realContent) {
        // A count of one means the single completion callback releases the waiting thread.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final INetRequest netRequest = ConfigManager.getInstance().getNetRequest();
        final Listener listener = new Listener(realContent) {
            @Override
            public void onCompleted(boolean success, String msg, RecordResponse recordResponse, int code, String describe) {
                // super runs first so that failed is filled before countDown lets the waiting
                // thread read it. CountDownLatch makes that write visible to the thread returning
                // from await.
                super.onCompleted(success, msg, recordResponse, code, describe);
                countDownLatch.countDown();
            }
        };
        netRequest.postJson(url, headers, json, listener);
        try {
            // If the wait times out or is interrupted before the callback runs, failed is still
            // null and null is returned. An interrupt is kept on the thread for the caller.
            countDownLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        // When the callback has run, an empty list means the response was null or reported no
        // failures. Otherwise the list holds the failed entries.
        return listener.failed;
    }

    static class Listener implements INetRequest.OnNetRequestListener<RecordResponse> {
        private List<RecordEntrys.RecordEntry> realContent;
        /**
         * This field is written on the callback thread and read by postJson only after the latch.
         */
        private List<RecordEntrys.RecordEntry> failed;

        public Listener(List<RecordEntrys.RecordEntry> realContent) {
            this.realContent = realContent;
        }

        @Override
        public void onCompleted(boolean success, String msg, RecordResponse recordResponse, int code, String describe) {
            // A fresh list is made on every callback, even when the response is null.
            failed = new ArrayList<>();
            if (recordResponse != null) {
                int failedRecordCount = recordResponse.getFailedRecordCount();
                if (failedRecordCount > 0) {
                    List<RecordResponse.FailedRecordsBean> failedRecordsBeans = recordResponse.getFailedRecords();
                    int maxSize = realContent.size();
                    for (RecordResponse.FailedRecordsBean b : failedRecordsBeans) {
                        int index = b.getIndex();
                        Log.e(TAG, "onCompleted index : " + index + " -" + b.getErrorMessage());
                        // Indexes outside the sent list are logged but skipped. For example, with
                        // 3 entries sent, index 1 adds the second entry and index 3 is ignored.
                        if (index >= 0 && index < maxSize) {
                            RecordEntrys.RecordEntry entry = realContent.get(index);
                            failed.add(entry);
                        }
                    }
                }
            }
        }

        @Override
        public Type getDataType() {
            // Tells the network layer to parse the response body into a RecordResponse.
            return RecordResponse.class;
        }
    }

}
