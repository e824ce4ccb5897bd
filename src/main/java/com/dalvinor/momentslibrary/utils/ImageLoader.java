package com.dalvinor.momentslibrary.utils;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Singleton reached through getInstance; all loading state lives on the one eagerly created
 * instance plus the static task list and soft cache.
 */
public final class ImageLoader {
    /**
     * Read by ImageSize.resolve for the display density and by downloadBitmap to send failure
     * broadcasts, so a null value fails the first display call.
     */
    public Context context;
    /**
     * Chooses how display starts a load on a cache miss; starts as NO_DOWNLOADED_DRAWABLE and
     * changing it clears both caches.
     */
    private LoadMode loadMode;
    /**
     * Created in the constructor, so it posts to the looper of the thread that first initialises
     * the class; every BitmapTask result is delivered there.
     */
    private Handler mainHandler;
    /**
     * Three worker threads run BitmapTasks; further tasks wait in the pool queue until a worker
     * frees up.
     */
    ExecutorService executor;
    /**
     * Built during class initialisation, so the two Handlers in the constructor need a Looper on
     * that thread or construction throws.
     */
    private static ImageLoader instance = new ImageLoader();

    /**
     * Tasks queued but not yet delivered: added by display and displayOrQueue, removed by the
     * cancel methods and by postResult on the handler thread. It is a plain ArrayList with no
     * locking.
     */
    private static ArrayList<BitmapTask> pendingTasks = new ArrayList<>();

