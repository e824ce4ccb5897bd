package com.beltatra.zxing;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads the text of a QR code in a picture with zxing.
 */
public final class QrDecoder {
    private QrDecoder() {
    }

    /**
     * The code's text, or null when the picture holds no readable QR code. As a scanner does, a
     * picture that zxing reads no code in is tried again as a pure barcode, then at half its size.
     */
    public static String decode(Bitmap bitmap) {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        String text = decode(bitmap, hints);
        if (text == null) {
            hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
            text = decode(bitmap, hints);
            hints.remove(DecodeHintType.PURE_BARCODE);
        }
        if (text == null && bitmap.getWidth() > 1 && bitmap.getHeight() > 1) {
            text = decode(Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, true), hints);
        }
        return text;
    }

    private static String decode(Bitmap bitmap, Map<DecodeHintType, Object> hints) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
