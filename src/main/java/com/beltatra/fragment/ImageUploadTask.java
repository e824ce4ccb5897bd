/*
 * Prepares a local photo for upload and queues it. It decodes the image at a reduced sample size
 * and may rotate it. It then either re-encodes it as JPEG (compress) or copies the original bytes
 * into a new image file. That file is renamed to its MD5 in app storage, and a 96x96 JPEG square
 * thumbnail named md5 + ".square_small" is written as well. onPostExecute registers both files
 * with the API helper under a fresh pendingUploadId, and the callback adds an ImageItem to
 * selectedImages on success. Whether or not the upload happened, each task increments
 * processedCount and calls sendPhotoResult.
 */
package com.beltatra.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.net.ApiHelper;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.HashUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

final class ImageUploadTask extends AsyncTask {
    File imageFile = null;
    File thumbFile = null;
    String md5 = null;
    String thumbMd5 = null;
    int width;
    int height;
    long size;
    final String path;
    final boolean compress;
    /**
     * Degrees passed to Matrix.setRotate; 0 skips the rotation step entirely.
     */
    final int rotation;
    final WebViewBaseFragment fragment;

    ImageUploadTask(WebViewBaseFragment fragment, String imagePath, boolean compressImage, int rotationDegrees)
    {
        super();
        this.fragment = fragment;
        path = imagePath;
        compress = compressImage;
        rotation = rotationDegrees;
    }

    @Override
    protected final Object doInBackground(Object params[])
    {
            // Each shift halves this value, which matches one doubling of inSampleSize. Example:
            // 4000 with compress on gives 4000, then 2000 (both >= 1280), then 1000 < 1280, so i=2
            // and inSampleSize=4. With compress off the limit is 200, and the loop stops at i=5
            // (4000>>5=125), so inSampleSize=32. A value of 0 or less gives i=0 and no
            // subsampling.
            int minusRate = BitmapUtils.getImageMaxSize(path);
            int i;
            // smallest power-of-two sample size that brings the image under the limit
            for(i = 0; minusRate>>i >= (compress?1280:200); i++);
            Bitmap bitmap;
            FileInputStream filereader = null;
            try
            {
                filereader = new FileInputStream(new File(path));
                BitmapFactory.Options options = new BitmapFactory.Options();
                // 2^i is exact as a double, so the cast to int loses nothing for the small i the
                // loop produces.
                options.inSampleSize = (int)Math.pow(2D, i);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(filereader, null, options);
            }
            catch(Exception fe)
            {
                // Any failure opening or decoding leaves bitmap null. The early return then leaves
                // imageFile null, so onPostExecute takes the failure branch.
                bitmap = null;
            }
            finally
            {
                if(filereader!=null)
                {
                    try
                    {
                        filereader.close();
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                    }

                }
            }
            if(bitmap==null)
                return null;
            if(rotation!=0)
            {
                Matrix matrix = new Matrix();
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();
                matrix.setRotate(rotation);
                // With the rotation matrix, createBitmap returns a new bitmap sized to the rotated
                // bounds; filter=true smooths the resampled pixels.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
            }
            if(compress)
            {
                // Scaling happens after rotation, so the 1440x1440 limit applies to the final
                // orientation.
                bitmap = BitmapUtils.scaleToFit(bitmap, 1440, 1440);
            }
            File tmpImg = AppStorage.getInstance().newImageFile();
            FileOutputStream thumbOut = null;
            FileOutputStream out;
            try
            {
                out = new FileOutputStream(tmpImg);
            }
            catch(FileNotFoundException e)
            {
                e.printStackTrace();
                return null;
            }
            // With compress off, the saved bytes are the original file. Width, height and the
            // thumbnail still come from the sampled, rotated bitmap.
            if(compress)
            {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                try
                {
                    out.flush();
                    out.close();
                }
                catch(IOException io)
                {
                    io.printStackTrace();
                }
            }
            else
            {
                FileInputStream filereader2 = null;
                try {
                    filereader2 = new FileInputStream(new File(path));
                    AppStorage.getInstance().copyStream(filereader2, out, null);

                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            try
            {
                // Hashing the written file rather than the source makes the stored name match the
                // bytes that are actually uploaded.
                md5 = HashUtils.md5OfFile(tmpImg.getPath());
                if(md5!=null)
                {
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                    imageFile = AppStorage.getInstance().getImageFile(md5);
                    // Moves the temporary file to the MD5-named path that is later handed to
                    // addUpload.
                    tmpImg.renameTo(imageFile);
                    // The bitmap reference is replaced by the thumbnail here, which is why width
                    // and height were read just before.
                    bitmap = BitmapUtils.createSquareThumbnail(bitmap, 96, 96);
                    thumbFile = AppStorage.getInstance().getImageFile((new StringBuilder()).append(md5).append(".square_small").toString());
                    thumbOut = new FileOutputStream(thumbFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, thumbOut);
                    thumbOut.flush();
                    thumbOut.close();
                    thumbMd5 = HashUtils.md5OfFile(thumbFile.getAbsolutePath());
                }
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
            }

        return null;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // thumbFile is assigned in the same block as imageFile, and nothing in between can throw,
        // so it is set whenever this check passes.
        if(imageFile!=null && md5!=null)
        {
            WebViewBaseFragment webViewFragment = fragment;
            fragment.getActivity().getApplication();
            webViewFragment.pendingUploadId = UUID.randomUUID().toString();
            IMClientApplication.getApiHelper().addUpload(fragment.pendingUploadId, md5, thumbMd5, md5, (new StringBuilder()).append(md5).append(".square_small").toString(), imageFile.getPath(), thumbFile.getPath(), ApiHelper.UploadType.MD5, new ApiHelper.ResultCallback() {
                @Override
                public boolean onResult(boolean ok, int resultCode, JSONObject json)
                {
                    // Success needs only ok and a still-set pendingUploadId. No JS reply is built
                    // here; sendPhotoResult is called below instead.
                    if(ok && fragment.pendingUploadId!=null)
                    {
                        WebViewBaseFragment.ImageItem imageItem = fragment.new ImageItem();
                        imageItem.md5 = md5;
                        imageItem.size = imageFile.length();
                        fragment.selectedImages.add(imageItem);
                    }
                    // processedCount grows on upload success, upload failure and preparation
                    // failure alike, and each case then calls sendPhotoResult.
                    ImageUploadTask.this.fragment.processedCount++;
                    ImageUploadTask.this.fragment.pendingUploadId = null;
                    ImageUploadTask.this.fragment.sendPhotoResult();
                    fragment.closeDialog();
                    return true;
                }

    });
        } else
        {
            WebViewBaseFragment webViewFragment = fragment;
            webViewFragment.processedCount++;
            fragment.sendPhotoResult();
            fragment.closeDialog();
        }
    }
}
