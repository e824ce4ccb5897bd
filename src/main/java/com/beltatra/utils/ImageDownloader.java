/*
 * Shows remote or local images in ImageViews, scaled and optionally rounded to each view's
 * measured size. display first looks for a ready-sized bitmap in memory (and in storage unless
 * ignoreNetwork is set). On a miss it queues a DownloadTask on a three-thread pool. The task tries
 * storage, then the listener's provideBitmap, then an HTTP download into a temporary file, scales
 * the result and posts it to the main handler. There finishTask promotes the temp file, notifies
 * the listener and sets the view's image. The static pendingTasks list ties each task to its cache
 * key and view; a size-bounded LRU map spills evicted bitmaps into a soft-reference map.
 */
package com.beltatra.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.dalvinor.momentslibrary.utils.views.BaseCircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Single shared instance, so all callers share one thread pool, one pending-task list and one pair
 * of memory caches.
 */
public final class ImageDownloader {
    private static ImageDownloader instance = new ImageDownloader();
    /**
     * Dereferenced by TargetParams.measure for screen density and by downloadBitmap to send the
     * failure broadcast, so it must be non-null before display runs.
     */
    public Context context;
    /**
     * Default mode queues a background task and leaves the view's current content in place until
     * the result arrives.
     */
    private DownloadMode downloadMode = DownloadMode.NO_DOWNLOADED_DRAWABLE;
	/**
	 * A Handler built without a Looper binds to the thread that creates the singleton; finishTask
	 * runs there and touches views, so that thread must be the UI thread.
	 */
	private Handler mainHandler = new Handler();
    /**
     * At most three downloads run at once; further tasks wait in the executor's queue.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * Every queued or running task is listed here until finishTask, cancelDisplay or
     * cancelOtherTasks removes it; lookups go by view identity or by cache key.
     */
    private static ArrayList<DownloadTask> pendingTasks = new ArrayList<>();
	
	/**
	 * Broadcast action sent when the server answers with any status other than 200; the status
	 * goes in the extra named by DOWNLOAD_IMAGE_FAIL_CODE.
	 */
	public static final String DOWNLOAD_IMAGE_FAIL = "com.beltatra.utils.DOWNLOAD_IMAGE_FAIL";
	public static final String DOWNLOAD_IMAGE_FAIL_CODE = "FAIL_CODE";
	private static final String LOG_TAG = "ImageDownloader";

    public static ImageDownloader getInstance() {
        return instance;
    }

    private ImageDownloader() {}

    private void setContext(Context context) {
        this.context = context;
    }
	
	
	public boolean display(String url, String localCacheKey, ImageView iv) {
		return display(url, localCacheKey, iv, false);
	}
	
	public boolean display(String url, String localCacheKey, ImageView iv, boolean ignoreNetwork) {
		 return display(url, localCacheKey, iv, ignoreNetwork, null);
	}
	
