package com.beltatra.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.Message2;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores each picked photo under the MD5 of its bytes, with a small copy named MD5 + ".small",
 * off the UI thread, then sends them as image messages on the UI thread. Without compress the
 * original bytes are kept; with it the photo is turned upright and fitted into 1440 pixels.
 */
final class PhotoSendTask extends AsyncTask<Object, Object, Object> {
    final ChatActivity activity;
    final List<String> paths;
    final boolean compress;
    final List<StoredPhoto> results = new ArrayList<StoredPhoto>();

    static final class StoredPhoto {
        String md5;
        String thumbMd5;
        int width;
        int height;
        File imageFile;
        File thumbFile;
    }

    PhotoSendTask(ChatActivity activity, List<String> paths, boolean compress) {
        this.activity = activity;
        this.paths = paths;
        this.compress = compress;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        for (String path : this.paths) {
            try {
                StoredPhoto result = storePhoto(path);
                if (result != null)
                    this.results.add(result);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Null when the file is no image.
     */
    private StoredPhoto storePhoto(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int maxSize = BitmapUtils.getImageMaxSize(path);
        // Sampled down by powers of two to at most 2560 pixels before any scaling.
        for (options.inSampleSize = 1; maxSize / options.inSampleSize > 2560; options.inSampleSize *= 2);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            return null;
        File tmpImg = AppStorage.getInstance().newImageFile();
        if (this.compress) {
            int rotation = BitmapUtils.getRotationDegrees(path);
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            bitmap = BitmapUtils.scaleToFit(bitmap, 1440, 1440);
            FileOutputStream out = new FileOutputStream(tmpImg);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } else {
            AppStorage.copyStream(new FileInputStream(path), new FileOutputStream(tmpImg), null);
            options.inSampleSize = 1;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
        }
        StoredPhoto photo = new StoredPhoto();
        photo.md5 = HashUtils.md5OfFile(tmpImg.getPath());
        if (photo.md5 == null)
            return null;
        photo.imageFile = AppStorage.getInstance().getImageFile(photo.md5);
        tmpImg.renameTo(photo.imageFile);
        photo.thumbFile = AppStorage.getInstance().getImageFile(photo.md5 + Message2.SMALL_IMAGE_EXT);
        FileOutputStream thumbOut = new FileOutputStream(photo.thumbFile);
        BitmapUtils.scaleToFit(bitmap, 300, 300).compress(Bitmap.CompressFormat.JPEG, 50, thumbOut);
        thumbOut.close();
        photo.thumbMd5 = HashUtils.md5OfFile(photo.thumbFile.getPath());
        photo.width = this.compress ? bitmap.getWidth() : options.outWidth;
        photo.height = this.compress ? bitmap.getHeight() : options.outHeight;
        return photo;
    }

    @Override
    protected final void onPostExecute(Object result) {
        for (StoredPhoto photo : this.results) {
            IMClientApplication.getNotifyManager().sendImageMessage(this.activity.chatType, this.activity.targetId, photo.md5, photo.thumbMd5,
                    photo.width, photo.height, photo.imageFile.length(), photo.imageFile, photo.thumbFile);
        }
        this.activity.adapter.reloadMessages(true);
    }
}
