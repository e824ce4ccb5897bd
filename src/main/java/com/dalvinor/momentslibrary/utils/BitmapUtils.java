package com.dalvinor.momentslibrary.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ExifInterface;

public final class BitmapUtils {
    /** The shorter side of a published image (MomentAddFragment scales to 960). */
    private static final int PUBLISH_SIZE = 960;

    /**
     * Scales to fit inside width x height, keeping the aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return bitmap;
        }
        float ratio = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return scale(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)), Math.max(1, Math.round(bitmap.getHeight() * ratio)));
    }

    /**
     * Scales to exactly width x height.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height) {
        if (bitmap == null || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Paints the bitmap's shape in one colour, keeping its alpha.
     */
    public static Bitmap tint(Bitmap bitmap, int color) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * Draws the bitmap into width x height with corners of the given radius; a radius of 0 or
     * less gives a circle.
     */
    public static Bitmap createRoundedBitmap(Bitmap bitmap, int width, int height, int radius) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, width, height);
        float r = radius > 0 ? radius : Math.min(width, height) / 2f;
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(scale(bitmap, width, height), 0, 0, paint);
        return result;
    }

    /**
     * The shorter side an image of width x height keeps once scaled for publishing: 960 for long
     * images (ratio above 2), else the shorter side of the image fitted into 960 x 960.
     */
    public static int computeTargetSize(Context context, int width, int height) {
        int shorter = Math.min(width, height);
        int longer = Math.max(width, height);
        if (shorter <= 0 || longer > 2 * shorter) {
            return PUBLISH_SIZE;
        }
        return PUBLISH_SIZE * shorter / longer;
    }

    /**
     * The image's size without decoding it; null when it cannot be read.
     */
    public static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0 ? options : null;
    }

    /**
     * The shorter side in pixels, 0 when the image cannot be read.
     */
    public static int getImageSize(String path) {
        BitmapFactory.Options options = decodeBounds(path);
        return options == null ? 0 : Math.min(options.outWidth, options.outHeight);
    }

    /**
     * The clockwise rotation from the EXIF orientation, 0 when there is none.
     */
    public static int readPictureDegree(String path) {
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
        } catch (Exception e) {
            return 0;
        }
    }

    public static int getRotationDegree(String path) {
        return readPictureDegree(path);
    }

    public static int getExifRotation(String path) {
        return readPictureDegree(path);
    }

    /**
     * Decodes the file subsampled by a power of two that keeps its longer side at least the
     * screen's.
     */
    public static Bitmap loadBitmap(String path, Context context) {
        BitmapFactory.Options options = decodeBounds(path);
        if (options == null) {
            return null;
        }
        int screen = Math.max(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= screen) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
