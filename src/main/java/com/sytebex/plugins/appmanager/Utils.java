/*
 * Turns app drawables into bitmaps, tests the corners of an icon for transparency and encodes
 * bitmaps as base64 PNG or WEBP. AppScanner calls them in that order to build its data URLs. None
 * of them keep any state.
 */
package com.sytebex.plugins.appmanager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers for the icons and banners that AppScanner sends as data URLs.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Draws any drawable at its intrinsic size. A drawable without one (a plain colour) gives a
     * 1x1 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // getIntrinsicWidth returns -1 for a drawable with no size, and createBitmap rejects zero
        // or negative sizes. The max turns -1 into 1.
        final int width = Math.max(drawable.getIntrinsicWidth(), 1);
        final int height = Math.max(drawable.getIntrinsicHeight(), 1);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // draw paints within the drawable's bounds, so without setBounds nothing lands on the
        // canvas.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * True when the icon fills its square, that is when none of its four corner pixels is
     * transparent. A round or shaped icon has transparent corners.
     */
    public static boolean isIconSquarish(Bitmap bitmap) {
        // These are the last pixel indexes: a 48x48 icon gives right = bottom = 47.
        final int right = bitmap.getWidth() - 1;
        final int bottom = bitmap.getHeight() - 1;
        return Color.alpha(bitmap.getPixel(0, 0)) != 0
            && Color.alpha(bitmap.getPixel(right, 0)) != 0
            && Color.alpha(bitmap.getPixel(0, bottom)) != 0
            && Color.alpha(bitmap.getPixel(right, bottom)) != 0;
    }

    /**
     * PNG when isPng, else WEBP, as base64 without line breaks so that it fits in a data URL.
     */
    public static String bitmapToBase64(Bitmap bitmap, boolean isPng) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value.
        bitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.WEBP, 100, stream);
        // NO_WRAP leaves out the line breaks that default base64 output inserts, which would break
        // a data URL.
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }
}
