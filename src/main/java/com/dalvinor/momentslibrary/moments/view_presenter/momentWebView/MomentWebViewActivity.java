/*
 * Shows a web page on one screen. open() passes the url to the SDK delegate when one is set, and
 * otherwise launches this activity with the url stored in its extras. The overridden hooks supply
 * the layout, the fragment and the presenter: the fragment is created once, and the presenter is
 * built around whichever fragment is handed back to createPresenter. The toolbar title is empty
 * and an up arrow is shown.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentWebView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.MomentsManager;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.view_presenter.BaseActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.Presenter;

/**
 * an Activity which show WebView only
 */
public class MomentWebViewActivity extends BaseActivity {

    private MomentWebViewFragment fragment5;
    private MomentWebViewPresenterImpl presenter5;

    /**
     * open a url through the SDK delegate if one is set, otherwise in this activity
     *
     * @param activity a context object
     * @param url      a web url which need to open
     */
    public static void open(Context activity, String url) {
        // With a delegate set, the url goes only to the delegate and only when the context is an
        // Activity; any other context opens nothing at all.
        if (MomentsSdk.getInstance().delegate != null) {
            if (activity instanceof Activity) {
                MomentsSdk.getInstance().delegate.onOpenUrl((Activity) activity, url);
            }
        } else
            startWebView(activity, url);
    }

    /**
     * Starts this activity directly and skips the delegate; the url goes into a Bundle under the
     * "url" key, so anything reading these extras must use the same key.
     */
    public static void startWebView(Context activity, String url) {

        Intent intent = new Intent(activity, MomentWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected final void initLayout() {
        setContentView(R.layout.activity_moment_web_view);
    }

    @Override
    protected final Fragment createFragment() {

        // Created on the first call and reused after that, so every call returns the same fragment
        // instance.
        if (fragment5 == null) {
            fragment5 = new MomentWebViewFragment();
        }
        return fragment5;
    }

    @Override
    protected final Presenter createPresenter(Fragment fragment) {

        // Adopts the fragment passed in, even if it differs from the cached one; once the
        // presenter is built it is kept, even when a later call passes another fragment.
        fragment5 = (MomentWebViewFragment) fragment;

        if (presenter5 == null) {

            presenter5 = new MomentWebViewPresenterImpl(MomentsManager.getInstance(), (MomentWebViewFragment) fragment);
        }

        return presenter5;
    }

    @Override
    protected final String getToolbarTitle() {
        return "";
    }

    @Override
    protected final boolean showHomeAsUp() {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // The key goes to the fragment's static handler only once a fragment exists, and it is
        // then always passed on to the default handling, so this override never consumes a key.
        if (fragment5 != null) {

            MomentWebViewFragment.handleKeyDown();
        }

        return super.onKeyDown(keyCode, event);
    }

}
