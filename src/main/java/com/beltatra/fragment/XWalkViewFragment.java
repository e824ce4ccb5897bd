/*
 * Hosts an XWalkView under a title bar that sits in a one-page ViewPager, and fades that bar as
 * the page scrolls. A navigation style (color, start and stop alpha, fade height) is read from
 * preferences keyed by the MD5 of the home URL, then overridden by the home URL's query parameters
 * when the pager first instantiates the title page; that step also lays out the web view and
 * starts the first load. Scroll events push a deadline one second ahead and start a ScrollThread.
 * The thread posts NEXT messages to a handler, which reads document.body.scrollTop through
 * JavaScript and applies the matching alpha. setWebView marks an externally supplied view, which
 * then skips style saving, layout and destruction.
 */
package com.beltatra.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.UrlQuerySanitizer;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import com.beltatra.activity.TransparentWebViewActivity;
import com.beltatra.model.AppConfig;
import com.beltatra.util.ColorUtil;
import com.beltatra.util.FragmentViewPagerAdapter;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.Logger2;
import com.beltatra.view.IndexViewPager;
import com.beltatra.view.ObservableXWalkView;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kxh.vstyle.cn.R;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class XWalkViewFragment extends WebViewBaseFragment {
    /**
     * Key prefixes; each is followed by the home URL's MD5, so every home page keeps its own
     * stored style.
     */
    private static final String STATE_NAVIGATION_COLOR = "navigationColor_";
    private static final String STATE_NAVIGATION_START_ALPHA = "navigationStartAlpha_";
    private static final String STATE_NAVIGATION_STOP_ALPHA = "navigationStopAlpha_";
    private static final String STATE_NAVIGATION_ALPHA_HEIGHT = "navigationAlphaHeight_";

    protected ObservableXWalkView xWalkView;
    private IndexViewPager viewPager;

    private PublicTitleFragment titleFragment2;

    private JsBridge jsBridge2;
    
    /**
     * True after setWebView; it blocks setNavigationStyle, the first-page layout in the adapter,
     * and xWalkView.onDestroy.
     */
    private boolean attachedExternally = false;

    private int navigationColor;
    private float navigationStartAlpha;
    private float navigationStopAlpha;
    /**
     * Scroll distance in pixels over which alpha moves from start to stop; zero disables scroll
     * fading.
     */
    private int navigationAlphaHeight;

    private String tag2 = getClass().getSimpleName();

    /**
     * Handler codes: NEXT asks for one scroll sample, STOP drops the finished thread's reference.
     */
    private static final int STOP = 0x10000;
    private static final int NEXT = 0x10001;

    /**
     * Written by the scroll callback and read by the worker thread, hence atomic; each scroll sets
     * it to now plus one second.
     */
    private AtomicLong scrollDeadline = new AtomicLong(0);
    
    ScrollThread scrollThread;

    /**
     * Built without a Looper argument, so it runs on the looper of the thread that constructs the
     * fragment, bringing the worker's messages back there.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case STOP:
                    // Clearing the reference lets the next scroll event start a fresh thread.
                    scrollThread = null;
                    break;
                case NEXT:
                    // The result arrives as a string; a non-integer result is dropped and the bar
                    // keeps its previous alpha.
                    evaluateJavascript("document.body.scrollTop", new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object s) {
                            try {
                                scrollY = Integer.parseInt((String) s);
                                applyScrollAlpha(scrollY);
                            } catch (NumberFormatException nfe) {
                            }
                        }

                        private void parseScrollTop(String s) {
                            try {
                                scrollY = Integer.parseInt(s);
                                applyScrollAlpha(scrollY);
                            } catch (NumberFormatException nfe) {
                            }
                        }
                    });
                    break;
            }
            return false;
        }
    });

    /**
     * Last sampled scrollTop; finishActivity reapplies alpha from it after a style change.
     */
    private float scrollY = 0;
    float lastAlpha = 0;
    /**
     * With a fade height of 0 the alpha does not depend on scroll, so the start alpha is applied
     * at once and no thread is started.
     */
    ObservableXWalkView.OnScrollChangedCallback scrollListener = new ObservableXWalkView.OnScrollChangedCallback() {
        @Override
        public final void onScrolled() {
            if (navigationAlphaHeight == 0) {
                applyScrollAlpha(0);
            } else {
                scrollDeadline.set(System.currentTimeMillis() + 1000L);
                if (scrollThread == null) {
                    scrollThread = new ScrollThread();
                    scrollThread.start();
                }
            }
        }
    };

    private String readyToLoadUrl = null;

    /**
     * Only incremented, never reset in this class, so only the first load error in the fragment's
     * life is retried.
     */
    private int loadErrorCount = 0;

    @Override
    protected final void reloadPage() {
        if (xWalkView != null) {
            xWalkView.reload(XWalkView.RELOAD_IGNORE_CACHE);
        }
    }

    /**
     * Runs the string as JavaScript and discards the result.
     */
    @Override
    protected final void loadRawUrl(String s) {
        if (xWalkView != null) {
            xWalkView.evaluateJavascript(s, new ValueCallback() {
                @Override
                public void onReceiveValue(Object o) {
                }

                private void ignore() {
                }
            });
        }
    }

    @Override
    protected final String getCurrentUrl() {
        return xWalkView != null ? xWalkView.getUrl() : "";
    }

    @Override
    protected final String getPageTitle() {
        return xWalkView != null ? xWalkView.getTitle() : "";
    }

    @Override
    protected final void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        if (xWalkView != null) {
            xWalkView.evaluateJavascript(script, resultCallback);
        }
    }

    /**
     * When the base class does not consume back and history can go back, leaves fullscreen and
     * steps back one history entry.
     */
    @Override
    protected final boolean consumeBack() {
        boolean consumed = super.consumeBack();
        if (!consumed && isFullScreen()) {
            setFullscreen(false);
            if (xWalkView != null &&
                    xWalkView.getNavigationHistory() != null &&
                    xWalkView.getNavigationHistory().canGoBack()) {
                xWalkView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * Reports whether the history can go back, not whether the view is actually fullscreen.
     */
    @Override
    public final boolean isFullScreen() {
        return xWalkView != null &&
                xWalkView.getNavigationHistory() != null &&
                xWalkView.getNavigationHistory().canGoBack();
    }

    @Override
    protected final void addReceiverActions(IntentFilter filter) {
        super.addReceiverActions(filter);
    }

    @Override
    protected final void onBroadcastReceived(Context context, Intent intent) {
        super.onBroadcastReceived(context, intent);
    }

    @Override
    protected final void onRefreshData() {
        super.onRefreshData();
    }

    // Nothing to prepare for the XWalkView here.
    @Override
    protected final void prepareView() {
    }

    // Nothing to release for the XWalkView here.
    @Override
    protected final void releaseView() {
    }

    /**
     * A new view is stored in the base webView field only when none was set; setUpWebView later
     * copies it into xWalkView. The adapter is not kept: its instantiateItem does the style setup
     * and first load.
     */
    @Override
    protected final View createView(final LayoutInflater inflater, final ViewGroup container) {
        getClass().getName();
        Logger2.v();

        View view = inflater.inflate(R.layout.fragment_xwalk_view, container, false);
        if (xWalkView == null) {
            webView = new ObservableXWalkView(getActivity(), getActivity());
        }
        getClass().getName();
        Logger2.v();
        viewPager = (IndexViewPager) view.findViewById(R.id.pager);
        List<Fragment> fragments = new ArrayList<Fragment>();

        titleFragment2 = new PublicTitleFragment();
        fragments.add(titleFragment2);
        new NavigationPagerAdapter(getChildFragmentManager(), viewPager, fragments);

        return view;
    }

    /**
     * Defaults when nothing is stored: the theme's title color, both alphas 1, and fade height 0,
     * giving an opaque bar that never fades.
     */
    private void refreshAppState() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
        String key = HashUtils.md5String(getHomeUrl());
        navigationColor = p.getInt(STATE_NAVIGATION_COLOR + key, getResources().getColor(R.color.title_bg_color));
        navigationStartAlpha = p.getFloat(STATE_NAVIGATION_START_ALPHA + key, 1);
        navigationStopAlpha = p.getFloat(STATE_NAVIGATION_STOP_ALPHA + key, 1);
        navigationAlphaHeight = p.getInt(STATE_NAVIGATION_ALPHA_HEIGHT + key, 0);
    }

    private void getShareCallback() {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication()).edit();
        String key = HashUtils.md5String(getHomeUrl());
        ed.putInt(STATE_NAVIGATION_COLOR + key, navigationColor);
        ed.putFloat(STATE_NAVIGATION_START_ALPHA + key, navigationStartAlpha);
        ed.putFloat(STATE_NAVIGATION_STOP_ALPHA + key, navigationStopAlpha);
        ed.putInt(STATE_NAVIGATION_ALPHA_HEIGHT + key, navigationAlphaHeight);
        ed.commit();
    }

    /**
     * Ignored for an external view. Otherwise it stores the style, persists it under the home-URL
     * key, and re-lays out the web view with the margin animated.
     */
    @Override
    protected final void setNavigationStyle(int color, float startAlpha, float stopAlpha, int alphaHeight) {
        if (!attachedExternally) {
            navigationColor = color;
            navigationStartAlpha = startAlpha;
            navigationStopAlpha = stopAlpha;
            navigationAlphaHeight = alphaHeight;

            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication()).edit();
            String key = HashUtils.md5String(getHomeUrl());
            ed.putInt(STATE_NAVIGATION_COLOR + key, navigationColor);
            ed.putFloat(STATE_NAVIGATION_START_ALPHA + key, navigationStartAlpha);
            ed.putFloat(STATE_NAVIGATION_STOP_ALPHA + key, navigationStopAlpha);
            ed.putInt(STATE_NAVIGATION_ALPHA_HEIGHT + key, navigationAlphaHeight);
            ed.commit();

            finishActivity(true);
        }
    }

    /**
     * Child 0 of the title view gets the background color and child 1 the alpha; a negative start
     * alpha hides both. Example: start 0, stop 1, height 200, scroll 50 gives alpha 0.25, so the
     * top byte is (int)63.75 = 63; scroll 500 clamps to 200 and gives 1.
     */
    private void applyScrollAlpha(float scroll) {
        float alpha = navigationStartAlpha;
        int color = this.navigationColor & 0x00ffffff;

        View sv = ((ViewGroup) titleFragment2.getView()).getChildAt(0);
        final View pv = ((ViewGroup) titleFragment2.getView()).getChildAt(1);

        sv.setVisibility(navigationStartAlpha < 0 ? View.INVISIBLE : View.VISIBLE);
        pv.setVisibility(navigationStartAlpha < 0 ? View.INVISIBLE : View.VISIBLE);

        if (navigationAlphaHeight > 0) {
            float h = scroll > navigationAlphaHeight ? navigationAlphaHeight : scroll;
            alpha = (navigationStopAlpha - navigationStartAlpha) * h / navigationAlphaHeight + navigationStartAlpha;
        }

        getClass().getName();
        Logger2.v();
        getClass().getName();
        Logger2.v();

        sv.setBackgroundColor(((int) (255 * alpha)) << 24 | color);
        pv.setAlpha(alpha);

        lastAlpha = alpha;
    }

    /**
     * Transparent activities and URLs containing popStyle=fromBottom get no title bar and a zero
     * top margin, and return before the scroll listener is registered. In fullscreen mode the bar
     * grows by the status bar height and its background is padded down by the same amount.
     */
    private void finishActivity(final boolean popupAnimated) {
        if ((getActivity() instanceof TransparentWebViewActivity)
                || (currentUrl != null && currentUrl.contains("popStyle=fromBottom"))) {
            viewPager.setVisibility(View.GONE);
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) xWalkView.getLayoutParams();
            params.topMargin = 0;
            xWalkView.setLayoutParams(params);
            return;
        }

        xWalkView.setOnScrollChangedCallback(scrollListener);

        if (JINWeexSDKEngine.isEnableFullScreenMode(getActivity())) {
            viewPager.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.title_height)
                    + DisplayUtils.getStatusBarHeight(getActivity());
            getTitleBarContent().setAlpha(navigationStartAlpha);
            getTitleBarBackground().setAlpha(navigationStartAlpha);

            ((ViewGroup)titleFragment2.getView()).getChildAt(0).setPadding(0, DisplayUtils.getStatusBarHeight(getActivity()), 0, 0);
        }

        applyScrollAlpha(scrollY);

        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) xWalkView.getLayoutParams();
        // The web view sits below the bar when the bar never fades or starts opaque. Otherwise it
        // starts at the top so content shows through the translucent bar; for example height 200
        // with start 0 gives margin 0.
        int finalTopMargin = (navigationAlphaHeight == 0 || navigationStartAlpha == 1) ? viewPager.getLayoutParams().height : 0;
        if (popupAnimated) {
            // Moves the margin from its current value to the target over 250 ms, writing the
            // layout params on each frame.
            ValueAnimator animator = ValueAnimator.ofInt(params.topMargin, finalTopMargin).setDuration(250);
            animator.start();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer topMargin = (Integer) animation.getAnimatedValue();
                    params.topMargin = topMargin;
                    xWalkView.setLayoutParams(params);
                }
            });
        } else {
            params.topMargin = finalTopMargin;
            xWalkView.setLayoutParams(params);
        }
    }

    /**
     * Adopts the base webView only if setWebView did not already supply one, then installs the
     * bridge and clients.
     */
    @Override
    protected final void setUpWebView() {
        if (xWalkView == null) {
            xWalkView = (ObservableXWalkView) this.webView;
        }

        setUpClients();
    }

    private void fixSurfaceViews(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); ++i) {
            View v = group.getChildAt(i);
            if (v instanceof SurfaceView) {
                SurfaceView surfaceView = (SurfaceView) v;
                surfaceView.setZOrderOnTop(false);
                surfaceView.setZOrderMediaOverlay(false);
            }
            if (v instanceof ViewGroup) {
                fixSurfaceViews((ViewGroup) v);
            }
        }
    }

    /**
     * Hands the string to load as a URL with no content, rather than evaluating it as a script.
     */
    @Override
    protected final void evaluateJs(String js) {
        if (xWalkView != null) {
            getClass().getName();
            Logger2.v();
            xWalkView.load(js, null);
        }
    }

    private void loadPendingUrl() {
        setUpClients();
        if (readyToLoadUrl != null) {
            getClass().getName();
            new StringBuilder("XWalkView start load readyToLoadUrl ").append(readyToLoadUrl);
            Logger2.v();
            xWalkView.load(readyToLoadUrl, null);
            getClass().getName();
            new StringBuilder("XWalkView end load readyToLoadUrl ").append(readyToLoadUrl);
            Logger2.v();
        }
    }

    private static boolean hideWaitDialog() {
        return true;
    }

    private static boolean updateTitleState() {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger2.v();
        if (xWalkView != null) {
            xWalkView.onShow();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger2.v();

        // The view stays visible when the base class asks to keep it active or needs back
        // handling.
        if (xWalkView != null && !keepWebViewActive && !needsBackHandling()) {
            xWalkView.onHide();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.v();

        // Same condition as onStop; onResume resumes timers unconditionally.
        if (xWalkView != null && !keepWebViewActive && !needsBackHandling()) {
            xWalkView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.v();

        if (xWalkView != null) {
            xWalkView.resumeTimers();
        }
    }

    /**
     * Each call creates a new bridge and new clients; the page reaches the bridge as
     * WebViewJavascriptBridge.
     */
    private void setUpClients() {
        getClass().getName();
        Logger2.v();

        jsBridge2 = new JsBridge();
        xWalkView.addJavascriptInterface(jsBridge2, "WebViewJavascriptBridge");

        xWalkView.setUIClient(new XWalkUIClient(xWalkView) {
            @Override
            public void onReceivedTitle(XWalkView view, String title) {
                super.onReceivedTitle(view, title);
                showTitle(title);
            }

            @Override
            public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url, String message, String defaultValue, final XWalkJavascriptResult result) {
                showAlert(message, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        result.confirm();
                    }
                });
                return true;
            }

            @Override
            public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
                super.onFullscreenToggled(view, enterFullscreen);
                // The title pager is hidden while fullscreen and shown again on exit.
                setFullscreen(enterFullscreen);
                viewPager.setVisibility(enterFullscreen ? View.GONE : View.VISIBLE);
            }
        });
        xWalkView.setResourceClient(new XWalkResourceClient(xWalkView) {
            @Override
            public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
                boolean isSecure = AppConfig.isSecureCertificateValid(getActivity().getApplicationContext());
                // Passes false, refusing the page, when AppConfig's check returns true, and true,
                // letting the load go on, otherwise.
                callback.onReceiveValue(isSecure ? false : true);
            }

            @Override
            public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
                if (xWalkView != null) {
                    getClass().getName();
                    new StringBuilder("onReceivedLoadError errorCode = ").append(errorCode)
                            .append(", description = ").append(description).append(" url = ").append(failingUrl);
                    Logger2.e();
                    // The first error reloads once through loadUrl; any later error shows the
                    // error view.
                    if (loadErrorCount == 0) {
                        ++loadErrorCount;
                        loadUrl(true);
                    } else {
                        showLoadError();
                    }
                }
            }

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                if (xWalkView != null) {
                    showTitle(xWalkView.getTitle());

                    // onPageFinished is skipped while the status view is visible.
                    if (statusView.getVisibility() != View.VISIBLE) {
                        onPageFinished();
                    }
                }
            }

            @Override
            public void onLoadStarted(XWalkView view, String url) {
                super.onLoadStarted(view, url);
            }

            @Override
            public void onProgressChanged(XWalkView view, int progressInPercent) {
                super.onProgressChanged(view, progressInPercent);
                if (xWalkView != null) {
                    setLoadProgress(progressInPercent);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                if  (xWalkView != null) {
                    markPageActivity();

                    if (url.toLowerCase().startsWith("app://")) {
                        app = null;
                        currentUrl = url;
                        loadUrl(true);
                        return true;
                    }
                    return false;
                }
                return true;
            }
        });
    }

    private void handleNewIntent(Intent newIntent) {
        if (xWalkView != null) {
            xWalkView.onNewIntent(newIntent);
        }
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before super.onDestroy; xWalkView is nulled even when it came
        // from outside.
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }

        super.onDestroy();

        if (xWalkView != null) {
            // A web view handed in from outside is destroyed by its owner.
            if (!attachedExternally) {
                xWalkView.onDestroy();
            }
            jsBridge2 = null;
        }
        xWalkView = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (xWalkView != null) {
            // Timers and visibility may have been paused in onPause or onStop while another
            // activity was on top, so they are restored before the result is forwarded.
            xWalkView.resumeTimers();
            xWalkView.onShow();
        }
        super.onActivityResult(requestCode, resultCode, data);

        if (xWalkView != null) {
            xWalkView.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final XWalkView getWebView() {
        return xWalkView;
    }

    /**
     * Must be called before setUpWebView for this view to be used instead of a new one; the cast
     * requires an ObservableXWalkView.
     */
    public final void setWebView(XWalkView webView) {
        this.xWalkView = (ObservableXWalkView) webView;
        this.attachedExternally = true;
    }

    public final class JsBridge {
        JsBridge() {
        }

        @JavascriptInterface
        public final void send(String data, int cb) {
            // Forwards page messages to the base class's jsBridge.
            jsBridge.send(data, cb);
        }
    }

    final class NavigationPagerAdapter extends FragmentViewPagerAdapter {
        public NavigationPagerAdapter(FragmentManager fm, ViewPager viewPager, List<Fragment> fragmentList) {
            super(fm, viewPager, fragmentList);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = (View) super.instantiateItem(container, position);
            // Runs once, while no title fragment is set. It loads the stored style, then applies
            // query overrides, e.g. ?navigationColor=ff0000&navigationChangeAlphaHeight=200. A
            // color needs at least 6 characters. A parse failure skips the remaining overrides but
            // keeps those already applied.
            if (titleFragment == null) {
                setTitleFragment(titleFragment2);

                refreshAppState();
                try {
                    Map<String, String> params = new HashMap<>();
                    for (UrlQuerySanitizer.ParameterValuePair pair : new UrlQuerySanitizer(getHomeUrl()).getParameterList()) {
                        params.put(pair.mParameter, pair.mValue);
                    }
                    String navColor = params.containsKey("navigationColor") ? params.get("navigationColor") : "";
                    if (navColor != null && navColor.length() >= 6) {
                        navigationColor = ColorUtil.parseColor(navColor);
                    }
                    String navigationStartAlphaString = params.containsKey("navigationStartAlpha") ? params.get("navigationStartAlpha") : "";
                    if (navigationStartAlphaString != null && navigationStartAlphaString.length() > 0) {
                        navigationStartAlpha = Float.parseFloat(navigationStartAlphaString);
                    }
                    String navigationStopAlphaString = params.containsKey("navigationStopAlpha") ? params.get("navigationStopAlpha") : "";
                    if (navigationStopAlphaString != null && navigationStopAlphaString.length() > 0) {
                        navigationStopAlpha = Float.parseFloat(navigationStopAlphaString);
                    }
                    String navigationAlphaHeightString = params.containsKey("navigationChangeAlphaHeight") ? params.get("navigationChangeAlphaHeight") : "";
                    if (navigationAlphaHeightString != null && navigationAlphaHeightString.length() > 0) {
                        navigationAlphaHeight = Integer.parseInt(navigationAlphaHeightString);
                    }
                } catch (Exception e) {
                }

                if (!attachedExternally) {
                    finishActivity(false);
                }
                // Keeps the title pager drawn above the web view when the top margin is 0.
                viewPager.bringToFront();
                loadUrl(true);
            }
            return view;
        }
    }

    /**
     * Posts NEXT about every 20 ms (about 50 samples a second) until the deadline passes, then
     * posts STOP.
     */
    final class ScrollThread extends Thread {
        @Override
        public void run() {
            while (System.currentTimeMillis() < scrollDeadline.get()) {
                try {
                    handler.sendEmptyMessage(NEXT);
                    sleep(20);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            handler.sendEmptyMessage(STOP);
        }
    }
}
