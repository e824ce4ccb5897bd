package com.dalvinor.momentslibrary.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads media files into the cache, one running task per key; listeners that join a running
 * task hear its outcome too. Listeners are called on the main thread.
 */
public final class AppContextHolder {
    private static AppContextHolder instance;
    public Context context;
    public final Map<String, DownloadTask> tasks = new HashMap<>();

    public static synchronized AppContextHolder getInstance() {
        if (instance == null) {
            instance = new AppContextHolder();
        }
        return instance;
    }

    public enum DownloadType {
        VIDEO
    }

    public interface DownloadListener {
        /** The url to fetch, asked once when the task starts. */
        String getUrl();

        void onComplete();

        boolean onFailed();

        /** Percent done, 0 to 100. */
        void onProgress(long progress);
    }

    static File getFile(String fileName, DownloadType type) {
        return new File(ContextHolder.getInstance().getCachePath(fileName));
    }

    public static boolean isDownloaded(String fileName, DownloadType type) {
        return getFile(fileName, type).exists();
    }

    /**
     * Fetches into a temp file that is renamed to the cache name once complete, then drops itself
     * from tasks.
     */
    public static final class DownloadTask extends Thread {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final List<DownloadListener> listeners = new ArrayList<>();
        private String key;
        private String file;
        private String fileName;
        private DownloadType type;
        private String url;

        public DownloadTask(byte unused) {
        }

        public static void setKey(DownloadTask task, String key) {
            task.key = key;
        }

        public static void setFile(DownloadTask task, String file) {
            task.file = file;
        }

        public static void setFileName(DownloadTask task, String fileName) {
            task.fileName = fileName;
        }

        public static void setType(DownloadTask task, DownloadType type) {
            task.type = type;
        }

        public static List<DownloadListener> getListeners(DownloadTask task) {
            return task.listeners;
        }

        /** Asks the first listener for the url here, on the caller's thread. */
        @Override
        public synchronized void start() {
            url = listeners.get(0).getUrl();
            super.start();
        }

        @Override
        public void run() {
            File target = getFile(fileName, type);
            File temp = new File(target.getPath() + ".part");
            boolean ok = false;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                if (connection.getResponseCode() == 200) {
                    long total = connection.getContentLength();
                    long done = 0;
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (total > 0) {
                                post(-1, done * 100 / total);
                            }
                        }
                    }
                    ok = temp.renameTo(target);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (!ok) {
                temp.delete();
            }
            post(ok ? 1 : 0, 0);
        }

        /** outcome -1 reports progress, 1 completion, 0 failure. */
        private void post(final int outcome, final long progress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (outcome >= 0) {
                        getInstance().tasks.remove(key);
                    }
                    for (DownloadListener listener : new ArrayList<>(listeners)) {
                        if (outcome < 0) {
                            listener.onProgress(progress);
                        } else if (outcome == 1) {
                            listener.onComplete();
                        } else {
                            listener.onFailed();
                        }
                    }
                }
            });
        }
    }
}
