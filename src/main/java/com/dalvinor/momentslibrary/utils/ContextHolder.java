package com.dalvinor.momentslibrary.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the application context and lays out the library's file cache: downloaded and published
 * files under the cache dir by key, scaled copies in its "scaled" folder, and new camera or temp
 * files beside them.
 */
public final class ContextHolder {
    private static ContextHolder instance;
    public Context context;

    public static synchronized ContextHolder getInstance() {
        if (instance == null) {
            instance = new ContextHolder();
        }
        return instance;
    }

    private File cacheDir(boolean scaled) {
        File dir = scaled ? new File(context.getCacheDir(), "scaled") : context.getCacheDir();
        dir.mkdirs();
        return dir;
    }

    public String getCachePath(String key, boolean scaled) {
        return new File(cacheDir(scaled), key).getPath();
    }

    public String getCachePath(String key) {
        return getCachePath(key, false);
    }

    public File getCacheFile(String name) {
        return new File(getCachePath(name, false));
    }

    public File getCachedFile(String hash) {
        return getCacheFile(hash);
    }

    public String resolveFile(String key, boolean scaled) {
        return getCachePath(key, scaled);
    }

    public boolean exists(String key) {
        return key != null && key.length() > 0 && getCacheFile(key).exists();
    }

    public File createFile(String stamp, String ext) {
        return new File(createFilePath(stamp, ext));
    }

    public String createFilePath(String stamp, String ext) {
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : cacheDir(false);
        return new File(dir, stamp + ext).getPath();
    }

    public File createTempFile(String stamp, String ext) {
        return createFile(stamp, ext);
    }

    public File createTempFile() {
        try {
            return File.createTempFile("tmp", null, cacheDir(false));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public File createTempImageFile() {
        try {
            return File.createTempFile("img", ".jpg", cacheDir(false));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null when the entry is missing or does not decode.
     */
    public Bitmap readBitmap(String key, boolean scaled) {
        File file = new File(getCachePath(key, scaled));
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public Bitmap getBitmap(String key, boolean scaled) {
        return readBitmap(key, scaled);
    }

    /**
     * Writes a PNG under the key; an existing entry stays unless overwrite is set.
     */
    public void writeBitmap(Bitmap bitmap, String key, boolean overwrite, boolean scaled) {
        File file = new File(getCachePath(key, scaled));
        if (file.exists() && !overwrite) {
            return;
        }
        boolean written = false;
        try (OutputStream out = new FileOutputStream(file)) {
            written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            written = false;
            e.printStackTrace();
        }
        if (!written) {
            file.delete();
        }
    }

    /**
     * Copies to the end of in and closes out; buffer may be null.
     */
    public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        if (buffer == null) {
            buffer = new byte[8192];
        }
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
