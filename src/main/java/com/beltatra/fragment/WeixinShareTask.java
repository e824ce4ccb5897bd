/*
 * Sends a web page link to Weixin with a thumbnail in two phases. doInBackground runs
 * fetchThumbnail off the main thread, leaving a bitmap in loadThumbnail. onPostExecute then runs
 * on the main thread: it shows the wait dialog, builds a WXWebpageObject message, scales the
 * thumbnail into thumbData and hands a SendMessageToWX.Req to the application's Weixin API.
 * loadThumbnail is the only state passed between the phases, and AsyncTask guarantees the
 * background step has finished before onPostExecute reads it.
 */
package com.beltatra.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.beltatra.app.IMClientApplication;
import com.beltatra.util.ImageUtils;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.HashUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import kxh.vstyle.cn.R;

final class WeixinShareTask extends AsyncTask {
    final ShareDialogListener outer;
    final String imageUrl;
    final String link;
    final String title;
    final String summary;
    final int scene;
    /**
     * Written by fetchThumbnail in the background and read afterwards; null means that no image
     * could be obtained.
     */
    Bitmap loadThumbnail = null;

    WeixinShareTask(ShareDialogListener listener, String imageUrl, String link, String title, String summary, int scene) {
        super();
        this.outer = listener;
        this.imageUrl = imageUrl;
        this.link = link;
        this.title = title;
        this.summary = summary;
        this.scene = scene;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The return value is always null; the bitmap travels in loadThumbnail instead.
        return fetchThumbnail();
    }

    @Override
    protected final void onPostExecute(Object result) {
        WebViewBaseFragment.showWaitDialogFor(outer.outer.outer);
        // A link that is null or has five or fewer characters falls back to the fragment's current
        // URL.
        String url = link != null && link.length() > 5 ? link : outer.outer.outer.getCurrentUrl();
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        // Title and description are cut to 50 characters, and both must be non-null here, since
        // length is called on them directly.
        message.title = title.length() > 50 ? title.substring(0, 50) : title;
        message.description = summary.length() > 50 ? summary.substring(0, 50) : summary;
        if (loadThumbnail != null) {
            try {
                // The thumbnail is scaled to 96 by 96 and the original is recycled after scaling.
                // Any exception leaves the message without thumbData, and it is still sent.
                Bitmap scaled = BitmapUtils.scaleBitmap(loadThumbnail, 96, 96);
                loadThumbnail.recycle();
                message.thumbData = ImageUtils.bitmapToBytes(scaled);
            } catch (Exception ignored) {
            }
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "webpage" followed by the current epoch milliseconds.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        // scene comes unchanged from the ShareDialogListener caller.
        req.scene = scene;
        ((IMClientApplication) outer.outer.outer.getActivity().getApplication()).getWeixinApi().sendReq(req);
    }

    // Uses the page image, then the site's favicon, then the bundled link icon.
    private Integer fetchThumbnail() {
        // Any exception ends the chain with loadThumbnail as it stood, possibly null, and the send
        // still goes ahead.
        try {
            // imageUrl must be non-null; an empty string skips straight to the favicon. The
            // download target file is named by the MD5 of the URL.
            if (imageUrl.length() > 0) {
                loadThumbnail = BitmapUtils.downloadBitmap(imageUrl, AppStorage.getInstance().getReceiveFile(HashUtils.md5String(imageUrl)));
            }
            if (loadThumbnail == null) {
                // The favicon is fetched over plain http from shareHost, into a file named by the
                // MD5 of the host.
                loadThumbnail = BitmapUtils.downloadBitmap("http://" + outer.outer.outer.shareHost + "/favicon.ico",
                        AppStorage.getInstance().getReceiveFile(HashUtils.md5String(outer.outer.outer.shareHost)));
            }
            if (loadThumbnail == null) {
                // Copying makes a separate bitmap, so recycling it in onPostExecute leaves the
                // drawable's own bitmap intact.
                loadThumbnail = ((BitmapDrawable) outer.outer.outer.getResources().getDrawable(R.drawable.web_link)).getBitmap()
                        .copy(Bitmap.Config.ARGB_8888, false);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Builds and sends the same message as onPostExecute, using whatever loadThumbnail currently
     * holds.
     */
    private void sendWebpage() {
        WebViewBaseFragment.showWaitDialogFor(outer.outer.outer);
        String url = link != null && link.length() > 5 ? link : outer.outer.outer.getCurrentUrl();
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title.length() > 50 ? title.substring(0, 50) : title;
        message.description = summary.length() > 50 ? summary.substring(0, 50) : summary;
        if (loadThumbnail != null) {
            try {
                Bitmap scaled = BitmapUtils.scaleBitmap(loadThumbnail, 96, 96);
                loadThumbnail.recycle();
                message.thumbData = ImageUtils.bitmapToBytes(scaled);
            } catch (Exception ignored) {
            }
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        ((IMClientApplication) outer.outer.outer.getActivity().getApplication()).getWeixinApi().sendReq(req);
    }
}
