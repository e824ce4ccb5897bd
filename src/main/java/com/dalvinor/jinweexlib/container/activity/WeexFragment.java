/*
 * Hosts a Weex page inside a support Fragment. The bundle URL and params come first from fragment
 * arguments, then from the host activity's manifest meta-data when still empty, then from intent
 * extras. The fragment styles a status-bar area and a navigator bar, then asks a RenderContract
 * presenter to render the bundle; it is passed to WeexRenderer as the listener, so the
 * RenderListener callbacks swap the spinner for the page or for a tap-to-retry error image. It
 * registers as a NavBarSetter with WeexNavigatorModule from onCreate to onDestroy, so page scripts
 * can change bar items, colors, visibility and status text style, and bar taps return to the page
 * as named events. Lifecycle calls are forwarded to the presenter, and in debug mode a shake
 * re-renders.
 */
package com.dalvinor.jinweexlib.container.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.R;
import com.dalvinor.jinweexlib.adapter.WeexUriAdapter;
import com.dalvinor.jinweexlib.componentView.CircularLoadingView;
import com.dalvinor.jinweexlib.componentView.ComponentMemoryManager;
import com.dalvinor.jinweexlib.embed.RenderContract;
import com.dalvinor.jinweexlib.embed.WeexRenderer;
import com.dalvinor.jinweexlib.module.WeexNavigatorModule;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;
import com.dalvinor.momentslibrary.utils.DensityUtils;
import com.dalvinor.jinweexlib.ui.StatusBarUtil;
import com.dalvinor.jinweexlib.view.WeexNavigatorView;
import com.taobao.weex.utils.WXResourceUtils;

/**
 * Color fields hold ARGB ints. onCreate fills their defaults, onCreateView may override them from
 * intent extras, and the NavBarSetter methods change them at runtime.
 */
public class WeexFragment extends Fragment implements RenderContract.RenderListener, WeexNavigatorModule.NavBarSetter {


    /**
     * 渲染器
     */
    private RenderContract.Presenter pagePresenter = new WeexRenderer(this);
    /**
     * 加载loading
     */
    private CircularLoadingView loadingView;
    /**
     * weex渲染容器
     */
    private FrameLayout weexContainer;
    /**
     * 全屏layout
     */
    private RelativeLayout fragmentLayout;

    /**
     * Bar with LEFT, TITLE, RIGHT and RIGHT_MORE slots; its height is replaced by titleHeight only
     * when that value is positive.
     */
    private WeexNavigatorView navigatorView;
    /**
     * 标题栏高度
     */
    private int titleHeight;
    /**
     * 状态栏颜色
     */
    private int statusBarColor;
    /**
     * 标题栏前景颜色
     */
    private int navBarForegroundColor;
    /**
     * 标题栏背景颜色
     */
    private int navBarBackgroundColor;
    /**
     * 背景颜色
     */
    private int backgroundColor;

    /**
     * 是否全屏
     */
    private boolean fullScreen = false;

    /**
     * Fetched only in onStart in debug mode and otherwise stays null, which onStop checks before
     * unregistering.
     */
    private SensorManager sensorManager;
    /**
     * Default accelerometer, or null when the device has none, in which case no shake listener is
     * registered.
     */
    private Sensor accelerometerSensor;
    /**
     * fragment是否已启动
     */
    private boolean started = false;
    /**
     * 是否锁定状态栏样式
     */
    private boolean statusBarStyleLocked = false;
    /**
     * 状态栏文字是否泛白
     */
    private boolean lightTextStatusBar = false;
    /**
     * 状态栏样式回调
     */
    private OnSetStatusBarStyleEvent statusBarStyleEvent;


    /**
     * Bundle url
     */
    private String bundleUrl = null;
    /**
     * Bundle参数
     */
    private String bundleParams = null;

