/*
 * Builds a JSON array that describes the users currently held by UserPickerToolbar and returns it
 * to the page's JavaScript callback. doInBackground loads each user by id and adds name, openID,
 * and whether the user is in the contact manager's allStructure to the shared array. onPostExecute
 * sends the array if userCallbackId is non-negative, then closes the dialog and clears the
 * toolbar's selection.
 */
package com.beltatra.fragment;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.Contact;
import com.beltatra.view.UserPickerToolbar;

final class UserInfoTask extends AsyncTask {
    final IMClientApplication application;
    final JSONArray array;
    final WebViewBaseFragment fragment;

    @Override
    protected final Object doInBackground(Object params[])
    {
        // The list is read again on each pass. It is cleared only in onPostExecute, after this
        // loop has finished.
        for(int i = 0; i<UserPickerToolbar.getObjects().size(); i++)
        {
            Long userId = (Long)UserPickerToolbar.getObjects().get(i);
            Contact contact = IMClientApplication.getUserManager().loadUser(userId, true, true);
            JSONObject userInfo = new JSONObject();
            try
            {
                userInfo.put("name", contact.getDisplayName());
                userInfo.put("openID", contact.getDisplayId());
                userInfo.put("structure", Boolean.valueOf(IMClientApplication.getContactManager().allStructure.hasUser(contact)));
                array.add(userInfo);
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        if(fragment.userCallbackId >= 0)
        {
            fragment.jsBridge.invokeCallback(fragment.userCallbackId, array.toString(), true);
            // Resetting to -1 stops a second reply from being sent on the same callback id.
            fragment.userCallbackId = -1;
        }
        fragment.closeDialog();
        // Clearing after the reply means the next pick starts from an empty selection.
        UserPickerToolbar.clearObjects();
    }


    UserInfoTask(WebViewBaseFragment webViewBaseFragment, IMClientApplication application, JSONArray jsonArray)
    {
        super();
        fragment = webViewBaseFragment;
        this.application = application;
        array = jsonArray;
    }
}
