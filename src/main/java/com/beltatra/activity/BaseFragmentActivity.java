/*
 * Base activity that links each screen to the shared core service, an optional broadcast receiver,
 * a delayed callback, full-screen status bar styling and keyboard-driven resizing. In onStart it
 * adds its listener to CoreServiceManager and either hands over the existing binder at once or
 * asks the manager to connect. It also registers a receiver for the actions a subclass puts in
 * setupIntentFilter. onStop removes the listener, reports a disconnect and unregisters the
 * receiver. Subclasses implement handleBroadcast, setupIntentFilter and onDelayExpired, and may
 * switch off autoBindEnabled or receiverEnabled before onStart runs.
 */
package com.beltatra.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.beltatra.model.AppConfig;
import com.beltatra.service.CoreService;
import com.beltatra.service.CoreServiceManager;
import com.beltatra.util.FullScreenUtils;
import com.beltatra.util.KeyboardHeightListener;
import com.beltatra.util.KeyboardHeightProvider;
import com.beltatra.util.StatusBarHelper;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.Logger2;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;

public abstract class BaseFragmentActivity extends AppCompatActivity implements KeyboardHeightListener {
    /**
     * When true, onStart and onStop attach and detach serviceListener on CoreServiceManager.
     */
    protected boolean autoBindEnabled = true;
    protected boolean receiverEnabled = true;
    /**
     * Delay in milliseconds used by startDefaultCountdown.
     */
    protected int timeoutMillis = 200;
    /**
     * Non-null only between the listener's onConnected and onDisconnected calls, so subclasses
     * must null-check it.
     */
    protected CoreService.CoreBinder coreService;
    private IntentFilter receiverFilter;
    private BroadcastReceiver receiver;
    private DelayedTask countdown;

    private KeyboardHeightProvider popup;
    private ViewGroup rootView;
    private View popupContent;

    /**
     * Stores the binder in coreService before calling the subclass hook, so onServiceConnected can
     * already read it.
     */
    private CoreServiceManager.CoreServiceListener serviceListener = new CoreServiceManager.CoreServiceListener() {
        @Override
        public void onConnected(CoreService.CoreBinder c) {
            coreService = c;
            onServiceConnected();
        }

        @Override
        public void onDisconnected() {
            coreService = null;
            onServiceDisconnected();
        }
    };

    protected abstract void handleBroadcast(Intent i);

    protected abstract void setupIntentFilter(IntentFilter i);

