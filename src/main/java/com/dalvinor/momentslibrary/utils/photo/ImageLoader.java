/*
 * Shows photos in ImageView widgets by decoding them off the UI thread and keeping decoded bitmaps
 * in a process-wide cache of soft references keyed by file path. displayImage uses the thumbnail
 * path as the key when one is given, and the full image path otherwise. On a cache hit it delivers
 * the bitmap at once. On a miss it clears the view and starts a thread that decodes, rotates with
 * rotateBitmap, stores with putCache, then posts the result back through handler. Because handler
 * is built in the constructor with no arguments, the loader must be created on a thread with a
 * Looper, and posted results run on that thread.
 */
package com.dalvinor.momentslibrary.utils.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.dalvinor.momentslibrary.utils.BitmapUtils;
import com.dalvinor.momentslibrary.utils.DensityUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public final class ImageLoader {

	public Handler handler = new Handler();
	/** 日志标签 */
	public final String tag = getClass().getSimpleName();

	/**
	 * Static, so every ImageLoader instance shares it, and every read and write locks on the map
	 * itself. Soft references let the runtime reclaim bitmaps under memory pressure, so a key that
	 * is present can still yield null.
	 */
	private static final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	private Context context;

	public ImageLoader(Context context) {
		this.context = context;
	}

	/**
	 * 图片加载回调
	 */
	public interface BitmapLoadCallback {
		/**
		 * @param params
		 *            传入的附加参数
		 */
		public void onBitmapLoaded(ImageView imageView, Bitmap bitmap, Object... params);
	}

	/**
	 * For 0 degrees the same object comes back; otherwise a new filtered bitmap is drawn through
	 * the matrix, e.g. rotating a 400x300 source by 90 gives 300x400.
	 */
	static Bitmap rotateBitmap(String path, Bitmap source) {
		int rotate = BitmapUtils.getRotationDegree(path);
		if (rotate != 0) {
			Matrix matrix = new Matrix();
			int w = source.getWidth();
			int h = source.getHeight();
			matrix.setRotate(rotate);
			return Bitmap.createBitmap(source, 0, 0, w, h, matrix, true);
		}
		return source;
	}

	public static void putCache(String keyPath, Bitmap source) {
		// Empty keys and null bitmaps are ignored, so a failed decode never leaves an entry; a
		// second put for the same key replaces the earlier reference.
		if (TextUtils.isEmpty(keyPath) || source == null) {
			return;
		}
		synchronized (cache) {
			cache.put(keyPath, new SoftReference<Bitmap>(source));
		}
	}

	/**
	 * 
	 * @param imageView
	 *            显示图片的控件
	 * @param thumbPath
	 *            缩略图路径
	 * @param imagePath
	 *            原图路径，作为附加参数传给回调
	 * @param callback
	 *            图片加载回调
	 */
	public final void displayImage(final ImageView imageView, final String thumbPath, final String imagePath, final BitmapLoadCallback callback) {
		// With both paths empty no callback runs and the view keeps whatever it showed.
		if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(imagePath)) {
			Log.e(tag, "no paths pass in");
			return;
		}

		Bitmap bitmap;
		// 优先使用缩略图
		final String keyPath;
		final boolean decodeFromFile;
		// A thumbnail path selects a direct file decode with the full image as a fallback; a full
		// path alone selects only the sampled decode.
		if (!TextUtils.isEmpty(thumbPath)) {
			keyPath = thumbPath;
			decodeFromFile = true;
		} else if (!TextUtils.isEmpty(imagePath)) {
			keyPath = imagePath;
			decodeFromFile = false;
		} else {
			return;
		}

		synchronized (cache) {
			// A key whose reference was cleared gives null here and falls through to a fresh
			// decode.
			if (cache.containsKey(keyPath)) {
				bitmap = cache.get(keyPath).get();
			} else {
				bitmap = null;
			}
		}
		// On a hit the callback runs first and setImageBitmap still follows, so the view always
		// ends up with the cached bitmap.
		if (bitmap != null) {
			if (callback != null) {
				callback.onBitmapLoaded(imageView, bitmap, imagePath);
			}
			imageView.setImageBitmap(bitmap);
		} else {
			// 避免显示复用的图
			imageView.setImageBitmap(null);
			// 回调在这里处理以便传入Bitmap
			new Thread() {
				// Held in a field so the posted Runnables read the value run() assigned last.
				Bitmap bitmap = null;
				@Override
				public void run() {
					try {
						if (decodeFromFile) {
							BitmapFactory.Options opts = new BitmapFactory.Options();
							// RGB_565 stores two bytes per pixel instead of four; these options
							// apply only to the thumbnail decode.
							opts.inPreferredConfig = Bitmap.Config.RGB_565;
							opts.inPurgeable = true;
							opts.inInputShareable = true;
							bitmap = BitmapFactory.decodeFile(thumbPath, opts);
							// A missing or unreadable thumbnail falls back to the sampled decode
							// of the full image.
							if (bitmap == null) {
								bitmap = decodeSampled(imagePath);
							}
						} else {
							bitmap = decodeSampled(imagePath);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (bitmap != null) {
						// Rotation is read from imagePath even when the pixels came from the
						// thumbnail, and the rotated copy is what gets cached.
						bitmap = rotateBitmap(imagePath, bitmap);
						putCache(keyPath, bitmap);
					}

					// The result is posted even when null. With a callback, the callback alone
					// decides whether to show it; without one the view is set directly, possibly
					// to null.
					if (callback != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onBitmapLoaded(imageView, bitmap, imagePath);
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				}
			}.start();
		}
	}

	/**
	 * 按采样率解码图片，解码出错时加大采样率重试
	 * 
	 * @param filePath
	 *            图片路径
	 * @return 解码后的图片
	 * @throws IOException
	 */
	public final Bitmap decodeSampled(String filePath) throws IOException {

		Bitmap source = null;
		int p = 0;
		int size = BitmapUtils.getImageSize(filePath);
		while (true) {
			// Starting at p = 0, each pass halves the reported size until it drops below 128 dp in
			// pixels, then decodes with inSampleSize 2^p. E.g. size 1000 and a 384 px limit: 1000
			// and 500 fail, 250 passes at p = 2, so inSampleSize is 4. An exception or
			// OutOfMemoryError during decode goes on to p + 1.
			if (size >> p < DensityUtils.dp2px(context, 128.0F)) {
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(filePath)));
				try {
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inSampleSize = (int) Math.pow(2, p);
					o.inJustDecodeBounds = false;
					try {
						source = BitmapFactory.decodeStream(in, null, o);
						return source;
					} catch (Exception e) {
					} catch (OutOfMemoryError e) {
					}
				} finally {
					// Closed in finally so every retry opens a fresh stream.
					in.close();
				}
			}
			p++;
		}
	}
}
