/*
 * Shows a splash screen on launch, then sends the user onward. onCreate finishes at once when the
 * app's task already holds more than one activity and lastShowTime is null or under 12 hours old.
 * Otherwise an XWalkActivityDelegate is created whose callbacks set mainReady. When the core
 * service connects, a motto or image ad is picked, showDelay is derived from it, and a 100 ms
 * timer posts to timeoutHandler, which calls launch once showDelay has passed since startTime.
 * launch waits for mainReady, then opens MainActivity, the agreement screen or the login flow and
 * finishes, with launched making it act at most once.
 */
package com.beltatra.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.helper.AgreementHelper;
import com.beltatra.net.MottoManager;
import com.beltatra.net.SplashAdInfo;
import com.beltatra.service.CoreService;
import com.beltatra.util.DeviceUtils;
import com.beltatra.util.ShortcutHelper;
import com.beltatra.utils.ImageDownloader;
import com.beltatra.utils.ImageDownloader.BitmapLoadListener;
import com.beltatra.utils.Logger2;
import com.beltatra.view.ListChatBubbleMessage;
import com.beltatra.view.LoadingDialog;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xwalk.core.XWalkActivityDelegate;

public class SplashActivity extends BaseFragmentActivity {

	/**
	 * Timer and task behind the 100 ms tick; stopPollTimer cancels and nulls both.
	 */
	private Timer pollTimer;
	private TimerTask pollTask;
	/**
	 * Milliseconds the splash must stay up, counted from startTime; onCreate sets 2000 and picking
	 * a motto or ad overwrites it.
	 */
	int showDelay;
	private boolean skipSplash = false;

	/**
	 * pendingLaunch records that launch was asked for before mainReady was true; the XWalk
	 * callbacks call launch again when they see it.
	 */
	private boolean pendingLaunch = false;
	private boolean mainReady = false;

	private TextView maximText;
	private TextView maximFromText;
	
	ImageView coverImage;
	
	/**
	 * Caps in milliseconds: a text motto is shown for at most 5000, and image mode starts at 6000
	 * - 1000 = 5000 while its image loads.
	 */
	private static final int SHOW_TIME_MAX = 5000;
	private static final int SHOW_TIME_MAX_IMAGE_MODE = 6000;
	
	private long startTime;
	private XWalkActivityDelegate xwalkDelegate;
	private LoadingDialog loadingDialog;
	
	/**
	 * Built while the activity is constructed on the main thread, so ticks posted from the Timer
	 * thread are handled there, where launch can touch views and start activities.
	 */
	final Handler timeoutHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// Each tick compares elapsed time with the current showDelay, so a delay raised after
			// an image loads lengthens the wait. Example: with showDelay 3000, ticks before 3000
			// ms do nothing and the first tick at or after 3000 ms launches.
			if(SystemClock.elapsedRealtime() - startTime >= showDelay) {
				launch();
			}
				
