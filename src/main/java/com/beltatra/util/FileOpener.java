package com.beltatra.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.beltatra.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;

public final class FileOpener {

    /**
     * Offers the file to the app that views its type. False when none can take it.
     */
    public static boolean openFile(Context context, File file) {
        String ext = FileUtils.getExtension(file.getName());
        String type = ext.length() < 2 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1).toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void saveToGallery(Context context, String path) {
        try {
            MediaStore.Images.Media.insertImage(context.getContentResolver(), path, new File(path).getName(), null);
        } catch (FileNotFoundException ignored) {
        }
    }
}
