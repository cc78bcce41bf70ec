package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.fragment.app.FragmentManager;

/**
 * Holder of the chat screen's thumbnail cache and of its loading state: paused while the list
 * flings, told to stop early when the screen goes away. The chat rows themselves are loaded by
 * Glide, so this fetcher only keeps the cache and the flags.
 */
public class ImageFetcher {

    private final Context context;
    private final int imageWidth;
    private final int imageHeight;
    private Bitmap loadingImage;
    private ImageCache imageCache;
    /**
     * Only stored by its setter.
     */
    private boolean fadeIn = true;
    private boolean exitTasksEarly = false;
    private boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();

    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        this.context = context;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public void setLoadingImage(Bitmap bitmap) {
        loadingImage = bitmap;
    }

    /**
     * The FragmentManager is not used. Each call replaces the cache with a new, empty one.
     */
    public void initCache(FragmentManager fragmentManager, ImageCache.Params params) {
        imageCache = new ImageCache(params);
    }

    public void setImageFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        // Stopping early also clears the pause, so anything waiting on pauseWorkLock is woken and
        // not left blocked.
        setPauseWork(false);
    }

    /** Same as setPauseWork: the scroll listener pauses loading while the list flings. */
    public void setPaused(boolean paused) {
        setPauseWork(paused);
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseWorkLock) {
            this.pauseWork = pauseWork;
            if (!pauseWork) {
                // Only unpausing notifies, so waiters on the lock resume only when work may go on.
                pauseWorkLock.notifyAll();
            }
        }
    }

    public boolean isPaused() {
        synchronized (pauseWorkLock) {
            return pauseWork;
        }
    }

    public void flushCache() {
        if (imageCache != null) {
            imageCache.flush();
        }
    }

    public void closeCache() {
        if (imageCache != null) {
            imageCache.close();
            // After this, flushCache and closeCache do nothing until initCache runs again.
            imageCache = null;
        }
    }
}
