/*
 * Encodes a string as a square QR code with a UTF-8 hint and draws it into an ARGB bitmap of
 * opaque black modules on a transparent background, returning null for null or empty content or
 * when encoding throws.
 */
package com.beltatra.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public final class QrCodeEncoder {

	public static Bitmap createQrBitmap(String qrCodeContent, int bitmapSize) {
		try {
			if (qrCodeContent == null || "".equals(qrCodeContent)
					|| qrCodeContent.length() < 1) {
				return null;
			}

			Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// The writer fits the code into a bitmapSize square, and the loops below read exactly
			// bitmapSize by bitmapSize cells from that matrix.
			BitMatrix matrix = new QRCodeWriter().encode(qrCodeContent,
					BarcodeFormat.QR_CODE, bitmapSize, bitmapSize, hst);
			// The buffer is row-major: pixel (x, y) sits at y * bitmapSize + x, so with size 200
			// the point (3, 2) is index 403.
			int[] pixels = new int[bitmapSize * bitmapSize];
			for (int y = 0; y < bitmapSize; y++) {
				for (int x = 0; x < bitmapSize; x++) {
					if (matrix.get(x, y)) {
						pixels[y * bitmapSize + x] = 0xff000000; // black pixel;
					} else {
						pixels[y * bitmapSize + x] = 0x00000000; // transparent pixel;
					}
				}
			}
			Bitmap res = Bitmap.createBitmap(bitmapSize, bitmapSize,
					Bitmap.Config.ARGB_8888);
			res.setPixels(pixels, 0, bitmapSize, 0, 0, bitmapSize, bitmapSize);
			return res;

		} catch (WriterException e) {
			e.printStackTrace();
		}

		return null;
	}
}
