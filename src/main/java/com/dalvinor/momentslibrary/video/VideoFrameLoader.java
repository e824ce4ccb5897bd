/*
 * Decodes a video into numbered JPEG frames in a per-video cache folder, then plays them back by
 * drawing each frame onto a TextureView. A DecodeThread grabs frames with FFmpegFrameGrabber, or
 * samples them with MediaMetadataRetriever after an error, and reports progress, abort and
 * completion to a Handler. On completion a decode.txt file is written, so a later load of the same
 * path can read it and skip decoding. One static CacheCleaner thread runs while any loader is
 * playing and advances each playing loader about every 83 ms. Frame bytes pass through a shared 20
 * MB LruCache, and the bitmap goes back to the Handler for drawing. Callers construct a loader,
 * call load to bind views and a path, then call prepare to decode or to start playback.
 */
package com.dalvinor.momentslibrary.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.FrameGrabber;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_imgproc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its fields are touched by the creating thread's handler, by DecodeThread and by CacheCleaner,
 * and the only lock is the one on instances.
 */
public final class VideoFrameLoader {

    /**
     * Holds every constructed loader weakly, so dropped loaders can be collected. Each static
     * sweep clones the list under its lock and removes references whose loader is gone.
     */
    private static ArrayList<WeakReference<VideoFrameLoader>> instances = new ArrayList<>();

    /**
     * Shared by all loaders. It maps "videoPath_frameIndex" to encoded JPEG bytes and is capped at
     * 20 * 1024 * 1024 = 20971520 bytes.
     */
    private static LruCache<String, byte[]> imageCache = new LruCache<String, byte[]>(20 * 1024 * 1024) {

        @Override
        protected int sizeOf(String key, byte[] value) {
            // Counting bytes rather than entries makes the cap a limit on total payload size.
            return value.length;
        }
    };