    private void registerReceiverIfNeeded() {
        if (!receiverEnabled) return;
        if (receiverFilter == null) {
            receiverFilter = new IntentFilter();
            setupIntentFilter(receiverFilter);
        }
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleBroadcast(intent);
                }
            };
        }
        if (receiverFilter.countActions() > 0) {
            registerReceiver(receiver, receiverFilter);
        } else {
            receiver = null;
        }
    }

    private void unregisterReceiverIfNeeded() {
        if (receiver != null) unregisterReceiver(receiver);
    }

    public final void cancelCountdown() {
        if (countdown != null) countdown.cancel();
    }

    public final void startDefaultCountdown() {
        startCountdown(timeoutMillis);
    }

    /**
     * One DelayedTask is created lazily and reused for every later call, each call scheduling it
     * with the given time.
     */
    public final void startCountdown(int time) {
        if (countdown == null) {
            countdown = new DelayedTask() {
                @Override
                protected void onDelayExpired() {
                    // Once onDestroy has run, a callback that still fires does not reach the
                    // subclass.
                    if (!destroyed) BaseFragmentActivity.this.onDelayExpired();
                }
            };
        }
        countdown.schedule(time);
    }

    protected abstract void onDelayExpired();

    public void onServiceConnected() {

    }

    public void onServiceDisconnected() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append(getClass().getName()).append(" onCreate");
        Logger2.debug();
        super.onCreate(savedInstanceState);

        /**
         * 沉浸式状态栏
         */
        boolean statusBarLight = false;
        // In full-screen mode the status bar is made transparent and content is laid out beneath
        // it.
        if (JINWeexSDKEngine.isEnableFullScreenMode(this)) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.TRANSPARENT);
            }
            statusBarLight = !AppConfig.isLightNavigationBarStyle(this);
            StatusBarHelper.setStatusBarLightMode(this, statusBarLight);
            statusBarLight = AppConfig.isLightNavigationBarStyle(this);
        }
        // Remembered so that the delayed updateStatusBar call from onStart reapplies this style.
        lightStatusBar = statusBarLight;
    }

    private boolean statusBarDelayEnabled = true;

    private boolean getStatusBarDelayEnabled() {
        return statusBarDelayEnabled;
    }

    private void setStatusBarDelayEnabled(boolean enable) {
        statusBarDelayEnabled = enable;
    }

    private boolean lightStatusBar = false;

    private boolean getLightStatusBar() {
        return lightStatusBar;
    }

    private void setLightStatusBar(boolean light) {
        lightStatusBar = light;
    }

    public final void updateStatusBar() {
        FullScreenUtils.setFullScreenStatusBar(this, lightStatusBar);
    }

    private boolean started = false;

    @Override
    protected void onStart() {
        super.onStart();
        if (autoBindEnabled) {
            CoreServiceManager manager = CoreServiceManager.getInstance(getApplication());
            CoreServiceManager.CoreServiceListener listener = serviceListener;
            // The contains check keeps the listener from being added twice if onStart runs again
            // while it is still registered.
            if (!manager.listeners.contains(listener)) {
                manager.listeners.add(listener);
            }
            // When the manager is already connected, no new connect callback will arrive, so the
            // shared binder is delivered directly.
            if (manager.connected) {
                listener.onConnected(CoreServiceManager.binder);
            } else {
                manager.connect();
            }
        }

        if (receiverEnabled) {
            if (receiverFilter == null) {
                receiverFilter = new IntentFilter();
                setupIntentFilter(receiverFilter);
            }
            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        handleBroadcast(intent);
                    }
                };
            }
            // If the subclass added no actions, nothing is registered and receiver is nulled, so
            // onStop's null check skips unregisterReceiver.
            if (receiverFilter.countActions() > 0) {
                registerReceiver(receiver, receiverFilter);
            } else {
                receiver = null;
            }
        }

        new StringBuilder().append(getClass().getName()).append(" onStart");
        Logger2.debug();
        started = true;
        // Reapplies the status bar 800 ms after start; the started check drops the update if
        // onStop ran in the meantime.
        if (statusBarDelayEnabled) {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    if (started) updateStatusBar();
                }
            };
            handler.postDelayed(r, 800);
        }
    }

    private boolean destroyed = false;

    @Override
    protected void onStop() {
        super.onStop();

        if (autoBindEnabled) {
            CoreServiceManager manager = CoreServiceManager.getInstance(getApplication());
            CoreServiceManager.CoreServiceListener listener = serviceListener;
            // Only a listener that onStart actually added triggers onDisconnected, which clears
            // coreService even if the service itself stays connected.
            if (manager.listeners.contains(listener)) {
                manager.listeners.remove(listener);
                listener.onDisconnected();
            }
        }

        if (receiver != null) {
            unregisterReceiver(receiver);
            // Nulled so the next onStart creates a fresh receiver and registers it again.
            receiver = null;
        }

        started = false;
    }


    @Override
    protected void onPause() {
        super.onPause();

        // While paused the provider has no listener, so keyboard height changes do not resize the
        // layout until onResume restores it.
        if (popup != null) popup.listener = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (popup != null) popup.listener = this;

    }

    @Override
    protected void onDestroy() {
        new StringBuilder().append(getClass().getName()).append(" onDestroy");
        Logger2.debug();
        super.onDestroy();
        // Cancels a pending countdown; the destroyed flag remains a second guard in the callback.
        cancelCountdown();
        destroyed = true;

        if (popup != null) {
            popup.listener = null;
            popup.dismiss();
        }
    }

    /**
     * Works only in full-screen mode. Stores the root and the content view to resize, creates the
     * KeyboardHeightProvider, and shows it after a post to the root. onResume assigns this
     * activity as the provider's listener.
     */
    protected final void attachPopup(final ViewGroup rootView, final View view) {
        if (JINWeexSDKEngine.isEnableFullScreenMode(this)) {
            this.rootView = rootView;
            popupContent = view;
            popup = new KeyboardHeightProvider(this);
            rootView.post(new Runnable() {
                public void run() {
                    KeyboardHeightProvider provider = popup;
                    // Show the measuring popup only once its parent view is attached to a window
                    if (!provider.isShowing() && provider.rootView.getWindowToken() != null) {
                        // A transparent background keeps the measuring popup invisible.
                        provider.setBackgroundDrawable(new ColorDrawable(0));
                        provider.showAtLocation(provider.rootView, Gravity.NO_GRAVITY, 0, 0);
                    }
                }
            });
        }
    }

    @Override
    public final void onKeyboardHeightChanged(int height, int orientation) {
        if (JINWeexSDKEngine.isEnableFullScreenMode(this)) {
            String orient = orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
            getClass().getName();
            new StringBuilder("onKeyboardHeightChanged in pixels: ").append(height).append(" ").append(orient);
            // Shrinks the content to the space above the keyboard; for example, a 1920 px root
            // with a 700 px keyboard gives the content 1220 px.
            if (height > 0) {
                popupContent.getLayoutParams().height = rootView.getHeight() - height;
            } else {
                // A height of zero or less means the keyboard is hidden, so the content fills its
                // parent again.
                popupContent.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            rootView.requestLayout();
        }
    }
}
