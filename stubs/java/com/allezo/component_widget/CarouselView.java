/*
 * Stand-in for the maker's widget library (component_widget), which no registry serves: a view
 * that plays its list of ads in order and loops. An ad whose files are not downloaded yet is
 * handed to IAssist.onDownloadStart (once a play list) and skipped until they are there; an image is shown in an
 * ImageView, a video in a VideoView with its cover above it until the video is ready. Each ad is
 * held for its duration, timed on the main looper.
 */
package com.allezo.component_widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CarouselView extends FrameLayout implements ICarouselView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnCarouselListener> listeners = new CopyOnWriteArrayList<>();
    private final VideoView videoView = new VideoView(getContext());
    private final ImageView imageView = new ImageView(getContext());
    private final Runnable end = this::onAdEnd;

    private IAssist assist;
    private List<AD> playList = new ArrayList<>();
    /* ads whose download was asked for since the play list was set */
    private final Set<AD> requested = new HashSet<>();
    /* the ad on screen, null while nothing plays */
    private AD playing;
    /* the ad shown last, where the loop goes on from */
    private AD last;
    private boolean paused;
    private long endAt;
    private long remaining;
    private final Runnable onDownloaded = () -> {
        if (playing == null && !paused) {
            playNext();
        }
    };

    public CarouselView(Context context) {
        super(context);
        addChildren();
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addChildren();
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addChildren();
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        addChildren();
    }

    private void addChildren() {
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public void setAssist(IAssist assist) {
        this.assist = assist;
    }

    public void addOnCarouselListener(OnCarouselListener listener) {
        listeners.add(listener);
    }

    /** A null or empty list stops playing and tells the listeners the view is idle. */
    public void setPlayList(List<AD> list) {
        playList = list == null ? new ArrayList<>() : new ArrayList<>(list);
        requested.clear();
        if (playList.isEmpty()) {
            stop();
            for (OnCarouselListener listener : listeners) {
                listener.onCarouselIdle(this);
            }
            return;
        }
        setVisibility(VISIBLE);
        // an ad on screen plays to its end, then the new list goes on
        if (playing == null && !paused) {
            playNext();
        }
    }

    public void pause() {
        if (paused) {
            return;
        }
        paused = true;
        if (playing != null) {
            handler.removeCallbacks(end);
            remaining = Math.max(0, endAt - SystemClock.uptimeMillis());
            videoView.pause();
        }
    }

    public void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        if (playing != null) {
            if (videoView.getVisibility() == VISIBLE) {
                videoView.start();
            }
            schedule();
        } else if (!playList.isEmpty()) {
            playNext();
        }
    }

    private void playNext() {
        playing = null;
        if (assist == null) {
            return;
        }
        int size = playList.size();
        int start = playList.indexOf(last) + 1;
        for (int i = 0; i < size; i++) {
            AD ad = playList.get((start + i) % size);
            if (assist.alreadyDownloadCompleted(ad)) {
                show(ad);
                return;
            }
            if (requested.add(ad)) {
                assist.onDownloadStart(ad, onDownloaded);
            }
        }
    }

    private void show(AD ad) {
        playing = ad;
        last = ad;
        File file = assist.url2File(ad.getUrl());
        if (AD.ContentType.VDO == ad.getContentType()) {
            File cover = ad.getCoverUrl() == null ? null : assist.url2File(ad.getCoverUrl());
            imageView.setImageDrawable(null);
            if (cover != null && cover.isFile()) {
                assist.display(cover, getWidth(), getHeight(), imageView);
            }
            videoView.setVisibility(VISIBLE);
            videoView.setOnPreparedListener(player -> imageView.setImageDrawable(null));
            videoView.setVideoPath(file.getAbsolutePath());
            if (!paused) {
                videoView.start();
            }
        } else {
            videoView.stopPlayback();
            videoView.setVisibility(GONE);
            assist.display(file, getWidth(), getHeight(), imageView);
        }
        for (OnCarouselListener listener : listeners) {
            listener.onAdPlayStart(this, playList, ad);
        }
        remaining = ad.getDurationMillis();
        if (!paused) {
            schedule();
        }
    }

    private void schedule() {
        endAt = SystemClock.uptimeMillis() + remaining;
        handler.postDelayed(end, remaining);
    }

    private void onAdEnd() {
        AD ad = playing;
        for (OnCarouselListener listener : listeners) {
            listener.onAdPlayEnd(this, playList, ad);
        }
        playNext();
    }

    private void stop() {
        handler.removeCallbacks(end);
        playing = null;
        videoView.stopPlayback();
        imageView.setImageDrawable(null);
    }
}