    /**
     * Shake detector for debug mode: it does not reload directly but posts message 10, so the
     * reload runs on the handler's thread.
     */
    private SensorEventListener shakeListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent sensorEvent) {
            float[] values = sensorEvent.values;
            float x = values[0];
            float y = values[1];
            float z = values[2];
            // Readings are in m/s². A phone at rest reads about 9.8 on one axis, below 18; a sharp
            // shake pushing any single axis past 18 triggers. Every sample over the threshold
            // posts its own message.
            if (Math.abs(x) > 18 || Math.abs(y) > 18 || Math.abs(z) > 18) {
                // 摇一摇重新加载
                handler.sendEmptyMessage(10);
            }
        }

        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that constructs the
     * fragment.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Message 10 is the only code handled; it re-renders with forceRefresh true, so
                // the spinner starts at alpha 0.
                case 10:
                    loadBundle(true);
                    break;

            }
        }
    };

    /**
     * 状态栏样式改变监听接口
     */
    public interface OnSetStatusBarStyleEvent {
        /**
         * 设置状态栏样式时回调
         *
         * @param containerFragment 回调的页面
         * @param lightTextStyle    是否泛白
         * @return 是否继续设置状态栏样式
         */
        boolean onSetStatusBarStyle(WeexFragment containerFragment, boolean lightTextStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view itself.
        View layout = inflater.inflate(R.layout.jin_fragment_weex, container, false);
        fragmentLayout = (RelativeLayout) layout.findViewById(R.id.fragment_weex);
        weexContainer = (FrameLayout) layout.findViewById(R.id.layout_weex);
        navigatorView = (WeexNavigatorView) layout.findViewById(R.id.layout_navigator);
        // titleHeight is set in onCreate only from a positive engine value, so 0 keeps the
        // layout's own height.
        if (titleHeight > 0) {
            navigatorView.getLayoutParams().height = titleHeight;
        }
        // 默认的链接地址在 AndroidManifest 中取得
        if (TextUtils.isEmpty(bundleUrl) && getActivity() instanceof WeexActivity) {
            // Runs only when onCreate's arguments gave no URL and the host is a WeexActivity; it
            // reads "bundleUrl" and "params" from that activity's manifest meta-data.
            try {
                ActivityInfo activityInfo = getActivity().getPackageManager()
                        .getActivityInfo(getActivity().getComponentName(), PackageManager.GET_META_DATA);
                if (activityInfo.metaData != null) {
                    if (activityInfo.metaData.containsKey("bundleUrl")) {
                        bundleUrl = activityInfo.metaData.getString("bundleUrl");
                    }
                    if (activityInfo.metaData.containsKey("params")) {
                        bundleParams = activityInfo.metaData.getString("params");
                    }
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // A failed lookup leaves an empty string rather than null, so the checks further
                // on still see no URL.
                bundleUrl = "";
            }
        }
        // Read before the full-screen block; the extras are applied after applyNavBarHidden so
        // they can override the argument-based state.
        Bundle activityIntentExtras = getActivity().getIntent().getExtras();
        // Full-screen applies when the argument asked for it or the host is a WeexActivity, and
        // only if the engine allows it. The layout flags let content draw under the status bar;
        // applyNavBarHidden then pads the layout by the status bar height.
        if ((fullScreen || getActivity() instanceof WeexActivity) && JINWeexSDKEngine.isEnableFullScreenMode(getActivity())) {
            // 激活全屏模式
            Window window = getActivity().getWindow();
            // Translucent status must be cleared and system-bar backgrounds enabled, or the
            // transparent color set below would not show.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    window.getDecorView().getSystemUiVisibility()
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 5.0 以上设置透明状态栏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.TRANSPARENT);

            }
        }
        // Uses only the argument flag, without animation, because the view is not on screen yet.
        applyNavBarHidden(fullScreen, false);

        if (activityIntentExtras != null && getActivity() instanceof WeexActivity) {
            // When the host is a WeexActivity with extras, these two reads replace the URL and
            // params taken from arguments and meta-data, and a missing key keeps the earlier value.
            bundleUrl = activityIntentExtras.getString("bundleUrl", bundleUrl);
            bundleParams = activityIntentExtras.getString("params", bundleParams);

            // A missing key reads false, so this extra can only hide the bar, never show it again.
            if (activityIntentExtras.getBoolean("fullScreen")) {
                applyNavBarHidden(true, false);
            }
            // rewriteUrl(null) returns null, so this title is text only, with no icon.
            if (activityIntentExtras.containsKey("title")) {
                navigatorView.setButtonContent(WeexNavigatorView.ButtonPosition.TITLE, 0, 0,
                        activityIntentExtras.getString("title"), rewriteUrl(null),
                        false);
            }
            if (activityIntentExtras.containsKey("statusBarColor")) {
                statusBarColor = activityIntentExtras.getInt("statusBarColor");
            }
            if (activityIntentExtras.containsKey("navigationBackgroundColor")) {
                navBarBackgroundColor = activityIntentExtras.getInt("navigationBackgroundColor");
            }
            if (activityIntentExtras.containsKey("navigationForegroundColor")) {
                navBarForegroundColor = activityIntentExtras.getInt("navigationForegroundColor");
            }
            // Paints only the Weex container; the outer layout keeps the status bar color.
            if (activityIntentExtras.containsKey("backgroundColor")) {
                backgroundColor = activityIntentExtras.getInt("backgroundColor");
                weexContainer.setBackgroundColor(backgroundColor);
            }
            // A missing "modal" key reads false, so non-modal pages get a back arrow by default.
            // Its color is the foreground color after the extras above, and a tap finishes the
            // host activity.
            if (!activityIntentExtras.getBoolean("modal")) {
                navigatorView.setButton(WeexNavigatorView.ButtonPosition.LEFT, navBarForegroundColor,
                        navBarForegroundColor, null, null, R.mipmap.ic_arrow_back, false);
                // 监听左上角按钮
                navigatorView.setButtonListener(WeexNavigatorView.ButtonPosition.LEFT, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
            }
        }

        // The outer layout's top padding leaves this background visible behind the status bar, so
        // its color acts as the status bar color.
        fragmentLayout.setBackgroundColor(statusBarColor);
        navigatorView.setColors(navBarBackgroundColor, navBarForegroundColor);
        // Uses the same expression that resetStatusBarStyle uses while the style is unlocked.
        StatusBarUtil.setStatusBarDark(getActivity(), !JINWeexSDKEngine.isLightNavigationBarStyle());
        // 加载Weex
        loadBundle(true);

        // The bundle load above starts before the view is returned, so the spinner is added to a
        // container not yet attached.
        return layout;
    }


    /**
     * 加载Bundle
     *
     * @param forceRefresh 是否重新加载
     */
    private void loadBundle(boolean forceRefresh) {

        // The spinner is created lazily; both render callbacks null it after hiding it, so the
        // next load builds a fresh one centered in the container at 50dp with a 1.5dp gray line.
        if (loadingView == null) {
            loadingView = new CircularLoadingView(getContext());
            loadingView.setColor(0xFF888888);
            loadingView.setLineWidth(DensityUtils.dp2px(getContext(), 1.5f));
            int width = DensityUtils.dp2px(getContext(), 50.0f);
            int height = DensityUtils.dp2px(getContext(), 50.0f);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.gravity = Gravity.CENTER;
            loadingView.setLayoutParams(lp);
            weexContainer.addView(loadingView);
        }
        // forceRefresh true (first load, shake) starts at alpha 0; the error-retry path passes
        // false and starts at alpha 1.
        loadingView.startAlpha = forceRefresh ? 0 : 1;
        loadingView.startOffset = 2000;
        loadingView.setAnimate(true);

        // The fourth render argument is always null here. Results come back through
        // onWeexViewCreated or onWeexViewCreatedException.
        pagePresenter.render(bundleUrl, bundleParams, getContext(),null);
    }

    /**
     * Resets the status bar style after a delay on MIUI and Flyme
     * @param delayMillis the duration before status bar changed
     */
    private void resetStatusBarDelayed(long delayMillis) {
        // Only MIUI and Flyme status bar types get the delayed reapply; on any other type the
        // method does nothing.
        if(StatusBarUtil.getStatusBarType(getActivity()) == StatusBarUtil.StatusBarType.MIUI
                || StatusBarUtil.getStatusBarType(getActivity()) ==StatusBarUtil.StatusBarType.FLYME) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the reset when onStop has cleared started before the delay ran out.
                    if (started) {
                        WeexFragment.this.resetStatusBarStyle();
                    }
                }
            }, delayMillis);
        }
    }

    /**
     * 发送事件
     *
     * @param event 事件名称
     */
    private void fireNavEvent(String event) {
        pagePresenter.fireEvent(event, null);
    }

    /**
     * 设置导航栏可见性
     *
     * @param hide true为隐藏false为显示
     * @param now  是否立即执行
     */
    private void applyNavBarHidden(boolean hide, boolean now) {
        // hide true removes the top padding so the page reaches the screen top; false restores it
        // to the status bar height. The padding changes only in full-screen mode, but the bar
        // visibility always changes.
        if (hide) {
            // 使全屏
            if (JINWeexSDKEngine.isEnableFullScreenMode(getActivity())) {
                // now true animates from the current padding over 280 ms with deceleration. With a
                // 72px status bar, the padding falls 72→0 and each frame calls requestLayout.
                if (now) {
                    ValueAnimator va = ValueAnimator.ofInt(fragmentLayout.getPaddingTop(), 0);
                    va.setDuration(280);
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            fragmentLayout.setPadding(0, (int) valueAnimator.getAnimatedValue(), 0, 0);
                            fragmentLayout.requestLayout();
                        }
                    });
                    va.setInterpolator(new DecelerateInterpolator(2.0f));
                    va.start();
                } else {
                    fragmentLayout.setPadding(0, 0, 0, 0);
                    fragmentLayout.requestLayout();
                }
            }
            // Hidden even when full-screen mode is off, in which case only the bar disappears.
            navigatorView.setVisibility(View.GONE);
        } else {
            // 使不全屏
            if (JINWeexSDKEngine.isEnableFullScreenMode(getActivity())) {
                if (now) {
                    // The animated path always targets the status bar height, whatever the host
                    // type.
                    ValueAnimator va = ValueAnimator.ofInt(fragmentLayout.getPaddingTop(), DensityUtils.getStatusBarHeight(getActivity()));
                    va.setDuration(280);
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            fragmentLayout.setPadding(0, (int) valueAnimator.getAnimatedValue(), 0, 0);
                            fragmentLayout.requestLayout();
                        }
                    });
                    va.setInterpolator(new DecelerateInterpolator(2.0f));
                    va.start();
                } else {
                    // The immediate path pads only when the host is a WeexActivity and uses 0 for
                    // other hosts.
                    fragmentLayout.setPadding(0, getActivity() instanceof WeexActivity ?
                            DensityUtils.getStatusBarHeight(getActivity()) : 0, 0, 0);
                    fragmentLayout.requestLayout();
                }
            }
            navigatorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * @param url URL
     */
    private String rewriteUrl(String url) {
        // Null or empty input returns null, which the callers pass on as "no icon".
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // The URL is resolved against the presenter's current Weex instance; the second argument
        // is always an empty string.
        return new WeexUriAdapter().rewrite(pagePresenter.getInstance(), "", Uri.parse(url)).toString();
    }

    @Override
    public void clearNavBarLeftItem() {
        // Each clear method resets one slot of the navigator view and otherwise mirrors the
        // matching setter.
        navigatorView.resetButton(WeexNavigatorView.ButtonPosition.LEFT);
    }

    @Override
    public void clearNavBarMoreItem() {
        navigatorView.resetButton(WeexNavigatorView.ButtonPosition.RIGHT_MORE);
    }

    @Override
    public void clearNavBarRightItem() {
        navigatorView.resetButton(WeexNavigatorView.ButtonPosition.RIGHT);
    }

    @Override
    public void clearNavBarTitle() {
        navigatorView.resetButton(WeexNavigatorView.ButtonPosition.TITLE);

    }

    /**
     * @return 得到实例ID
     */
    @Override
    public String getInstanceId() {
        // Also used by onDestroy to tell WeexNavigatorModule which container closes.
        return pagePresenter.getInstanceId();
    }

    /**
     * 得到状态栏风格设置接口
     *
     * @return 风格接口
     */
    public OnSetStatusBarStyleEvent getOnSetStatusBarStyleEvent() {
        // Null unless set through setOnSetStatusBarStyleEvent, in which case resetStatusBarStyle
        // applies the style without asking.
        return statusBarStyleEvent;
    }

    /**
     * @return true如果是亮色的状态不然是暗色
     */
    public boolean isLightTextStatusBarStyle() {
        // Set by setStatusBarStyle, or recomputed from the engine by resetStatusBarStyle while
        // unlocked.
        return lightTextStatusBar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Color precedence: holo blue dark for both the status bar and the bar background; a
        // nonzero engine bar background replaces both; a nonzero engine status color then replaces
        // the status bar only. An engine value of 0 counts as unset.
        statusBarColor = getResources().getColor(android.R.color.holo_blue_dark);
        navBarBackgroundColor = statusBarColor;
        // Opaque white text and icons unless the engine gives a nonzero foreground.
        navBarForegroundColor = 0xFFFFFFFF;
        if (JINWeexSDKEngine.getTitleHeight() > 0) {
            titleHeight = JINWeexSDKEngine.getTitleHeight();
        }
        if (JINWeexSDKEngine.getNavigatorBackgroundColor() != 0) {
            navBarBackgroundColor = JINWeexSDKEngine.getNavigatorBackgroundColor();
            statusBarColor = navBarBackgroundColor;
        }
        if (JINWeexSDKEngine.getStatuesBarColor() != 0) {
            statusBarColor = JINWeexSDKEngine.getStatuesBarColor();
        }
        if (JINWeexSDKEngine.getNavigatorForegroundColor() != 0) {
            navBarForegroundColor = JINWeexSDKEngine.getNavigatorForegroundColor();
        }
        // Registered before the view exists; the setter methods use views that onCreateView
        // assigns.
        WeexNavigatorModule.addNavBarSetter(WeexFragment.this);
        Bundle arguments = getArguments();
        // Each key is read only when present, so missing keys keep the defaults above.
        if (arguments != null) {
            if (arguments.containsKey("fullScreen")) {
                fullScreen = arguments.getBoolean("fullScreen");
            }
            if (arguments.containsKey("bundleUrl")) {
                bundleUrl = arguments.getString("bundleUrl");
            }
            if (arguments.containsKey("params")) {
                bundleParams = arguments.getString("params");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters first, then sends closeContainer with an empty JSON object and this instance
        // id while the presenter still exists, and only then destroys the presenter.
        WeexNavigatorModule.removeNavBarSetter(this);
        WeexNavigatorModule.closeContainer(new JSONObject(), getInstanceId());
        pagePresenter.onDestroy();
    }

    /**
     * 不处理按键事件
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Not a Fragment override; a host that forwards key presses always gets false, so the
        // press is left to the host.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause, resume, start and stop are each forwarded to the presenter in matching lifecycle
        // methods.
        pagePresenter.onActivityPause();
    }

    @Override
    public void onRefreshSuccess(int width, int height) {
    }

    @Override
    public void onRenderSuccess(int width, int height) {

    }

    @Override
    public void onResume() {
        super.onResume();
        pagePresenter.onActivityResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The shake listener is registered only in debug mode and only when both the sensor
        // service and an accelerometer exist.
        pagePresenter.onActivityStart();
        // 调试模式下监听摇一摇
        if (JINWeexSDKEngine.isDebugMode()) {
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                if (accelerometerSensor != null) {
                    sensorManager.registerListener(shakeListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
                }
            }
        }
        // started is set before the delayed reset is scheduled, so the reset's check passes unless
        // onStop runs within the 500 ms.
        started = true;
        resetStatusBarDelayed(500);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing started turns any pending delayed status bar reset into a no-op.
        pagePresenter.onActivityStop();
        started = false;
        if (sensorManager != null) {
            // Unregistering in onStop pairs with registering in onStart, so shakes are only heard
            // while the fragment is started.
            sensorManager.unregisterListener(shakeListener);
        }
    }

    /**
     * @param level 级别
     */
    public void onTrimMemory(int level) {
        // Not a Fragment override: a host must call it, and the level is passed through unchanged.
        ComponentMemoryManager.trimMemory(level);
    }

    @Override
    public void onWeexViewCreated(View view) {
        // The spinner is stopped, hidden and dropped so that a later loadBundle builds a new one.
        if (loadingView != null) {
            loadingView.setAnimate(false);
            loadingView.setVisibility(View.INVISIBLE);
            loadingView = null;
        }

        // Clears the spinner or an earlier error image before adding the rendered view.
        weexContainer.removeAllViews();
        weexContainer.addView(view);
        weexContainer.forceLayout();
    }

    /**
     * 渲染出错时调用，网络错误时显示可点击重新加载的错误图片
     */
    @Override
    public void onWeexViewCreatedException(String errCode, String msg) {
        // Only this error code gets the retry image; any other error leaves the container as it
        // was, spinner included.
        if (TextUtils.equals(errCode, "wx_network_error")) {
            final ImageView errorView = new ImageView(getContext());
            errorView.setImageResource(com.taobao.weappplus_sdk.R.drawable.error);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(DensityUtils.dp2px(getContext(), 120.0f),
                    DensityUtils.dp2px(getContext(), 120.0f));
            lp.gravity = Gravity.CENTER;
            errorView.setLayoutParams(lp);
            errorView.setScaleType(ImageView.ScaleType.FIT_XY);
            errorView.setAdjustViewBounds(true);

            // The first tap removes the listener and disables the view so repeated taps cannot
            // start several reloads; it then clears the container and reloads with the spinner at
            // alpha 1.
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorView.setOnClickListener(null);
                    errorView.setEnabled(false);
                    weexContainer.removeAllViews();
                    loadBundle(false);
                }
            });
            // Same teardown as in onWeexViewCreated, so a retry creates a fresh spinner.
            if (loadingView != null) {
                loadingView.setAnimate(false);
                loadingView.setVisibility(View.INVISIBLE);
                loadingView = null;
            }
            weexContainer.removeAllViews();
            weexContainer.addView(errorView);

        }

    }

    @Override
    public void resetStatusBarStyle() {
        // Once setStatusBarStyle has locked the style, the page's choice is kept; otherwise the
        // style is recomputed from the engine each time.
        if (!statusBarStyleLocked) {
            lightTextStatusBar = !JINWeexSDKEngine.isLightNavigationBarStyle();
        }
        // A registered callback can veto the change by returning false; with no callback the style
        // is applied.
        if (statusBarStyleEvent == null || statusBarStyleEvent.onSetStatusBarStyle(this, lightTextStatusBar)) {
            // The text style is applied only in full-screen mode.
            if (JINWeexSDKEngine.isEnableFullScreenMode(getActivity())) {
                StatusBarUtil.setStatusBarDark(getActivity(), lightTextStatusBar);
            }
        }
    }

    @Override
    public void setNavBarBackgroundColor(int color) {
        navBarBackgroundColor = color;
        // Changing the bar background also makes the status bar color match; setStatusColor can
        // set them apart again later.
        statusBarColor = navBarBackgroundColor;
        fragmentLayout.setBackgroundColor(statusBarColor);
        navigatorView.setColors(navBarBackgroundColor, navBarForegroundColor);
    }

    @Override
    public void setNavBarForegroundColor(int color) {
        navBarForegroundColor = color;
        // Only the foreground changes; it is repainted together with the current background.
        navigatorView.setColors(navBarBackgroundColor, navBarForegroundColor);
    }

    @Override
    public void setNavBarHidden(boolean hidden) {
        // Runtime calls always animate the padding change.
        applyNavBarHidden(hidden, true);
    }

    @Override
    public void setNavBarLeftItem(JSONObject json) {
        // A "title" key, even with a null value, suppresses the icon. Colors that are missing or
        // cannot be parsed fall back to 0. The listener replaces any earlier one, including the
        // back button's finish handler.
        navigatorView.setButtonContent(WeexNavigatorView.ButtonPosition.LEFT,
                WXResourceUtils.getColor(json.getString("titleColor"), 0),
                WXResourceUtils.getColor(json.getString("iconColor"), 0),
                json.getString("title"), json.containsKey("title") ? null :
                        rewriteUrl(json.getString("icon")),
                false);
        // 监听左上角按钮
        navigatorView.setButtonListener(WeexNavigatorView.ButtonPosition.LEFT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagePresenter.fireEvent("clickleftitem", null);
            }
        });
    }

    @Override
    public void setNavBarMoreItem(JSONObject json) {
        // Same rule as the left item: a "title" key suppresses the icon, and taps send
        // "clickmoreitem".
        navigatorView.setButtonContent(WeexNavigatorView.ButtonPosition.RIGHT_MORE,
                WXResourceUtils.getColor(json.getString("titleColor"), 0),
                WXResourceUtils.getColor(json.getString("iconColor"), 0),
                json.getString("title"), json.containsKey("title") ? null :
                        rewriteUrl(json.getString("icon")),
                false);
        // 监听更多按钮
        navigatorView.setButtonListener(WeexNavigatorView.ButtonPosition.RIGHT_MORE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagePresenter.fireEvent("clickmoreitem", null);
            }
        });

    }

    /**
     * 设置右侧按钮
     *
     * @param json JSON数据
     */
    @Override
    public void setNavBarRightItem(JSONObject json) {

        // Same rule: a "title" key suppresses the icon, and taps send "clickrightitem".
        navigatorView.setButtonContent(WeexNavigatorView.ButtonPosition.RIGHT,
                WXResourceUtils.getColor(json.getString("titleColor"), 0),
                WXResourceUtils.getColor(json.getString("iconColor"), 0),
                json.getString("title"), json.containsKey("title") ? null :
                        rewriteUrl(json.getString("icon")),
                false);

        // 监听右上角按钮
        navigatorView.setButtonListener(WeexNavigatorView.ButtonPosition.RIGHT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagePresenter.fireEvent("clickrightitem", null);

            }
        });
    }

    @Override
    public void setNavBarTitle(JSONObject json) {
        // set title
        navigatorView.setButtonContent(WeexNavigatorView.ButtonPosition.TITLE,
                WXResourceUtils.getColor(json.getString("titleColor"), 0),
                WXResourceUtils.getColor(json.getString("iconColor"), 0),
                json.getString("title"), rewriteUrl(json.getString("icon")),
                json.getBooleanValue("rightToLeft"));
        // 监听标题栏按钮
        navigatorView.setButtonListener(WeexNavigatorView.ButtonPosition.TITLE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagePresenter.fireEvent("clickcenteritem", null);
            }
        });
    }

    /**
     * @param event 事件
     */
    public void setOnSetStatusBarStyleEvent(OnSetStatusBarStyleEvent event) {
        // Replaces any earlier callback; passing null restores unconditional application.
        statusBarStyleEvent = event;
    }

    /**
     * 静态设置状态栏文字颜色
     *
     * @param lightStatusBarStyle 状态栏文字颜色
     */

    @Override
    public void setStatusBarStyle(boolean lightStatusBarStyle) {
        // The lock is never cleared here, so later resets keep this style.
        statusBarStyleLocked = true;
        lightTextStatusBar = lightStatusBarStyle;
        resetStatusBarStyle();
        // Applies at once, then again after 1000 ms on MIUI and Flyme.
        resetStatusBarDelayed(1000);
    }

    /**
     * 设置状态栏的背景颜色
     *
     * @param color 颜色
     */
    @Override
    public void setStatusColor(int color) {
        // Changes only the outer layout's background, leaving navBarBackgroundColor as it is.
        statusBarColor = color;
        fragmentLayout.setBackgroundColor(statusBarColor);
    }

}
