/*
 * Implements IAssist by passing image work (display, load, prepare) to the image loader and
 * download work to the downloader. Both come from the ConfigManager singleton, fetched on every
 * call. A null file or ad makes each method return early without reaching either service.
 * alreadyDownloadCompleted and onDownloadStart apply the same rule: a video with a cover URL
 * counts as two downloads, the cover and the main URL. Any other ad counts as the main URL alone.
 * url2File maps a URL to a file inside the application's cache directory.
 */
package com.allezo.yxf;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.allezo.component_common.ConfigManager;
import com.allezo.component_common.download.DownloadListener;
import com.allezo.component_common.download.IDownload;
import com.allezo.component_common.img.ImageDisplay;
import com.allezo.component_widget.AD;
import com.allezo.component_widget.IAssist;

import java.io.File;
import java.lang.ref.SoftReference;

public class AssistImp implements IAssist {
    public void display(File imgPath, int width, int height, ImageView view) {
        if (imgPath == null) return;
        ImageDisplay imageDisplay = ConfigManager.getInstance().getImageLoader();
        imageDisplay.display(imgPath, width, height, view);
    }

    public Drawable load(File imgPath, int width, int height) {
        if (imgPath == null) return null;
        ImageDisplay imageDisplay = ConfigManager.getInstance().getImageLoader();
        return imageDisplay.load(imgPath, width, height);
    }

    public void prepare(File imgPath, int width, int height) {
        if (imgPath == null) return;
        ImageDisplay imageDisplay = ConfigManager.getInstance().getImageLoader();
        imageDisplay.prepare(imgPath, width, height);
    }

    /**
     * Returns false for a null ad or an empty URL. Returns true when the content type is neither
     * IMG nor VDO, and a null content type also counts as true, because such ads need no download.
     */
    public boolean alreadyDownloadCompleted(AD ad) {
        if (ad == null) return false;
        final AD.ContentType contentType = ad.getContentType();
        // 只有图片和视频需要下载
        if (!(AD.ContentType.IMG.equals(contentType) || AD.ContentType.VDO.equals(contentType)))
            return true;
        final String url = ad.getUrl();
        if (TextUtils.isEmpty(url)) return false;
        final String coverUrl = ad.getCoverUrl();
        final IDownload download = ConfigManager.getInstance().getDownload();
        // A VDO ad with a non-empty cover URL counts as done only when both its URL and its cover
        // are done. An IMG ad, or a VDO ad without a cover, checks its URL alone.
        if (AD.ContentType.VDO.equals(contentType) && !TextUtils.isEmpty(coverUrl)) {
            return download.alreadyCompleted(url) && download.alreadyCompleted(coverUrl);
        } else {
            return download.alreadyCompleted(url);
        }
    }

    /**
     * Returns null when Utils.url2Name yields an empty name. Otherwise the file is that name
     * inside the application's cache directory, and the file may not exist yet.
     */
    public File url2File(String url) {
        final String name = Utils.url2Name(url);
        if (TextUtils.isEmpty(name)) return null;
        final ConfigManager configManager = ConfigManager.getInstance();
        return new File(Utils.getCacheDir(configManager.application), name);
    }

    /**
     * Passes a null callback. The listener then wraps a null reference, so no callback runs even
     * when the download succeeds.
     */
    public void onDownloadStart(AD ad) {
        onDownloadStart(ad, null);
    }

    public void onDownloadStart(AD ad, Runnable run) {
        if (ad == null) return;
        final String url = ad.getUrl();
        if (TextUtils.isEmpty(url)) return;

        final String coverUrl = ad.getCoverUrl();
        final AD.ContentType contentType = ad.getContentType();
        final IDownload download = ConfigManager.getInstance().getDownload();
        // The cover is requested with no listener, and only if it is not already complete. The
        // main URL below is requested on every call and carries the callback.
        if (AD.ContentType.VDO.equals(contentType) && !TextUtils.isEmpty(coverUrl)) {
            if (!download.alreadyCompleted(coverUrl)) {
                download.download(coverUrl, null);
            }
        }
        download.download(ad.getUrl(), new DownloadListenerImp(run));
    }

    /**
     * Holds the callback only through a SoftReference, so the garbage collector may clear it under
     * memory pressure before the download ends. When it has been cleared, nothing runs even on
     * success. A failed download never runs the callback.
     */
    static class DownloadListenerImp implements DownloadListener {
        public DownloadListenerImp(Runnable runnable) {
            runnableSoftReference = new SoftReference<>(runnable);
        }

        public void onCompleted(boolean success, File file, int httpCode, String httpDescription) {
            final Runnable runnable = runnableSoftReference.get();
            if (success && runnable != null) {
                runnable.run();
            }
        }

        private SoftReference<Runnable> runnableSoftReference;
    }
}
