/*
 * Stand-in for the maker's common library (component_common), which no registry serves: holds
 * the Application and the cache, network, download and image helpers built on init.
 */
package com.allezo.component_common;

import android.app.Application;

import com.allezo.component_common.cache.FileCache;
import com.allezo.component_common.cache.ICache;
import com.allezo.component_common.download.DownloadImp;
import com.allezo.component_common.download.IDownload;
import com.allezo.component_common.img.ImageDisplay;
import com.allezo.component_common.img.ImageDisplayImp;
import com.allezo.component_common.net.INetRequest;
import com.allezo.component_common.net.NetRequestImp;

import java.io.File;

public final class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    public Application application;
    private ICache cache;
    private INetRequest netRequest;
    private IDownload download;
    private ImageDisplay imageLoader;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Application application, String cacheDir, String downloadDir) {
        this.application = application;
        cache = new FileCache(new File(cacheDir));
        netRequest = new NetRequestImp();
        download = new DownloadImp(new File(downloadDir));
        imageLoader = new ImageDisplayImp();
    }

    public ICache getCache() {
        return cache;
    }

    public INetRequest getNetRequest() {
        return netRequest;
    }

    public IDownload getDownload() {
        return download;
    }

    public ImageDisplay getImageLoader() {
        return imageLoader;
    }
}
