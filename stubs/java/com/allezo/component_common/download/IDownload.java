/*
 * Stand-in for the maker's common library (component_common): downloads files into the download
 * folder, each under the last path segment of its URL.
 */
package com.allezo.component_common.download;

import java.io.File;

public interface IDownload {
    File url2File(String url);

    boolean alreadyCompleted(String url);

    /** The listener, and every listener added with addDownloadListener, hear the end on the main thread. */
    void download(String url, DownloadListener listener);

    void addDownloadListener(DownloadListener listener);

    void cleanDownloadListener();
}
