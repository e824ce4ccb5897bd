package com.beltatra.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

/**
 * Downloads voice, video and received files from the URL that the listener gives into
 * AppStorage, reporting progress in percent. A failed attempt asks the listener whether to give
 * up, and is tried again otherwise. A reply other than 200 is broadcast as DOWNLOAD_FILE_FAIL
 * with the status in FAIL_CODE.
 */
public final class Downloader {
    public static final String DOWNLOAD_FILE_FAIL = "com.beltatra.utils.DOWNLOAD_FILE_FAIL";
    public static final String DOWNLOAD_FILE_FAIL_CODE = "FAIL_CODE";

    private static final Downloader instance = new Downloader();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public Context context;

    /**
     * Running downloads, under the id followed by the local name (the id alone when the file is
     * named by its id).
     */
    public final ConcurrentHashMap<String, Startable> tasks = new ConcurrentHashMap<String, Startable>();

    public enum DownloadType {
        VOICE, VIDEO, FILE
    }

    /**
     * Callbacks run on the main thread.
     */
    public static abstract class DownloadListener {
        public abstract String getUrl();

        public void onStarted() {
        }

        public void onProgress(long percent) {
        }

        public abstract void onSuccess();

        /**
         * failures counts the failed attempts so far; true gives up, false tries again.
         */
        public abstract boolean onFailure(int failures);
    }

    public static Downloader getInstance() {
        return instance;
    }

    public static File getDownloadFile(String name, DownloadType type) {
        AppStorage storage = AppStorage.getInstance();
        switch (type) {
            case VOICE:
                return storage.getVoiceFile(name);
            case VIDEO:
                return storage.getVideoFile(name);
            default:
                return storage.getReceiveFile(name);
        }
    }

    public static boolean isDownloaded(String name, DownloadType type) {
        return getDownloadFile(name, type).exists();
    }

    public void download(String id, DownloadType type, DownloadListener listener) {
        start(id, id, type, listener);
    }

    /**
     * Saves the file of this id under name.
     */
    public void download(String id, String name, DownloadType type, DownloadListener listener) {
        start(id + name, name, type, listener);
    }

    private void start(String key, String name, DownloadType type, DownloadListener listener) {
        if (tasks.containsKey(key)) {
            return;
        }
        // The URL is asked for on the calling thread, as listeners may touch their views there.
        Startable task = new Startable(key, listener.getUrl(), getDownloadFile(name, type), listener);
        tasks.put(key, task);
        task.start();
    }

    public static final class Startable extends Thread {
        final String key;
        final String url;
        final File target;
        final DownloadListener listener;
        volatile boolean released;

        Startable(String key, String url, File target, DownloadListener listener) {
            this.key = key;
            this.url = url;
            this.target = target;
            this.listener = listener;
        }

        /**
         * Stops the task; it reports nothing more.
         */
        public static void release(Startable task) {
            task.released = true;
        }

        @Override
        public void run() {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onStarted();
                }
            });
            try {
                for (int failures = 1; !released; failures++) {
                    if (fetch()) {
                        instance.tasks.remove(key, this);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                        return;
                    }
                    final int count = failures;
                    FutureTask<Boolean> giveUp = new FutureTask<Boolean>(new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            return released || listener.onFailure(count);
                        }
                    });
                    handler.post(giveUp);
                    if (giveUp.get()) {
                        break;
                    }
                }
            } catch (Exception e) {
                Logger2.logError("Downloader", e.toString());
            }
            instance.tasks.remove(key, this);
        }

        private void post(Runnable runnable) {
            if (!released) {
                handler.post(runnable);
            }
        }

        private boolean fetch() {
            File temp = new File(target.getPath() + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                int status = connection.getResponseCode();
                if (status != 200) {
                    Intent intent = new Intent(DOWNLOAD_FILE_FAIL);
                    intent.putExtra(DOWNLOAD_FILE_FAIL_CODE, status);
                    instance.context.sendBroadcast(intent);
                    return false;
                }
                final long length = connection.getContentLength();
                final int[] reported = {-1};
                AppStorage.copyStream(connection.getInputStream(), new FileOutputStream(temp), new AppStorage.CopyListener() {
                    @Override
                    public boolean onCopied(long copied) {
                        final int percent = length > 0 ? (int) (copied * 100 / length) : 0;
                        if (percent != reported[0]) {
                            reported[0] = percent;
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress(percent);
                                }
                            });
                        }
                        return !released;
                    }
                });
                return !released && temp.renameTo(target);
            } catch (IOException e) {
                Logger2.logError("Downloader", e.toString());
                return false;
            } finally {
                temp.delete();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
