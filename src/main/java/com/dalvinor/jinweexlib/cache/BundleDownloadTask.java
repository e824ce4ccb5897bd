/*
 * Downloads one page bundle on a worker thread into a uniquely named temporary file next to the
 * cache entry's file, then passes the finishing steps to the cache's handler thread. On that
 * thread, under the cache's write lock, the temp file replaces the cached file, the entry's
 * expected version is written to its version file, and the callback receives a file URL. If any
 * step of the download fails, the callback instead gets the previously cached file if one exists,
 * or a failure call, also on the handler thread and under the same lock.
 */
package com.dalvinor.jinweexlib.cache;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

final class BundleDownloadTask implements Runnable {

    final PageCache.CacheEntry entry;
    final PageCache pageCache;
    final String url;
    final PageCache.Callback callback;

    BundleDownloadTask(PageCache pageCache, PageCache.CacheEntry entry, final String url, PageCache.Callback callback) {
        super();
        this.pageCache = pageCache;
        this.entry = entry;
        this.url = url;
        this.callback = callback;
    }

    public final void run() {
        try {
            // A random long suffix gives each download its own temp path, so two concurrent
            // downloads of the same entry never write the same file; only the locked rename
            // further down touches the real path.
            final String tempFilePath = entry.filePath + "." + (new Random()).nextLong();
            File tempFile = new File(tempFilePath);
            URL fetchUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) fetchUrl.openConnection();
            // Skips the HTTP response cache so a fresh body is fetched; connecting and reading
            // each time out after 10 seconds, and a timeout throws into the outer catch.
            conn.setUseCaches(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            InputStream input = conn.getInputStream();
            OutputStream output;
            try {
                tempFile.createNewFile();
                output = new FileOutputStream(tempFile);
            } catch (IOException e) {
                // If the temp file cannot be created or opened, the response stream and the
                // connection are released before rethrowing, because nothing else closes them.
                input.close();
                conn.disconnect();
                throw e;
            }
            try {
                byte[] buffer = new byte[1024];
                try {
                    int len;
                    while ((len = input.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                    }
                } finally {
                    input.close();
                    output.flush();
                    output.close();
                }
            } catch (IOException e) {
                // The partial temp file is removed so a truncated bundle is never renamed into
                // place.
                tempFile.delete();
                throw e;
            }

            // Run post processing on the handler's thread
            pageCache.handler.post(new Runnable() {
                public void run() {
                    // Holding the write lock keeps load() from checking this entry while the
                    // bundle and version files are being swapped.
                    pageCache.writeLock.lock();
                    try {
                        File file = new File(entry.filePath);
                        // File.renameTo behaves differently across platforms when the target
                        // exists, so the old bundle is deleted first.
                        if (file.exists()) {
                            file.delete();
                        }
                        if (!(new File(tempFilePath)).renameTo(file)) {
                            Log.e(getClass().getName(), "renameTo cache file fail");
                        }

                        // write version
                        File versionFile = new File(entry.versionPath);
                        FileOutputStream fos = null;
                        try {
                            // The version file receives the expected version built in buildEntry,
                            // and it is written after the rename so isUpToDate sees the new
                            // version together with the new file.
                            fos = new FileOutputStream(versionFile);
                            OutputStreamWriter outWriter = new OutputStreamWriter(fos);
                            outWriter.write(entry.version);
                            outWriter.close();
                        } catch (FileNotFoundException e) {
                            // do nothing
                        } catch (IOException e) {
                            Log.e(getClass().getName(), "write version file fail", e);
                            try {
                                fos.close();
                            } catch (IOException ignored) {
                            }
                        }

                        if (callback != null) {
                            callback.onSuccess("file://" + entry.filePath);
                        }
                    } finally {
                        pageCache.writeLock.unlock();
                    }
                }
            });
        } catch (Exception e) {
            // A bad URL, an HTTP error thrown by getInputStream, a timeout or a disk error all end
            // up here.
            e.printStackTrace();

            if (callback != null) {
                pageCache.handler.post(new Runnable() {
                    public void run() {
                        pageCache.writeLock.lock();
                        try {
                            // Check if there is local bundle
                            File file = new File(entry.filePath);
                            // An older cached copy, if present, is served as a fallback even
                            // though it may be out of date.
                            if (file.exists()) {
                                callback.onSuccess("file://" + entry.filePath);
                            } else {
                                callback.onFailure();
                            }
                        } finally {
                            pageCache.writeLock.unlock();
                        }
                    }
                });
            }
        }
    }
}
