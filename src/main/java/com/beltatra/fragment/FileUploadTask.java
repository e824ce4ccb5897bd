/*
 * Hashes a local file off the UI thread and, if that works, queues it for upload through the app's
 * API helper, then reports the file name, MD5 and size to the page's JavaScript bridge callback.
 * doInBackground sets file and md5, and onPostExecute reads them on the main thread. Before
 * calling addUpload it stores a fresh UUID in the fragment's pendingUploadId. The upload callback
 * reports only on success, while uploadCallbackId is non-negative and pendingUploadId is still
 * set. It then clears pendingUploadId and closes the dialog.
 */
package com.beltatra.fragment;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.net.ApiHelper;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.HashUtils;

import java.io.File;
import java.util.UUID;

final class FileUploadTask extends AsyncTask {
    File file = null;
    String md5 = null;
    int status;
    final String path;
    final WebViewBaseFragment fragment;

    @Override
    protected final Object doInBackground(Object params[])
    {
        file = new File(path);
        // isFile() rejects missing paths and directories, which leaves md5 null, so onPostExecute
        // only closes the dialog.
        if(file!=null && file.isFile())
            md5 = HashUtils.md5OfFile(path);

        return null;
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        if(file!=null && md5!=null)
        {
            WebViewBaseFragment webviewbasefragment = fragment;
            if(fragment.getActivity() != null) fragment.getActivity().getApplication();
            // The callback replies to JS only while pendingUploadId is non-null, so clearing that
            // field before the result arrives suppresses the reply.
            webviewbasefragment.pendingUploadId = UUID.randomUUID().toString();
            IMClientApplication.getApiHelper().addUpload(fragment.pendingUploadId, md5, null, md5, null, file.getPath(), null, ApiHelper.UploadType.MD5, new ApiHelper.ResultCallback() {

                @Override
                public boolean onResult(boolean flag, int i, JSONObject jsonobject)
                {
                    if(flag && fragment.uploadCallbackId>=0 && fragment.pendingUploadId!=null)
                    {
                        JSONObject rt = new JSONObject();
                        JSONArray fs = new JSONArray();
                        try
                        {
                            // The reply sent to JS has the shape
                            // {"result":1,"files":[{"file":name,"md5":hash,"size":bytes}]} with
                            // exactly one entry in files.
                            rt.put("result", Integer.valueOf(1));
                            JSONObject fo = new JSONObject();
                            fo.put("file", FileUtils.getFileName(path));
                            fo.put("md5", md5);
                            fo.put("size", Long.valueOf(file.length()));
                            fs.add(fo);
                            rt.put("files", fs);
                            fragment.jsBridge.invokeCallback(fragment.uploadCallbackId, rt.toString(), true);
                        }
                        catch(JSONException ex)
                        {
                            ex.printStackTrace();
                        }
                        // Setting -1 marks that no JS callback is waiting, so a later result
                        // cannot invoke the same callback id a second time.
                        fragment.uploadCallbackId = -1;
                    }
                    fragment.closeDialog();
                    fragment.pendingUploadId = null;
                    return true;
                }

            });
        } else
        {
            fragment.closeDialog();
        }
    }


    FileUploadTask(WebViewBaseFragment webviewbasefragment, String s)
    {
        super();
        fragment = webviewbasefragment;
        path = s;
    }
}
