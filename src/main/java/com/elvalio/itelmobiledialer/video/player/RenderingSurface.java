package com.elvalio.itelmobiledialer.video.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.Surface;

/**
 * Draws decoded pictures on the remote video surface. Each picture is stretched over the whole
 * surface, which the call screen has already laid out in the stream's aspect.
 */
public class RenderingSurface {

    private final Surface surface;
    private final Context context;
    private Bitmap bitmap = null;
    private final Rect target = new Rect();

    public RenderingSurface(Surface surface, Context context) {
        this.surface = surface;
        this.context = context;
    }

    /**
     * Draws one picture given as ARGB pixels, width x height. Returns false when the surface is gone
     * or cannot be drawn on.
     */
    public synchronized boolean render(int[] argb, int width, int height) {
        if (surface == null || !surface.isValid())
            return false;
        // The bitmap is kept while the size holds and replaced when the stream size changes, e.g.
        // from 320x240 to 640x480. After release() it is null, so a new one is made.
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        Canvas canvas = null;
        try {
            // A null dirty rect locks the whole surface.
            canvas = surface.lockCanvas(null);
            // The target is the whole canvas, so the picture is stretched rather than letterboxed.
            target.set(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawBitmap(bitmap, null, target, null);
            return true;
        } catch (Exception e) {
            Log.e("RenderingSurface", "render: " + e);
            return false;
        } finally {
            // The canvas is posted only when the lock succeeded, and also after a failed draw, so
            // the surface is never left locked.
            if (canvas != null) {
                try {
                    surface.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    Log.e("RenderingSurface", "unlock: " + e);
                }
            }
        }
    }

    /**
     * This is synchronized with render, so the bitmap cannot be recycled in the middle of a draw.
     */
    public synchronized void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
