/*
 * Runs one audio or video call screen from ringing to teardown. onCreate reads the intent to
 * choose between placing and receiving a call, then sets up ringing, audio routing and a 90-second
 * no-answer timeout. It builds a WebRTCAppClient and waits for the GL view to be ready; uiHandler
 * then creates the renderers and starts the stream through createStreamAndConnect. WebRTC
 * callbacks, broadcasts and button clicks all read and update the shared callState, appClient,
 * callStartTime and renderer/track fields, and every hangup path ends in endCall, which releases
 * media, resets the CallManager and finishes the activity. While the screen is stopped but not
 * finishing, a notification leads back to the call.
 */
package com.beltatra.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.db.MessageDao;
import com.beltatra.helper.TimeFormatter;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.CallManager;
import com.beltatra.net.CallRequestCallback;
import com.beltatra.net.CallStartHandler;
import com.beltatra.net.HangupCallback;
import com.beltatra.net.MessageManager;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.Logger2;
import com.beltatra.view.CircleImageView;
import com.beltatra.view.SwitchImageButton;
import com.beltatra.webrtckit.WebRTCAppClient;
import com.beltatra.webrtckit.WebRTCAppClientState;
import com.beltatra.webrtckit.WebRTCAudioDevice;
import com.beltatra.webrtckit.WebRTCAudioManager;
import com.beltatra.webrtckit.WebRTCOnAppClientEvents;
import com.beltatra.webrtckit.WebRTCPeerConnectionParameters;
import com.beltatra.webrtckit.WebRTCRoomInformation;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoTrack;

/**
 * Acts as its own click, touch and WebRTC event listener, so the buttons, the call surface and the
 * app client all report into the same instance and its shared state.
 */
