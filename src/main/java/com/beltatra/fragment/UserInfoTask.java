package com.beltatra.fragment;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.Contact;
import com.beltatra.view.UserPickerToolbar;

/**
 * Loads each user picked in the toolbar in the background and returns their name, openID and
 * organization membership to the page's user callback.
 */
final class UserInfoTask extends AsyncTask {
    final IMClientApplication application;
    final JSONArray array;
    final WebViewBaseFragment fragment;

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        for(int i = 0; i<UserPickerToolbar.getObjects().size(); i++)
        {
            // The toolbar objects are cast to Long user ids. The size is read again on every pass.
            Long userId = (Long)UserPickerToolbar.getObjects().get(i);
            Contact c = IMClientApplication.getUserManager().loadUser(userId, true, true);
            JSONObject jsonobj = new JSONObject();
            try
            {
                jsonobj.put("name", c.getDisplayName());
                jsonobj.put("openID", c.getDisplayId());
                // structure is true only when the organization contains this contact.
                jsonobj.put("structure", Boolean.valueOf(IMClientApplication.getContactManager().allStructure.hasUser(c)));
                array.add(jsonobj);
            }
            catch(JSONException jsonexception)
            {
                jsonexception.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        if(fragment.userCallbackId >= 0)
        {
            fragment.jsBridge.invokeCallback(fragment.userCallbackId, array.toString(), true);
            fragment.userCallbackId = -1;
        }
        fragment.closeDialog();
        // The selection is reset even when no callback was waiting, so the next picker starts
        // empty.
        UserPickerToolbar.clearObjects();
    }


    UserInfoTask(WebViewBaseFragment webviewbasefragment, IMClientApplication application, JSONArray jSONArray)
    {
        super();
        fragment = webviewbasefragment;
        this.application = application;
        array = jSONArray;
    }
}