    /**
     * Set by touchAll. While it is less than 200 ms old, CacheCleaner advances no loader's frame.
     * Zero means no touch has been recorded.
     */
    private static long lastAccessNanos = 0L;
    /**
     * Number of loaders whose playing flag is set. CacheCleaner runs only while this is above
     * zero.
     */
    private static AtomicInteger activeCount = new AtomicInteger(0);
    private static CacheCleaner cleanerThread = null;
    /**
     * Static, so the FFmpeg warm-up thread in loadMetadata starts at most once per process.
     */
    private static boolean warmupStarted = false;
    /**
     * Receives progress, the enabled check, frame post-processing and state callbacks. It may be
     * null, and every use checks for that.
     */
    public FrameProcessor listener;
    private Context context;
    private String videoPath;
    private String key;
    private boolean playing;
    private TextureView textureView;
    private Bitmap currentBitmap;
    private ImageView imageView;
    /**
     * Index into frameFiles of the next frame showNextFrame will draw. It wraps back to 0 after
     * the last file.
     */
    private int currentFrame;
    private DecodeThread decodeThread;
    private String cacheDir;
    /**
     * Both counts come either from decode.txt or from DecodeThread messages.
     */
    private int frameDecoded;
    private int frameCount;
    private List<String> frameFiles;
    private boolean ready;
    private boolean preparing;
    private boolean decodeThreadStarted;
    /**
     * When non-zero, showNextFrame holds the current frame until 500 ms have passed since this
     * time.
     */
    private long lastTouchMillis;
    /**
     * Runs on the looper of the thread that built the loader. The message codes are 1 for
     * progress, 2 to draw a bitmap, 3 when a decode is aborted and 4 when a decode finishes.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // 加载进程
            if (msg.what == 1 && videoPath.equals(msg.obj)) {
                frameCount = msg.arg1;
                frameDecoded = msg.arg2;
                if (listener != null) {
                    // For example, arg1 = 240 and arg2 = 60 give 0.25. A zero total gives NaN or
                    // infinity through float division rather than throwing.
                    float progress = (float) frameDecoded / (float) frameCount;
                    listener.onProgress(progress);
                }
            }

            // 更新图片
            if (msg.what == 2) {
                // Frames queued before a reset are dropped once ready has been cleared.
                if (!ready) return;
                currentBitmap = (Bitmap) msg.obj;
                textureView.setVisibility(View.VISIBLE);
                if (textureView.isAvailable()) {
                    Canvas canvas = textureView.lockCanvas();
                    if (canvas != null) {
                        // Scales the whole bitmap to the view's full size, stretching it if the
                        // aspect ratios differ.
                        canvas.drawBitmap(currentBitmap, new Rect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight()), new Rect(0, 0, textureView.getWidth(), textureView.getHeight()), null);
                        textureView.unlockCanvasAndPost(canvas);
                    }

                }
            }

            // The decode thread stopped early. Clearing these fields lets prepare start a new
            // thread.
            if (msg.what == 3) {
                decodeThreadStarted = false;
                decodeThread = null;
            }

            // 解码完成
            if (msg.what == 4) {
                decodeThreadStarted = false;
                // The thread fields are cleared before the path check, so a stale thread's finish
                // also frees the slot. Results for any other path are then dropped.
                decodeThread = null;
                if (!videoPath.equals(msg.getData().getString("video"))) return;
                frameCount = msg.arg1;
                frameDecoded = msg.arg2;
                frameFiles = (ArrayList<String>) msg.obj;
                preparing = false;
                // A decode counts as usable only if at least one file was saved. For example, a
                // total of 240 with zero saved files leaves ready false.
                ready = frameCount > 0 && frameFiles.size() > 0;
                if (ready) {
                    // Writing decode.txt lets a later load of this path into the same cache folder
                    // skip decoding.
                    saveMetadata();
                }
                if (listener != null) {
                    // Success is reported through onPause and an empty result through onResume.
                    if (ready) listener.onPause();
                    else listener.onResume();
                }

            }
        }
    };

    public VideoFrameLoader(Context context) {
        this.context = context;
        synchronized (instances) {
            // Registering here lets the static sweeps such as touchAll and markAllActive reach
            // this loader.
            instances.add(new WeakReference<>(this));
        }
    }

    /**
     * Does nothing if path equals the current videoPath. Otherwise it resets any other live loader
     * bound to the same path, then resets itself, binds the views and the folder
     * <cacheDir>/<baseName>, and reads any saved metadata. It never starts decoding; prepare does
     * that.
     */
    public final void load(TextureView textureView, ImageView imageView, String path, String key, String cacheDir) {
        if (videoPath == null || !videoPath.equals(path)) {
            ArrayList arrayList;
            synchronized (instances) {
                // Iterates a snapshot, so removals from instances inside the loop cannot disturb
                // the iteration.
                arrayList = (ArrayList) instances.clone();
            }
            for (int i = arrayList.size() - 1; i >= 0; i--) {
                WeakReference weakReference = (WeakReference) arrayList.get(i);
                if (weakReference == null) {
                    synchronized (instances) {
                        instances.remove(weakReference);
                    }
                } else {
                    VideoFrameLoader loader = (VideoFrameLoader) weakReference.get();
                    if (loader == null) {
                        synchronized (instances) {
                            instances.remove(weakReference);
                        }
                    } else if (loader.videoPath != null) {
                        if (loader.videoPath.equals(path)) {
                            loader.reset();
                        }
                    }
                }
            }
            reset();
            videoPath = path;
            this.key = key;
            // For example, path "/sdcard/a/clip.mp4" with cacheDir "/data/cache" gives
            // "/data/cache/clip".
            this.cacheDir = cacheDir + "/" + baseName(path);
            this.textureView = textureView;
            this.imageView = imageView;
            File file = new File(this.cacheDir);
            // A plain file at the folder path would make mkdirs fail, so it is deleted first.
            if (file.isFile()) {
                file.delete();
            }
            if (!file.exists()) {
                file.mkdirs();
            }
            // This sets ready from decode.txt when that file exists and parses.
            loadMetadata();
        }
    }


    private FrameProcessor getListener() {
        return listener;
    }


    private void setListener(FrameProcessor listener) {
        this.listener = listener;
    }

    private void reset() {
        // Runs before videoPath is reassigned, so it compares against the old path. A thread
        // started for that same path is not interrupted here. Once videoPath becomes "", that
        // thread's path check fails on its next pass, and it stops and sends message 3.
        if (decodeThreadStarted && decodeThread != null && !videoPath.equals(decodeThread.videoPath)) {
            decodeThread.interrupt();
        }

        ready = false;
        preparing = false;
        frameDecoded = 0;
        frameCount = 0;

        // An empty string rather than null keeps later videoPath.equals calls from throwing. It
        // still passes prepare's null check.
        videoPath = "";
        key = "";

        frameFiles = null;
        currentFrame = 0;

        // Takes this loader out of activeCount if it was playing.
        deactivate();
    }

