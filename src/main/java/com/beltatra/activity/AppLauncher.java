package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.beltatra.model.AppInfo;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;

/**
 * Opens an app, a link or a page in the container its address asks for: weex://, weexs:// and
 * local:// pages (and a Weex app's own package) in a Weex page, everything else (http, https, file and app://<appId>/<path>, or
 * an app's own home page when no address is given) in the web view, which resolves app paths
 * against the app's package.
 */
public final class AppLauncher {
    private AppLauncher() {
    }

    public static void openApp(Context context, AppInfo app, String url, String event, String title, boolean pushing) {
        openApp(context, app, url, event, title, pushing, true, -1);
    }

    public static void openApp(Context context, AppInfo app, String url, String event, String title, boolean pushing, boolean shareAble) {
        openApp(context, app, url, event, title, pushing, shareAble, -1);
    }

    /**
     * A request code above 0 starts the page for a result, which needs an Activity context.
     */
    public static void openApp(Context context, AppInfo app, String url, String event, String title, boolean pushing, boolean shareAble, int requestCode) {
        if (app == null && (url == null || url.length() == 0)) {
            return;
        }
        String lower = url == null ? "" : url.toLowerCase();
        // A Weex app opened without an address shows the index.js of its package.
        boolean weexApp = lower.length() == 0 && app != null && app.getAppType() == AppInfo.AppType.WEEX;
        if (weexApp || lower.startsWith("weex://") || lower.startsWith("weexs://") || lower.startsWith("local://")) {
            Intent intent = new Intent(context, WeexActivity.class);
            // weex:// and weexs:// name a bundle served over http and https; local:// pages are
            // unpacked by the Weex delegate.
            String bundleUrl = weexApp ? app.getRootURL() + "/index.js" : lower.startsWith("weex://") ? "http://" + url.substring(7)
                    : lower.startsWith("weexs://") ? "https://" + url.substring(8) : url;
            title = weexApp && (title == null || title.length() == 0) ? app.getName() : title;
            intent.putExtra("bundleUrl", bundleUrl);
            if (title != null && title.length() > 0) {
                intent.putExtra("title", title);
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (requestCode > 0) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
            if (pushing && context instanceof Activity) {
                ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
            return;
        }
        WebViewBaseActivity.launchWebView(XWalkViewActivity.class, context, app, url, event, title, pushing, shareAble, requestCode);
    }
}
