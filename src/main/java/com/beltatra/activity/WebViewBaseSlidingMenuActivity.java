/*
 * An abstract activity base that shows a web content view under a title fragment and reveals a
 * side menu by shifting the content view's left margin to the left. Intent extras written by
 * launch are read in processIntentData, which resolves an app record and URL and passes control to
 * loadPage; loadPage may start an app zip download and call itself again with retry=false once it
 * succeeds. dispatchTouchEvent drags the content by hand, and MenuSlideThread finishes the slide
 * by posting margin values to the main-thread handler, which also receives ProgressThread's
 * progress ticks. The JsBridge inner class parses JSON commands on the UI thread and shares the
 * request-code fields with onActivityResult and the title listener.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.fragment.SlideMenuFragment;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.AppManager;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.util.ImageUtils;
import com.beltatra.util.QrCodeEncoder;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.Downloader;
import com.beltatra.utils.Logger2;
import com.beltatra.view.LoadingDialog;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class WebViewBaseSlidingMenuActivity extends BaseFragmentActivity {

    /**
     * Intent extra keys shared by launch, which writes them, and processIntentData, which reads
     * them back.
     */
    private static final String WEB_VIEW_APP_ID = "webViewAppId";
    private static final String WEB_VIEW_APP_EVENT = "webViewAppEvent";
    private static final String WEB_VIEW_URL = "webViewUrl";
    private static final String WEB_VIEW_TITLE = "webViewTitle";
    private static final String WEB_VIEW_PUSHING = "webViewPushing";
    /**
     * Extra that carries a child window's string result from closeMobileWindow to the parent's
     * onActivityResult.
     */
    private static final String RESULT_DATA = "webViewResultData";
    /**
     * Request code used when openMobileWindow starts a child window; onActivityResult forwards a
     * result only when this code comes back with RESULT_OK.
     */
    private static final int REQUEST_CODE_PUSHING_CHILD = 1;

    /**
     * Handler message codes start at 0x10000 and count up from there. ProgressThread posts NEXT
     * and STOP, and MenuSlideThread posts MSG_LEFT_MARGIN.
     */
    private static final int STOP = 0x10000;
    private static final int NEXT = STOP + 1;
    private static final int MSG_LEFT_MARGIN = STOP + 2;
    private static final int MSG_SLIDING_MENU_END = STOP + 3;
    /**
     * Compared against getXVelocity, which computes over 1000 ms units, so this threshold is 200
     * pixels per second in either direction.
     */
    private static final int SNAP_VELOCITY = 200;
    /**
     * Width in dp of the strip at the right screen edge where a drag may begin while the menu is
     * closed. MenuSlideThread also uses it to scale the animation time.
     */
    private static final int SLIDE_MENU_MARGIN = 20;

    protected abstract void registerReceiverIfNeeded();
    protected abstract void unregisterReceiverIfNeeded();
    protected abstract void getStatusBarDelayEnabled();
    protected abstract void getLightStatusBar();
    /**
     * Consulted by onKeyDown: when the web view is visible and this returns true, the back key is
     * swallowed without finishing.
     */
    protected abstract boolean isBackAllowed();
    /**
     * Used by updateTitleIfNeeded to filter titles and by openMobileWindow as the base for
     * resolving relative URLs.
     */
    protected abstract String getBaseUrl();

    private String className = getClass().getSimpleName();

    protected LinearLayout topLayout;
    protected RelativeLayout contentView;
    protected LinearLayout menuView;
    protected View webView;
    protected ViewGroup stateLayout;
    protected TextView stateText;
    protected TextView retryButton;
    protected ProgressBar progressBar;
    protected ProgressBar loadingBar;
    protected Dialog loadingDialog;

    private com.beltatra.fragment.PublicTitleFragment titleFragment;
    private SlideMenuFragment menuFragment;

    /**
     * False only when an app id extra was given but no matching record was found;
     * onServiceConnected then runs processIntentData again.
     */
    private boolean hasApp;
    /**
     * True when this window was opened as a pushed child. It selects the reverse slide animation
     * on exit and lets closeMobileWindow set a result.
     */
    private boolean pushing;
    /**
     * Callback id of the JS call waiting for a child window's result, or -1 when none is waiting;
     * it is cleared after one delivery.
     */
    private int resultRequestCode = -1;
    /**
     * Set together with pendingButtonData by addWindowButton and consumed when the title action
     * button is clicked.
     */
    private int buttonRequestCode = -1;
    private JSONObject pendingButtonData;

    private boolean finishing = false;
    private boolean returnedFromChild = false;

    protected AppInfo appInfo;
    protected String url;
    protected String appEvent;
    protected JsBridge jsBridge;

    // 是否放开sliding
    private boolean slideEnabled = false;
    /**
     * Width in dp of the content strip that stays visible when the menu is open. The menu width is
     * the screen width minus this many pixels, so if dip2px returns 300 on a 1080 px screen, the
     * menu is 780 px wide and the open margin is -780.
     */
    protected int menuMargin = 100;
    private int screenWidth;
    private boolean menuOpen;

    /**
     * Set on ACTION_DOWN when the touch lands in a drag zone; while it is true, the move and up
     * events of that gesture are handled here rather than by the children.
     */
    private boolean touchingMenu = false;
    private boolean firstMove = false;

    /**
     * Raw screen coordinates of the current gesture; lastX tracks the previous move so movingLeft
     * can reflect the latest direction.
     */
    private float downX;
    private float downY;
    private float upX;
    private float upY;
    private float lastX;
    private LinearLayout.LayoutParams contentLayoutParams;
    /**
     * Obtained lazily by trackVelocity and recycled on the ACTION_UP of a menu drag, so it is
     * non-null only during such a drag.
     */
    private VelocityTracker velocityTracker;
    private boolean movingLeft;

    /**
     * Back cancels and finishes with the slide-out animation, the action button replays the stored
     * button data to the page, and the sliding-menu button toggles the menu.
     */
    private PublicTitleFragment.TitleActionListener titleActionListener = new PublicTitleFragment.TitleActionListener() {
        @Override
        public void onBack() {
            setResult(Activity.RESULT_CANCELED, getIntent());
            finishWithResult();
        }

        @Override
        public void onTitleClick() {

        }

        @Override
        public void onSearchClick() {

        }

        @Override
        public void onClose() {

        }

        @Override
        public void onActionClick() {
            sendResultToCaller();
        }

        @Override
        public void onSlidingMenuClick() {
            toggleMenu();
        }

        @Override
        public void onMoreClick() {

        }
    };

    /**
     * Shared between the main thread, which raises the target in startLoadingThread, and
     * ProgressThread, which advances progress; atomics keep those reads and writes consistent.
     */
    private AtomicInteger progressTarget = new AtomicInteger(0);
    private AtomicInteger progress = new AtomicInteger(0);

    /**
     * Runs on the thread that creates the activity, so view updates posted from the worker threads
     * happen there. Returning false lets the Handler's own empty handleMessage run as well.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.what) {
                case NEXT:
                    // Reads the current progress value when the message is handled, not the value
                    // the thread had when it posted.
                    progressBar.setProgress(progress.get());
                    Logger2.d();

                    break;
                case STOP:
                    progressBar.setVisibility(View.GONE);
                    loadingThread = null;
                    break;
                case MSG_LEFT_MARGIN:
                    // The layout pass is skipped when the margin has not changed, since
                    // MenuSlideThread can post the same value many times within one millisecond.
                    if (contentLayoutParams.leftMargin != msg.arg1) {
                        contentLayoutParams.leftMargin = msg.arg1;
                        contentView.setLayoutParams(contentLayoutParams);
                    }
                    break;
            }

            return false;
        }
    });

    /**
     * Cleared both by the STOP message and at the end of ProgressThread.run, so a later call can
     * start a new thread.
     */
    ProgressThread loadingThread;

    /**
     * Does nothing once either the target or the progress has reached 100. Because this method
     * itself sets the target to 100, later calls find the guard false and return.
     */
    private void startLoadingThread() {
        Logger2.d();
        if (progressTarget.get() < 100 && progress.get() < 100) {
            // When a thread is already running, only the target is raised, which speeds that
            // thread up instead of starting a second one.
            if (loadingThread == null || loadingThread.isInterrupted()) {
                loadingThread = new ProgressThread();
                loadingThread.setPriority(Thread.MAX_PRIORITY);
                progressTarget.set(100);
                loadingThread.start();
            } else {
                progressTarget.set(100);
            }
        }
    }


    /**
     * Paces the fake progress by the target: 50 ms per step below 10, 30 ms below 100, otherwise
     * 10 ms with steps of 2. With the target at 100 and starting from 0, the value reaches 100
     * after 50 ticks, about 500 ms, at which point STOP is sent.
     */
    private final class ProgressThread extends Thread {
        public void run() {
            while (progress.get() <= progressTarget.get()) {
                try {
                    sleep(progressTarget.get() < 10 ? 50 : progressTarget.get() < 100 ? 30 : 10);
                    int value = progress.addAndGet(progressTarget.get() < 100 ? 1 : 2);
                    if (value < 100) {
                        final Message handlerMsg = new Message();
                        handlerMsg.what = NEXT;
                        handler.sendMessage(handlerMsg);
                        continue;
                    } else {
                        final Message handlerMsg = new Message();
                        handlerMsg.what = STOP;
                        handler.sendMessage(handlerMsg);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            loadingThread = null;
        }
    }

    /**
     * Declared final and left empty, so subclasses cannot hook broadcast filtering, broadcast
     * handling or the delay callback of the base class.
     */
    @Override
    protected final void setupIntentFilter(IntentFilter filter) {
    }

    @Override
    protected final void handleBroadcast(Intent intent) {
    }

    @Override
    protected final void onDelayExpired() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up right after super.onCreate, so the layout holding these ids must
        // already be set by then; otherwise the casts and getLayoutParams fail on null.
        super.onCreate(savedInstanceState);

        topLayout = (LinearLayout) findViewById(R.id.top_layout);
        contentView = (RelativeLayout) findViewById(R.id.content);
        menuView = (LinearLayout) findViewById(R.id.menu);
        // The cast requires the content view's parent to be a LinearLayout. This one params object
        // is mutated by the touch code, the handler and MenuSlideThread.
        contentLayoutParams = (LinearLayout.LayoutParams) contentView.getLayoutParams();

        titleFragment = (com.beltatra.fragment.PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        titleFragment.hideProgress();
        titleFragment.setActionVisible(false);
        // Assigned directly to the fragment's public field, so title clicks reach
        // titleActionListener.
        titleFragment.listener = titleActionListener;

        stateLayout = (ViewGroup) findViewById(R.id.layout_web_state);
        stateText = (TextView) findViewById(R.id.text_view_state);
        retryButton = (TextView) findViewById(R.id.text_view_retry);
        progressBar = (ProgressBar) findViewById(R.id.progress_web_loading);
        loadingBar = (ProgressBar) findViewById(R.id.progressBar);

        webView = findViewById(R.id.webView);

        stateLayout.setVisibility(View.GONE);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry re-reads the current intent and reloads from scratch, including a new
                // download attempt, because processIntentData calls loadPage with retry=true.
                processIntentData();
            }
        });

        jsBridge = new JsBridge(this);

        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        // The content is forced to the full screen width so that shifting its left margin uncovers
        // the menu. The menu is made menuMargin dp narrower so that part of the content stays
        // visible when the menu is open.
        contentView.getLayoutParams().width = screenWidth;
        menuView.getLayoutParams().width = screenWidth - DisplayUtils.dip2px(this, menuMargin);

        processIntentData();
    }

    /**
     * Hides the spinner and the error layout, enables sliding and adds the menu fragment on first
     * use only; menuFragment acts as the guard that prevents duplicate transactions.
     */
    private void showContent() {
        startLoadingThread();

        loadingBar.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        stateLayout.setVisibility(View.INVISIBLE);
        Logger2.d();
        titleFragment.setSlidingMenuVisible(true);

        slideEnabled = true;

        if (menuFragment == null) {
            menuFragment = new SlideMenuFragment();
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.replace(R.id.menu, menuFragment);
            tx.addToBackStack(null);
            // commitAllowingStateLoss lets the transaction go through even after the activity
            // state has been saved.
            tx.commitAllowingStateLoss();
        }
    }

    /**
     * Hides both progress indicators and any JS loading dialog before showing the failure text
     * with the retry button.
     */
    private void showLoadError() {
        startLoadingThread();

        loadingBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        jsBridge.hideLoading();
        stateText.setText(getString(R.string.web_view_load_fail));
        retryButton.setVisibility(View.VISIBLE);
        stateLayout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
        Logger2.d();
    }

    /**
     * The dialog has no cancel-on-outside-touch, so it is dismissed through its OK button, back,
     * or code; the listener runs on every dismissal.
     */
    private void showMessageDialog(String msg, DialogInterface.OnDismissListener listener) {
        AlertDialog dlg = new AlertDialog.Builder(this).setPositiveButton(getString(R.string.button_ok), null).setTitle(getString(R.string.title_hint)).setMessage(msg).create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnDismissListener(listener);
        dlg.show();
    }

    /**
     * Does nothing while the error layout is shown, and also when the title is a substring of the
     * base URL, so a page reporting its own URL as a title leaves the current title in place.
     */
    private void updateTitleIfNeeded(String title) {
        if (stateLayout.getVisibility() != View.VISIBLE) {
            if (!getBaseUrl().contains(title)) {
                titleFragment.setTitle(title);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // The back key is always consumed here. An open menu is closed first; otherwise the
        // activity finishes unless the web view is visible and isBackAllowed returns true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (menuOpen) {
                closeMenuIfOpen();
            } else {
                if (!(webView.getVisibility() == View.VISIBLE && isBackAllowed())) {
                    setResult(Activity.RESULT_CANCELED, getIntent());
                    finishWithResult();
                }
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent is needed because processIntentData reads getIntent rather
        // than the parameter.
        setIntent(intent);
        processIntentData();
    }

    /**
     * Extras missing from the new intent leave the previous url, appEvent and appInfo in place.
     * Without an app id extra, hasApp is true even when appInfo is null.
     */
    private void processIntentData() {

        Intent intent = getIntent();
        Logger2.d();

        pushing = intent.getBooleanExtra(WEB_VIEW_PUSHING, false);
        if (intent.hasExtra(WEB_VIEW_APP_ID)) {
            // An absent id becomes -1, and a lookup that finds nothing leaves hasApp false, so
            // onServiceConnected will try again.
            appInfo = IMClientApplication.getAppsManager().getAppById(intent.getLongExtra(WEB_VIEW_APP_ID, -1));
            hasApp = appInfo != null;
        } else {
            hasApp = true;
        }

        // An explicit title extra wins over the app's name.
        if (intent.hasExtra(WEB_VIEW_TITLE)) {
            titleFragment.setTitle(intent.getStringExtra(WEB_VIEW_TITLE));
        } else if (appInfo != null) {
            titleFragment.setTitle(appInfo.getName());
        }

        if (intent.hasExtra(WEB_VIEW_URL)) {
            url = intent.getStringExtra(WEB_VIEW_URL);
        }

        if (intent.hasExtra(WEB_VIEW_APP_EVENT)) {
            appEvent = intent.getStringExtra(WEB_VIEW_APP_EVENT);
        }

        loadPage(true);
    }

    /**
     * The retry flag controls what happens when the local app is not ready: true starts a
     * download, false shows the failure layout. Only the download success callback passes false,
     * which prevents downloads from repeating endlessly.
     */
    protected final void loadPage(boolean retry) {
        jsBridge.hideLoading();

        final String urlCopy = url;

        // "app://<package>.<appId>/<path>" addresses a page inside a local app
        if (appInfo == null && url != null && url.toLowerCase().startsWith("app://")) {
            String appPath = url.substring(6);
            int firstSlash = appPath.indexOf("/");
            if (firstSlash > 0) {
                String appId = appPath.substring(0, firstSlash);

                if (appId.lastIndexOf(".") > 0) {
                    appId = appId.substring(appId.lastIndexOf(".") + 1);
                }

                // A non-numeric id segment makes parseLong throw NumberFormatException, which
                // propagates out of loadPage.
                long appIdValue = Long.parseLong(appId);

                appInfo = IMClientApplication.getAppsManager().getAppById(appIdValue);

                if (appInfo != null) {
                    url = url.substring(7 + firstSlash);
                }
            }
        }

        if (appInfo != null) {
            try {
                // Example: "#1A2B3C" becomes "1a2b3c", which parses to 0x1A2B3C, and OR-ing
                // 0xFF000000 makes it opaque. A missing or malformed color falls back to white.
                int color = Integer.parseInt(appInfo.getAppConfig().backgroundColor.replace("#", "").toLowerCase(), 16) | 0xFF000000;
                contentView.setBackgroundColor(color);
            } catch (Exception e) {
                contentView.setBackgroundColor(0xffffffff);
            }

            // An absolute http, https or file URL is used as given, with the event parameter
            // added, without checking whether the app package is ready.
            if (url != null && (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://") || url.toLowerCase().startsWith("file://"))) {
                appendEventParam(urlCopy);
            } else {
                // A relative path needs the app's downloaded package, so an unready app first
                // shows an "updating" state and downloads its zip.
                if (!appInfo.isReady()) {
                    if (retry) {
                        stateText.setText(getString(R.string.web_view_updating));
                        retryButton.setVisibility(View.GONE);
                        stateLayout.setVisibility(View.VISIBLE);
                        appInfo.downloadZip(new Downloader.DownloadListener() {
                            @Override
                            public String getUrl() {
                                return appInfo.getZipUrl();
                            }

                            @Override
                            public void onProgress(long progress) {

                            }

                            @Override
                            public void onSuccess() {
                                loadPage(false);
                            }

                            @Override
                            public boolean onFailure(int retryTimes) {
                                // The listener answers true once retryTimes reaches 2 and false
                                // before that.
                                return retryTimes >= 2;
                            }
                        });
                        return;
                    } else {
                        stateText.setText(getString(R.string.web_view_load_fail));
                        retryButton.setVisibility(View.VISIBLE);
                        stateLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                // A non-empty relative path is joined to the app's root URL with a slash; an empty
                // path falls back to the app's default URL.
                if (url != null && url.length() > 0) {
                    appendEventParam(appInfo.getRootURL() + "/" + url);
                } else {
                    appInfo.getDefaultURL();
                }
            }
        } else {
            // Without an app, a URL under the configured server address is signed and a loading
            // dialog is shown while it loads.
            if (urlCopy != null && urlCopy.toLowerCase().startsWith(IMClientApplication.getAppManager().getServerUrl().toLowerCase())) {
                IMClientApplication.getAppManager();
                IMClientApplication.getAppManager().signUrl(urlCopy, "");
                jsBridge.showLoading(null);
            }
        }
        // The progress bar is reset to 0 of 100 and shown, and the error layout is hidden, on
        // every path that reaches the end of this method.
        progressBar.setProgress(0);
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        stateLayout.setVisibility(View.GONE);
        Logger2.d();
    }

    /**
     * Example: with appEvent "open", "a.html" becomes "a.html?event=open" and "a.html?x=1" becomes
     * "a.html?x=1&event=open". A '?' at index 0 counts as absent because indexOf must be above 0.
     * Without appInfo or an event, the URL is returned unchanged.
     */
    private String appendEventParam(String url) {
        if (appInfo != null && appEvent != null && appEvent.length() > 0) {
            if (url.indexOf("?") > 0) {
                url = url + "&event=" + appEvent;
            } else {
                url = url + "?event=" + appEvent;
            }
        }
        return url;
    }

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        // An app lookup that failed earlier is retried here, presumably once the app list is
        // available.
        if (!hasApp) {
            processIntentData();
        }
    }

    @Override
    public final void onServiceDisconnected() {
        super.onServiceDisconnected();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Dismissing here keeps the loading dialog from outliving its window when the activity is
        // destroyed while it is showing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        returnedFromChild = false;
        // Only results from a pushed child window are forwarded, and only when a JS call is
        // waiting; the code is reset so the result goes out at most once.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_PUSHING_CHILD) {
            if (resultRequestCode >= 0) {
                jsBridge.sendBack(resultRequestCode, data.getStringExtra(RESULT_DATA), false);
                resultRequestCode = -1;
            }
        }
    }

    private boolean isFinishingWithResult() {
        return finishing;
    }

    private boolean isReturnedFromChild() {
        return returnedFromChild;
    }

    /**
     * 管理slidemenu之后是否传递事件
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A drag may start only in two zones: near the right edge while the menu is closed, or on
        // the visible content strip, x within menuMargin dp, while the menu is open. Touches
        // elsewhere pass straight to the children.
        boolean ret = true;

        if (!slideEnabled) {
            ret = super.dispatchTouchEvent(ev);
        } else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    lastX = downX;

                    if (!menuOpen && screenWidth - downX > DisplayUtils.dip2px(this, SLIDE_MENU_MARGIN)) {
                        touchingMenu = false;

                    } else if (menuOpen && downX > DisplayUtils.dip2px(this, menuMargin)) {
                        touchingMenu = false;

                    } else {
                        touchingMenu = true;
                        firstMove = true;

                        trackVelocity(ev);
                        // Returning true without calling super means the children never see this
                        // gesture, so a drag cannot also trigger a click.
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchingMenu) {
                        movingLeft = ev.getRawX() < lastX;
                        if (ev.getRawX() != downX) {
                            lastX = ev.getRawX();
                            if (firstMove) {
                                if (Math.abs(downY - ev.getRawY()) > Math.abs(downX - ev.getRawX())) {
                                } else {
                                }
                            }
                            firstMove = false;

                            if (touchingMenu) {
                                trackVelocity(ev);
                                int left;
                                if (!menuOpen) {
                                    // While the menu is open, the drag offset is measured from the
                                    // open position, -(width - menuMargin px).
                                    left = (int) (ev.getRawX() - downX);
                                } else {
                                    left = (int) (ev.getRawX() - downX) - (contentLayoutParams.width - DisplayUtils.dip2px(this, menuMargin));
                                }
                                // The margin is clamped to the range from -(width - menuMargin px)
                                // to 0. For example, on a 1080 px screen with a 300 px strip, a
                                // 900 px left drag from closed still stops at -780.
                                if (left > 0) {
                                    left = 0;
                                }

                                if (left < -(contentLayoutParams.width - DisplayUtils.dip2px(this, menuMargin))) {
                                    left = -(contentLayoutParams.width - DisplayUtils.dip2px(this, menuMargin));
                                }

                                contentLayoutParams.leftMargin = left;
                                contentView.setLayoutParams(contentLayoutParams);
                                // The move is consumed so the content does not scroll while it is
                                // being dragged.
                                return true;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    upX = ev.getRawX();
                    upY = ev.getRawY();
                    firstMove = false;
                    if (touchingMenu) {
                        // Swiping left from closed opens the menu if the finger travelled more
                        // than half the screen or moved faster than 200 px/s; otherwise the
                        // content snaps back.
                        if (movingLeft && !menuOpen) {
                            if (downX - upX > screenWidth / 2 || getXVelocity() > SNAP_VELOCITY) {
                                openMenu();
                            } else {
                                closeMenu();
                            }
                        } else if (!movingLeft && menuOpen) {
                            if (upX - downX + DisplayUtils.dip2px(this, menuMargin) > screenWidth / 2 || getXVelocity() > SNAP_VELOCITY || (!animating.get() && DisplayUtils.px2dip(this, Math.abs(upX - downX)) <= 3 && DisplayUtils.px2dip(this, Math.abs(upY - downY)) <= 3)) {
                                closeMenu();
                            } else {
                                openMenu();
                            }
                        } else if (menuOpen && (animating.get() || DisplayUtils.px2dip(this, Math.abs(upX - downX)) > 3 || DisplayUtils.px2dip(this, Math.abs(upY - downY)) > 3)) {
                            openMenu();
                        } else {
                            closeMenu();
                        }
                    }
                    if (touchingMenu) {
                        // The tracker is released only for menu drags, because only those obtained
                        // one.
                        velocityTracker.recycle();
                        velocityTracker = null;
                        touchingMenu = false;
                        return true;
                    }
                    break;
            }

            // Events that were not consumed above continue to the normal view hierarchy.
            ret = super.dispatchTouchEvent(ev);
        }
        return ret;
    }

    /**
     * True only while the menu is open and the touch lies above the web view's top edge on screen;
     * with the menu closed it is always false.
     */
    private boolean isTouchAboveContent(MotionEvent ev) {
        boolean ret = false;

        if (menuOpen) {
            int[] location = new int[2];
            webView.getLocationOnScreen(location);
            float topMargin = location[1];
            ret = ev.getRawY() < topMargin;
        }

        return ret;
    }

    /**
     * Performs the same menu setup as the end of showContent without touching the loading views;
     * menuFragment again guards against adding the fragment twice.
     */
    private void showMenuFragment() {
        titleFragment.setSlidingMenuVisible(true);
        slideEnabled = true;

        if (menuFragment == null) {
            menuFragment = new SlideMenuFragment();
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.replace(R.id.menu, menuFragment);
            tx.addToBackStack(null);
            tx.commitAllowingStateLoss();
        }
    }

    private void openMenuIfClosed() {
        if (!menuOpen) {
            openMenu();
        }
    }

    private void closeMenuIfOpen() {
        if (menuOpen) {
            closeMenu();
        }
    }

    private boolean isMenuOpen() {
        return menuOpen;
    }

    /**
     * menuOpen is set before the animation starts, so touches during the slide already see the new
     * state; the target margin leaves menuMargin dp of content visible.
     */
    private void openMenu() {
        menuOpen = true;

        MenuSlideThread t = new MenuSlideThread(-(contentLayoutParams.width - DisplayUtils.dip2px(this, menuMargin)));
        t.start();
    }

    private void closeMenu() {
        menuOpen = false;

        MenuSlideThread t = new MenuSlideThread(0);
        t.start();
    }

    /**
     * These predicates restate the conditions used by the ACTION_UP branches.
     */
    private boolean isSwipingClosed() {
        return !movingLeft && menuOpen;
    }

    private boolean isSwipingOpen() {
        return movingLeft && !menuOpen;
    }

    private boolean isFlingOpen() {
        return downX - upX > screenWidth / 2 || getXVelocity() > SNAP_VELOCITY;
    }

    private boolean isFlingClose() {
        return upX - downX + DisplayUtils.dip2px(this, menuMargin) > screenWidth / 2 || getXVelocity() > SNAP_VELOCITY;
    }

    /**
     * Recomputes the widths the same way onCreate does; it only changes the layout params objects.
     */
    private void updateScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        contentView.getLayoutParams().width = screenWidth;
        menuView.getLayoutParams().width = screenWidth - DisplayUtils.dip2px(this, menuMargin);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    /**
     * Uses 1000 ms units, so the result is in pixels per second, and the absolute value ignores
     * direction. It needs a live tracker, which exists only between a zone ACTION_DOWN and the
     * following ACTION_UP.
     */
    private int getXVelocity() {
        velocityTracker.computeCurrentVelocity(1000);
        return Math.abs((int) velocityTracker.getXVelocity());
    }

    private void releaseVelocityTracker() {
        velocityTracker.recycle();
        velocityTracker = null;
    }

    /**
     * The else-if condition always holds when reached, so this simply flips between close and
     * open.
     */
    private void toggleMenu() {
        if (menuOpen) {
            closeMenuIfOpen();
        } else if (!menuOpen) {
            openMenu();
        }
    }

    /**
     * Set while a MenuSlideThread runs; ACTION_UP reads it so that a touch during a slide is not
     * treated as a tap.
     */
    private AtomicBoolean animating = new AtomicBoolean(false);

    // Animates the content's left margin towards the target margin
    private final class MenuSlideThread extends Thread {
        private int targetMargin;
        private long duration;

        public MenuSlideThread(int targetMargin) {
            this.targetMargin = targetMargin;
            this.duration = 220;
        }

        /**
         * The duration scales with distance: a 780 px travel against a 1020 px reference width
         * takes about 220 × 780 / 1020 ≈ 168 ms. A distance of 0 gives a time of 0, so the loop is
         * skipped and only the final target is posted.
         */
        public void run() {
            animating.set(true);
            int startMargin = contentLayoutParams.leftMargin;
            int distance = targetMargin - startMargin;

            float beginToEnd = screenWidth - DisplayUtils.dip2px(WebViewBaseSlidingMenuActivity.this, SLIDE_MENU_MARGIN);
            long allTime = (long) ((Math.abs(targetMargin - startMargin) / beginToEnd) * duration);


            Interpolator interpolatora = new DecelerateInterpolator();
            long start = Calendar.getInstance().getTimeInMillis();
            long gap = Calendar.getInstance().getTimeInMillis() - start;
            while (gap < allTime) {

                float diffPercent = gap * 1.0f / allTime;
                // DecelerateInterpolator maps t to 1 - (1 - t)², so at half the time the content
                // has already covered three quarters of the distance.
                float velocity = interpolatora.getInterpolation(diffPercent);

                int nextWidth = (int) (velocity * 1.0f * distance) + startMargin;
                // The margin is posted to the handler because this worker thread must not touch
                // views; arg1 carries the value.
                handler.obtainMessage(MSG_LEFT_MARGIN, nextWidth, nextWidth).sendToTarget();

                try {
                    sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gap = Calendar.getInstance().getTimeInMillis() - start;
            }

            // The exact target is posted last, because the interpolated values are truncated and
            // may stop short of it.
            handler.obtainMessage(MSG_LEFT_MARGIN, targetMargin, targetMargin).sendToTarget();
            handler.obtainMessage(MSG_SLIDING_MENU_END, targetMargin, targetMargin).sendToTarget();
            animating.set(false);
        }

        /**
         * Changes the view directly and relayouts only when the value differs, so it must run on
         * the main thread.
         */
        private void setLeftMargin(Integer v) {
            if (contentLayoutParams.leftMargin != v) {
                contentLayoutParams.leftMargin = v;
                contentView.setLayoutParams(contentLayoutParams);
            }
        }
    }

    private static void launch(Class<?> activityClass, Context context, AppInfo appInfo, String url, String event, String title, boolean pushing) {
        launch(activityClass, context, appInfo, url, event, title, pushing, -1);
    }

    /**
     * Extras are added only for non-empty values, so processIntentData keeps its previous values
     * for the missing ones. A positive resultCode and pushing=true both cast the context to
     * Activity, so only an Activity may call with them.
     */
    public static void launch(Class<?> activityClass, Context context, AppInfo appInfo, String url, String event, String title, boolean pushing, int resultCode) {
        Intent intent = new Intent(context, activityClass);
        Bundle bundle = new Bundle();
        bundle.putBoolean(WEB_VIEW_PUSHING, pushing);
        if (appInfo != null) {
            bundle.putLong(WEB_VIEW_APP_ID, appInfo.getId());
        }
        if (event != null && event.length() > 0) {
            bundle.putString(WEB_VIEW_APP_EVENT, event);
        }
        if (url != null && url.length() > 0) {
            bundle.putString(WEB_VIEW_URL, url);
        }
        if (title != null && title.length() > 0) {
            bundle.putString(WEB_VIEW_TITLE, title);
        }
        intent.putExtras(bundle);

        if (resultCode > 0) {
            ((Activity) context).startActivityForResult(intent, resultCode);
        } else {
            context.startActivity(intent);
        }

        if (pushing) {
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    private void sendResultToCaller() {
        // Does nothing until addWindowButton has stored a callback id and its data; the stored
        // data is sent back as JSON.
        if (buttonRequestCode >= 0) {
            jsBridge.sendBack(buttonRequestCode, pendingButtonData.toString(), true);
        }
    }

    private void finishWithResult() {
        // The slide-back animation is overridden after finish, and only for windows that were
        // pushed.
        finishing = true;

        finish();
        if (pushing) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Carries the page commands. dispatchJsCall moves the parsing onto the UI thread, so every
     * handler below may touch views and activity fields.
     */
    public final class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        /**
         * Expects JSON of the form {"name": ..., "data": ...}. Each name is tested separately but
         * matches at most one branch, and a JSON parse error is only logged.
         */
        private void dispatchJsCall(final String script, final int callbackId) {
            Logger2.d();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject msg = JSON.parseObject(script);
                        if (msg != null) {
                            String name = msg.getString("name");
                            Object data = msg.get("data");

                            if (name.equals("tryLogin")) {
                                tryLogin(data, callbackId);
                            }
                            if (name.equals("showLoading")) {
                                showLoading(data);
                            }
                            if (name.equals("hideLoading")) {
                                hideLoading();
                            }
                            if (name.equals("openMobileWindow")) {
                                openMobileWindow(data, callbackId);
                            }
                            if (name.equals("closeMobileWindow")) {
                                closeMobileWindow(data);
                            }
                            if (name.equals("addMobileWindowButton")) {
                                addWindowButton(data, callbackId);
                            }
                            if (name.equals("setMobileWindowTitle")) {
                                setWindowTitle(data);
                            }
                            if (name.equals("showUserInfo")) {
                                showUserInfo(data);
                            }
                            if (name.equals("getStorage")) {
                                getStorage(data, callbackId);
                            }
                            if (name.equals("setStorage")) {
                                setStorage(data, callbackId);
                            }
                            if (name.equals("loginIM")) {
                                loginIM(data);
                            }
                            if (name.equals("createQR")) {
                                createQR(data, callbackId);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        /**
         * Prefers the current app's id and falls back to data.appId; with neither, the id stays -1
         * and the page gets a failure reply at once. On success, the user's display name and a
         * system.server entry are added to the reply.
         */
        public final void tryLogin(Object data, final int callbackId) {
            long appId = -1;
            if (appInfo != null) {
                appId = appInfo.getId();
            } else {
                try {
                    appId = ((JSONObject) data).getLong("appId");
                } catch (Exception e) {

                }
            }
            if (appId >= 0) {
                IMClientApplication.getAppManager().tryLogin(appId, new ApiHelper.ResultCallback() {
                    @Override
                    public boolean onResult(boolean success, int errorCode, JSONObject object) {
                        if (success) {
                            try {
                                object.put("name", (IMClientApplication.getAppManager().getCurrentUser().getDisplayName()));
                                JSONObject system = new JSONObject();
                                system.put("server", IMClientApplication.getApiHelper().serverUrl);
                                object.put("system", system);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            sendBack(callbackId, object.toString(), true);
                        } else {
                            sendBack(callbackId, "", false);
                        }
                        return false;
                    }
                });
            } else {
                sendBack(callbackId, "", false);
            }
        }

        /**
         * Replaces any dialog already showing, so at most one loading dialog exists; the "text"
         * field is optional and null data gives no text.
         */
        public final void showLoading(Object data) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            try {
                loadingDialog = LoadingDialog.create(WebViewBaseSlidingMenuActivity.this, data != null ? ((JSONObject) data).getString("text") : null);
                loadingDialog.setCancelable(true);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public final void hideLoading() {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

        public final void openMobileWindow(Object data, int callbackId) {
            try {
                JSONObject object = (JSONObject) data;
                resultRequestCode = callbackId;
                String title = null;
                if (object.containsKey("title")) {
                    title = object.getString("title");
                }
                String newUrl = object.getString("url");
                // relative urls are resolved against the directory of the current page
                if (!newUrl.toLowerCase().startsWith("http://") && !newUrl.toLowerCase().startsWith("https://") && !newUrl.toLowerCase().startsWith("file://")) {
                    String baseUrl = getBaseUrl();
                    int qIndex = baseUrl.indexOf("?");
                    if (qIndex > 0) {
                        baseUrl = baseUrl.substring(0, qIndex);
                    }
                    int slashIndex = baseUrl.lastIndexOf("/");
                    // When the base has no slash after index 0, or ends in one, the new URL is
                    // appended after an added slash instead of replacing the last segment.
                    if (slashIndex > 0 && slashIndex != baseUrl.length() - 1) {
                        newUrl = baseUrl.substring(0, slashIndex) + "/" + newUrl;
                    } else {
                        newUrl = baseUrl + "/" + newUrl;
                    }
                }
                returnedFromChild = true;
                // The same concrete subclass is launched as a pushed child with its own request
                // code, so the child shows the back-slide animation when it closes.
                launch(WebViewBaseSlidingMenuActivity.this.getClass(), WebViewBaseSlidingMenuActivity.this, appInfo, newUrl, null, title, true, REQUEST_CODE_PUSHING_CHILD);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void closeMobileWindow(Object data) {
            // Only a pushed window hands its string data to the parent; a root window just
            // finishes. The data must be a String, or the cast fails.
            if (pushing) {
                Intent intent = getIntent();
                intent.putExtra(RESULT_DATA, (String) data);
                setResult(RESULT_OK, intent);
            }
            finishWithResult();
        }

        /**
         * Shows the title action button with the given text; clicking it later replays this same
         * object to the stored callback id.
         */
        private void addWindowButton(Object data, int callbackId) {
            try {
                JSONObject object = (JSONObject) data;
                titleFragment.setActionText(object.getString("text"));
                titleFragment.setActionVisible(true);
                buttonRequestCode = callbackId;
                pendingButtonData = object;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void setWindowTitle(Object data) {
            try {
                JSONObject object = (JSONObject) data;
                titleFragment.setTitle(object.getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void showUserInfo(Object data) {
            try {
                JSONObject object = (JSONObject) data;
                IMClientApplication.getUserManager();
                // The user is looked up or created by openid, and the profile screen opens only
                // when a contact comes back.
                Contact contact = OnlineUserCache.getUserOrCreate(object.getString("openid"));
                if (contact != null) {
                    ObjectInfoActivity.startByUser(WebViewBaseSlidingMenuActivity.this, contact, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Keys are scoped per user and per app, for example "theme_17_42", and the app part is "0"
         * without an app. A missing key or bad input produces an empty non-JSON reply.
         */
        public final void getStorage(Object data, int callbackId) {
            try {
                JSONObject object = (JSONObject) data;

                String key = object.getString("key") + "_" + IMClientApplication.getAppManager().userId + "_" + (appInfo != null ? appInfo.getId() : "0");

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                        WebViewBaseSlidingMenuActivity.this);
                if (preferences.contains(key)) {
                    sendBack(callbackId, preferences.getString(key, ""), false);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sendBack(callbackId, "", false);
        }

        public final void setStorage(Object data, int callbackId) {
            try {
                JSONObject object = (JSONObject) data;

                // The integer 0 concatenates to "0", so this builds the same key as getStorage.
                // commit writes synchronously before the reply is sent.
                String key = object.getString("key") + "_" + IMClientApplication.getAppManager().userId + "_" + (appInfo != null ? appInfo.getId() : 0);

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                        WebViewBaseSlidingMenuActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(key, object.getString("value"));
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Echoes the request as JSON even when storing failed with a JSON error.
            sendBack(callbackId, data.toString(), true);
        }

        private void loginIM(Object data) {
            try {
                JSONObject object = (JSONObject) data;
                Intent intent = getIntent();
                // Hands the id and password to the caller through the result intent. Plain finish
                // is used here, so finishing stays false and no slide-back animation is set.
                intent.putExtra(BroadcastActions.loginImId(), object.getString("id"));
                intent.putExtra(BroadcastActions.loginImPass(), object.getString("pass"));
                setResult(RESULT_OK, intent);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void createQR(Object data, int callbackId) {
            try {
                JSONObject object = (JSONObject) data;
                // Encodes the given URL at the requested size. A null bitmap yields an empty
                // reply; otherwise the reply is the bitmap as Base64 text.
                Bitmap bmp = QrCodeEncoder.createQrBitmap(object.getString("url"), object.getIntValue("size"));
                if (bmp == null) {

                    sendBack(callbackId, "", false);
                } else {
                    String base64 = ImageUtils.bitmapToBase64(bmp);
                    sendBack(callbackId, base64, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Negative ids mean the page expects no reply. The result is wrapped as {"result": ...},
         * either parsed as a JSON object or kept as a raw string, and formatted into a
         * "_Bridge.sendBack(id, data)" statement.
         */
        public void sendBack(int callbackId, String result, boolean isJson) {
            if (callbackId >= 0) {
                final JSONObject data = new JSONObject();
                try {
                    if (isJson) {
                        data.put("result", JSON.parseObject(result));
                    } else {
                        data.put("result", result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String statement = "_Bridge.sendBack(" + callbackId + "," + data.toString() + ")";
            }
        }
    }

    /**
     * Static accessors that read the private menuOpen and className fields of the given instance.
     */
    private static boolean menuOpenOf(WebViewBaseSlidingMenuActivity webViewBaseSlidingMenuActivity) {
        return webViewBaseSlidingMenuActivity.menuOpen;
    }

    private static String getClassName(WebViewBaseSlidingMenuActivity webViewBaseSlidingMenuActivity) {
        return webViewBaseSlidingMenuActivity.className;
    }
}