	/**
	 * Returns true only when a correctly sized bitmap is set immediately. Otherwise it returns
	 * true only in the case where storage holds the image but was skipped because ignoreNetwork
	 * was set, and false when a download was started or refused. The listener hears success right
	 * away on a hit; on the async path it hears the result later.
	 */
	public boolean display(String url, String localCacheKey, ImageView iv, boolean ignoreNetwork, BitmapLoadListener callback) {
		boolean cacheMiss = false;
		// Detaches any earlier task from this view first, so a slow earlier result cannot
		// overwrite the new image; that task's listener is told it failed.
		cancelDisplay(iv);
		String cacheKey = localCacheKey == null || localCacheKey.length() <= 0 ? url : localCacheKey;
		// Size, circle flag, corner radius and scale type are part of the cache key, so the view
		// is measured before any lookup.
		TargetParams params = new TargetParams(iv).measure();
		// With ignoreNetwork set, resolveBitmap consults only the memory caches, so this call does
		// no storage I/O on the caller's thread.
		Bitmap bm = cacheKey == null ? null : resolveBitmap(cacheKey, params, null, ignoreNetwork);
		if (bm != null) {
			cancelOtherTasks(localCacheKey, iv);
			if (iv != null)
				iv.setImageBitmap(bm);
			if (callback != null)
				callback.onLoaded(true, bm);
			return true;
		}
		// Storage has the image but was not read here; the view is cleared so stale content is not
		// shown while the task loads it.
		if (ignoreNetwork && AppStorage.getInstance().hasImage(localCacheKey)) {
			if (iv != null)
				iv.setImageResource(android.R.color.transparent);
			cacheMiss = true;
		}
		
        if(url != null) {
			// Check image download task is already initialized
			DownloadTask downloadTask = findTask(localCacheKey);
			// Adopts a pending task for the same key only if it is live and has no view, such as
			// one started by display with a null view; a null local key never matches.
			if (downloadTask == null || downloadTask.isCancelled() || downloadTask.imageViewRef != null) {
				downloadTask = null;
			}
			if (downloadTask != null) {
				// Binds the adopted task to this view and re-measures so its result is scaled for
				// it; an already set listener is kept.
				downloadTask.imageViewRef = new WeakReference<>(iv);
				downloadTask.targetParams = new TargetParams(iv).measure();
				if (downloadTask.callback == null) {
                    downloadTask.callback = callback;
				}
				return cacheMiss;
			}
			
			// cancel other task
			if (!cancelOtherTasks(localCacheKey, iv)) {
                if (callback != null) {
                    callback.onLoaded(false, null);
                }
				return cacheMiss;
			}

            switch (downloadMode) {
                // Runs on the caller's thread. The file is saved under the URL rather than the
                // local key, and the image is set unscaled, so iv must be non-null.
                case NO_ASYNC_TASK:
                    Bitmap threadBM = downloadBitmap(url, localCacheKey);
                    cacheBitmap(url, threadBM, false, true, false, false);
                    iv.setImageBitmap(threadBM);
                    break;
                // The listener rides on the task and hears the result from finishTask on the main
                // handler's thread.
                case NO_DOWNLOADED_DRAWABLE:
                    DownloadTask task = new DownloadTask(iv, url, localCacheKey, ignoreNetwork);
                    task.callback = callback;
                    pendingTasks.add(task);
                    executor.execute(task);
                    break;
                // Shows a black placeholder that weakly references the task; the listener is not
                // attached to the task in this branch.
                case CORRECT:
                    task = new DownloadTask(iv, url, localCacheKey, ignoreNetwork);
                    PlaceholderDrawable placeholderDrawable = new PlaceholderDrawable(task);
                    iv.setImageDrawable(placeholderDrawable);
                    pendingTasks.add(task);
                    executor.execute(task);
                    break;
            }
		}else {
			// A null URL clears the view, so iv must be non-null here.
			iv.setImageResource(android.R.color.transparent);
		}
		return cacheMiss;
	}
	
	
	/**
	 * Same task adoption, cancellation and mode switch as the second half of display, without the
	 * initial cache lookup and without a return value.
	 */
	private void displayFromTasks(String url, String localCacheKey, ImageView iv, boolean ignoreNetwork, BitmapLoadListener callback) {
        if(url != null) {

            DownloadTask downloadTask = findTask(localCacheKey);
            if (downloadTask == null || downloadTask.isCancelled() || downloadTask.imageViewRef != null) {
                downloadTask = null;
            }
            if (downloadTask != null) {
                downloadTask.imageViewRef = new WeakReference<>(iv);
                downloadTask.targetParams = new TargetParams(iv).measure();
                if (downloadTask.callback == null) {
                    downloadTask.callback = callback;
                }
                return;
            }

            if (!cancelOtherTasks(localCacheKey, iv)) {
                if (callback != null) {
                    callback.onLoaded(false, null);
                }
                return;
            }
            switch (downloadMode) {
                case NO_ASYNC_TASK:
                    Bitmap threadBM = downloadBitmap(url, localCacheKey);
                    cacheBitmap(url, threadBM, false, true, false, false);
                    iv.setImageBitmap(threadBM);
                    break;
                case NO_DOWNLOADED_DRAWABLE:
                    DownloadTask task = new DownloadTask(iv, url, localCacheKey, ignoreNetwork);
                    task.callback = callback;
                    pendingTasks.add(task);
                    executor.execute(task);
                    break;
                case CORRECT:
                    task = new DownloadTask(iv, url, localCacheKey, ignoreNetwork);
                    PlaceholderDrawable placeholderDrawable = new PlaceholderDrawable(task);
                    iv.setImageDrawable(placeholderDrawable);
                    pendingTasks.add(task);
                    executor.execute(task);
                    break;
            }
        }else {
            iv.setImageResource(android.R.color.transparent);
        }
	}
	
