/*
 * Stand-in for the maker's DataHub library (datahubrecord): where records wait for upload.
 */
package com.allezo.datahubrecord;

import com.allezo.datahubrecord.beans.RecordEntrys;

import java.util.List;

public interface IDataHubCache {
    void put(String topicName, RecordEntrys.RecordEntry recordEntry);

    void put(String topicName, List<RecordEntrys.RecordEntry> entrys);

    void remove(String topicName, RecordEntrys.RecordEntry recordEntry);

    void remove(String topicName, List<RecordEntrys.RecordEntry> expirationList);

    String[] allTopic();

    List<RecordEntrys.RecordEntry> get(String topicName, int maxCount);

    void clear(String topicName);

    int totalCount(String topicName);
}
