/*
 * Provides a per-install random ID: an MD5 hash of a random UUID, stored in a file named
 * INSTALLATION in the app's files directory and cached in a static field. getInstallationId is
 * synchronized, so the create, read and cache steps run for one caller at a time. The file is
 * created on the first call and regenerated once if it is found empty. If any step throws, the
 * catch caches a fresh random value for the rest of the process without writing it to the file.
 */
package com.beltatra.util;

import android.content.Context;

import com.beltatra.utils.HashUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * InstallationID
 */
public final class InstallationId {

    private static final String INSTALLATION = "INSTALLATION";
    private static String cachedInstallationId = null;

    public synchronized static String getInstallationId(Context context) {
        // The cached value is reused unless it is null or empty.
        if (cachedInstallationId == null || cachedInstallationId.length() == 0) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                cachedInstallationId = readInstallationFile(installation);
                // An empty file, for example one left by an interrupted write, is rewritten once
                // and read again.
                if(cachedInstallationId.length() == 0) {
                    writeInstallationFile(installation);
                    cachedInstallationId = readInstallationFile(installation);
                }
            } catch (Exception e) {
                cachedInstallationId = HashUtils.md5String(UUID.randomUUID().toString());
                e.printStackTrace();
            }
        }
        return cachedInstallationId;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file into a buffer sized to the file length.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        // Each write generates a new ID and overwrites any previous content of the file.
        String id = HashUtils.md5String(UUID.randomUUID().toString());
        out.write(id.getBytes());
        out.close();
    }
}
