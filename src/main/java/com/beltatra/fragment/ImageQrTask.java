/*
 * Fetches the image at path into a receive file named from the MD5 of that path, tries to decode a
 * QR code from it, and then shows a list dialog at the bottom of the screen. The dialog always
 * offers saving the image to the gallery. It adds a second item for handling the QR text when
 * decoding produced a non-empty string. doInBackground fills bitmap, qrText and savedFile, and
 * onPostExecute reads them on the main thread. The fragment's shareDialog field holds the dialog
 * while it is up and is set back to null on click, cancel or dismiss.
 */
package com.beltatra.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Gravity;

import com.beltatra.util.FileOpener;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.HashUtils;
import com.beltatra.zxing.QrDecoder;
import com.beltatra.zxing.activity.ScanQrActivityCapture;

import java.io.File;

import kxh.vstyle.cn.R;

final class ImageQrTask extends AsyncTask {
    final String path;
    Bitmap bitmap = null;
    String qrText = null;
    File savedFile = null;
    final WebViewBaseFragment fragment;

    @Override
    protected final Object doInBackground(Object params[])
    {
        // Hashing the path gives a stable file name, so the same image source always maps to the
        // same receive file.
        savedFile = AppStorage.getInstance().getReceiveFile(HashUtils.md5String(path));
        bitmap = BitmapUtils.downloadBitmap(path, savedFile);

        if(bitmap!=null)
            qrText = QrDecoder.decode(bitmap);

        return null;
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        // A failed download leaves bitmap null, and in that case no dialog is shown.
        if(bitmap!=null)
        {
            String qrActions[] = null;
            if(qrText!=null && qrText.length()>0)
                qrActions = (new String[] {
                    fragment.getString(R.string.string_save_image_to_lib), fragment.getString(R.string.string_get_qr_from_image)
                });
            else
                qrActions = (new String[] {
                    fragment.getString(R.string.string_save_image_to_lib)
                });

            fragment.shareDialog = (new AlertDialog.Builder(fragment.getActivity())).setTitle(null).setCancelable(true).setItems(qrActions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    fragment.shareDialog = null;
                    // Item indexes follow the qrActions array: 0 is save to gallery, and 1 exists
                    // only when non-empty QR text was found.
                    if(which == 0)
                    {
                        FileOpener.saveToGallery(fragment.getActivity(), savedFile.getAbsolutePath());
                    } else
                    if(which == 1)
                    {
                        ScanQrActivityCapture.handleResult(fragment.getActivity(), qrText, false);
                    }
                }

            }).create();
            // The cancel and dismiss listeners both clear shareDialog, so the fragment does not
            // keep a reference to a dialog that has closed.
            fragment.shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    fragment.shareDialog = null;
                }
            });
            fragment.shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    fragment.shareDialog = null;
                }
            });

            // The window is available only after create(), so gravity is set here before show().
            fragment.shareDialog.getWindow().setGravity(Gravity.BOTTOM);
            fragment.shareDialog.show();

        }
    }


    ImageQrTask(WebViewBaseFragment webviewbasefragment, String s)
    {
        super();
        fragment = webviewbasefragment;
        path = s;
    }
}