	/**
	 * Keeps or replaces the task bound to this view. With a task keyed "a" and a request for "b",
	 * the task is removed, its listener gets (false, null), it is cancelled and true is returned.
	 * A request for "a" leaves it untouched and returns false. A view with no task returns true.
	 */
	private static boolean cancelOtherTasks(String localCacheKey, ImageView iv) {
        DownloadTask task = findTask(iv);
        if (task != null) {
            String cacheKey = task.cacheKey;
            if (cacheKey == null || !cacheKey.equals(localCacheKey)) {
                // The view reference is left set; finishTask checks the cancelled flag before
                // touching the view.
                pendingTasks.remove(task);
                if (task.callback != null) {
                    task.callback.onLoaded(false, null);
                }
                task.callback = null;
                task.cancel();
            }
            else
                return false;
        }
		return true;
	}
	
	/**
	 * Always returns true. The task is only flagged, so a task already inside run still finishes,
	 * but with no view or listener its result is not shown or reported.
	 */
	public static boolean cancelDisplay(ImageView iv) {
		DownloadTask task = findTask(iv);
        if (task != null) {
            pendingTasks.remove(task);
            if (task.callback != null) {
                task.callback.onLoaded(false, null);
            }
            task.imageViewRef = null;
            task.callback = null;
            task.cancel();
        }
		return true;
	}
	
	/**
	 * Matches by identity, skips tasks without a view or whose view was collected, and returns the
	 * first match.
	 */
	private static DownloadTask findTask(ImageView imageView) {
		if (imageView != null) {
            for (DownloadTask task : pendingTasks) {
                if (task.imageViewRef != null) {
                    ImageView iv = task.imageViewRef.get();
                    if (iv == imageView)
                        return task;
                }
            }
		}
		return null;
	}
	
	/**
	 * task.cacheKey is non-null because tasks are created only with a URL, so a null argument
	 * simply never matches.
	 */
	private static DownloadTask findTask(String cacheKey) {
        for (DownloadTask task : pendingTasks) {
            if (task.cacheKey.equals(cacheKey))
                return task;
        }
		return null;
	}
	
