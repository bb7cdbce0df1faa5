/*
 * Stand-in for the maker's widget library (component_widget): what the carousel asks of its host
 * to fetch and show material files.
 */
package com.allezo.component_widget;

import android.widget.ImageView;

import java.io.File;

public interface IAssist {
    void display(File imgPath, int width, int height, ImageView view);

    boolean alreadyDownloadCompleted(AD ad);

    File url2File(String url);

    /** Starts the ad's downloads; run runs once its file is there. */
    void onDownloadStart(AD ad, Runnable run);
}