public class CallActivity extends BaseFragmentActivity
		implements View.OnClickListener, View.OnTouchListener, WebRTCOnAppClientEvents {

	private static final String TAG = "CallActivity";
	/**
	 * Fixed id shared by showCallNotification and cancelNotification, so a new call notification
	 * replaces the old one and a single cancel removes it.
	 */
	private static final int NOTIFY_ID_CALL = 10;

	private RelativeLayout mainCallView;

	private RelativeLayout topView;
	private SwitchImageButton switchCameraButton;
	private SwitchImageButton scalingButton;
	private TextView targetNameView;
	private TextView statusText;

	private CircleImageView userImage;
	private ImageView userImageBorder;

	private RelativeLayout bottomView;
	private SwitchImageButton speakerButton;
	private SwitchImageButton muteButton;

	private LinearLayout hangupLayout;
	private LinearLayout answeringLayout;

	private ImageButton answeringButton;
	private ImageButton hangupButton;

	private TextView earphoneText;

	private ImageView noVideoImage;

	private GLSurfaceView glView;

	private VideoRenderer.Callbacks localRenderCallbacks;
	private VideoRenderer localRenderer;
	private VideoTrack localVideoTrack;

	private VideoRenderer.Callbacks remoteRenderCallbacks;
	private VideoRenderer remoteRenderer;
	private VideoTrack remoteVideoTrack;
	/**
	 * True only while a remote track has a renderer attached; updateViews shrinks the local
	 * preview into a corner only when this is true and the call is answered.
	 */
	private boolean remoteVideoReady;

	private long startTime = 0;

	private WebRTCPeerConnectionParameters peerConnectionParams;
	private WebRTCAppClient appClient;
	/**
	 * Set once ICE reaches CONNECTED or COMPLETED and never cleared in this class; onCallConnected
	 * does nothing before it, so answering early only changes the state and the connected UI waits
	 * for ICE.
	 */
	private boolean iceConnected = false;
	private int cameraCount = 0;
	private CallManager.MediaType mediaType;

	/**
	 * Current phase of the call. The two hangup values act as a latch: sendHangup, onRemoteHangup
	 * and the hangup broadcast all return early once either one is set.
	 */
	private CallState callState;

	/**
	 * True when the intent's call_type is anything other than callMe; also used to rebuild the
	 * notification intent and to pick the notification text.
	 */
	private Boolean isCaller;
	private boolean isIncomingCall = false;
	private long targetUserId;
	/**
	 * Set when the local user answers or the call connects; together with isIncomingCall it
	 * decides whether the mute and speaker buttons show.
	 */
	private boolean answered = false;

	private MediaPlayer ringtonePlayer;
	private IMClientApplication clientApplication;
	private CallManager callManager;
	private Message2 incomingMessage;

	/**
	 * Pending no-answer timer. Any replacement cancels the previous one first, and endCall cancels
	 * it, so the delayed hangup message is not posted after teardown.
	 */
	DelayedTask timeoutTask;

	private WebRTCAudioManager audioManager = null;

	/**
	 * Wall-clock milliseconds at which the call connected, or -1 before that and after
	 * stopDurationTimer; getElapsedSeconds reports 0 for -1, and the control-hiding toggle is
	 * ignored until this is positive.
	 */
	private long callStartTime = -1;
	private Timer durationTimer;
	private RendererCommon.ScalingType scalingType;

	private boolean controlsVisible = true;
	private boolean controlsAnimating = false;

	/**
	 * Message codes handled by uiHandler. Listeners, timers and WebRTC callbacks post these codes
	 * instead of touching views directly, so the work runs on the thread that created the handler.
	 */
	private static final int HANDLE_WEBRTC_READY = 0;
	private static final int HANDLE_HANGUP = 1;
	private static final int HANDLE_DELAY_HANGUP = 2;
	private static final int HANDLE_REMOTE_VIDEO_SIZE_CHANGED = 3;
	private static final int HANDLE_SHOW_OR_HIDE_CONTROLS = 4;

	/**
	 * Renderer rectangles in percent of the GL view, as VideoRendererGui takes them. While
	 * connecting, the local preview fills the view; once connected it becomes a 25 by 25 inset at
	 * x=72, with y=8 while the controls show and y=1 while they are hidden. The remote view always
	 * fills the view.
	 */
	private static final int LOCAL_X_CONNECTING = 0;
	private static final int LOCAL_Y_CONNECTING = 0;
	private static final int LOCAL_WIDTH_CONNECTING = 100;
	private static final int LOCAL_HEIGHT_CONNECTING = 100;
	private static final int LOCAL_X_CONNECTED = 72;
	private static final int LOCAL_Y_CONNECTED = 8;
	private static final int LOCAL_Y_CONNECTED_FULL = 1;
	private static final int LOCAL_WIDTH_CONNECTED = 25;
	private static final int LOCAL_HEIGHT_CONNECTED = 25;
	private static final int REMOTE_X = 0;
	private static final int REMOTE_Y = 0;
	private static final int REMOTE_WIDTH = 100;
	private static final int REMOTE_HEIGHT = 100;

	/**
	 * Posts a size-changed message so the scaling mode is recomputed for the new orientation from
	 * the last remote frame size that uiHandler stored.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int orientation = getResources().getConfiguration().orientation;
		if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
			orientation = getResources().getConfiguration().orientation;
		}

		Message message = new Message();
		message.what = HANDLE_REMOTE_VIDEO_SIZE_CHANGED;
		uiHandler.sendMessage(message);
	}

	/**
	 * The width and height fields keep the last remote frame size in display orientation. They
	 * stay -1 until the first frame-size event, and until then the size-changed case does nothing.
	 */
	final Handler uiHandler = new Handler(new Handler.Callback() {
		private int width = -1;
		private int height = -1;

		@Override
		public final boolean handleMessage(Message message) {
			switch (message.what) {
				case HANDLE_REMOTE_VIDEO_SIZE_CHANGED:
					// Chooses fill when the frame and the screen have the same orientation and fit
					// otherwise. For example, a 1280x720 frame in landscape fills the screen,
					// while the same frame in portrait is shown whole with fit. The scaling
					// button's on/off state follows the choice.
					if (width > 0 && height > 0) {
						int orientation = getResources().getConfiguration().orientation;
						if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
							Logger2.ignoreTrace();
							if (width > height) {
								scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
								scalingButton.setStatus(SwitchImageButton.SwitchStatus.on);
							} else {
								scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
								scalingButton.setStatus(SwitchImageButton.SwitchStatus.off);
							}
						} else {
							Logger2.ignoreTrace();
							if (width > height) {
								scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
								scalingButton.setStatus(SwitchImageButton.SwitchStatus.off);
							} else {
								scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
								scalingButton.setStatus(SwitchImageButton.SwitchStatus.on);
							}
						}
						updateViews();
					}
					break;
				case HANDLE_WEBRTC_READY:
					Logger2.ignoreEvent();
					// Both renderers can only be created once VideoRendererGui has its GL view,
					// which is why this case is triggered from the setView callback. The local
					// renderer starts full size, and its last argument is true, which mirrors it.
					remoteRenderCallbacks = VideoRendererGui.create(
							REMOTE_X, REMOTE_Y,
							REMOTE_WIDTH, REMOTE_HEIGHT, scalingType, false);
					localRenderCallbacks = VideoRendererGui.create(
							LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
							LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING, scalingType, true);
					// Frame-size changes are the only trigger for automatic rescaling. The
					// listener only stores the size and posts a message; the view update itself
					// happens through the handler.
					VideoRendererGui.setRendererEvents(remoteRenderCallbacks, new RendererCommon.RendererEvents() {
						@Override
						public void onFirstFrameRendered() {
						}

						@Override
						public void onFrameResolutionChanged(int w, int h, int rotation) {
							// width and height are swapped for frames rotated by 90 or 270 degrees
							if (rotation == 0 || rotation == 180) {
								width = w;
								height = h;
							} else {
								width = h;
								height = w;
							}
							Logger2.ignoreEvent();
							Message message = new Message();
							message.what = HANDLE_REMOTE_VIDEO_SIZE_CHANGED;
							uiHandler.sendMessage(message);
						}
					});

					// Capture and signalling start only here, after both render callbacks exist,
					// so tracks that arrive later find callbacks ready to draw into.
					createStreamAndConnect();

					break;
				case HANDLE_DELAY_HANGUP:
					// The no-answer timeout does nothing once either side has answered; in any
					// other state it hangs up as the local side.
					if (callState == CallState.MyAnswering || callState == CallState.TargetAnswering) {

					} else {
						sendHangup();
					}
					break;
				case HANDLE_SHOW_OR_HIDE_CONTROLS:
					// Ignored while an animation is still running, so translations do not stack.
					// Also ignored before the call connects (callStartTime <= 0), so the controls
					// stay in place during ringing.
					if (controlsAnimating || callStartTime <= 0) {
						break;
					}

					controlsAnimating = true;
					controlsVisible = !controlsVisible;

					// Hiding slides the top bar up by its own height and the bottom bar down by
					// its own height; showing slides them back to zero offset. Fill-after keeps
					// each bar where the animation leaves it, because the views' layout positions
					// never change.
					TranslateAnimation topAnimation = new TranslateAnimation(0, 0,
							controlsVisible ? -topView.getHeight() : 0,
							controlsVisible ? 0 : -topView.getHeight());
					topAnimation.setDuration(200);
					topAnimation.setFillAfter(true);
					topAnimation.setFillBefore(true);
					topView.startAnimation(topAnimation);

					TranslateAnimation bottomAnimation = new TranslateAnimation(0, 0,
							controlsVisible ? bottomView.getHeight() : 0,
							controlsVisible ? 0 : bottomView.getHeight());
					bottomAnimation.setDuration(controlsVisible ? 200 : 200);
					bottomAnimation.setFillAfter(true);
					bottomAnimation.setFillBefore(true);
					// Only the end of the bottom animation clears the busy flag and re-lays out,
					// which moves the local inset to match the new controlsVisible. Both
					// animations last 200 ms, so they finish together.
					bottomAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							controlsAnimating = false;
							updateViews();
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
					bottomView.startAnimation(bottomAnimation);

					break;
			}
			// Returning false lets the Handler's own handleMessage run as well, and that base
			// method does nothing.
			return false;
		}
	});

	/**
	 * Registers the hangup, calling and error actions that handleBroadcast dispatches on.
	 */
	@Override
	protected final void setupIntentFilter(final IntentFilter filter) {
		filter.addAction(BroadcastActions.callHangup());
		filter.addAction(BroadcastActions.callCalling());
		filter.addAction(BroadcastActions.callError());
	}

	@Override
	protected final void handleBroadcast(final Intent intent) {
		Logger2.ignoreTrace();
		if (BroadcastActions.callHangup().equals(intent.getAction())) {
			Message2 message = CallManager.getInstance().currentMessage;
			// The hangup is accepted when either message is missing, or when the current call
			// message has the same targetId as the incoming one, so a hangup for some other call
			// is ignored. The state check prevents a second teardown.
			if ((incomingMessage == null || message == null || message.targetId == incomingMessage.targetId) && callState != CallState.MyHangup && callState != CallState.TargetHangup) {
				callState = CallState.TargetHangup;
				endCall();
			}
		} else if (BroadcastActions.callCalling().equals(intent.getAction())) {

		} else if (BroadcastActions.callError().equals(intent.getAction())) {
			// The error extra carries a string resource id. With 0 or no extra, no toast is shown,
			// but the call is still hung up.
			final int errorMessageId = intent.getIntExtra(BroadcastActions.callErrorId(), 0);
			if (errorMessageId > 0) {
				Toast.makeText(this, errorMessageId, Toast.LENGTH_SHORT).show();
			}
			sendHangup();
		}
	}

	@Override
	protected final void onDelayExpired() {
	}

	/**
	 * Only stores the new intent so that later getIntent calls see it; this method does not
	 * restart the call or read the intent again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lets the call screen appear over the lock screen, wake the display and keep it on. The
		// system UI flags hide the status and navigation bars in sticky immersive mode.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		setContentView(R.layout.activity_call);

		mainCallView = (RelativeLayout) findViewById(R.id.main_call);

		topView = (RelativeLayout) findViewById(R.id.view_top);
		switchCameraButton = (SwitchImageButton) findViewById(R.id.button_switch_camera);
		scalingButton = (SwitchImageButton) findViewById(R.id.button_switch_scaling);
		// The scaling button is on while scaling is aspect-fill, matching how uiHandler sets it.
		scalingButton.setOnImage(R.drawable.collapse_video);
		scalingButton.setOffImage(R.drawable.expand_video);
		targetNameView = (TextView) findViewById(R.id.text_target_name);
		statusText = (TextView) findViewById(R.id.text_status);

		userImage = (CircleImageView) findViewById(R.id.image_user_image);
		userImage.setShowCircle(true);
		userImage.setShowCircleBySelf(true);
		userImage.setImageResource(R.drawable.headimage_male);

		userImageBorder = (ImageView) findViewById(R.id.image_user_image_border);

		bottomView = (RelativeLayout) findViewById(R.id.view_bottom);
		speakerButton = (SwitchImageButton) findViewById(R.id.button_switch_speaker);
		speakerButton.setOnImage(R.drawable.avtalk_speaker_on);
		speakerButton.setOffImage(R.drawable.avtalk_speaker_off);
		// This initial status is overwritten by setupAudio according to the media type.
		speakerButton.setStatus(SwitchImageButton.SwitchStatus.on);
		muteButton = (SwitchImageButton) findViewById(R.id.button_switch_mute);
		muteButton.setOnImage(R.drawable.avtalk_mute_on);
		muteButton.setOffImage(R.drawable.avtalk_mute_off);

		hangupLayout = (LinearLayout) findViewById(R.id.view_hangup);
		answeringLayout = (LinearLayout) findViewById(R.id.view_answering);
		answeringButton = (ImageButton) findViewById(R.id.button_answering);
		hangupButton = (ImageButton) findViewById(R.id.button_hangup);

		earphoneText = (TextView) findViewById(R.id.text_use_earphone);

		// The main view gets a touch listener that toggles the controls. The two call buttons get
		// touch listeners only to dim while pressed; their clicks are handled in onClick.
		mainCallView.setOnTouchListener(this);
		switchCameraButton.setOnClickListener(this);
		scalingButton.setOnClickListener(this);
		speakerButton.setOnClickListener(this);
		muteButton.setOnClickListener(this);
		hangupButton.setOnClickListener(this);
		answeringButton.setOnClickListener(this);
		answeringButton.setOnTouchListener(this);
		hangupButton.setOnTouchListener(this);

		// Fill is the default until the first remote frame size lets uiHandler choose.
		scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
		glView = (GLSurfaceView) findViewById(R.id.glview_call);
		noVideoImage = (ImageView) findViewById(R.id.noVideoView);

		// One fixed set of connection parameters is used for every call this screen makes.
		peerConnectionParams = new WebRTCPeerConnectionParameters(true, 640, 480, 25, 0, "VP9", true, 0, "ISAC", true);

		final long delta = System.currentTimeMillis() - startTime;
		clientApplication = (IMClientApplication) getApplication();
		callManager = IMClientApplication.getApplicationHolder();

		Intent intent = getIntent();
		// Any call_type value other than callMe, such as the myCall set by the notification
		// intent, makes this side the caller.
		isCaller = !intent.getStringExtra("call_type").equals("callMe");
		callState = isCaller ? CallState.MyCalling : CallState.CallMe;
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
		// hang up when the call is not answered within 90 seconds
		timeoutTask = new DelayedTask() {
			@Override
			protected final void onDelayExpired() {
				Message message = new Message();
				message.what = HANDLE_DELAY_HANGUP;
				uiHandler.sendMessage(message);
			}
		};
		timeoutTask.schedule(90000);

		switch (callState) {
			case MyCalling:
				isIncomingCall = false;

				// call another phone
				targetUserId = intent.getLongExtra("call_target", 0);
				IMClientApplication.getUserManager();
				showTargetUser(OnlineUserCache.loadUser(Long.valueOf(targetUserId), false, true));
				statusText.setText(R.string.call_status_calling);
				// Only the exact value video selects video; any other value falls back to audio.
				mediaType = intent.getStringExtra("call_media_type").equals("video") ? CallManager.MediaType.Video : CallManager.MediaType.Audio;
				answeringLayout.setVisibility(View.GONE);

				// setupAudio must run after mediaType is assigned, because it chooses the audio
				// route and screen orientation from it.
				setupAudio();

				//开始铃声
				audioManager.setAudioDevice(mediaType.equals(CallManager.MediaType.Audio) ? WebRTCAudioDevice.EARPIECE : WebRTCAudioDevice.SPEAKER_PHONE);
				startRingtone();
				break;
			case CallMe:
				//手机接来电
				isIncomingCall = true;
				// The incoming call details come from the shared CallManager, not from the intent.
				// Without a pending message there is nothing to answer, and the screen closes at
				// once.
				incomingMessage = callManager.currentMessage;
				if (incomingMessage == null) {
					endCall();
					break;
				}

				targetUserId = incomingMessage.fromUserId;
				Message2.CallInfo callInfo = incomingMessage.getCallInfo();
				IMClientApplication.getUserManager();
				Contact contact = OnlineUserCache.loadUser(Long.valueOf(targetUserId), false, true);
				// A caller the user cache cannot resolve is rejected: a Hangup status is sent
				// before CallManager is reset. The return skips creating the app client, so
				// appClient stays null and onClick ignores every button.
				if (contact == null) {
					callState = CallState.MyHangup;
					CallManager.sendStatus(incomingMessage, CallManager.CallStatus.Hangup, 0);
					callManager.reset();
					endCall();
					return;
				}

				showTargetUser(contact);
				statusText.setText(R.string.call_status_calling_my);
				mediaType = callInfo.type.equals("video") ? CallManager.MediaType.Video : CallManager.MediaType.Audio;
				answeringButton.setImageResource(mediaType == CallManager.MediaType.Video ? R.drawable.answer_by_video : R.drawable.answer);

				setupAudio();

				audioManager.setAudioDevice(WebRTCAudioDevice.SPEAKER_PHONE);

				// The ringer mode and the ring stream volume choose the alert. In silent or
				// vibrate mode the phone vibrates in a repeating pattern (wait 800 ms, vibrate
				// 1000 ms) with no sound. In normal mode it rings; a ring volume of 2 or less adds
				// the repeating vibration, while louder volumes get a single 800 ms buzz.
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int volum = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING);
				if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(new long[]{800, 1000, 800, 1000}, 0);
					// Only the repeating patterns set vibrating, because only they need an
					// explicit cancel in stopRingtone.
					vibrating = true;
				} else {
					// 设备铃声不为静音才需要响铃
					startRingtone();
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					if (volum <= 2) {
						vibrator.vibrate(new long[]{800, 1000, 800, 1000}, 0);
						vibrating = true;
					} else {
						vibrator.vibrate(800);
					}
				}
				break;
		}

		// The client serves both directions and reports to this activity. Its client id is the
		// local user id with a _1 suffix.
		appClient = new WebRTCAppClient(this, callManager, "", peerConnectionParams, this);
		appClient.setClientId(IMClientApplication.getAppManager().userId + "_1");

		cameraCount = appClient.getNumberOfCameras();

		// Role and video flag must be set before the stream is created in createStreamAndConnect.
		appClient.setCaller(isCaller);
		appClient.setVideoEnabled(mediaType == CallManager.MediaType.Video);

		// Renderer creation has to wait for the GL surface. setView's ready callback therefore
		// posts HANDLE_WEBRTC_READY, which creates the renderers and only then starts the stream.
		VideoRendererGui.setView(glView, new Runnable() {
			@Override
			public void run() {
				scheduleRendererSetup();
			}
		});
	}

	/**
	 * Repeats onCreate's startup for the intent currently set: it picks the direction, restarts
	 * the timeout, sets up the matching side and builds a fresh app client. It does not touch the
	 * GL view or the renderers.
	 */
	private void initCall() {
		Intent intent = getIntent();
		isCaller = !intent.getStringExtra("call_type").equals("callMe");
		callState = isCaller ? CallState.MyCalling : CallState.CallMe;
		restartTimeoutTask();

		switch (callState) {
			case MyCalling:
				isIncomingCall = false;
				setupOutgoingCall(intent);
				break;
			case CallMe:
				isIncomingCall = true;
				setupIncomingCall();
				break;
			default:
				break;
		}

		appClient = new WebRTCAppClient(this, callManager, "", peerConnectionParams, this);
		appClient.setClientId(IMClientApplication.getAppManager().userId + "_1");
		cameraCount = appClient.getNumberOfCameras();
		appClient.setCaller(isCaller);
		appClient.setVideoEnabled(mediaType == CallManager.MediaType.Video);
	}

	/**
	 * Replaces any pending timeout with a fresh 90-second one that posts HANDLE_DELAY_HANGUP. The
	 * handler, not the timer, decides whether to hang up, based on callState at that moment.
	 */
	private void restartTimeoutTask() {
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
		timeoutTask = new DelayedTask() {
			@Override
			protected final void onDelayExpired() {
				Message message = new Message();
				message.what = HANDLE_DELAY_HANGUP;
				uiHandler.sendMessage(message);
			}
		};
		timeoutTask.schedule(90000);
	}

	private void cancelTimeoutTask() {
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
	}

	/**
	 * Caller-side setup: the target id comes from the call_target extra (0 if absent) and the
	 * media type from call_media_type, followed by audio routing and the outgoing ring.
	 */
	private void setupOutgoingCall(Intent intent) {
		targetUserId = intent.getLongExtra("call_target", 0);
		IMClientApplication.getUserManager();
		showTargetUser(OnlineUserCache.loadUser(Long.valueOf(targetUserId), false, true));
		statusText.setText(R.string.call_status_calling);
		mediaType = intent.getStringExtra("call_media_type").equals("video") ? CallManager.MediaType.Video : CallManager.MediaType.Audio;
		answeringLayout.setVisibility(View.GONE);
		setupAudio();
		audioManager.setAudioDevice(mediaType.equals(CallManager.MediaType.Audio) ? WebRTCAudioDevice.EARPIECE : WebRTCAudioDevice.SPEAKER_PHONE);
		startRingtone();
	}

	/**
	 * Local accept: marks the call answered, silences the ringing, reports a Call status for the
	 * incoming message and tells the client to answer. It then tries onCallConnected, which
	 * completes only if ICE is already up; otherwise the ICE callback finishes the transition.
	 */
	private void answerCall() {
		if (appClient != null) {
			answered = true;
			callState = CallState.MyAnswering;

			stopRingtone();
			statusText.setText(R.string.call_connection);
			answeringLayout.setVisibility(View.GONE);

			CallManager.sendStatus(incomingMessage, CallManager.CallStatus.Call, 0);

			appClient.answering();
			onCallConnected();
		}
	}

	private void showTargetUser(Contact contact) {
		userImage.setUserImage(contact);
		targetNameView.setText(contact.getDisplayName());
	}

	/**
	 * Audio routing is closed first. sendHangup returns at once when appClient is null or a hangup
	 * state is set, so destroying the screen after endCall sends no second status.
	 */
	@Override
	protected void onDestroy() {
		if (audioManager != null) {
			audioManager.close();
			audioManager = null;
		}

		sendHangup();

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Reverses onStop: takes a partial wake lock, resumes a paused ringtone, resumes GL rendering
	 * if the renderers exist, restarts camera capture if there is a local track, and removes the
	 * background call notification.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (wakeLock == null) {
			wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CallActivity");
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}

		if (ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
			ringtonePlayer.start();
		}
		if (remoteRenderCallbacks != null) {
			glView.onResume();
		}
		if (appClient != null && localVideoTrack != null) {
			appClient.startVideoSource();
		}

		cancelNotification();
	}

	/**
	 * The wake lock is released in every case. When the activity is only going to the background
	 * rather than finishing, ringing pauses, GL and camera capture stop, and a notification is
	 * posted so the user can return to the call.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		if (isFinishing()) {
			return;
		}

		if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
			ringtonePlayer.pause();
		}
		if (appClient != null && localVideoTrack != null) {
			if (remoteRenderCallbacks != null) {
				glView.onPause();
			}
			appClient.stopVideoSource();
		}

		showCallNotification();

	}

	/**
	 * Switches to the UI thread before posting, so the renderer-setup message is queued from that
	 * thread.
	 */
	private void scheduleRendererSetup() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = HANDLE_WEBRTC_READY;
				uiHandler.sendMessage(message);
			}
		});
	}

	/**
	 * Whole seconds since connect, truncated: 65,400 ms gives 65. Before connect (-1) it is 0, so
	 * hangups of unanswered calls report a duration of 0.
	 */
	private long getElapsedSeconds() {
		return callStartTime == -1 ? 0 : (new Date().getTime() - callStartTime) / 1000;
	}

	/**
	 * Local hangup. It runs only while appClient exists and no hangup state is set. If CallManager
	 * reports an active call, the final Hangup status and duration are written into the current
	 * message, which is saved with a HangupCallback; otherwise the status is sent directly. Both
	 * paths reset the manager and then tear down through endCall.
	 */
	private void sendHangup() {
		if (appClient == null || callState == CallState.MyHangup || callState == CallState.TargetHangup) {
			return;
		}

		callState = CallState.MyHangup;
		CallManager manager = callManager;
		CallManager.CallStatus status = CallManager.CallStatus.Hangup;
		long elapsedSeconds = getElapsedSeconds();
		if (manager.inCall) {
			if (manager.currentMessage != null) {
				manager.currentMessage.setExtra(CallManager.buildStatusMessage(CallManager.CallStatus.Hangup, elapsedSeconds));
				MessageDao.getInstance().saveMessage(manager.currentMessage, true, new HangupCallback(manager));
			}
			manager.reset();
		} else {
			if (manager.currentMessage != null) {
				CallManager.sendStatus(manager.currentMessage, status, elapsedSeconds);
			}
			manager.reset();
		}

		endCall();
	}

	/**
	 * Remote-side counterpart that sends no status message: it marks TargetHangup and tears down,
	 * unless a hangup was already handled.
	 */
	private void onRemoteHangup() {
		if (callState == CallState.MyHangup || callState == CallState.TargetHangup) {
			return;
		}

		callState = CallState.TargetHangup;
		endCall();
	}

	/**
	 * Forces the speaker route and keeps the button image in step with it.
	 */
	private void switchToSpeaker() {
		audioManager.setAudioDevice(WebRTCAudioDevice.SPEAKER_PHONE);
		speakerButton.setStatus(SwitchImageButton.SwitchStatus.on);
		Logger2.ignoreTrace();
	}

	/**
	 * Forces the earpiece route and keeps the button image in step with it.
	 */
	private void switchToEarpiece() {
		audioManager.setAudioDevice(WebRTCAudioDevice.EARPIECE);
		speakerButton.setStatus(SwitchImageButton.SwitchStatus.off);
		Logger2.ignoreTrace();
	}

	/**
	 * Teardown shared by every hangup path. Each cleanup step is wrapped in its own try, so one
	 * failing step, such as hangup on an already null appClient, does not skip the others.
	 */
	private void endCall() {

		try {
			if (timeoutTask != null) {
				timeoutTask.cancel();
				timeoutTask = null;
			}
		} catch (Exception e) {
		}

		try {
			// A one-shot hangup tone plays on its own player, which releases itself when playback
			// completes.
			final MediaPlayer mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.phone_hangup);
			mediaPlayer.setLooping(false);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mediaPlayer.start();
		} catch (Exception e) {
		}

		try {
			cancelNotification();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			stopRingtone();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			stopDurationTimer();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each renderer is removed from its track before it is disposed, so the track stops
		// delivering frames to it.
		try {
			if (localRenderer != null) {
				if (localVideoTrack != null) {
					localVideoTrack.removeRenderer(localRenderer);
				}
				localRenderer.dispose();
				localRenderer = null;
				localVideoTrack = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (remoteRenderer != null && remoteVideoTrack != null) {
				remoteVideoTrack.removeRenderer(remoteRenderer);
				remoteRenderer.dispose();
				remoteVideoTrack = null;
				remoteRenderer = null;
				remoteVideoReady = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Clearing appClient makes onClick ignore buttons and makes sendHangup and
			// onCallConnected return early from here on.
			appClient.hangup();
			appClient = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only incoming calls announce that they finished, carrying the message uuid so receivers
		// can match the call.
		if (incomingMessage != null) {
			final Intent intent = new Intent(BroadcastActions.getCallFinishedAction());
			final Bundle bundle = new Bundle();
			bundle.putString(BroadcastActions.messageUuid(), incomingMessage.uuid);
			intent.putExtras(bundle);
			sendBroadcast(intent);
		}

		callManager.reset();

		finish();
	}

	/**
	 * Every button is ignored once appClient is gone, which happens after endCall or when onCreate
	 * rejected an unknown caller.
	 */
	@Override
	public void onClick(View view) {
		if (appClient == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.button_switch_camera:
				appClient.switchCamera();
				switchCameraButton.toggleStatus();
				break;
			case R.id.button_switch_scaling:
				// Manual override of the automatic choice; the next frame-size change can switch
				// it back.
				scalingType = scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL ?
						RendererCommon.ScalingType.SCALE_ASPECT_FIT :
						RendererCommon.ScalingType.SCALE_ASPECT_FILL;
				updateViews();
				scalingButton.toggleStatus();
				break;
			case R.id.button_hangup:
				sendHangup();
				break;
			case R.id.button_answering:
				// Same steps as answerCall.
				if (appClient != null) {
					answered = true;
					callState = CallState.MyAnswering;

					stopRingtone();
					statusText.setText(R.string.call_connection);
					answeringLayout.setVisibility(View.GONE);

					CallManager.sendStatus(incomingMessage, CallManager.CallStatus.Call, 0);

					appClient.answering();
					onCallConnected();
				}
				break;
			case R.id.button_switch_speaker:
				// The button is flipped first, because toggleSpeaker sets the audio route from the
				// button's new status.
				speakerButton.toggleStatus();
				toggleSpeaker();
				break;
			case R.id.button_switch_mute:
				appClient.switchMuteRecord();
				muteButton.toggleStatus();
				break;
		}
	}

	/**
	 * Applies the speaker button's current status to the audio route: on means speakerphone, off
	 * means earpiece. It does not flip anything itself, so callers set the button first.
	 */
	private void toggleSpeaker() {
		if (speakerButton.getStatus() == SwitchImageButton.SwitchStatus.on) {
			audioManager.setAudioDevice(WebRTCAudioDevice.SPEAKER_PHONE);
			speakerButton.setStatus(SwitchImageButton.SwitchStatus.on);
			Logger2.ignoreTrace();
		} else {
			audioManager.setAudioDevice(WebRTCAudioDevice.EARPIECE);
			speakerButton.setStatus(SwitchImageButton.SwitchStatus.off);
			Logger2.ignoreTrace();
		}
	}

	/**
	 * Recomputes all visibilities and renderer rectangles from the current state, so any state
	 * change can simply call it. Example: an answered video call with remote video and hidden
	 * controls places the local preview at x=72, y=1, 25 by 25, with aspect-fit.
	 */
	private void updateViews() {
		scalingButton.setVisibility(localVideoTrack == null ? View.GONE : View.VISIBLE);
		switchCameraButton.setVisibility(localVideoTrack == null ? View.GONE : View.VISIBLE);

		// On incoming calls, mute and speaker are hidden until the call is answered; INVISIBLE
		// keeps their layout space.
		muteButton.setVisibility(isIncomingCall && !answered ? View.INVISIBLE : View.VISIBLE);
		speakerButton.setVisibility(!isIncomingCall || answered ? View.VISIBLE : View.INVISIBLE);

		// The avatar stays for audio calls, and for video calls until the call connects.
		userImage.setVisibility(callStartTime > 0 && mediaType != CallManager.MediaType.Audio ? View.GONE : View.VISIBLE);
		userImageBorder.setVisibility(userImage.getVisibility());

		if (mediaType == CallManager.MediaType.Video) {
			noVideoImage.setVisibility(View.GONE);
			glView.setVisibility(View.VISIBLE);
			VideoRendererGui.update(remoteRenderCallbacks,
					REMOTE_X, REMOTE_Y, REMOTE_WIDTH, REMOTE_HEIGHT,
					scalingType, false);
			// The local preview shrinks into the inset only after remote video has arrived and the
			// call has been answered; until then it fills the view.
			if (remoteVideoReady && (callState == CallState.MyAnswering || callState == CallState.TargetAnswering)) {
				VideoRendererGui.update(localRenderCallbacks,
						LOCAL_X_CONNECTED, controlsVisible ? LOCAL_Y_CONNECTED : LOCAL_Y_CONNECTED_FULL,
						LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED,
						RendererCommon.ScalingType.SCALE_ASPECT_FIT, true);
			} else {
				VideoRendererGui.update(localRenderCallbacks,
						LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
						LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING,
						scalingType, true);
			}
		} else {
			noVideoImage.setVisibility(View.VISIBLE);
			glView.setVisibility(View.GONE);
		}
	}

	private Contact getTargetUser() {
		IMClientApplication.getUserManager();
		return OnlineUserCache.loadUser(Long.valueOf(targetUserId), false, true);
	}

	/**
	 * Inserts the target's display name into the outgoing or incoming template, chosen by
	 * isCaller.
	 */
	private String getNotificationText() {
		Contact user = getTargetUser();
		return String.format(isCaller ? getString(R.string.call_start_call) : getString(R.string.call_start_call_me), user.getDisplayName());
	}

	private String getMediaTypeText() {
		String mediaTypeStr;
		switch (mediaType) {
			case Video:
				mediaTypeStr = getString(R.string.call_video);
				break;
			default:
				mediaTypeStr = getString(R.string.call_audio);
				break;
		}

		return mediaTypeStr;
	}

	/**
	 * Falls back to the default avatar when the bundle manager returns no image, then makes a 48
	 * dp square rounded with a radius of half its size, which gives a circle.
	 */
	private Bitmap getAvatarBitmap() {
		Contact user = getTargetUser();
		Bitmap avatar = IMClientApplication.getBundleManager().getImage(user.getAvatar(getApplicationContext()), false);
		if (avatar == null) {
			avatar = BitmapFactory.decodeResource(getResources(), R.drawable.headimage_male);
		}
		int iconSize = DisplayUtils.dip2px(getApplicationContext(), 48.0f);
		return BitmapUtils.createRoundedBitmap(avatar, iconSize, iconSize, iconSize / 2);
	}

	private void cancelNotification() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFY_ID_CALL);
	}

	/**
	 * Builds an ongoing notification whose tap opens this activity with call_type set for the
	 * current direction. It has default vibration and a red light blinking 500 ms on and 200 ms
	 * off.
	 */
	private void showCallNotification() {
		Contact user = getTargetUser();

		final Intent intent = new Intent(this, CallActivity.class);
		intent.putExtra("call_type", isCaller ? "myCall" : "callMe");
		String typeStr = getMediaTypeText();
		String ticker = getNotificationText();
		Bitmap avatar = getAvatarBitmap();

		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? new Notification.Builder(getApplicationContext()) : new Notification.Builder(getApplicationContext());

		builder.setAutoCancel(true)
				.setContentTitle(typeStr)
				.setContentText(ticker)
				.setSmallIcon(R.drawable.ic_notify)
				.setLargeIcon(avatar)
				.setContentIntent(pendingIntent)
				.setWhen(System.currentTimeMillis())
				.setOngoing(true);

		Notification notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification();
		notification.tickerText = ticker;
		notification.defaults = Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.ledARGB = Color.RED;
		notification.ledOffMS = 200;
		notification.ledOnMS = 500;

		nm.notify(NOTIFY_ID_CALL, notification);
	}

	/**
	 * Callee-side setup used by initCall: it reads the pending call message from CallManager,
	 * shows the caller, takes the media type from the message's call info, routes audio to the
	 * speaker and alerts according to the ringer mode.
	 */
	private void setupIncomingCall() {
		incomingMessage = callManager.currentMessage;
		if (incomingMessage == null) {
			endCall();
		} else {
			targetUserId = incomingMessage.fromUserId;
			Message2.CallInfo callInfo = incomingMessage.getCallInfo();
			IMClientApplication.getUserManager();
			Contact contact = OnlineUserCache.loadUser(Long.valueOf(targetUserId), false, true);
			if (contact == null) {
				sendHangup();
			} else {
				showTargetUser(contact);
				statusText.setText(R.string.call_status_calling_my);
				mediaType = callInfo.type.equals("video") ? CallManager.MediaType.Video : CallManager.MediaType.Audio;
				answeringButton.setImageResource(mediaType == CallManager.MediaType.Video ? R.drawable.answer_by_video : R.drawable.answer);

				setupAudio();
				audioManager.setAudioDevice(WebRTCAudioDevice.SPEAKER_PHONE);

				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int volum = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING);
				if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(new long[]{800, 1000, 800, 1000}, 0);
					vibrating = true;
				} else {
					// 设备铃声不为静音才需要响铃
					startRingtone();
					Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					if (volum <= 2) {
						vibrator.vibrate(new long[]{800, 1000, 800, 1000}, 0);
						vibrating = true;
					} else {
						vibrator.vibrate(800);
					}
				}
			}
		}
	}

	/**
	 * mediaType must be set before this runs. Any previous audio manager is closed first. Audio
	 * calls start on the earpiece in portrait; video calls start on the speaker with full-sensor
	 * rotation.
	 */
	private void setupAudio() {
		if (audioManager != null) {
			audioManager.close();
			audioManager = null;
		}
		audioManager = WebRTCAudioManager.create(this, new Runnable() {
			@Override
			public void run() {
			}
		}, null);

		audioManager.init(false, mediaType.equals(CallManager.MediaType.Audio) ? WebRTCAudioDevice.EARPIECE : WebRTCAudioDevice.SPEAKER_PHONE, AudioManager.MODE_IN_COMMUNICATION, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, AudioManager.STREAM_RING, true);

		earphoneText.setVisibility(mediaType.equals(CallManager.MediaType.Audio) ? View.VISIBLE : View.INVISIBLE);

		muteButton.setStatus(SwitchImageButton.SwitchStatus.off);
		speakerButton.setStatus(mediaType.equals(CallManager.MediaType.Audio) ? SwitchImageButton.SwitchStatus.off : SwitchImageButton.SwitchStatus.on);

		// Applies the speaker status just set, so the route matches the button.
		toggleSpeaker();

		// Audio calls are locked to portrait; video calls follow the sensor, which lets
		// onConfigurationChanged re-pick the scaling.
		setRequestedOrientation(mediaType.equals(CallManager.MediaType.Audio) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	/**
	 * Creates the looping player lazily and picks the incoming or outgoing tone from
	 * isIncomingCall, so that flag must be set first. Later calls only restart playback if it has
	 * stopped.
	 */
	private void startRingtone() {
		if (ringtonePlayer == null) {
			AssetFileDescriptor afd = getResources().openRawResourceFd(isIncomingCall ? R.raw.phoneringincoming : R.raw.phone_ring_call);
			if (afd == null) {
				return;
			}

			ringtonePlayer = new MediaPlayer();
			ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			int volume1 = ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
					.getStreamVolume(AudioManager.STREAM_RING);
			ringtonePlayer.setVolume(volume1, volume1);
			try {
				ringtonePlayer.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				ringtonePlayer.prepare();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				// The player no longer needs the descriptor once setDataSource has returned.
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			ringtonePlayer.setLooping(true);
		}

		if (ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
			ringtonePlayer.start();
		}
	}

	/**
	 * Releases the player completely, so the next startRingtone builds a new one. Vibration is
	 * cancelled only when a repeating pattern was started.
	 */
	private void stopRingtone() {
		if (ringtonePlayer != null) {
			ringtonePlayer.stop();
			ringtonePlayer.release();
			ringtonePlayer = null;
		}
		if (vibrating) {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.cancel();
			vibrating = false;
		}
	}

	/**
	 * Completes the move to the connected call. It is called on local answer, on ICE connect and
	 * from onAccept, and it proceeds only when a client exists, ICE is connected, the remote side
	 * has accepted (if the client supports pre-connect) and the state is not already
	 * TargetAnswering. Whichever of these events comes last performs the transition.
	 */
	private void onCallConnected() {
		if (appClient == null || !iceConnected) {
			return;
		}

		if (appClient.isSupportPreConnect() && !appClient.isAccepted()) {
			return;
		}

		if (callState == CallState.TargetAnswering) {
			return;
		}

		callState = CallState.TargetAnswering;

		final boolean connected = true;
		stopRingtone();
		// Re-applies the speaker button's route now that ringing has stopped.
		toggleSpeaker();
		answered = connected;

		// Mute on means audio disabled, so the client is told to enable audio exactly when the
		// mute button is not on.
		boolean mute = muteButton.getStatus() != SwitchImageButton.SwitchStatus.on;
		appClient.setAudioEnabled(mute);

		// Starts once per call. Every second the status text shows the time since the fixed start;
		// after 125 seconds, 125 is passed to formatDuration.
		if (callStartTime <= -1) {
			callStartTime = new Date().getTime();

			durationTimer = new Timer();
			durationTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// java.util.Timer runs its tasks on its own thread, so the text update is
					// posted back to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final long elapsedSeconds = getElapsedSeconds();
							statusText.setText(TimeFormatter.formatDuration((int) elapsedSeconds));
						}
					});
				}
			}, 0, 1000);

			updateViews();
		}
	}

	/**
	 * Resetting callStartTime to -1 also makes getElapsedSeconds report 0 afterwards; sendHangup
	 * reads the duration before endCall calls this.
	 */
	private void stopDurationTimer() {
		if (callStartTime != -1) {
			callStartTime = -1;
			if (durationTimer != null) {
				durationTimer.cancel();
			}
			durationTimer = null;
		}
	}

	@Override
	public void onChangeAppClientState(WebRTCAppClientState state) {
		// A client disconnect is treated as a local hangup, so a Hangup status goes out unless a
		// hangup was already handled.
		if (state == WebRTCAppClientState.DISCONNECTED) {
			sendHangup();
		}
	}

	@Override
	public void onChangeIceConnectionState(PeerConnection.IceConnectionState state) {
		// Only CONNECTED and COMPLETED count; every other ICE state is ignored here.
		switch (state) {
			case CONNECTED:
			case COMPLETED:
				iceConnected = true;
				onCallConnected();
				break;
			default:
				break;
		}
	}

	@Override
	public void onAccept() {
		onCallConnected();
	}

	@Override
	public void onError(String error) {
	}

	@Override
	public void onReceiveLocalVideoTrack(VideoTrack track) {
		// Moves local rendering to the new track: the old track loses its renderer, and the new
		// one gets a fresh renderer bound to localRenderCallbacks, which HANDLE_WEBRTC_READY
		// created earlier.
		if (localRenderer != null) {
			if (localVideoTrack != null) {
				localVideoTrack.removeRenderer(localRenderer);
			}
		}

		localVideoTrack = track;
		if (localVideoTrack != null) {
			localRenderer = new VideoRenderer(localRenderCallbacks);
			track.addRenderer(localRenderer);
		}

		updateViews();
	}

	@Override
	public void onReceiveRemoteVideoTrack(VideoTrack track) {
		// remoteVideoReady is cleared first and set again only when a non-null track gets a
		// renderer, so a null track leaves the preview full size.
		remoteVideoReady = false;
		if (remoteVideoTrack != null && remoteRenderer != null) {
			remoteVideoTrack.removeRenderer(remoteRenderer);
		}

		remoteVideoTrack = track;
		if (remoteVideoTrack != null) {
			remoteRenderer = new VideoRenderer(remoteRenderCallbacks);
			remoteVideoTrack.addRenderer(remoteRenderer);
			remoteVideoReady = true;
		}
		updateViews();
	}

	@Override
	public void onRemoveLocalVideoTrack(VideoTrack track) {
		// Detaches and clears the fields only when both the renderer and the track are present.
		if (localRenderer != null) {
			if (localVideoTrack != null) {
				localVideoTrack.removeRenderer(localRenderer);
				localRenderer = null;
				localVideoTrack = null;
			}
		}
	}

	@Override
	public void onRemoveRemoteVideoTrack(VideoTrack track) {
		// Detaches only when both are present, then shrinking of the local preview stops because
		// remoteVideoReady is false.
		if (remoteRenderer != null && remoteVideoTrack != null) {
			remoteVideoTrack.removeRenderer(remoteRenderer);
			remoteRenderer = null;
			remoteVideoTrack = null;
			remoteVideoReady = false;
			updateViews();
		}
	}

	/**
	 * On the caller side, and only while CallManager reports an active call, a new CALL message
	 * replaces the previous one. The message is saved locally, and a request with receiver, type
	 * and the manager's roomInfo is posted to /api/webrtc/call; CallRequestCallback handles the
	 * reply.
	 */
	@Override
	public void onInviteSomebody(String path, WebRTCRoomInformation roomInformation) {
		// 发起人
		if (isCaller) {
			CallManager manager = callManager;
			CallManager.MediaType type = mediaType;
			long target = targetUserId;
			if (manager.inCall) {
				manager.accepting = false;
				if (manager.currentMessage != null) {
					Message2 previousMessage = manager.currentMessage;
					// The old message is detached from the manager before its Hangup status is
					// sent.
					manager.currentMessage = null;
					CallManager.sendStatus(previousMessage, CallManager.CallStatus.Hangup, 0);
				}
				MessageManager messageManager = IMClientApplication.getNotifyManager();
				Message2.SessionType category = Message2.SessionType.USER_MESSAGE;
				String roomInfo = manager.roomInfo;
				CallStartHandler startHandler = new CallStartHandler(manager);
				Message2 callMessage = messageManager.createMessage(category, target, Message2.MessageType.CALL);
				String typeName = type.value().toLowerCase();
				// The content is a small JSON object whose type field holds the lower-cased media
				// type name, the same value sent as the type parameter.
				callMessage.setContent("{\"type\":\"" + typeName + "\"}");
				messageManager.saveMessage(callMessage);
				HashMap<String, Object> params = new HashMap<>();
				params.put("receiver", target);
				params.put("type", typeName);
				params.put("roomInfo", roomInfo);
				Logger2.ignoreEvent();
				ApiHelper.getInstance().sendRequest("/api/webrtc/call", params, true, false,
						new CallRequestCallback(messageManager, callMessage, startHandler, roomInfo, type));
			}
		}
	}

	/**
	 * Marks a local hangup at once, which makes sendHangup and the hangup broadcast return early.
	 * Teardown follows 3 seconds later without sending any status.
	 */
	@Override
	public void onDrop() {
		callState = CallState.MyHangup;
		new DelayedTask() {
			@Override
			protected final void onDelayExpired() {
				endCall();
			}
		}.schedule(3000);
	}

	/**
	 * True while a repeating vibration pattern runs, so stopRingtone knows to cancel it.
	 */
	private boolean vibrating = false;

	/**
	 * Returns false so clicks still reach onClick. Every touch event on the call area of a
	 * non-audio call posts a toggle, not only taps; the controlsAnimating check drops those that
	 * arrive during the 200 ms animation. The call buttons dim to half opacity while pressed.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		int action = motionEvent.getAction();
		switch (view.getId()) {
			case R.id.main_call:
				if (mediaType != CallManager.MediaType.Audio) {
					Message message = new Message();
					message.what = HANDLE_SHOW_OR_HIDE_CONTROLS;
					uiHandler.sendMessage(message);
				}
				break;
			case R.id.button_hangup:
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						hangupButton.setAlpha(0.5f);
						break;
					case MotionEvent.ACTION_UP:
						hangupButton.setAlpha(1.0f);
						break;
				}
				break;
			case R.id.button_answering:
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						answeringButton.setAlpha(0.5f);
						break;
					case MotionEvent.ACTION_UP:
						answeringButton.setAlpha(1.0f);
						break;
				}
				break;
		}
		return false;
	}

	/**
	 * Partial wake lock held from onStart to onStop; acquireWakeLock and releaseWakeLock do the
	 * same steps as that inline code.
	 */
	private PowerManager.WakeLock wakeLock = null;

	private void acquireWakeLock() {
		if (wakeLock == null) {
			wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CallActivity");
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * Creates the local media first. Then the caller calls the target id as a string, the callee
	 * joins with an empty room name, and any other state starts nothing.
	 */
	private void createStreamAndConnect() {
		if (appClient != null) {
			appClient.createLocalMediaStream();
			switch (callState) {
				case MyCalling:
					appClient.call(String.valueOf(targetUserId));
					break;
				case CallMe:
					appClient.join("");
					break;
				default:
					break;
			}
		}
	}

	/**
	 * MyCalling and CallMe are the starting states for outgoing and incoming calls. MyAnswering is
	 * set when the local user answers, TargetAnswering when onCallConnected completes, and the two
	 * hangup states record which side ended the call.
	 */
	enum CallState {MyCalling, CallMe, MyAnswering, TargetAnswering, MyHangup, TargetHangup}
}
