package com.beltatra.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Where the app keeps its files, under the app's external files directory (internal when there is
 * none): images/ (thumbs/ for sized variants), voice/, video/, camera/, receive/ (downloaded
 * files) and apps/ (unpacked app packages). The application sets context at start.
 */
public final class AppStorage {
    private static final AppStorage instance = new AppStorage();

    public Context context;

    public interface CopyListener {
        /**
         * Called after each block with the bytes copied so far; false stops the copy.
         */
        boolean onCopied(long copied);
    }

    public static AppStorage getInstance() {
        return instance;
    }

    public String getStorageRoot() {
        File root = context.getExternalFilesDir(null);
        return (root != null ? root : context.getFilesDir()).getPath();
    }

    private String dir(String name) {
        File dir = new File(getStorageRoot(), name);
        dir.mkdirs();
        return dir.getPath();
    }

    public String getAppDir(long appId) {
        return dir("apps/" + appId);
    }

    public String getImageDir() {
        return dir("images");
    }

    public String getImagePath(String key, boolean thumbnail) {
        return (thumbnail ? dir("images/thumbs") : getImageDir()) + "/" + key;
    }

    public File getImageFile(String key) {
        return new File(getImagePath(key, false));
    }

    public File newImageFile() {
        return getImageFile(UUID.randomUUID().toString() + ".tmp");
    }

    public boolean hasImage(String key) {
        return getImageFile(key).exists();
    }

    /**
     * Null when nothing readable is stored under the key.
     */
    public Bitmap getImage(String key, boolean thumbnail) {
        return BitmapFactory.decodeFile(getImagePath(key, thumbnail));
    }

    /**
     * Lossless saves keep transparency (PNG); the others are JPEG.
     */
    public void saveBitmap(Bitmap bitmap, String key, boolean lossless, boolean thumbnail) {
        File file = new File(getImagePath(key, thumbnail));
        try {
            OutputStream out = new FileOutputStream(file);
            boolean saved;
            try {
                saved = bitmap.compress(lossless ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            if (!saved) {
                file.delete();
                Logger2.logError("AppStorage", "Could not write image " + file.getPath());
            }
        } catch (IOException e) {
            file.delete();
            Logger2.logError("AppStorage", e.toString());
        }
    }

    public String getVoicePath(String key) {
        return dir("voice") + "/" + key;
    }

    public File getVoiceFile(String key) {
        return new File(getVoicePath(key));
    }

    public boolean hasVoiceFile(String key) {
        return getVoiceFile(key).exists();
    }

    public File getVideoFile(String name) {
        return new File(dir("video"), name);
    }

    public String getVideoTempPath(String name, String extension) {
        return dir("video/temp") + "/" + name + extension;
    }

    public File getCameraImageFile(String name, String extension) {
        return new File(dir("camera"), name + extension);
    }

    public String getReceiveDir() {
        return dir("receive");
    }

    public File getReceiveFile(String name) {
        return new File(getReceiveDir(), name);
    }

    /**
     * Copies in to out and closes both.
     */
    public static void copyStream(InputStream in, OutputStream out, CopyListener listener) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            long copied = 0;
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                copied += n;
                if (listener != null && !listener.onCopied(copied)) {
                    break;
                }
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
