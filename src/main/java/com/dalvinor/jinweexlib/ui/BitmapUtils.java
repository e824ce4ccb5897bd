package com.dalvinor.jinweexlib.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.Base64;

/**
 * Bitmap helpers for the navigator icons and the popup menu bubble.
 */
public final class BitmapUtils {

    /**
     * A copy of the bitmap painted in one colour, keeping its shape: each pixel's alpha is
     * multiplied by the colour's alpha.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int argb) {
        Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(argb, PorterDuff.Mode.SRC_IN));
        new Canvas(tinted).drawBitmap(bitmap, 0, 0, paint);
        return tinted;
    }

    /**
     * Decodes a "data:image/...;base64,..." URI, null when it holds no image.
     */
    public static Bitmap decodeDataUri(String uri) {
        int start = uri.indexOf("base64,");
        if (start < 0) {
            return null;
        }
        try {
            byte[] data = Base64.decode(uri.substring(start + 7), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
