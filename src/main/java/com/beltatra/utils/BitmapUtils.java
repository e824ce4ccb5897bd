package com.beltatra.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decoding, scaling, cropping, rounding and tinting of bitmaps. The methods that make a new
 * bitmap leave the source as it is.
 */
public final class BitmapUtils {
    /**
     * Hardware layers cannot draw textures larger than this on many devices.
     */
    private static final int MAX_TEXTURE_SIZE = 4096;

    public static Bitmap scaleBitmap(Bitmap source, int width, int height) {
        return Bitmap.createScaledBitmap(source, width, height, true);
    }

    /**
     * Shrinks to fit within maxWidth x maxHeight, keeping the aspect ratio; a smaller bitmap is
     * returned as it is.
     */
    public static Bitmap scaleToFit(Bitmap source, int maxWidth, int maxHeight) {
        float ratio = Math.min((float) maxWidth / source.getWidth(), (float) maxHeight / source.getHeight());
        if (ratio >= 1) {
            return source;
        }
        return scaleBitmap(source, Math.round(source.getWidth() * ratio), Math.round(source.getHeight() * ratio));
    }

    /**
     * The centre square of the source, scaled to width x height.
     */
    public static Bitmap createSquareThumbnail(Bitmap source, int width, int height) {
        return ThumbnailUtils.extractThumbnail(source, width, height);
    }

    /**
     * The part of the source from x to x + width, height high from the top.
     */
    public static Bitmap cropBitmap(Bitmap source, int x, int width, int height) {
        return Bitmap.createBitmap(source, x, 0, width, height);
    }

    /**
     * The source scaled to width x height with corners of the given radius; radius half the side
     * gives a circle.
     */
    public static Bitmap createRoundedBitmap(Bitmap source, int width, int height, int radius) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()), rect, paint);
        return output;
    }

    /**
     * A width x height square of the colour with the text centred in white.
     */
    public static Bitmap createTextBitmap(String text, int width, int height, int color) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawColor(color);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(height * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        canvas.drawText(text, width / 2f, height / 2f - (metrics.ascent + metrics.descent) / 2, paint);
        return output;
    }

    /**
     * Every visible pixel in the colour, keeping its alpha (icons drawn in one colour).
     */
    public static Bitmap tintBitmap(Bitmap source, int color) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(output).drawBitmap(source, 0, 0, paint);
        return output;
    }

    public static Bitmap createTintedBitmap(Context context, int resId, int color) {
        return tintBitmap(BitmapFactory.decodeResource(context.getResources(), resId), color);
    }

    /**
     * The lower part of the source, percent (0 to 1) of its height, on a transparent bitmap of its
     * size: a level that fills the image from the bottom.
     */
    public static Bitmap createMaskBitmap(Bitmap source, float percent) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        int top = Math.round(source.getHeight() * (1 - percent));
        Rect rect = new Rect(0, top, source.getWidth(), source.getHeight());
        new Canvas(output).drawBitmap(source, rect, rect, null);
        return output;
    }

    public static boolean needsSoftwareLayer(int width, int height) {
        return width > MAX_TEXTURE_SIZE || height > MAX_TEXTURE_SIZE;
    }

    /**
     * The larger side of the image file, 0 when it cannot be read.
     */
    public static int getImageMaxSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return Math.max(options.outWidth, options.outHeight);
    }

    /**
     * Decodes the image file, sampled down by powers of two until it is no larger than twice the
     * screen, so a large photo does not run out of memory. Null when it cannot be read.
     */
    public static Bitmap loadBitmapSafely(String path, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int limit = 2 * Math.max(metrics.widthPixels, metrics.heightPixels);
        int size = getImageMaxSize(path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (size / options.inSampleSize > limit) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The clockwise rotation that the photo's EXIF orientation asks for: 0, 90, 180 or 270.
     */
    public static int getRotationDegrees(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The image at url, kept in cacheFile: read from there when present, else downloaded into it.
     * Null when it can be neither read nor fetched. Runs the network on the calling thread.
     */
    public static Bitmap downloadBitmap(String url, File cacheFile) {
        if (!cacheFile.exists()) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    if (connection.getResponseCode() != 200) {
                        return null;
                    }
                    AppStorage.copyStream(connection.getInputStream(), new FileOutputStream(cacheFile), null);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                cacheFile.delete();
                return null;
            }
        }
        return BitmapFactory.decodeFile(cacheFile.getPath());
    }
}