			return false;
		}
	});
	private boolean timerStarted = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		receiverEnabled = false;
		super.onCreate(savedInstanceState);
		
		// Bubble bitmaps load on a separate thread so the splash is not held up; nothing here
		// waits for that thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ListChatBubbleMessage.loadBubbleBitmaps(getApplicationContext());
			}
		}).start();
		
		// Both runnables do the same thing: whichever one the delegate runs sets mainReady and
		// resumes a launch that launch() deferred.
		xwalkDelegate = new XWalkActivityDelegate(this, new Runnable() {

			@Override
			public void run() {
				Logger2.ignoreEvent();
				mainReady = true;
				if(pendingLaunch) {
					launch();
				}
			}
		},
		new Runnable() {
			@Override
			public void run() {
				Logger2.ignoreEvent();
				mainReady = true;
				if(pendingLaunch) {
					launch();
				}
			}
		});
		
		Logger2.ignoreEvent();
		
	    // Math.abs makes a clock set backwards count the same as time elapsed. Example: a splash 3
	    // hours ago gives a difference of 10800000 ms, below the limit, so the splash is skipped,
	    // and skipSplash stops onServiceConnected from doing anything.
	    if(hasExistingActivities() &&
	    		// within 12 hours of lastShowTime
	    		(MottoManager.getInstance().lastShowTime == null || Math.abs(new Date().getTime() - MottoManager.getInstance().lastShowTime.getTime()) < 43200000)) {
	    	skipSplash = true;
	    	finish();
	    	return;
	    }
	    ShortcutHelper.addShortcut(this);

		setContentView(R.layout.activity_splash);
		maximText = (TextView) findViewById(R.id.text_view_maxim);
		maximFromText = (TextView) findViewById(R.id.text_view_maxim_from);
		coverImage = (ImageView)findViewById(R.id.image_view_cover);
		coverImage.setVisibility(View.GONE);
		// A tap launches early and sets adClicked so launch passes the ad's link on; removing the
		// listener and checking the flag keep a second tap from launching twice.
		coverImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				coverImage.setOnClickListener(null);
				if(!adClicked) {
					adClicked = true;
					launch();
				}
			}
		});

		showDelay = 2000;
		maximText.setText("");
		maximFromText.setText("");
		
	    // elapsedRealtime is unaffected by wall-clock changes, so adjusting the clock cannot
	    // shorten or stretch the splash.
	    startTime = SystemClock.elapsedRealtime();

		// If the service is already bound, a launch is tried now; it still waits through
		// pendingLaunch until mainReady is true.
		if (coreService != null) {
			launch();
		}
	}
	
	@Override
	public final void onServiceConnected() {
		super.onServiceConnected();
		
	    // When the splash was skipped or the service is not signed-ready, this method starts no
	    // timer.
	    if(skipSplash || ( coreService != null && !CoreService.isSignedReady(coreService.service))) {
	    	 return;
	    }
	    
	    // A motto or ad is picked only when clearUnreadNotification returns true and none was
	    // picked yet; otherwise the 2000 ms default from onCreate stays.
	    if (coreService != null && coreService.clearUnreadNotification()) {
	    	if(!timerStarted && splashAd == null) {
				splashAd = IMClientApplication.getMaximManager().pickMotto(true);
				String maxim = "";
				String from = "";
				if(splashAd != null) {
					if(!splashAd.isImageMode()) {
						maxim = splashAd.getMaxim();
						from = splashAd.getFrom();
					}
					
					if(splashAd.isImageMode()) {
						// Image mode waits 5000 ms while the image downloads; if it loads before
						// launch, the ad's own delay replaces this value.
						showDelay = SHOW_TIME_MAX_IMAGE_MODE - 1000;
						if(splashAd.isFullscreenMode()) {
							// Fullscreen ads clear the cover image's margins; the cast assumes the
							// ImageView's parent is a RelativeLayout.
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)coverImage.getLayoutParams();
							lp.setMargins(0, 0, 0, 0);
						}
						ImageDownloader.getInstance().display(IMClientApplication.getAppManager().resolvePath(splashAd.getImageFile()), splashAd.getImageFile(), null, true, new BitmapLoadListener() {
							@Override
							public void onLoaded(boolean success, Bitmap bitmap) {
								// An image that arrives after launch is ignored, so nothing is
								// shown on a finishing activity.
								if(success && bitmap != null && !launched) {
									// Zooms from 105% to 100% about the centre over 1000 ms, added
									// only for fullscreen ads; the fade-in runs alongside it for
									// 500 ms.
									Animation scaleAnimation = new ScaleAnimation(1.05f, 1.0f, 1.05f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
									scaleAnimation.setFillAfter(true);
									scaleAnimation.setDuration(1000);
									//透明度变化动画，从1到0完全透明消失，从0到1完全现实不透明
									Animation alphaAnimation = new AlphaAnimation(0f, 1f);
									alphaAnimation.setFillAfter(true);
									alphaAnimation.setDuration(500);
									//AnimationSet集合容器，将上面的动画统统放入进去，这样子就能组合成一组动画了
									AnimationSet animationSet = new AnimationSet(true);
									animationSet.setFillAfter(true);
									animationSet.addAnimation(alphaAnimation);
									if(splashAd.isFullscreenMode()) {
										animationSet.addAnimation(scaleAnimation);
									}
									animationSet.setAnimationListener((new Animation.AnimationListener(){
		
										@Override
										public void onAnimationStart(Animation animation) {
												
										}
		
										@Override
										public void onAnimationEnd(Animation animation) {
										}
		
										@Override
										public void onAnimationRepeat(Animation animation) {
												
										}
		
									}));
									coverImage.startAnimation(animationSet);
									coverImage.setImageBitmap(bitmap);
									coverImage.setVisibility(View.VISIBLE);
									// Uses getDelaySeconds()*1000 when that is at least 1000,
									// otherwise 6000, then caps at 10000. Example: 3 s gives 3000,
									// 0 or a negative value gives 6000, 15 s gives 10000.
									showDelay = splashAd.getDelaySeconds()*1000 >= 1000 ? splashAd.getDelaySeconds()*1000 : SHOW_TIME_MAX_IMAGE_MODE;
									if(showDelay > 10000) {
										showDelay = 10000;
									}
								}
							}
							
							@Override
							public Bitmap provideBitmap(String uri) {
								return null;
							}
						
						});
					}
					else {
						if (maxim != null) {
							// Text mode waits 200 ms per character, capped at 5000. Example: 12
							// characters give 2400 ms; 30 characters give 6000, cut to 5000. A
							// null motto gives 0, so the next tick launches.
							showDelay = (maxim.length() * 200);
							if (showDelay > SHOW_TIME_MAX) {
								showDelay = SHOW_TIME_MAX;
							}
						}
						else {
							showDelay = 0;
						}
						
						// A non-empty attribution gets a leading "-- "; a null or empty one is
						// shown unchanged.
						if(from != null && from.length() > 0) {
							from = "-- " + from;
						}
						maximText.setText(maxim);
						maximFromText.setText(from);
						coverImage.setVisibility(View.GONE);
					}
				}
	    	}
	    }
	    // timerStarted ensures the timer is created at most once. startPollTimer shares
	    // this guard.
	    if(!timerStarted) {
	    	timerStarted = true; 
			// TimerTask runs on the Timer's own thread, so it only posts a message and leaves
			// launch to timeoutHandler; the first tick comes after 100 ms, then every 100 ms.
			pollTask = new TimerTask() {
				@Override
				public void run() {
					timeoutHandler.sendEmptyMessage(1);
				}
			};
			pollTimer = new Timer();
			pollTimer.schedule(pollTask, 100, 100);
		}
	}
	
	@Override
	protected final void onDelayExpired() {

	}

	@Override
	protected final void setupIntentFilter(IntentFilter filter) {

	}
	
	@Override
	protected final void handleBroadcast(Intent inIntent) {
	}
	
	/**
	 * splashAd stays null until a pick succeeds and remains null if pickMotto returns none;
	 * launched is set once launch has acted and makes later ticks, callbacks and image loads do
	 * nothing.
	 */
	SplashAdInfo splashAd = null;
	boolean launched = false;
	
	/**
	 * Builds the same tick as onServiceConnected behind the same timerStarted flag, so at most one
	 * timer exists whichever path reaches it first.
	 */
	private void startPollTimer() {
		if(timerStarted)
			return;
		
		timerStarted = true;
		pollTask = new TimerTask() {
			@Override
			public void run() {
				timeoutHandler.sendEmptyMessage(1);
			}
		};
		pollTimer = new Timer();
		pollTimer.schedule(pollTask, 100, 100);
	}
	
	/**
	 * Picks and shows a motto or ad by the same rules as onServiceConnected; it returns early when
	 * one was already picked, so it never replaces one on screen.
	 */
	private void loadSplashAd() {
		if(splashAd != null) 
			return;
		
		splashAd = IMClientApplication.getMaximManager().pickMotto(true);
		String maxim = "";
		String from = "";
		if(splashAd != null) {
			if(!splashAd.isImageMode()) {
				maxim = splashAd.getMaxim();
				from = splashAd.getFrom();
			}
			
			if(splashAd.isImageMode()) {
				showDelay = SHOW_TIME_MAX_IMAGE_MODE - 1000;
				if(splashAd.isFullscreenMode()) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)coverImage.getLayoutParams();
					lp.setMargins(0, 0, 0, 0);
				}
				ImageDownloader.getInstance().display(IMClientApplication.getAppManager().resolvePath(splashAd.getImageFile()), splashAd.getImageFile(), null, true, new BitmapLoadListener() {
					@Override
					public void onLoaded(boolean success, Bitmap bitmap) {
						if(success && bitmap != null && !launched) {
							Animation scaleAnimation = new ScaleAnimation(1.05f, 1.0f, 1.05f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							scaleAnimation.setFillAfter(true);
							scaleAnimation.setDuration(1000);
							//透明度变化动画，从1到0完全透明消失，从0到1完全现实不透明
							Animation alphaAnimation = new AlphaAnimation(0f, 1f);
							alphaAnimation.setFillAfter(true);
							alphaAnimation.setDuration(500);
							//AnimationSet集合容器，将上面的动画统统放入进去，这样子就能组合成一组动画了
							AnimationSet animationSet = new AnimationSet(true);
							animationSet.setFillAfter(true);
							animationSet.addAnimation(alphaAnimation);
							if(splashAd.isFullscreenMode()) {
								animationSet.addAnimation(scaleAnimation);
							}
							animationSet.setAnimationListener((new Animation.AnimationListener(){

								@Override
								public void onAnimationStart(Animation animation) {
										
								}

								@Override
								public void onAnimationEnd(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(Animation animation) {
										
								}

							}));
							coverImage.startAnimation(animationSet);
							coverImage.setImageBitmap(bitmap);
							coverImage.setVisibility(View.VISIBLE);
							showDelay = splashAd.getDelaySeconds()*1000 >= 1000 ? splashAd.getDelaySeconds()*1000 : SHOW_TIME_MAX_IMAGE_MODE;
							if(showDelay > 10000) {
								showDelay = 10000;
							}
						}
					}
					
					@Override
					public Bitmap provideBitmap(String uri) {
						return null;
					}
					
				});
			}
			else {
				if (maxim != null) {
					showDelay = (maxim.length() * 200);
					if (showDelay > SHOW_TIME_MAX) {
						showDelay = SHOW_TIME_MAX;
					}
				}
				else {
					showDelay = 0;
				}
				
				if(from != null && from.length() > 0) {
					from = "-- " + from;
				}
				maximText.setText(maxim);
				maximFromText.setText(from);
				coverImage.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * Same steps as the XWalk callbacks: marks readiness and resumes a deferred launch.
	 */
	private void markMainReady() {
		mainReady = true;
		if(pendingLaunch) {
			launch();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The delegate is created in onCreate before the skip check, so even a skipped splash
		// forwards onResume to it.
		if (xwalkDelegate != null)
			xwalkDelegate.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping the timer and dropping queued ticks keeps timeoutHandler from calling launch on
		// a destroyed activity.
		stopPollTimer();
		timeoutHandler.removeCallbacksAndMessages(null);
		if(loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	/**
	 * Nulling both fields makes a second call do nothing.
	 */
	private void stopPollTimer() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
		if (pollTask != null) {
			pollTask.cancel();
			pollTask = null;
		}
	}
	
	private boolean adClicked = false;
	
	private void launch() {
		if(launched) {
			return;
		} 
		// The timer stops before the mainReady check, so a deferred launch leaves no ticks
		// running; pendingLaunch then lets the XWalk callback repeat this call.
		stopPollTimer();
		
		// wait until the XWalk delegate has finished loading
		if (!mainReady) {
			pendingLaunch = true;
			return;
		}
		
		if(loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		
		// Without a core service the splash just finishes, with launched set so later callbacks
		// return at once.
		if(coreService == null) {
			launched = true;
			finish();
			return;
		}
		
		if(!launched) {
			// If clearUnreadNotification returns true, agreement is marked and MainActivity opens,
			// with LINK_URL only when the ad was tapped and has a non-empty link. Otherwise
			// AgreementActivity opens if the SHOW_AGREEMENT_AT_FIRST metadata flag is set and the
			// user has not agreed. Failing both, the application starts the login flow.
			if (coreService != null && coreService.clearUnreadNotification()) {
				AgreementHelper.setAgreed(getApplicationContext());
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				if(adClicked && splashAd != null && splashAd.getLink() != null && splashAd.getLink().length() > 0) {
					intent.putExtra("LINK_URL", splashAd.getLink());
				}
				startActivity(intent);
	    	}
	    	else if (DeviceUtils.getMetaDataBoolean(getApplicationContext(), "SHOW_AGREEMENT_AT_FIRST") && !AgreementHelper.isAgreed(getApplicationContext())) {
	    		Intent intent = new Intent(getApplicationContext(), AgreementActivity.class);
				startActivity(intent);
	    	}
	    	else {
	    		((IMClientApplication)getApplication()).startLogin();
	    	}
			// The fade applies to whichever screen was started; launched is set before finish so
			// any later tick or callback returns immediately.
			overridePendingTransition(R.anim.fade, R.anim.hold);
			launched = true;
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(null);
	}
	
    /**
     * Checks if there are any running/paused activities for this application
     */
    private boolean hasExistingActivities() {
        ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // Looks through up to 1024 tasks for the first whose base activity is in this package and
        // reports whether it holds more than one activity; with no such task the result is false.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1024);
        if (!tasks.isEmpty()) {
            final String packageName = getPackageName();
			for (int size = tasks.size(), i = 0; i < size; ++i) {
                ActivityManager.RunningTaskInfo task = tasks.get(i);
                if (packageName.equals(task.baseActivity.getPackageName())) {
                    // task.numRunning doesn't represent # of running activities
                    // but rather # of activities in back stack
                    return task.numActivities > 1;
                }
            }
        }
        return false;
    }
}