    private static void noop() {
    }

    private static void evictAllFrames() {
        imageCache.evictAll();
    }

    private void markActive() {
        activate();
    }

    private void markInactive() {
        deactivate();
    }

    /**
     * Records the touch time so CacheCleaner pauses all playback for 200 ms. Each live loader
     * whose listener reports disabled is also stamped, which makes showNextFrame wait 500 ms.
     */
    public static void touchAll() {
        lastAccessNanos = System.nanoTime();
        ArrayList arrayList;
        synchronized (instances) {
            arrayList = (ArrayList) instances.clone();
        }
        for (int i = arrayList.size() - 1; i >= 0; i--) {
            WeakReference weakReference = (WeakReference) arrayList.get(i);
            if (weakReference == null) {
                synchronized (instances) {
                    instances.remove(weakReference);
                }
            } else {
                VideoFrameLoader loader = (VideoFrameLoader) weakReference.get();
                if (loader == null) {
                    synchronized (instances) {
                        instances.remove(weakReference);
                    }
                } else {
                    if (loader.listener != null) {
                        if (!loader.listener.isEnabled()) {
                            loader.lastTouchMillis = System.currentTimeMillis();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only removes registry entries whose loader has been collected.
     */
    public static void purgeDeadRefs() {
        ArrayList arrayList;
        synchronized (instances) {
            arrayList = (ArrayList) instances.clone();
        }
        for (int i = arrayList.size() - 1; i >= 0; i--) {
            WeakReference weakReference = (WeakReference) arrayList.get(i);
            if (weakReference == null) {
                synchronized (instances) {
                    instances.remove(weakReference);
                }
            } else {
                VideoFrameLoader loader = (VideoFrameLoader) weakReference.get();
                if (loader == null) {
                    synchronized (instances) {
                        instances.remove(weakReference);
                    }
                }
            }
        }
    }

    /**
     * Empties the shared cache if at least one live loader remains. Later calls in the loop find
     * it already empty.
     */
    public static void purgeAndEvict() {
        ArrayList arrayList;
        synchronized (instances) {
            arrayList = (ArrayList) instances.clone();
        }
        for (int i = arrayList.size() - 1; i >= 0; i--) {
            WeakReference weakReference = (WeakReference) arrayList.get(i);
            if (weakReference == null) {
                synchronized (instances) {
                    instances.remove(weakReference);
                }
            } else {
                VideoFrameLoader loader = (VideoFrameLoader) weakReference.get();
                if (loader == null) {
                    synchronized (instances) {
                        instances.remove(weakReference);
                    }
                } else {
                    imageCache.evictAll();
                }
            }
        }
    }

    /**
     * Calls activate on each live loader. Only loaders that are ready and not already playing
     * start.
     */
    public static void markAllActive() {
        ArrayList arrayList;
        synchronized (instances) {
            arrayList = (ArrayList) instances.clone();
        }
        for (int i = arrayList.size() - 1; i >= 0; i--) {
            WeakReference weakReference = (WeakReference) arrayList.get(i);
            if (weakReference == null) {
                synchronized (instances) {
                    instances.remove(weakReference);
                }
            } else {
                VideoFrameLoader loader = (VideoFrameLoader) weakReference.get();
                if (loader == null) {
                    synchronized (instances) {
                        instances.remove(weakReference);
                    }
                } else {
                    loader.activate();
                }
            }
        }
    }

    /**
     * Stops every live loader. When the count reaches zero, updateCleanerThread interrupts the
     * ticker.
     */
    public static void markAllInactive() {
        ArrayList arrayList;
        synchronized (instances) {
            arrayList = (ArrayList) instances.clone();
        }
        for (int i = arrayList.size() - 1; i >= 0; i--) {
            WeakReference weakReference = (WeakReference) arrayList.get(i);
            if (weakReference == null) {
                synchronized (instances) {
                    instances.remove(weakReference);
                }
            } else {
                VideoFrameLoader loader = (VideoFrameLoader) weakReference.get();
                if (loader == null) {
                    synchronized (instances) {
                        instances.remove(weakReference);
                    }
                } else {
                    loader.deactivate();
                }
            }
        }
    }

    /**
     * Zeroing activeCount before updateCleanerThread makes that call interrupt and drop the ticker
     * thread.
     */
    public static void releaseAll() {
        imageCache.evictAll();
        synchronized (instances) {
            instances.clear();
        }
        lastAccessNanos = 0L;
        activeCount.set(0);
        updateCleanerThread();
    }

    private static void cacheFrame(String key, byte[] data) {
        imageCache.put(key, data);
    }

    private static byte[] getCachedFrame(String key) {
        return imageCache.get(key);
    }

    /**
     * Starts the ticker when the count rises above zero and stops it at zero or below. It also
     * clamps a negative count back to 0.
     */
    private static void updateCleanerThread() {
        if (activeCount.get() <= 0) {
            if (cleanerThread != null) {
                cleanerThread.interrupt();
                cleanerThread = null;
            }
            activeCount.set(0);
        } else if (cleanerThread == null) {
            cleanerThread = new CacheCleaner();
            // The lowest priority, so frame ticks yield to the UI.
            cleanerThread.setPriority(Thread.MIN_PRIORITY);
            cleanerThread.start();
        }
    }

    /**
     * The playing flag guards the counter, so repeated calls decrement it only once.
     */
    private void deactivate() {
        if (playing) {
            playing = false;
            activeCount.decrementAndGet();
            updateCleanerThread();
        }
    }

    /**
     * Only ready loaders can start. Stamping lastTouchMillis makes showNextFrame hold the first
     * frame for 500 ms.
     */
    private void activate() {
        if (ready) {
            if (!playing) {
                playing = true;
                lastTouchMillis = System.currentTimeMillis();
                activeCount.incrementAndGet();
                updateCleanerThread();
            }
        }
    }

    private static byte[] readFileBytes(File file) throws IOException {
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        try {
            long length = randomAccessFile.length();
            // A length too big for an int is rejected rather than truncated. For example, 2^31
            // bytes casts to a negative int, so size != length.
            int size = (int) length;
            if (size != length) {
                throw new IOException("File size >= 2 GB");
            }
            byte[] data = new byte[size];
            randomAccessFile.readFully(data);
            return data;
        } finally {
            randomAccessFile.close();
        }
    }

    /**
     * Runs on the CacheCleaner thread. It reads and decodes the frame bytes there, then hands the
     * Bitmap to the handler as message 2 to draw.
     */
    private void showNextFrame() {
        try {
            if (!ready) {
                return;
            }
            if (listener != null) {
                if (!listener.isEnabled()) {
                    lastTouchMillis = System.currentTimeMillis();
                    return;
                }
            }
            // For example, a touch 300 ms ago gives 300 < 500, so the frame is held without
            // advancing currentFrame. The abs also covers a wall clock set backwards.
            if (lastTouchMillis > 0L && Math.abs(System.currentTimeMillis() - lastTouchMillis) < 500L) return;

            lastTouchMillis = 0L;
            // The key joins path and index, for example "/sdcard/clip.mp4_12". This keeps frames
            // of different videos apart in the shared cache.
            byte[] decoded = getCachedFrame(videoPath + "_" + currentFrame);
            if (decoded == null) {
                byte[] data = readFileBytes(new File(frameFiles.get(currentFrame)));
                cacheFrame(videoPath + "_" + currentFrame, data);
                decoded = data;
            }

            Bitmap bitmap = null;
            if (decoded != null) {
                bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
            }
            if (bitmap != null) {
                Message message = handler.obtainMessage(2, 0, 0, bitmap);
                handler.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing file, sets the index to 0. The increment below then
            // moves it to 1.
            currentFrame = 0;
        }
        currentFrame++;
        // After the last file, playback wraps to the first, so the clip loops.
        if (frameFiles == null || currentFrame >= frameFiles.size()) {
            currentFrame = 0;
        }
    }


    /**
     * If the loader is not ready and no decode is running, this starts a DecodeThread for the
     * current path. If it is ready and isReady's stricter check passes, it starts playback
     * instead. Calls made while a decode is running do nothing.
     */
    public final void prepare() {
        if (!ready) {
            if (!preparing) {
                if (videoPath != null) {
                    preparing = true;
                    // A previous thread is interrupted only if it was started for a different
                    // path.
                    if (decodeThreadStarted && decodeThread != null && !videoPath.equals(decodeThread.videoPath)) {
                        decodeThread.interrupt();
                    }
                    decodeThreadStarted = true;
                    decodeThread = new DecodeThread();
                    decodeThread.start();
                }
            }
        } else if (isReady()) {
            activate();
        }
    }

    /**
     * Stops playback and makes the next frame shown the first one.
     */
    private void rewind() {
        currentFrame = 0;
        deactivate();
    }


    public final boolean isReady() {
        // Stricter than ready alone, since it also needs frameDecoded above zero.
        return ready && frameCount > 0 && frameDecoded > 0 && frameFiles != null && frameFiles.size() > 0;
    }


    /**
     * Uses the same start logic as prepare, without the ready branch.
     */
    private void startDecodeThread() {
        if (!preparing) {
            if (videoPath != null) {
                preparing = true;
                if (decodeThreadStarted && decodeThread != null && !videoPath.equals(decodeThread.videoPath)) {
                    decodeThread.interrupt();
                }
                decodeThreadStarted = true;
                decodeThread = new DecodeThread();
                decodeThread.start();
            }
        }
    }

    private void loadMetadata() {
        // Any failure here, such as a missing file, bad JSON or a missing key, leaves ready false,
        // so prepare will decode.
        ready = false;
        try {
            JSONObject metadata = new JSONObject(readText(cacheDir + "/decode.txt"));
            frameCount = metadata.getInt("frameCount");
            frameDecoded = metadata.getInt("frameDecoded");
            frameFiles = new ArrayList<>(frameCount);
            JSONArray files = metadata.getJSONArray("files");
            for (int i = 0; i < files.length(); i++)
                frameFiles.add(files.getString(i));
            ready = frameCount > 0 && frameFiles.size() > 0;
        } catch (Exception e) {
            // no usable metadata yet; frames are decoded later
        }

        // Once per process, a minimum-priority thread waits 1 s, then opens and releases an
        // FFmpegFrameGrabber. It reads videoPath only when it runs, so a load made during the wait
        // changes which file is opened.
        if (!warmupStarted) {
            warmupStarted = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(VideoFrameLoader.this.videoPath);
                        grabber.start();
                        grabber.release();
                    } catch (FrameGrabber.Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Writes frameCount, frameDecoded and the list of JPEG paths as JSON, in the shape
     * loadMetadata reads back. Failures are only logged.
     */
    private void saveMetadata() {
        JSONObject metadata = new JSONObject();
        try {
            metadata.put("frameCount", frameCount);
            metadata.put("frameDecoded", frameDecoded);
            JSONArray files = new JSONArray();
            Iterator<String> it = frameFiles.iterator();
            while (it.hasNext()) {
                files.put(it.next());
            }
            metadata.put("files", files);
            writeText(cacheDir + "/decode.txt", metadata.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, "/a/b/clip.mp4" gives "clip", and "/a.d/clip" gives "clip" because the dot
     * comes before the slash. A name lacking either a slash or a dot is returned whole, so
     * "clip.mp4" stays "clip.mp4".
     */
    private static String baseName(String fileName) {
        String videoName = fileName;
        int ll = fileName.lastIndexOf("/");
        int dd = fileName.lastIndexOf(".");
        if (ll != -1 && dd != -1) {
            if (dd > ll) {
                videoName = fileName.substring(ll + 1, dd);
            } else {
                videoName = fileName.substring(ll + 1);
            }
        }
        return videoName;
    }

    /**
     * Appends ".txt" if it is missing, replaces any existing file and writes the text in the
     * platform default charset.
     */
    private static void writeText(String fileName, String content) throws Exception {
        if (!fileName.endsWith(".txt")) {
            fileName += ".txt";
        }
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream outputStream = new FileOutputStream(file);
        outputStream.write(content.getBytes());
        outputStream.close();
    }


    /**
     * Reads in 1 KB chunks and decodes with the default charset. A missing file throws, which
     * loadMetadata treats as no metadata.
     */
    private static String readText(String fileName) throws Exception {
        if (!fileName.endsWith(".txt")) {
            fileName += ".txt";
        }
        FileInputStream fileInStream = new FileInputStream(new File(fileName));
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = fileInStream.read(buffer)) != -1) {
            byteOutStream.write(buffer, 0, len);
        }
        fileInStream.close();
        byteOutStream.close();
        return byteOutStream.toString();
    }

    private void saveBitmap(Bitmap result, String fileName) {
        if (this.listener != null) {
            // The listener may replace the frame before it is written as a JPEG at quality 60.
            result = this.listener.processBitmap(result);
        }
        File file = new File(fileName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            result.compress(Bitmap.CompressFormat.JPEG, 60, out);
            try {
                out.flush();
                try {
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                try {
                    out.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    private static Bitmap toBitmap(opencv_core.IplImage iplImage) {
        // The temporary image is 8-bit with 4 channels, so its buffer matches ARGB_8888's byte
        // layout for copyPixelsFromBuffer. It is released once the pixels are copied.
        opencv_core.IplImage rgbIpl = opencv_core.IplImage.create(iplImage.width(), iplImage.height(), 8, 4);
        opencv_imgproc.cvCvtColor(iplImage, rgbIpl, opencv_imgproc.CV_BGR2RGBA);
        Bitmap bitmap = Bitmap.createBitmap(rgbIpl.width(), rgbIpl.height(), Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(rgbIpl.getByteBuffer());
        rgbIpl.release();
        return bitmap;
    }

    /**
     * Takes videoPath and cacheDir when it is built, so its output stays tied to the video it was
     * started for.
     */
    private final class DecodeThread extends Thread {
        public final String videoPath;
        final String outputDir;
        /**
         * Sent to the handler in message 4, where it becomes frameFiles.
         */
        final ArrayList<String> savedFiles;
        int framesDone;
        int frameTotal;

        private DecodeThread() {
            this.videoPath = VideoFrameLoader.this.videoPath;
            this.outputDir = cacheDir;
            this.savedFiles = new ArrayList<>(100);
        }

        @Override
        public final void run() {
            long duration;
            boolean error = false;
            this.framesDone = 0;
            try {
                this.framesDone = 0;
                FFmpegFrameGrabber videoSource = new FFmpegFrameGrabber(this.videoPath);
                try {
                    videoSource.start();
                    // The loop runs this many grabs, whatever the stream actually holds.
                    this.frameTotal = videoSource.getLengthInFrames();
                    int frameIndex = 0;
                    int savedCount = 0;
                    while (true) {
                        if (frameIndex >= this.frameTotal) {
                            break;
                        } else if (interrupted() || !this.videoPath.equals(VideoFrameLoader.this.videoPath)) {
                            VideoFrameLoader.this.handler.sendEmptyMessage(3);
                            return;
                        } else {
                            try {
                                opencv_core.IplImage iplImage = videoSource.grab();
                                // A null grab still counts toward frameIndex and framesDone, so
                                // framesDone can exceed the number of saved files.
                                if (iplImage != null) {
                                    String dim = iplImage.width() + "," + iplImage.height() + "," + iplImage.depth() + "," + iplImage.nChannels();
                                    // Files are named by savedCount, so the names stay contiguous
                                    // (0.jpg, 1.jpg, ...) even when a grab returns null.
                                    String filePath = this.outputDir + "/" + savedCount + ".jpg";
                                    Bitmap bitmap = VideoFrameLoader.this.toBitmap(iplImage);
                                    VideoFrameLoader.this.saveBitmap(bitmap, filePath);
                                    bitmap.recycle();
                                    this.savedFiles.add(filePath);
                                    savedCount++;
                                }
                                if (interrupted()) {
                                    VideoFrameLoader.this.handler.sendEmptyMessage(3);
                                    return;
                                }
                                this.framesDone++;
                                VideoFrameLoader.this.handler.sendMessage(VideoFrameLoader.this.handler.obtainMessage(1, this.frameTotal, this.framesDone, this.videoPath));
                                frameIndex++;
                            } catch (FrameGrabber.Exception e) {
                                e.printStackTrace();
                                error = true;
                                break;
                            }
                        }
                    }
                } finally {
                    videoSource.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = true;
            }
            if (error) {
                // fall back to sampling frames with MediaMetadataRetriever
                this.framesDone = 0;
                this.savedFiles.clear();
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(this.videoPath);
                        MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.parse(this.videoPath));
                        // getDuration is in milliseconds, and this converts it to microseconds for
                        // getFrameAtTime. For example, 10 s gives 10000000 µs, and 10000000 /
                        // 83333 gives 120 frames at 83333·k for k = 1..120.
                        duration = mediaPlayer.getDuration() * 1000L;
                        mediaPlayer.release();
                        this.frameTotal = (int) (duration / 83333);
                        long time = 83333;
                        int savedCount = 0;
                        while (time <= duration) {
                            if (interrupted() || !this.videoPath.equals(VideoFrameLoader.this.videoPath)) {
                                VideoFrameLoader.this.handler.sendEmptyMessage(3);
                                return;
                            }
                            // Takes the frame nearest the time rather than a key frame.
                            Bitmap bitmap = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST);
                            time += 83333;
                            // A null frame ends sampling early. The frames saved so far are still
                            // reported.
                            if (bitmap == null) {
                                break;
                            }
                            String filePath = this.outputDir + "/" + savedCount + ".jpg";
                            saveBitmap(bitmap, filePath);
                            bitmap.recycle();
                            savedCount++;
                            this.savedFiles.add(filePath);
                            this.framesDone++;
                            VideoFrameLoader.this.handler.sendMessage(VideoFrameLoader.this.handler.obtainMessage(1, this.frameTotal, this.framesDone, this.videoPath));
                            if (interrupted()) {
                                VideoFrameLoader.this.handler.sendEmptyMessage(3);
                                return;
                            }
                        }
                    } finally {
                        retriever.release();
                    }
                    // A finished fallback reports here and returns, so the shared report below
                    // runs only after the FFmpeg pass or a failed fallback.
                    Message message = VideoFrameLoader.this.handler.obtainMessage(4, this.frameTotal, this.framesDone, this.savedFiles);
                    Bundle data = new Bundle();
                    data.putString("video", this.videoPath);
                    message.setData(data);
                    VideoFrameLoader.this.handler.sendMessage(message);
                    return;
                } catch (Exception e) {
                    // The thread falls through to report whatever the fallback saved, possibly
                    // nothing, which leaves ready false in the handler.
                    e.printStackTrace();
                }
            }
            // An interrupt that arrives after the loops end still discards the results.
            if (interrupted()) {
                VideoFrameLoader.this.handler.sendEmptyMessage(3);
                return;
            }
            // The handler ignores this report if the loader has since moved to another path.
            Message message = VideoFrameLoader.this.handler.obtainMessage(4, this.frameTotal, this.framesDone, this.savedFiles);
            Bundle data = new Bundle();
            data.putString("video", this.videoPath);
            message.setData(data);
            VideoFrameLoader.this.handler.sendMessage(message);
        }
    }


    /**
     * A ticker aiming for one frame every 83 ms, about 12 per second, which matches the fallback's
     * sampling step. Each pass advances every playing loader unless touchAll ran within the last
     * 200 ms.
     */
    public static final class CacheCleaner extends Thread {
        @Override
        public final void run() {
            long sleepTime = 83;
            while (!interrupted()) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt during sleep ends the thread. updateCleanerThread relies on
                    // this to stop it.
                    return;
                }
                long startTime = System.nanoTime();
                ArrayList arrayList;
                synchronized (VideoFrameLoader.instances) {
                    arrayList = (ArrayList) VideoFrameLoader.instances.clone();
                }
                for (int i = arrayList.size() - 1; i >= 0; i--) {
                    WeakReference weakReference = (WeakReference) arrayList.get(i);
                    if (weakReference == null) {
                        synchronized (VideoFrameLoader.instances) {
                            VideoFrameLoader.instances.remove(weakReference);
                        }
                    } else {
                        VideoFrameLoader videoFrameLoader = (VideoFrameLoader) weakReference.get();
                        if (videoFrameLoader == null) {
                            synchronized (VideoFrameLoader.instances) {
                                VideoFrameLoader.instances.remove(weakReference);
                            }
                        } else if (videoFrameLoader.playing && (lastAccessNanos <= 0L || (System.nanoTime() - lastAccessNanos) / (1000 * 1000) >= 200L)) {
                            videoFrameLoader.showNextFrame();
                        }
                    }
                }
                // Subtracts the time the pass took. A 20 ms pass sleeps 63 ms, and any pass longer
                // than 33 ms is floored at 50 ms.
                sleepTime = 83 - ((System.nanoTime() - startTime) / (1000 * 1000));
                if (sleepTime < 50) {
                    sleepTime = 50;
                }
            }
        }
    }
}
