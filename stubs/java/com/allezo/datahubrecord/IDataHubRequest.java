/*
 * Stand-in for the maker's DataHub library (datahubrecord): sends one upload, blocking.
 */
package com.allezo.datahubrecord;

import androidx.collection.ArrayMap;

import com.allezo.datahubrecord.beans.RecordEntrys;

import java.util.List;

public interface IDataHubRequest {
    /**
     * @return the records of realContent that DataHub did not take, or null when no answer came
     */
    List<RecordEntrys.RecordEntry> postJson(String url, ArrayMap headers, String json, List<RecordEntrys.RecordEntry> realContent);
}
