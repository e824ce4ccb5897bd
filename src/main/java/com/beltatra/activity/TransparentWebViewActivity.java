/*
 * Shows a popup web view in a frame sized from intent extras, covered by a loading overlay with a
 * spinning image. The overlay scales and fades in, then a close button slides up, and the overlay
 * fades out only once animationDone and closeRequested are both true. closeRequested is set by a
 * ready broadcast or by a fallback timer started after the intro, and fadingOut keeps the fade
 * from starting twice. A reload broadcast resets these flags and replays the intro, and a show
 * broadcast goes out when the fade begins.
 */
package com.beltatra.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.beltatra.model.BroadcastActions;
import com.beltatra.utils.DelayedTask;

public class TransparentWebViewActivity extends WebViewBaseActivity {
    @Override
    protected final void setupIntentFilter(IntentFilter filter) {
        filter.addAction(BroadcastActions.popupWebViewReload());
        filter.addAction(BroadcastActions.popupWebViewReady());
    }
    @Override
    protected final void handleBroadcast(Intent intent) {
        if (intent.getAction().equals(BroadcastActions.popupWebViewReload())) {
            // Resetting both flags lets the overlay fade again after the reloaded page reports
            // ready.
            closeRequested = false;
            fadingOut = false;
            loadView.setVisibility(View.VISIBLE);
            playIntroAnimation();
        }
        if (intent.getAction().equals(BroadcastActions.popupWebViewReady())) {
            // The page became ready first, so the fallback timer must not fire later.
            if (autoCloseTimer != null) {
                autoCloseTimer.cancel();
                autoCloseTimer = null;
            }
            closeRequested = true;
            // If the intro is still running this does nothing; the close button's animation end
            // calls it again and starts the fade then.
            fadeOutOverlayIfReady();
        }
    }
    @Override
    protected final void setUpContentView() {
        setContentView(R.layout.activity_transparent_web_view);

        // Values go straight into LayoutParams in pixels, so -1 and -2 act as MATCH_PARENT and
        // WRAP_CONTENT; both default to 0 when the extra is absent.
        int customWidth = getIntent().getIntExtra("webViewWidth", 0);
        int customHeight = getIntent().getIntExtra("webViewHeight", 0);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
        layoutParams.width = customWidth;
        layoutParams.height = customHeight;
        frameLayout.setLayoutParams(layoutParams);

        loadView = (FrameLayout)findViewById(R.id.loadView);
        animateView = (ImageView)findViewById(R.id.animateView);
        closeButton = (ImageButton)findViewById(R.id.imageButtonClose);
        // Stays hidden until its slide-in animation starts.
        closeButton.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(-1, R.anim.fade_out);
            }
        });
    }
    /**
     * Makes onStart play the intro only once per instance, so returning from the background does
     * not replay it.
     */
    private boolean started3 = false;
    private boolean animationDone = false;
    private boolean closeRequested = false;
    private boolean fadingOut = false;
    private ImageButton closeButton;
    private DelayedTask autoCloseTimer;
    // Fades out the loading overlay once the intro animation is done and the page is ready
    private void fadeOutOverlayIfReady(){
        // fadingOut guards against a second fade, since the ready broadcast, the timer and the
        // intro end can each call this.
        if (animationDone && closeRequested) {
            if (fadingOut) return;
            fadingOut = true;
            // Holds the overlay until 500 ms after the intro began. Called from the intro end, at
            // least 760 ms have passed, e.g. 1200 ms gives -700, clamped to 0, so the fade starts
            // 350 ms later and lasts 350 ms.
            long nDelay = 500 - (System.nanoTime() - startTime)/(1000*1000);
            if (nDelay < 0) nDelay = 0;
            AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
            aa.setDuration(350);
            aa.setStartOffset(nDelay + 350);
            // FastOutSlowInInterpolator is applied only from Lollipop on; older releases keep the
            // default interpolator.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                FastOutSlowInInterpolator iterpolator = new FastOutSlowInInterpolator();
                aa.setInterpolator(iterpolator);
            }
            loadView.clearAnimation();
            loadView.setAnimation(aa);
            aa.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Intent ii = new Intent(BroadcastActions.popupWebViewShow());
                    sendBroadcast(ii);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hides the overlay once it has fully faded.
                    loadView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            aa.startNow();
        }
    }
    private FrameLayout loadView;
    private ImageView animateView;
    private long startTime = 0;
    // Plays the intro animation of the loading overlay, then slides in the close button
    private void playIntroAnimation() {
        started3 = true;
        startTime = System.nanoTime();
        // Cleared so a reload cannot start the fade before the new intro has finished.
        animationDone = false;
        // Grows from 70% to full size around the overlay's centre while fading in, over 500 ms.
        ScaleAnimation st = new ScaleAnimation(0.7f, 1.0f, 0.7f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        AnimationSet as = new AnimationSet(true);
        as.addAnimation(st);
        as.addAnimation(aa);
        as.setDuration(500);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            FastOutSlowInInterpolator iterpolator = new FastOutSlowInInterpolator();
            as.setInterpolator(iterpolator);
        }
        loadView.setAnimation(as);
        as.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Slides the close button up from one own-height below its place while fading in
                // over 260 ms; setFillAfter keeps it at the end state.
                TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0.0f);
                AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
                AnimationSet as = new AnimationSet(true);
                as.addAnimation(ta);
                as.addAnimation(aa);
                as.setFillAfter(true);
                as.setDuration(260);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    FastOutSlowInInterpolator iterpolator = new FastOutSlowInInterpolator();
                    as.setInterpolator(iterpolator);
                }
                closeButton.clearAnimation();
                closeButton.setAnimation(as);
                as.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        closeButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animationDone = true;
                        // If the ready broadcast arrived during the intro, the fade starts here.
                        fadeOutOverlayIfReady();
                        if (!closeRequested) {
                            if (autoCloseTimer != null) {
                                autoCloseTimer.cancel();
                                autoCloseTimer = null;
                            }
                            // Reveal the page anyway if it does not report ready in time
                            autoCloseTimer = new DelayedTask() {
                                @Override
                                protected void onDelayExpired() {
                                    closeRequested = true;
                                    fadeOutOverlayIfReady();
                                }
                            };
                            autoCloseTimer.schedule(8000);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                as.startNow();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        as.startNow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps the timer from touching views after destruction.
        if (autoCloseTimer != null) {
            autoCloseTimer.cancel();
            autoCloseTimer = null;
        }
        animateView.clearAnimation();
        loadView.setVisibility(View.GONE);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!started3) {
            loadView.setVisibility(View.VISIBLE);
            playIntroAnimation();
            animateView.clearAnimation();
            // Spins the image a full turn each 1000 ms at constant speed, restarting on each
            // repeat for as long as the activity lives in practice.
            RotateAnimation ra = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ra.setDuration(1000);
            ra.setInterpolator(new LinearInterpolator());
            ra.setRepeatMode(Animation.RESTART);
            ra.setRepeatCount(999999999);
            animateView.setAnimation(ra);
            ra.startNow();
        }
    }
}