    /**
     * Holds bitmaps evicted from memoryCache; the garbage collector may clear them, and
     * getCachedBitmap drops entries whose referent is gone.
     */
    private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<>(10);
    /**
     * The third argument true makes the map access-ordered, so get and put move a key to the tail
     * and the eldest entry is the least recently used one.
     */
    private final HashMap<String, Bitmap> memoryCache = new LinkedHashMap<String, Bitmap>(20, 0.75F, true) {
        @Override
        protected final boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            boolean result = false;
            // Example: the 21st distinct key makes size 21, so the least recently used entry is
            // copied into softCache and removed, leaving 20.
            if (this.size() > 20) {
                // evicted entries move to the soft-reference cache
                ImageLoader.softCache.put(eldest.getKey(), new SoftReference<>(eldest.getValue()));
                result = true;
            }

            return result;
        }
    };
    /**
     * Bound to the constructing thread's looper like mainHandler.
     */
    private final Handler postHandler = new Handler();
    /**
     * Posting this Runnable empties both the memory and soft caches on the handler's thread; disk
     * files are not touched.
     */
    private final Runnable clearCacheTask = new Runnable() {
        public final void run() {
            ImageLoader.this.clearCaches();
        }
    };

    public static ImageLoader getInstance() {
        return instance;
    }

    /**
     * Default mode queues background tasks without a placeholder drawable.
     */
    private ImageLoader() {
        this.loadMode = LoadMode.NO_DOWNLOADED_DRAWABLE;
        this.mainHandler = new Handler();
        this.executor = Executors.newFixedThreadPool(3);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Same as the public overload with useCache false, so processBitmap may fall back to the
     * unsized key and disk files.
     */
    private boolean display(String urlPath, String urlFolder, ImageView imageView) {
        return this.display(urlPath, urlFolder, imageView, false);
    }

    /**
     * useCache is passed to processBitmap as force: when true, only the memory and soft caches are
     * checked for the sized key, and the background task reads disk before downloading.
     */
    public final boolean display(String urlPath, String urlFolder, ImageView imageView, boolean useCache) {
        return this.display(urlPath, urlFolder, imageView, useCache, (LoadCallback)null);
    }

    /**
     * Returns true when a bitmap was shown, or when useCache is set and a file for urlFolder
     * already exists; a queued download alone still returns false. The callback gets
     * onLoaded(true, bitmap) on a hit, and otherwise it is handed to the task or told false.
     */
    public final boolean display(String urlPath, String urlFolder, ImageView imageView, boolean useCache, LoadCallback callback) {
        // Detaches and cancels whatever task is bound to this view first, so a slower earlier load
        // cannot overwrite the new image.
        cancelLoad(imageView);

        BitmapTask task = null;
        String resolvedUrl;
        if (urlFolder != null && urlFolder.length() > 0) {
            resolvedUrl = urlFolder;
        } else {
            resolvedUrl = urlPath;
        }

        Bitmap bitmap = this.processBitmap(resolvedUrl, (new ImageSize(imageView)).resolve(), (Bitmap)null, useCache);
        boolean result = true;
        if (bitmap == null) {
            // A file for urlFolder exists but was not checked because force skipped disk, so the
            // view is blanked and the task will read it.
            if (useCache && ContextHolder.getInstance().exists(urlFolder)) {
                if (imageView != null) {
                    imageView.setImageResource(android.R.color.transparent);
                }
            } else {
                result = false;
            }

            // With no urlPath nothing can be downloaded, so the view is only blanked.
            if (urlPath != null) {
                Iterator<BitmapTask> iterator = pendingTasks.iterator();

                while(iterator.hasNext()) {
                    BitmapTask pendingTask = iterator.next();
                    // Looks for an in-flight task for the same key so one download can serve this
                    // view instead of starting another.
                    if (pendingTask.key.equals(urlFolder)) {
                        task = pendingTask;
                        break;
                    }
                }

                // Only a live task with no view attached is adopted; it gets this view, a fresh
                // size, and this callback unless it already has one.
                if (task != null && !task.isCancelled() && task.imageRef == null) {
                    task.imageRef = new WeakReference<>(imageView);
                    task.size = (new ImageSize(imageView)).resolve();
                    if (task.callback == null) {
                        task.callback = callback;
                    }
                } else if (cancelPotentialDownload(urlFolder, imageView)) {
                    switch(this.loadMode) {
                        case NO_DOWNLOADED_DRAWABLE:
                            task = new BitmapTask(imageView, urlPath, urlFolder, useCache);
                            task.callback = callback;
                            pendingTasks.add(task);
                            this.executor.execute(task);
                            break;
                        case CORRECT:
                            task = new BitmapTask(imageView, urlPath, urlFolder, useCache);
                            imageView.setImageDrawable(new AsyncDrawable(task));
                            pendingTasks.add(task);
                            this.executor.execute(task);
                            break;
                        // Downloads on the calling thread and stores the unscaled bitmap on
                        // storage under urlPath, not in memory, before showing it.
                        case NO_ASYNC_TASK:
                            Bitmap downloadedBitmap = this.downloadBitmap(urlPath, urlFolder);
                            this.cacheBitmap(urlPath, downloadedBitmap, false, true, false, false);
                            imageView.setImageBitmap(downloadedBitmap);
                    }
                } else if (callback != null) {
                    callback.onLoaded(false, null);
                }
            } else if (imageView != null) {
                imageView.setImageResource(android.R.color.transparent);
            }
        } else {
            // On a hit, any other task still bound to this view is cancelled so it cannot replace
            // the cached image later.
            cancelPotentialDownload(urlFolder, imageView);
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }

            if (callback != null) {
                callback.onLoaded(true, bitmap);
            }
        }

        return result;
    }

    /**
     * Same queueing logic as the miss branch of display but with no cache lookup first and no
     * cancelLoad.
     */
    private void displayOrQueue(String urlPath, String urlFolder, ImageView imageView, boolean useCache, LoadCallback callback) {
        BitmapTask task = null;
        if (urlPath != null) {
            Iterator<BitmapTask> iterator = pendingTasks.iterator();

            while(iterator.hasNext()) {
                BitmapTask pendingTask = iterator.next();
                if (pendingTask.key.equals(urlFolder)) {
                    task = pendingTask;
                    break;
                }
            }

            if (task != null && !task.isCancelled() && task.imageRef == null) {
                task.imageRef = new WeakReference<>(imageView);
                task.size = (new ImageSize(imageView)).resolve();
                if (task.callback == null) {
                    task.callback = callback;
                }
            } else if (cancelPotentialDownload(urlFolder, imageView)) {
                switch(this.loadMode) {
                    case NO_DOWNLOADED_DRAWABLE:
                        task = new BitmapTask(imageView, urlPath, urlFolder, useCache);
                        task.callback = callback;
                        pendingTasks.add(task);
                        this.executor.execute(task);
                        break;
                    case CORRECT:
                        task = new BitmapTask(imageView, urlPath, urlFolder, useCache);
                        imageView.setImageDrawable(new AsyncDrawable(task));
                        pendingTasks.add(task);
                        this.executor.execute(task);
                        break;
                    case NO_ASYNC_TASK:
                        Bitmap downloadedBitmap = this.downloadBitmap(urlPath, urlFolder);
                        this.cacheBitmap(urlPath, downloadedBitmap, false, true, false, false);
                        imageView.setImageBitmap(downloadedBitmap);
                }
            } else if (callback != null) {
                callback.onLoaded(false, null);
            }
        } else {
            // Without a path there is nothing to fetch, so the view is cleared.
            imageView.setImageResource(android.R.color.transparent);
        }

    }

    /**
     * Returns false only when the view's current task already has the requested key; otherwise
     * cancels that task, if any, and returns true so the caller starts a new one.
     */
    private static boolean cancelPotentialDownload(String urlFolder, ImageView imageView) {
        BitmapTask bitmapDownloaderTask = findTask(imageView);
        if (bitmapDownloaderTask != null) {
            if (bitmapDownloaderTask.key != null && bitmapDownloaderTask.key.equals(urlFolder)) {
                return false;
            }

            // The task leaves the list, its callback is told false once and then cleared so
            // postResult will not call it again, and the cancel flag stops run or the final
            // setImageBitmap. Unlike cancelLoad, the view reference stays.
            pendingTasks.remove(bitmapDownloaderTask);
            if (bitmapDownloaderTask.callback != null) {
                bitmapDownloaderTask.callback.onLoaded(false, null);
            }

            bitmapDownloaderTask.callback = null;
            bitmapDownloaderTask.cancel();
        }

        return true;
    }

    /**
     * Returns true on every path; a view with no pending task is left as is.
     */
    public static boolean cancelLoad(ImageView imageView) {
        BitmapTask bitmapDownloaderTask = findTask(imageView);
        if (bitmapDownloaderTask != null) {
            pendingTasks.remove(bitmapDownloaderTask);
            if (bitmapDownloaderTask.callback != null) {
                bitmapDownloaderTask.callback.onLoaded(false, null);
            }

            // Dropping the view reference and callback means a finished run cannot touch this view
            // or notify anyone.
            bitmapDownloaderTask.imageRef = null;
            bitmapDownloaderTask.callback = null;
            bitmapDownloaderTask.cancel();
        }

        return true;
    }

    /**
     * Matches by identity on the weak reference; a null view or a collected reference never
     * matches.
     */
    private static BitmapTask findTask(ImageView imageView) {
        BitmapTask task = null;
        if (imageView != null) {
            Iterator<BitmapTask> iterator = pendingTasks.iterator();

            while(iterator.hasNext()) {
                BitmapTask pendingTask = iterator.next();
                if (pendingTask.imageRef != null && pendingTask.imageRef.get() == imageView) {
                    task = pendingTask;
                    break;
                }
            }
        }

        return task;
    }

    /**
     * Returns the first pending task whose key equals folder, or null.
     */
    private static BitmapTask findTaskByUrl(String folder) {
        BitmapTask task = null;
        Iterator<BitmapTask> iterator = pendingTasks.iterator();

        while(iterator.hasNext()) {
            BitmapTask pendingTask = iterator.next();
            if (pendingTask.key.equals(folder)) {
                task = pendingTask;
                break;
            }
        }

        return task;
    }

    /**
     * Fetches url and, for HTTP, writes the body to the cache file named by folder before decoding
     * it; every failure returns null.
     */
    private Bitmap downloadBitmap(String url, String folder) {
        Bitmap bitmap;
        if (!url.startsWith("file://")) {
            try {
                HttpClient client = new DefaultHttpClient();
                // Redirects are followed so a moved image still arrives with status 200.
                HttpClientParams.setRedirecting(client.getParams(), true);
                HttpGet getRequest = new HttpGet(url);

                try {
                    HttpResponse response = client.execute(getRequest);
                    int status = response.getStatusLine().getStatusCode();
                    // Any status other than 200 sends a DOWNLOAD_IMAGE_FAIL broadcast carrying the
                    // status in FAIL_CODE and returns null.
                    if (status != 200) {
                        new StringBuilder("Error ").append(status).append(" while retrieving bitmap from ").append(url);
                        Intent intent = new Intent("com.dalvinor.momentslibrary.utils.DOWNLOAD_IMAGE_FAIL");
                        Bundle bundle = new Bundle();
                        bundle.putInt("FAIL_CODE", status);
                        intent.putExtras(bundle);
                        this.context.sendBroadcast(intent);
                        return null;
                    }

                    // Only the first Content-Type header is checked; for example "text/html;
                    // charset=utf-8" is rejected, and a response without the header is accepted.
                    Header[] values = response.getHeaders("Content-Type");
                    boolean acceptable = true;
                    if (values.length > 0) {
                        String contentType = values[0].getValue().toLowerCase();
                        acceptable = !contentType.contains("xml") && !contentType.contains("html") && !contentType.contains("text");
                    }

                    if (!acceptable) {
                        return null;
                    }

                    // A response with no entity falls through to the null result below.
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        InputStream instream = null;

                        try {
                            instream = entity.getContent();
                            ContextHolder contextHolder = ContextHolder.getInstance();
                            // The body is streamed into the cache file named by folder and then
                            // decoded back from that file. A write error yields null without
                            // decoding.
                            File fcache = new File(contextHolder.getCachePath(folder, false));
                            try {
                                fcache.createNewFile();
                                ContextHolder.copyStream(instream, new FileOutputStream(fcache), null);
                            } catch (FileNotFoundException e) {
                                Logger2.init();
                                return null;
                            } catch (IOException e) {
                                new StringBuilder().append(e.toString()).append(" ").append(fcache.getAbsolutePath());
                                Logger2.init();
                                return null;
                            }

                            bitmap = ContextHolder.getInstance().readBitmap(folder, false);
                        } finally {
                            // Runs on the early-return paths too, so the stream is closed and the
                            // entity consumed even when the file write fails.
                            if (instream != null) {
                                instream.close();
                            }

                            entity.consumeContent();
                        }

                        return bitmap;
                    }
                } catch (IOException e) {
                    // Aborting releases the connection; control then falls out of the try and the
                    // method returns null.
                    getRequest.abort();
                } catch (IllegalStateException e) {
                    getRequest.abort();
                } catch (Exception e) {
                    getRequest.abort();
                } finally {
                    if (client instanceof AndroidHttpClient) {
                        ((AndroidHttpClient)client).close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            bitmap = null;
        } else {
            bitmap = BitmapFactory.decodeFile(url.substring(7));
        }

        return bitmap;
    }

    /**
     * Caches are emptied only on an actual change, so setting the same mode keeps them.
     */
    public final void setLoadMode(LoadMode newMode) {
        if (this.loadMode != newMode) {
            this.loadMode = newMode;
            this.clearCaches();
        }

    }

    /**
     * With a zero width or height the URL itself is the key; otherwise it is an MD5 of the
     * parameters. Example: "a.jpg", 100, 200, false, FIT_XY, 0 hashes "a.jpg_100_200_false_0", and
     * other scale types add the enum ordinal before round.
     */
    private static String getCacheKey(String url, int width, int height, boolean isCircle, ImageView.ScaleType scaleType, int round) {
        if (width != 0 && height != 0) {
            if (scaleType == ImageView.ScaleType.FIT_XY) {
                url = Md5Util.md5(String.format("%s_%d_%d_%b_%d", url, width, height, isCircle, round));
            } else {
                url = Md5Util.md5(String.format("%s_%d_%d_%b_%d_%d", url, width, height, isCircle, scaleType.ordinal(), round));
            }
        }

        return url;
    }

    /**
     * A null bitmap is ignored; memory writes lock memoryCache, which may evict into softCache,
     * and storage writes pass overwrite and useFolder to ContextHolder.
     */
    public final void cacheBitmap(String url, Bitmap bitmap, boolean putInMemory, boolean putInStorage, boolean overwrite, boolean useFolder) {
        if (bitmap != null) {
            if (putInMemory) {
                synchronized(this.memoryCache) {
                    this.memoryCache.put(url, bitmap);
                    Logger2.flush();
                }
            }

            if (putInStorage) {
                ContextHolder.getInstance().writeBitmap(bitmap, url, overwrite, useFolder);
            }
        }

    }

    /**
     * Returns the bitmap sized for size, preferring a cached scaled copy under the sized key. On a
     * miss it scales origin or, when force is false, the cached unscaled bitmap, and stores the
     * result under the sized key in memory and storage.
     */
    public final Bitmap processBitmap(String url, ImageSize size, Bitmap origin, boolean force) {
        Bitmap bitmap = null;
        int w = size.getWidth();
        int h = size.getHeight();
        boolean isCircle = size.isCircle();
        int round = size.getRound();
        String cacheKey = getCacheKey(url, w, h, isCircle, size.getScaleType(), round);
        bitmap = this.getCachedBitmap(cacheKey, false, force, true);
        // With force true and no origin only the sized key is tried, and getCachedBitmap skips
        // disk for it, so a miss returns null.
        if (bitmap == null && (origin != null || !force)) {
            if (origin != null) {
                bitmap = origin;
            } else {
                bitmap = this.getCachedBitmap(url, true, force, false);
            }

            // Scaling needs both target dimensions; a view that resolved to 0x0 gets the bitmap
            // unchanged and nothing new is cached.
            if (bitmap != null && w > 0 && h > 0) {
                ImageView.ScaleType scaleType = size.getScaleType();
                if (scaleType == ImageView.ScaleType.FIT_XY) {
                    int bmpWidth = bitmap.getWidth();
                    int bmpHeight = bitmap.getHeight();
                    Matrix matrix = new Matrix();
                    // FIT_XY stretches each axis independently; a 200x100 bitmap for a 100x100
                    // target gets scales 0.5 and 1.0.
                    float scaleWidth = (float)w / (float)bmpWidth;
                    float scaleHeight = (float)h / (float)bmpHeight;
                    matrix.postScale(scaleWidth, scaleHeight);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
                } else {
                    bitmap = BitmapUtils.scaleBitmap(bitmap, w, h);
                }

                if (isCircle) {
                    // Rounding uses the already scaled dimensions, so it applies to the final
                    // target size.
                    bitmap = BitmapUtils.createRoundedBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), round);
                }

                if (bitmap != null) {
                    // Stored with overwrite so a rescale replaces an older file under the same
                    // sized key.
                    this.cacheBitmap(getCacheKey(url, w, h, isCircle, scaleType, round), bitmap, true, true, true, true);
                }
            }
        }

        return bitmap;
    }

    /**
     * Same key resolution and lookup as the start of display, without touching the view.
     */
    private Bitmap loadBitmap(String urlPath, String urlFolder, ImageView imageView, boolean useCache) {
        String resolvedUrl;
        if (urlFolder != null && urlFolder.length() > 0) {
            resolvedUrl = urlFolder;
        } else {
            resolvedUrl = urlPath;
        }

        return this.processBitmap(resolvedUrl, (new ImageSize(imageView)).resolve(), (Bitmap)null, useCache);
    }

    /**
     * Same scaling, rounding and caching as the body of processBitmap, applied to an already
     * obtained bitmap.
     */
    private Bitmap scaleAndCache(String url, int w, int h, boolean isCircle, ImageView.ScaleType scaleType, int round, Bitmap bitmap) {
        Bitmap result;
        if (scaleType == ImageView.ScaleType.FIT_XY) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix matrix = new Matrix();
            float scaleWidth = (float)w / (float)width;
            float scaleHeight = (float)h / (float)height;
            matrix.postScale(scaleWidth, scaleHeight);
            result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        } else {
            result = BitmapUtils.scaleBitmap(bitmap, w, h);
        }

        if (isCircle) {
            result = BitmapUtils.createRoundedBitmap(result, result.getWidth(), result.getHeight(), round);
        }

        if (result != null) {
            this.cacheBitmap(getCacheKey(url, w, h, isCircle, scaleType, round), result, true, true, true, true);
        }

        return result;
    }

    /**
     * Lookup order is memoryCache, then softCache, then disk. The soft cache is read only on a
     * memory miss. Disk is read only when nothing was found and forceFullSize is false. A decoded
     * bitmap with a zero dimension counts as a miss.
     */
    private Bitmap getCachedBitmap(String cacheKey, boolean needPut2Cache, boolean forceFullSize, boolean cacheOnlyInMemory) {
        // Memory access is locked because workers and the main thread share memoryCache.
        Bitmap bitmap = null;
        synchronized(this.memoryCache) {
            bitmap = this.memoryCache.get(cacheKey);
            if (bitmap != null) {
                // re-insert to mark as most recently used
                this.memoryCache.remove(cacheKey);
                this.memoryCache.put(cacheKey, bitmap);
                Logger2.flush();
            } else {
                bitmap = null;
            }
        }

        // Read outside the lock; softCache is a ConcurrentHashMap and needs none.
        SoftReference<Bitmap> softReference = softCache.get(cacheKey);
        if (bitmap == null && softReference != null) {
            Bitmap softBitmap = softReference.get();
            if (softBitmap != null) {
                Logger2.flush();
                bitmap = softBitmap;
            } else {
                Logger2.flush();
                // A cleared reference is removed so later lookups do not keep finding it.
                softCache.remove(cacheKey);
            }
        }

        if (bitmap == null && !forceFullSize) {
            // cacheOnlyInMemory is passed through to ContextHolder unchanged; processBitmap sets
            // it true only for the sized key.
            bitmap = ContextHolder.getInstance().readBitmap(cacheKey, cacheOnlyInMemory);

            if (bitmap != null && (bitmap.getHeight() == 0 || bitmap.getWidth() == 0)) {
                bitmap = null;
            }

            // A disk hit is promoted to memory only when needPut2Cache is false, which
            // processBitmap passes for the sized key.
            if (bitmap != null && !needPut2Cache) {
                synchronized(this.memoryCache) {
                    this.memoryCache.put(cacheKey, bitmap);
                }
            }
        }

        return bitmap;
    }

    private void clearCaches() {
        synchronized(this.memoryCache) {
            this.memoryCache.clear();
        }
        softCache.clear();
    }

    /**
     * CORRECT also shows a placeholder drawable while loading, and NO_ASYNC_TASK loads
     * synchronously on the caller's thread.
     */
    public static enum LoadMode {
        NO_ASYNC_TASK,
        NO_DOWNLOADED_DRAWABLE,
        CORRECT;
    }

    /**
     * onLoaded receives false with a null bitmap on cancellation or failure and true with the
     * bitmap on success; task results arrive on mainHandler's thread.
     */
    public interface LoadCallback {
        void onLoaded(boolean ok, Bitmap bmp);
        Bitmap getBitmap();
    }

    /**
     * A solid black placeholder set on the view in CORRECT mode, holding only a weak reference to
     * its task.
     */
    static final class AsyncDrawable extends ColorDrawable {
        private final WeakReference<BitmapTask> taskRef;

        public AsyncDrawable(BitmapTask bitmapDownloaderTask) {
            super(Color.BLACK);
            this.taskRef = new WeakReference<>(bitmapDownloaderTask);
        }
    }

    /**
     * Target size, scale type and rounding for one view; fields stay at their defaults until
     * resolve runs.
     */
    private final class ImageSize {
        int width;
        int height;
        boolean circle;
        int round;
        ImageView.ScaleType scaleType;
        private ImageView imageView;

        private ImageView.ScaleType getScaleType() {
            return this.scaleType;
        }

        public ImageSize(ImageView imageView){
            this.imageView = imageView;
        }

        private int getWidth() {
            return this.width;
        }

        private int getHeight() {
            return this.height;
        }

        private boolean isCircle() {
            return this.circle;
        }

        private int getRound() {
            return round;
        }

        /**
         * Resets every field first so a second resolve on the same object starts clean.
         */
        public final ImageSize resolve() {
            this.width = 0;
            this.height = 0;
            this.circle = false;
            this.round = 0;
            this.scaleType = ImageView.ScaleType.FIT_XY;
            if (imageView != null) {
                // Circle views keep the FIT_XY default, so their keys omit the scale type ordinal.
                if(imageView instanceof BaseCircleImageView) {
                    this.circle = ((BaseCircleImageView)imageView).showCircle;
                    this.round = ((BaseCircleImageView)imageView).getRound();
                }else{
                    this.scaleType = imageView.getScaleType();
                }
                // Layout params win when both are positive; MATCH_PARENT and WRAP_CONTENT are
                // negative, so such views fall back to their measured size, which is 0 before
                // layout.
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                if (params != null){
                    this.width = params.width;
                    this.height = params.height;
                }
                if (width <= 0 || height <= 0){
                    this.width = imageView.getWidth();
                    this.height = imageView.getHeight();
                }
            }

            // Example: at density 4.0 a 400x400 view targets 300x300, limiting bitmap memory on
            // very dense screens.
            float density = ImageLoader.this.context.getResources().getDisplayMetrics().density;
            // cap the target size at 3x density
            if (density > 3.0F) {
                this.width = (int) (this.width / density * 3.0F);
                this.height = (int) (this.height / density * 3.0F);
            }
            return this;
        }
    }

    /**
     * One background load for a key, bound weakly to a view so a discarded view can still be
     * collected.
     */
    final class BitmapTask implements Runnable {
        LoadCallback callback;
        WeakReference<ImageView> imageRef;
        private String url;
        String key;
        private Boolean useCache;
        private boolean downloaded = false;
        /**
         * Random per-download suffix so concurrent downloads of the same key write to different
         * temp files.
         */
        String tempSuffix = null;
        private boolean cancelled = false;
        private ImageSize size;

        private boolean isCancelled(){
            return this.cancelled;
        }

        private void cancel() {
            this.cancelled = true;
        }

        public BitmapTask(ImageView imageView, String imgPath, String urlFolder, boolean useCache) {
            this.url = imgPath;
            // Same rule as display: urlFolder when non-empty, otherwise the image path.
            this.key = urlFolder == null ? imgPath : (urlFolder.length() <= 0 ? imgPath : urlFolder);
            this.useCache = useCache;
            if (imageView != null) {
                this.imageRef = new WeakReference<>(imageView);
                this.size = (new ImageSize(imageView)).resolve();
            } else {
                this.imageRef = null;
                this.size = null;
            }

        }

        /**
         * A task cancelled before it starts only posts null; otherwise it tries the sized disk
         * file, then the unsized file for key, then a download, scales the result and posts it.
         */
        public final void run() {
            Bitmap bitmap = null;
            if (this.cancelled) {
                this.postResult((Bitmap)null);
            } else {
                if (this.useCache) {
                    // A sized disk hit goes to memory only, since it is already on storage, and is
                    // posted straight away without rescaling.
                    if (this.size != null && this.size.width > 0) {
                        String cacheKey = ImageLoader.getCacheKey(this.key, this.size.width, this.size.height, this.size.circle, this.size.scaleType, this.size.round);
                        bitmap = ContextHolder.getInstance().readBitmap(cacheKey, true);
                        if (bitmap != null) {
                            ImageLoader.this.cacheBitmap(cacheKey, bitmap, true, false, true, true);
                            this.postResult(bitmap);
                            return;
                        }
                    } else {
                        bitmap = ContextHolder.getInstance().readBitmap(this.key, false);
                    }
                }

                if (bitmap != null && (bitmap.getHeight() == 0 || bitmap.getWidth() == 0)) {
                    bitmap = null;
                }

                // Reads the unsized file again, covering the useCache false case and a sized miss.
                if (bitmap == null) {
                    bitmap = ContextHolder.getInstance().readBitmap(this.key, false);
                }

                if (bitmap != null && (bitmap.getHeight() == 0 || bitmap.getWidth() == 0)) {
                    bitmap = null;
                }

                if (bitmap == null) {
                    // download into a temporary file, renamed once the load has finished
                    this.tempSuffix = Md5Util.md5(UUID.randomUUID().toString());
                    if (this.callback != null) {
                        bitmap = null;
                    }

                    if (bitmap != null && (bitmap.getHeight() == 0 || bitmap.getWidth() == 0)) {
                        bitmap = null;
                    }

                    if (bitmap == null) {
                        bitmap = ImageLoader.this.downloadBitmap(this.url, this.key + this.tempSuffix);
                    }

                    // Decides in postResult whether the temp file is kept as the key's cache file.
                    this.downloaded = bitmap != null;
                    (new StringBuilder("downloadBitmap ")).append(this.url);
                    Logger2.flush();
                }

                if (bitmap != null && this.size != null) {
                    // force false lets processBitmap prefer an existing sized copy over the fresh
                    // bitmap; it also caches the scaled result.
                    bitmap = ImageLoader.this.processBitmap(this.key, this.size, bitmap, false);
                }

                this.postResult(bitmap);
            }
        }

        /**
         * Everything below runs on mainHandler's thread, so the view is updated there and the list
         * removal happens on that thread.
         */
        private void postResult(final Bitmap result) {
            ImageLoader.this.mainHandler.post(new Runnable() {
                public void run() {
                    // Removal comes first so a later display for the same key starts a fresh task
                    // instead of adopting this finished one.
                    ImageLoader.pendingTasks.remove(BitmapTask.this);
                    File downCache;
                    // Only downloads set the suffix; a decoded download becomes the key's cache
                    // file and a failed one is discarded.
                    if (BitmapTask.this.tempSuffix != null) {
                        downCache = new File(ContextHolder.getInstance().getCachePath(BitmapTask.this.key + BitmapTask.this.tempSuffix, false));
                        if (downCache.exists()) {
                            if (BitmapTask.this.downloaded) {
                                downCache.renameTo(new File(ContextHolder.getInstance().getCachePath(BitmapTask.this.key, false)));
                            } else {
                                downCache.delete();
                            }
                        }
                    }

                    // Cancelled tasks have already had their callback cleared, so only live tasks
                    // report here.
                    if (BitmapTask.this.callback != null) {
                        BitmapTask.this.callback.onLoaded(result != null, result);
                    }

                    // The view is set only for a live task with a non-empty bitmap whose view has
                    // not been collected or detached by cancelLoad.
                    if (!BitmapTask.this.cancelled && result != null && result.getHeight() != 0 && result.getWidth() != 0) {
                        if (BitmapTask.this.imageRef != null) {
                            ImageView imageView = BitmapTask.this.imageRef.get();
                            if (imageView != null) {
                                imageView.setImageBitmap(result);
                            }
                        }
                    }

                }
            });
        }
    }

}