	/**
	 * Runs on the main handler's thread. A download is written to cacheKey plus tempSuffix; the
	 * file is renamed to the real key only when the bitmap came from outside storage, otherwise it
	 * is deleted. The listener hears even an empty result, but the view is updated only for a live
	 * task with a non-empty bitmap.
	 */
	private static void finishTask(DownloadTask task, Bitmap bm) {
        pendingTasks.remove(task);
        if (task.tempSuffix != null) {
            File tempFile = new File(AppStorage.getInstance().getImagePath(task.cacheKey + task.tempSuffix, false));
            if (tempFile.exists()) {
                if (task.fromNetwork) {
                    File targetFile = new File(AppStorage.getInstance().getImagePath(task.cacheKey, false));
                    tempFile.renameTo(targetFile);
                }
                else {
                    tempFile.delete();
                }
            }
        }
        if (task.callback != null) {
            task.callback.onLoaded(bm != null, bm);
        }
        if (!task.cancelled && bm != null && bm.getHeight() != 0 && bm.getWidth() != 0) {
            if (task.imageViewRef != null) {
                ImageView imageView = task.imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bm);
                }
            }
        }
	}
	
	private Bitmap downloadBitmap(String url, String localCacheKey) {
        if (url.startsWith("file://")) {
            return BitmapFactory.decodeFile(url.substring(7));
        }

        try {
            final HttpClient client = new DefaultHttpClient();
            HttpClientParams.setRedirecting(client.getParams(), true);
            final HttpGet getRequest = new HttpGet(url);

            try {
                HttpResponse response = client.execute(getRequest);
                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK) {
                    Bitmap bitmap = null;
                    new StringBuilder("Error ").append(statusCode)
                    .append(" while retrieving bitmap from ").append(url);
                    // notify listeners that the image download failed
                    Intent intent = new Intent(DOWNLOAD_IMAGE_FAIL);
                    Bundle bData = new Bundle();
                    bData.putInt(DOWNLOAD_IMAGE_FAIL_CODE, statusCode);
                    intent.putExtras(bData);
                    context.sendBroadcast(intent);
                    return bitmap;
                }
                Header[] headers = response.getHeaders("Content-Type");
                // Only the first Content-Type header is checked; a response without one is
                // accepted. Text, HTML or XML bodies are refused without writing a file.
                if (headers.length > 0) {
                    String strContentType = headers[0].getValue().toLowerCase();
                    if (strContentType.contains("xml") || strContentType.contains("html") || strContentType.contains("text")) {
                        return null;
                    }
                }
                Bitmap bitmap = null;
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    {
                        InputStream inputStream = null;
                        try {
                            inputStream = entity.getContent();
                            File f;
                            {
                                AppStorage appS = AppStorage.getInstance();
                                // When called from DownloadTask the key carries a random suffix,
                                // so a partial or concurrent download never overwrites the stored
                                // image.
                                f = new File(appS.getImagePath(localCacheKey, false));
                                try {
                                    f.createNewFile();
                                    FileOutputStream fos = new FileOutputStream(f);
                                    AppStorage.copyStream(inputStream, fos, null);
                                } catch (FileNotFoundException e) {
                                    Logger2.ignoreFailure();
                                    // The file is deleted on a write failure so a truncated image
                                    // is not decoded later.
                                    f.delete();
                                    return null;
                                } catch (IOException e) {
                                    new StringBuilder().append(e.toString()).append(" ").append(f.getAbsolutePath());
                                    Logger2.ignoreFailure();
                                    f.delete();
                                    return null;
                                }
                            }
                            bitmap = AppStorage.getInstance().getImage(localCacheKey, false);
                        } finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            // Releases the connection even when decoding or copying threw.
                            entity.consumeContent();
                        }
                    }
                }
                return bitmap;
            } catch (IOException e) {
                // Aborting releases the connection; control then falls through to return null.
                getRequest.abort();
            } catch (IllegalStateException e) {
                getRequest.abort();
            } catch (Exception e) {
                getRequest.abort();
            } finally {
                if ((client instanceof AndroidHttpClient)) {
                    ((AndroidHttpClient) client).close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
	
	
	/**
	 * onLoaded runs on the UI thread, either directly from display and the cancel paths or from
	 * finishTask. provideBitmap runs on a worker thread before any download; returning null or an
	 * empty bitmap means download instead.
	 */
	public static interface BitmapLoadListener {
		void onLoaded(boolean succ, Bitmap bm);
		Bitmap provideBitmap(String url);
	}

    public enum DownloadMode {
        NO_ASYNC_TASK, NO_DOWNLOADED_DRAWABLE, CORRECT
    }


    /**
     * Changing the mode drops both memory caches; setting the current mode again does nothing.
     */
    public void setDownloadMode(DownloadMode mode) {
        if (downloadMode != mode) {
            downloadMode = mode;
            clearCaches();
        }
    }

	/**
	 * Target geometry of one view. Being an inner class, it reads the enclosing instance's context
	 * for density.
	 */
	private final class TargetParams {
		int width;
		int height;
		private ImageView view;
        boolean circle;
        int round;
        ScaleType scaleType;

		private ScaleType getScaleType() {
			return scaleType;
		}

		private void setScaleType(ScaleType scaleType) {
			this.scaleType = scaleType;
		}
		
		public  TargetParams(ImageView view) {
			this.view = view;
        }

		private int getWidth() {
			return width;
		}
		
		private int getHeight() {
			return height;
		}

        private boolean isCircle() {
            return circle;
        }

        private int getRound() {
            return round;
        }
	       
		/**
		 * Fields are reset first so re-measuring a reused view reflects its current state. For
		 * BaseCircleImageView the scale type stays FIT_XY. MATCH_PARENT and WRAP_CONTENT are
		 * negative, so the laid-out size is used instead; that is 0 before layout, and 0 later
		 * disables scaling. Above density 3 sizes are capped, e.g. density 4 and width 400 give
		 * 400/4*3 = 300.
		 */
		public final TargetParams measure() {
            width = 0;
            height = 0;
            circle = false;
            round = 0;
            scaleType = ScaleType.FIT_XY;
			if (view != null) {
                if (view instanceof BaseCircleImageView) {
                    circle = ((BaseCircleImageView) view).showCircle;
                    round = ((BaseCircleImageView) view).getRound();
                } else
                    scaleType = view.getScaleType();
				ViewGroup.LayoutParams vlp = view.getLayoutParams();
				if (vlp != null) {
					width = vlp.width;
					height = vlp.height;
				}
				if (width <= 0 || height <= 0) {
					width = view.getWidth();
					height = view.getHeight();
				}
			}
			float density = context.getResources().getDisplayMetrics().density;
			if (density > 3.0f) {
				width = (int) (((float) width) / density * 3.0f);
				height = (int) (((float) height) / density * 3.0f);
			}
			return this;
		}
	}

	/**
	 * Holds the task weakly so the drawable attached to the view does not keep the task alive.
	 */
	static final class PlaceholderDrawable extends ColorDrawable {
		private final WeakReference<DownloadTask> task;

		public PlaceholderDrawable(DownloadTask task) {
			super(Color.BLACK);
			this.task = new WeakReference<>(task);
		}
		
	    private DownloadTask getTask() {
	        return task.get();
	    }
	}
	
	/**
	 * Its fields are shared with the UI thread: display may swap imageViewRef, targetParams and
	 * callback, and finishTask reads fromNetwork, tempSuffix and cancelled after run.
	 */
	final class DownloadTask implements Runnable {
		WeakReference<ImageView> imageViewRef;
        String cacheKey;
        boolean fromNetwork = false;
        String tempSuffix = null;
        boolean cancelled = false;
        BitmapLoadListener callback;
        private String url;
        private TargetParams targetParams;
        /**
         * Holds the ignoreNetwork flag: when true, run first tries storage for the already scaled
         * variant.
         */
        private Boolean useCache;
		
	    public DownloadTask(ImageView iv, String url, String localCacheKey, boolean ignoreNetwork) {
            this.url = url;
            this.cacheKey = (localCacheKey == null) || (localCacheKey.length() <= 0) ?
                    url : localCacheKey;
	    	useCache = ignoreNetwork;
	    	if(iv != null){
	    		this.imageViewRef = new WeakReference<>(iv);
                targetParams = new TargetParams(iv).measure();
	    	}else{
	    		this.imageViewRef = null;
	    		this.targetParams = null;
	    	}
        }
	    
	    private boolean isCancelled() {
			return cancelled;
		}
		
		private void cancel() {
			this.cancelled = true;
		}
		
        /**
         * Order: cancelled check; a scaled storage hit when useCache is set (memory-cached only,
         * since it is already on disk); the unscaled stored image; the listener's provideBitmap;
         * then a download. The first non-empty result is scaled through resolveBitmap and posted.
         */
        @Override public final void run() {
            Bitmap bitmap = null;

            if (cancelled) {
                // Task was cancelled, report an empty result
                postResult(null);
                return;
            }

            if (useCache) {
                // With no measured width the scaled key would equal the plain key, so the plain
                // image is read instead.
                if (targetParams != null && targetParams.width > 0) {
                    String key = buildCacheKey(cacheKey, targetParams.width, targetParams.height, targetParams.circle, targetParams.scaleType, targetParams.round);
                    bitmap = AppStorage.getInstance().getImage(key, true);
                    if (bitmap != null) {
                        cacheBitmap(key, bitmap, true, false, true, true);
                        postResult(bitmap);
                        return;
                    }
                }
                else {
                    bitmap = AppStorage.getInstance().getImage(cacheKey, false);
                }
            }
            if (bitmap == null || bitmap.getHeight() == 0 || bitmap.getWidth() == 0) {
                // Look in local storage
                bitmap = AppStorage.getInstance().getImage(cacheKey, false);
            }
            if (bitmap == null || bitmap.getHeight() == 0 || bitmap.getWidth() == 0) {
                // Not found in local storage
                // Try to download the bitmap to a temporary file first
				tempSuffix = HashUtils.md5String(UUID.randomUUID().toString());
                if (callback != null) {
                    bitmap = callback.provideBitmap(url);
                }
                if (bitmap == null || bitmap.getHeight() == 0 || bitmap.getWidth() == 0) {
                    bitmap = downloadBitmap(url, cacheKey + tempSuffix);
                }
				// Also true when provideBitmap supplied the bitmap; then no temp file exists and
				// finishTask skips the rename.
				fromNetwork = bitmap != null;
                new StringBuilder("downloadBitmap ").append(url);
                Logger2.ignoreEvent();
            }

            if (bitmap != null && targetParams != null) {
                // May return an already cached scaled bitmap in place of the fresh one, and
                // returns the raw bitmap when the target has no size.
                bitmap = resolveBitmap(cacheKey, targetParams, bitmap, false);
            }

            postResult(bitmap);
        }
			
	    /**
	     * Posting hands the result to the main handler's thread, so finishTask never races display
	     * on pendingTasks or view updates.
	     */
	    private void postResult(final Bitmap result) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
                    finishTask(DownloadTask.this, result);
				}
			});
		}
	}


	// cache
	private static final int DELAY_BEFORE_PURGE = 10000;
	/**
	 * Access-ordered LinkedHashMap acting as an LRU: inserting the 21st entry moves the least
	 * recently used one into the soft cache and drops it here.
	 */
	private static final int HARD_CACHE_CAPACITY = 20;
	private final HashMap<String, Bitmap> hardCache =
			new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY, 0.75f, true) {
				@Override
				protected final boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest_) {
					boolean bRet = false;
					if(size() > HARD_CACHE_CAPACITY) {
						softCache.put(eldest_.getKey(), new SoftReference<Bitmap>(eldest_.getValue()));
						bRet = true;
					}
					return bRet;
				}
			};

	/**
	 * Static map of bitmaps the runtime may reclaim under memory pressure; read only after a
	 * hard-cache miss.
	 */
	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softCache =
	    new ConcurrentHashMap<>(
		    HARD_CACHE_CAPACITY / 2);
	
	private final Handler purgeHandler = new Handler();
	
	/**
	 * Clears both memory caches; stored files are untouched.
	 */
	private final Runnable purgeTask = new Runnable() {
	    @Override
	    public final void run() {
	        clearCaches();
	    }
	};

	
    /**
     * A zero width or height returns the key unchanged, so scaled and unscaled entries then share
     * it. E.g. ("a", 100, 50, false, FIT_XY, 0) hashes "a_100_50_false_0"; other scale types add
     * the ordinal before the radius.
     */
    private static String buildCacheKey(String local_key, int width, int height, boolean circle, ScaleType scaleType, int round) {
        if (width != 0 && height != 0) {
            if (scaleType == ScaleType.FIT_XY) {
                local_key = HashUtils.md5String(String.format("%s_%d_%d_%b_%d", local_key, width, height, circle, round));
            } else {
                local_key = HashUtils.md5String(String.format("%s_%d_%d_%b_%d_%d", local_key, width, height, circle, scaleType.ordinal(), round));
            }
        }
        return local_key;
    }

	/**
	 * A null bitmap is ignored. cache_hard puts it in the LRU map; cache_file saves it through
	 * AppStorage, passing permanent and img along.
	 */
	public final void cacheBitmap(String local_key, Bitmap bm, boolean cache_hard, boolean cache_file, boolean permanent,boolean img) {
		if (bm != null) {
			if (cache_hard) {
				synchronized(hardCache) {
					hardCache.put(local_key, bm);
                    Logger2.ignoreEvent();
				}
			}
			if (cache_file) {
				AppStorage.getInstance().saveBitmap(bm, local_key, permanent,img);
	        }
		}
	}
	
	/**
	 * url is a cache key. Looks up the scaled variant in memory, and in storage unless
	 * ignoreNetwork is set, and returns it on a hit. Otherwise it scales raw_bm or the stored
	 * original. FIT_XY stretches each axis separately, e.g. 200x100 into 100x100 scales x by 0.5
	 * and y by 1. It rounds if circle is set and caches the result in memory and storage under the
	 * scaled key.
	 */
	public Bitmap resolveBitmap(String url, TargetParams params, Bitmap raw_bm, boolean ignoreNetwork) {
		Bitmap bm = null;
		int target_width = params.width, target_height = params.height;
		boolean circle = params.circle;
        int round = params.round;
		String local_key = buildCacheKey(url, target_width, target_height, circle, params.scaleType, round);
		bm = getCachedBitmap(local_key, false, ignoreNetwork, true);
		// With ignoreNetwork set and no raw bitmap, the search stops after the scaled-key lookup.
		if (bm == null && (raw_bm != null || !ignoreNetwork)) {
            if (raw_bm != null)
                bm = raw_bm;
            else
                bm = getCachedBitmap(url, true, ignoreNetwork, false);
			if (bm != null && target_width > 0 && target_height > 0) {
                ScaleType scaleType = params.scaleType;
                if (scaleType == ScaleType.FIT_XY) {
                    int inWidth = bm.getWidth();
                    int inHeight = bm.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.postScale(((float) target_width / inWidth), ((float) target_height / inHeight));
                    bm = Bitmap.createBitmap(bm, 0, 0, inWidth, inHeight, matrix, true);
                }
                else
                    bm = BitmapUtils.scaleBitmap(bm, target_width, target_height);
                if (circle)
                    bm = BitmapUtils.createRoundedBitmap(bm, bm.getWidth(), bm.getHeight(), round);
                cacheBitmap(buildCacheKey(url, target_width, target_height, circle, scaleType, round), bm, true, true, true, true);
			}
		}
		return bm;
	}

	/**
	 * Synchronous form of display's first lookup, for a view with a possibly empty local key.
	 */
	private Bitmap loadForView(String url, String localCacheKey, ImageView imageView, boolean ignoreNetwork) {
        String cacheKey = localCacheKey == null || localCacheKey.length() <= 0 ? url
                : localCacheKey;
        TargetParams params = new TargetParams(imageView).measure();
		return resolveBitmap(cacheKey, params, null, ignoreNetwork);
	}

    /**
     * Same scaling and caching as resolveBitmap without any lookup, so raw_bm must be non-null.
     */
    private Bitmap scaleAndCache(String url, int target_width, int target_height, boolean circle, ScaleType scaleType, int round, Bitmap raw_bm) {
        Bitmap bm;
        if (scaleType == ScaleType.FIT_XY) {
            int inWidth = raw_bm.getWidth();
            int inHeight = raw_bm.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(((float) target_width / inWidth), ((float) target_height / inHeight));
            bm = Bitmap.createBitmap(raw_bm, 0, 0, inWidth, inHeight, matrix, true);
        }
        else
            bm = BitmapUtils.scaleBitmap(raw_bm, target_width, target_height);
        if (circle)
            bm = BitmapUtils.createRoundedBitmap(bm, bm.getWidth(), bm.getHeight(), round);
        cacheBitmap(buildCacheKey(url, target_width, target_height, circle, scaleType, round), bm, true, true, true, true);
        return bm;
    }
	
	/**
	 * The soft cache is read only after a hard-cache miss. Cleared references
	 * are removed. Storage is read only when bypassLocal is false; a bitmap with a zero side
	 * counts as a miss. A storage hit goes into the hard cache unless weak is set.
	 */
	private Bitmap getCachedBitmap(String local_key, boolean weak, boolean bypassLocal, boolean img) {
		Bitmap bm = null;
		synchronized (hardCache) {
			bm = hardCache.get(local_key);
			if (bm != null) {
				// Re-inserting moves the key to the most recent end so it is evicted last.
				hardCache.remove(local_key);
				hardCache.put(local_key, bm);
                Logger2.ignoreEvent();
			}
		}
		SoftReference<Bitmap> bitmapReference = softCache.get(local_key);
		if (bm == null && bitmapReference != null) {
			Bitmap bmSoft = bitmapReference.get();
			if (bmSoft != null) {
				bm = bmSoft;
                Logger2.ignoreEvent();
			}
			else {
                Logger2.ignoreEvent();
				softCache.remove(local_key);
			}
		}
		if (bm == null && !bypassLocal) {
			if (bm == null)
				bm = AppStorage.getInstance().getImage(local_key, img);
			if (bm != null && (bm.getHeight() == 0 || bm.getWidth() == 0))
				bm = null;
			if (bm != null && !weak) {
				synchronized (hardCache) {
					hardCache.put(local_key, bm);
				}
			}
		}
		return bm;
	}
	
	/**
	 * Both memory levels are emptied; the hard cache is locked because other threads read and
	 * write it.
	 */
	private void clearCaches() {
		synchronized (hardCache) {
			hardCache.clear();
		}
		softCache.clear();
	}
	
	/**
	 * Drops only the soft level; the hard LRU cache keeps its entries.
	 */
	public static void clearSoftCache() {
		softCache.clear();
	}
	
	/**
	 * Restarts the delay before the caches are cleared automatically.
	 */
	private void schedulePurge() {
        // Removing first makes repeated calls restart the 10-second delay rather than queue
        // several purges.
        purgeHandler.removeCallbacks(purgeTask);
        purgeHandler.postDelayed(purgeTask, DELAY_BEFORE_PURGE);
	}

}
