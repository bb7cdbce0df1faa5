/*
 * Stores DataHub record entries in the shared ICache from ConfigManager, with one cache namespace
 * per topic and each entry keyed by the first element of its data array. Put and remove handle
 * single entries or lists. get, totalCount and clear read or wipe a topic's namespace through the
 * cache's key listing. allTopic returns the two topics that SupportDataHub defines.
 */
package com.allezo.yxf.datahub;

import com.allezo.component_common.ConfigManager;
import com.allezo.component_common.cache.ICache;
import com.allezo.datahubrecord.IDataHubCache;
import com.allezo.datahubrecord.beans.RecordEntrys;

import java.util.ArrayList;
import java.util.List;

public class DataHubCacheImp implements IDataHubCache {

    @Override
    public void put(String topicName, RecordEntrys.RecordEntry recordEntry) {
        if (recordEntry == null) return;
        ICache cache = ConfigManager.getInstance().getCache();
        // The key is data[0], so two entries with the same first field overwrite each other, and
        // an entry with an empty data array throws ArrayIndexOutOfBoundsException here.
        cache.put(topicName, recordEntry.getData()[0], recordEntry);
    }

    @Override
    public void put(String topicName, List<RecordEntrys.RecordEntry> entrys) {
        if (entrys == null || entrys.isEmpty()) return;
        ICache cache = ConfigManager.getInstance().getCache();
        for (RecordEntrys.RecordEntry e : entrys) {
            cache.put(topicName, e.getData()[0], e);
        }
    }

    @Override
    public void remove(String topicName, RecordEntrys.RecordEntry recordEntry) {
        if (recordEntry == null) return;
        ICache cache = ConfigManager.getInstance().getCache();
        // Removal uses the same data[0] key as put, so any entry with that first field is removed,
        // not only this object.
        cache.remove(topicName, recordEntry.getData()[0]);
    }

    @Override
    public void remove(String topicName, List<RecordEntrys.RecordEntry> expirationList) {
        if (expirationList == null || expirationList.isEmpty()) return;
        ICache cache = ConfigManager.getInstance().getCache();
        for (RecordEntrys.RecordEntry e : expirationList) {
            if (e == null) continue;
            cache.remove(topicName, e.getData()[0]);
        }
    }

    @Override
    public String[] allTopic() {
        return new String[]{SupportDataHub.TOPIC_DISPLAY_DETAIL, SupportDataHub.TOPIC_FACE_RECOGNITION};
    }

    @Override
    public List<RecordEntrys.RecordEntry> get(String topicName, int maxCount) {
        ICache cache = ConfigManager.getInstance().getCache();
        String[] strings = cache.allKeys(topicName);
        // A topic with no keys yields null, not an empty list, so callers must check for null.
        if (strings == null || strings.length == 0) return null;
        List<RecordEntrys.RecordEntry> recordData = new ArrayList<>(Math.min(strings.length, maxCount));
        // The loop stops after maxCount reads, in the order allKeys returns. For example, 5 keys
        // and a maxCount of 3 read keys 0 to 2.
        for (int i = 0; i < strings.length && maxCount != i; i++) {
            RecordEntrys.RecordEntry recordEntry = cache.get(topicName, strings[i], RecordEntrys.RecordEntry.class);
            recordData.add(recordEntry);
        }
        return recordData;
    }

    @Override
    public void clear(String topicName) {
        ICache cache = ConfigManager.getInstance().getCache();
        cache.clean(topicName);
    }

    @Override
    public int totalCount(String topicName) {
        ICache cache = ConfigManager.getInstance().getCache();
        String[] strings = cache.allKeys(topicName);
        // A null key list counts as zero entries.
        if (strings == null)
            return 0;
        else
            return strings.length;
    }
}
