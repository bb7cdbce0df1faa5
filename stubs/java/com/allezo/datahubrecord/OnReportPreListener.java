/*
 * Stand-in for the maker's DataHub library (datahubrecord): the host's say over records before
 * they are uploaded.
 */
package com.allezo.datahubrecord;

import androidx.annotation.NonNull;

import com.allezo.datahubrecord.beans.RecordEntrys;

import java.util.List;

public interface OnReportPreListener {
    /** The records to send, changed as the host needs. */
    List<RecordEntrys.RecordEntry> process(@NonNull String topicName, @NonNull List<RecordEntrys.RecordEntry> entrys);

    /** True for a record too old to send; maximumMillis is the oldest time still kept. */
    boolean isExpiration(@NonNull String topicName, long maximumMillis, RecordEntrys.RecordEntry entry);
}
