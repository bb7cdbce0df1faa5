/*
 * Stand-in for the maker's widget library (component_widget), which no registry serves: one ad
 * as the carousel plays it.
 */
package com.allezo.component_widget;

public interface AD {
    enum ContentType {
        IMG, VDO
    }

    enum Type {
        NORMAL
    }

    long getADId();

    int slotId();

    ContentType getContentType();

    String getTrackUrl();

    long getDurationMillis();

    long getPlanStartMillis();

    long getPlanEndMillis();

    String getUrl();

    String getCoverUrl();
}
