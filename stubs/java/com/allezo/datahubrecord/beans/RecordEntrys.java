/*
 * Stand-in for the maker's DataHub library (datahubrecord), which no registry serves: the body of
 * one upload of records to a DataHub topic.
 */
package com.allezo.datahubrecord.beans;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecordEntrys {
    @SerializedName("Action")
    private final String action = "pub";
    @SerializedName("Records")
    private final List<RecordEntry> records;

    public RecordEntrys(List<RecordEntry> records) {
        this.records = records;
    }

    public static class RecordEntry {
        @SerializedName("ShardId")
        private String shardId;
        @SerializedName("Data")
        private String[] data;

        public RecordEntry(String shardId, String[] data) {
            this.shardId = shardId;
            this.data = data;
        }

        public String[] getData() {
            return data;
        }

        public void setData(String[] data) {
            this.data = data;
        }
    }
}
