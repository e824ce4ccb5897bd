/*
 * Takes a received value as the email body, closes the fragment's dialog, and opens a chooser to
 * send it as text/html. The page title is the subject and the recipient list is empty.
 */
package com.beltatra.fragment;

import android.content.Intent;
import android.webkit.ValueCallback;

import kxh.vstyle.cn.R;

final class ShareEmailCallback implements ValueCallback {
    final ShareOptionsMenu parent;

    ShareEmailCallback(ShareOptionsMenu shareOptionsMenu)
    {
        parent = shareOptionsMenu;
    }

    @Override
    public final void onReceiveValue(Object value)
    {
        // The value is cast to String, so a value of any other type would throw
        // ClassCastException.
        String body = (String)value;
        this.parent.parent.fragment.closeDialog();
        Intent SendEmailIntent = new Intent(Intent.ACTION_SEND);
        SendEmailIntent.setType("text/html");
        // An empty recipient array leaves the address to be filled in the chosen app.
        String Email[] = new String[0];
        String title = this.parent.parent.fragment.getPageTitle();
        SendEmailIntent.putExtra(Intent.EXTRA_EMAIL, Email);
        SendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        SendEmailIntent.putExtra(Intent.EXTRA_TEXT, body);
        this.parent.parent.fragment.startActivity(Intent.createChooser(SendEmailIntent, this.parent.parent.fragment.getString(R.string.send_email)));
    }
}
