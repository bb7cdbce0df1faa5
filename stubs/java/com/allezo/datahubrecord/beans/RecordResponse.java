/*
 * Stand-in for the maker's DataHub library (datahubrecord): DataHub's answer to an upload, with
 * the records it did not take.
 */
package com.allezo.datahubrecord.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecordResponse {
    @SerializedName("FailedRecordCount")
    private int failedRecordCount;
    @SerializedName("FailedRecords")
    private List<FailedRecordsBean> failedRecords;

    public int getFailedRecordCount() {
        return failedRecordCount;
    }

    public List<FailedRecordsBean> getFailedRecords() {
        return failedRecords;
    }

    public static class FailedRecordsBean {
        @SerializedName("Index")
        private int index;
        @SerializedName("ErrorMessage")
        private String errorMessage;

        public int getIndex() {
            return index;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
