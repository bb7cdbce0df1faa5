/*
 * Stand-in for the maker's common library (component_common): told when a download ends.
 */
package com.allezo.component_common.download;

import java.io.File;

public interface DownloadListener {
    void onCompleted(boolean success, File file, int httpCode, String httpDescription);
}
