/*
 * Base screen that hosts a web view fragment. launchWebView packs the URL, title, app id and flags
 * into extras and starts a subclass, whose setUpContentView supplies a layout holding a
 * WebViewBaseFragment with id fragment. After creation, touches, back keys, activity results and
 * core service binding are forwarded to that fragment.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.beltatra.fragment.WebViewBaseFragment;
import com.beltatra.model.AppInfo;

public abstract class WebViewBaseActivity extends BaseFragmentActivity {

    private WebViewBaseFragment fragment;

    /**
     * Fixed defaults: shareable, and code -1 so startActivity is used rather than a result
     * request.
     */
    private static void openWebView(Class<?> clazz, Context ctx, AppInfo appInfo, String url, String appEvent, String title, boolean pushing) {
        launchWebView(clazz, ctx, appInfo, url, appEvent, title, pushing, true, -1);
    }

    /**
     * Empty strings are left out just like nulls. A code above 0 needs an Activity context for
     * startActivityForResult; otherwise NEW_TASK is added when not pushing, which lets a
     * non-Activity context start the screen.
     */
    public static void launchWebView(Class<?> clazz, Context ctx, AppInfo appInfo, String url, String appEvent, String title, boolean pushing, boolean shareAble, int code) {
        Intent it = new Intent(ctx, clazz);

        Bundle extras = new Bundle();
        extras.putBoolean("webViewPushing", pushing);
        if (appInfo != null) {
            extras.putLong("webViewAppId", appInfo.getId());
        }
        if (appEvent != null && appEvent.length() > 0) {
            extras.putString("webViewAppEvent", appEvent);
        }

        if (url != null && url.length() > 0) {
            extras.putString("webViewUrl", url);
        }
        if (title != null && title.length() > 0) {
            extras.putString("webViewTitle", title);
        }
        extras.putBoolean("webViewShareAble", shareAble);
        it.putExtras(extras);

        if (!pushing) {
            if (code <= 0) {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }

        if (code > 0) {
            ((Activity) ctx).startActivityForResult(it, code);
        } else {
            ctx.startActivity(it);
        }

        // A URL containing popStyle=fromBottom slides up from the bottom; otherwise a pushed
        // screen slides in from the right, which casts ctx to Activity.
        if (ctx instanceof Activity && url != null && url.contains("popStyle=fromBottom")) {
            ((Activity) ctx).overridePendingTransition(R.anim.slide_in_bottom, R.anim.hold);
        } else if (pushing) {
            ((Activity) ctx).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }

    }

    @Override
    protected void setupIntentFilter(IntentFilter f) {

    }

    @Override
    protected void handleBroadcast(Intent intent) {

    }

    @Override
    protected final void onDelayExpired() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass must set the layout before the fragment lookup, or fragment stays null and
        // every forward below is skipped.
        setUpContentView();
        fragment = (WebViewBaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The fragment sees each touch before normal dispatch but cannot consume it.
        if (fragment != null) {
            fragment.handleTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets the key first and returns true to consume it.
        if (fragment != null && fragment.handleKeyBack(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        if ( coreService != null && fragment != null) {
            fragment.onCoreServiceBound(coreService);
        }
    }

    @Override
    public final void onServiceDisconnected() {
        super.onServiceDisconnected();
        if (fragment != null) {
            fragment.onCoreServiceUnbound();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results go only to the fragment; the superclass is not called.
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    protected abstract void setUpContentView();

}
