package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

public class ImageUtils {

    /**
     * Scaled by screen density and rounded. For example, 48 dp at density 2.0 is 96 px.
     */
    public static int dpToPx(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Reads only the image's bounds. A file that cannot be decoded gives 1 x 1, so callers that
     * divide by the size stay safe.
     */
    public static ImageSize readImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag no pixels are allocated; only outWidth and outHeight are filled.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth > 0 ? options.outWidth : 1;
        int height = options.outHeight > 0 ? options.outHeight : 1;
        return new ImageSize(width, height);
    }
}
