/*
 * Shows a live camera preview on a surface, hands each preview frame to a listener, and focuses
 * where the user touches. The surface callbacks drive the lifecycle: surfaceChanged opens the
 * camera on a background thread, and that thread posts a message back to the handler on the view's
 * thread. The handler adopts the pending camera only if the surface is still ready. restartPreview
 * then picks a preview size, allocates the frame buffer, sets the focus mode and display
 * orientation, and starts the preview. surfaceDestroyed releases the camera, and frames arrive in
 * one reused buffer that onPreviewFrame gives back to the camera.
 */
package com.dalvinor.momentslibrary.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraView extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {

	private SurfaceHolder holder;
	/**
	 * True between a successful startPreview and stopPreview, and guards both against repeated
	 * calls.
	 */
	private boolean previewing = false;
	/**
	 * Set while a background open is running, so repeated surfaceChanged calls start only one
	 * thread; the handler clears it.
	 */
	private boolean opening = false;
	/**
	 * Null until the handler adopts a pending camera, and set back to null whenever a preview call
	 * throws or the surface goes away.
	 */
	Camera camera;
	/**
	 * Read fresh in restartPreview and edited again by autoFocus, so focus changes carry the
	 * chosen preview size with them.
	 */
	private Camera.Parameters cameraParameters;

	/**
	 * Stays zero until a preview size is chosen, and focusAt returns false while the height is
	 * zero.
	 */
	private int previewWidth;
	private int previewHeight;
	public int getPreviewWidth() {
		return previewWidth;
	}


	public int getPreviewHeight() {
		return previewHeight;
	}


	/**
	 * Holds one frame at 1.5 bytes per pixel, for example 640*480*3/2 = 460800 bytes.
	 */
	private byte[] previewBuffer;
	/**
	 * Zero opens through Camera.open() with no argument, and any other id goes to
	 * Camera.open(int); nothing in this class changes it from zero.
	 */
	private int cameraId = 0;

	public int getCameraId() {
		return cameraId;
	}

	/**
	 * Opened on the worker thread and handed over through the handler; it is not used for preview
	 * until it is adopted as camera.
	 */
	private Camera pendingCamera;

	private CameraStateListener callback;

	/**
	 * Set by surfaceChanged and cleared by surfaceDestroyed; the handler reads it to decide
	 * whether to adopt or release the pending camera.
	 */
	private boolean surfaceReady = false;

	/**
	 * Lets the owner veto a start and be told of starts, and gives it the raw frame bytes. onFrame
	 * receives the shared buffer, which goes back to the camera as soon as onFrame returns, so
	 * data needed later must be copied.
	 */
	public interface CameraStateListener {
		public boolean canStart();

		public void onStarted();

		public void onStopped();

		void onFrame(byte[] data);
	}

	/**
	 * Bound to the thread that builds the view, so message 1 is handled there rather than on the
	 * opening thread. A camera that finishes opening after the surface is gone is released here
	 * instead of being kept.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			if (msg.what == 1) {
				if (surfaceReady && null != pendingCamera) {
					camera = pendingCamera;
					restartPreview();
				} else if (null != pendingCamera) {
					pendingCamera.release();
				}
				pendingCamera = null;
				opening = false;
			}
		}
	};
	private FrameLayout layoutFocus;

	public void setOnCameraViewCallback(CameraStateListener c) {
		this.callback = c;
	}

	/**
	 * Every constructor ends here. It registers this view for its own surface callbacks and for
	 * the touch-to-focus listener; the push-buffers surface type is needed for camera preview on
	 * old platform versions and is ignored on newer ones.
	 */
	@SuppressWarnings("deprecation")
	public CameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setOnTouchListener(touchListener);

	}

	public CameraView(Context context) {
		this(context, null);
	}

	public CameraView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Runs on the worker thread that surfaceChanged starts. If open or setPreviewDisplay throws,
	 * any camera that was half set up is released and pendingCamera stays null.
	 */
	private void openCamera(SurfaceHolder holder) {
		try {
			if (cameraId == 0) {
				pendingCamera = Camera.open();

			} else {
				pendingCamera = Camera.open(cameraId);
			}
			pendingCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
			e.printStackTrace();
			if (null != pendingCamera) {
				pendingCamera.release();
				pendingCamera = null;
			}
		}
		// Posted on failure too, with no camera pending, so the handler still clears opening.
		handler.sendEmptyMessage(1);
	}

	private void configureCamera() {
		camera.setPreviewCallbackWithBuffer(this);
		cameraParameters = camera.getParameters();
		{
			List<Camera.Size> size = camera.getParameters()
					.getSupportedPreviewSizes();
			if (null != size && size.size() > 0) {
				Collections.sort(size, new CameraUtils.SizeComparator());

				float r = -1f;
				Camera.Size mOptimalSize = null;
				Camera.Size exactSize = null;
				for (int i = 0; i < size.size(); i++) {
					Camera.Size s = size.get(i);
					if (null == s) {
						continue;
					}
					float ratio = s.width / s.height;
					if (mOptimalSize == null) {
						mOptimalSize = s;
						r = ratio;
					} else if (Math.abs(1 - ratio) < Math.abs(1 - r)) {
						mOptimalSize = s;
						r = ratio;
					} else if (Math.abs(1 - ratio) == Math.abs(1 - r)
							&& Math.abs(s.height - 480) < Math
									.abs(mOptimalSize.height - 480)) {
						mOptimalSize = s;
						r = ratio;
					}

					if (s.width == 640 && s.height == 480) {
						exactSize = s;
						break;
					}
				}
				// 640x480 wins whenever the camera supports it
				if (exactSize != null) {
					mOptimalSize = exactSize;
				}

				if (null != mOptimalSize) {
					previewWidth = mOptimalSize.width;
					previewHeight = mOptimalSize.height;
					cameraParameters.setPreviewSize(previewWidth, previewHeight);
				}
			}
		}
		previewBuffer = new byte[previewWidth * previewHeight * 3 / 2];
		camera.addCallbackBuffer(previewBuffer);
		{
			List<String> focusModes = cameraParameters.getSupportedFocusModes();
			if (null != focusModes) {
				if ((Build.MODEL.startsWith("GT-I950")
						|| Build.MODEL.endsWith("SCH-I959") || Build.MODEL
							.endsWith("MEIZU MX3"))
						&& focusModes
								.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					cameraParameters
							.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				} else if (focusModes
						.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					cameraParameters
							.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				} else {
					cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
				}
			}

		}

		int result = 0;
		Activity activity = (Activity) getContext();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);

			int rotation = activity.getWindowManager().getDefaultDisplay()
					.getRotation();
			int degrees = 0;
			switch (rotation) {
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
			}

			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				result = (info.orientation + degrees) % 360;
				result = (360 - result) % 360; // compensate the mirror
			} else { // back-facing
				result = (info.orientation - degrees + 360) % 360;
			}
		}
		camera.setDisplayOrientation(result);
		camera.setParameters(cameraParameters);
	}

	private void allocatePreviewBuffer() {
		previewBuffer = new byte[previewWidth * previewHeight * 3 / 2];
		camera.addCallbackBuffer(previewBuffer);
	}

	/**
	 * Does nothing while already previewing, with no camera, or when the listener vetoes the
	 * start. Otherwise it starts the preview, runs one autofocus, notifies the listener, and then
	 * focuses at the centre of a 4:3 box as wide as the view: a width of 720 gives the point (360,
	 * 270). A failure releases the camera and sets it to null, so later calls do nothing until a
	 * new camera is opened.
	 */
	public final void startPreview() {
		if (!previewing && (null != camera)
				&& (callback == null || callback.canStart())) {
			try {

				camera.startPreview();

				camera.autoFocus(null);

				previewing = true;
				if (callback != null) {
					callback.onStarted();
				}
				focusAt(getWidth() / 2, (getWidth() * 480 / 640) / 2);
			} catch (Exception ex) {
				ex.printStackTrace();
				camera.release();
				camera = null;
			}
		}
	}

	/**
	 * Acts only while previewing. A failure releases and drops the camera, the same as in
	 * startPreview.
	 */
	public final void stopPreview() {
		if (previewing && (null != camera)) {
			try {

				camera.stopPreview();

				previewing = false;
			} catch (Exception ex) {
				ex.printStackTrace();
				camera.release();
				camera = null;
			}
		}
	}

	/**
	 * Stops the preview, detaches the frame callback and releases the camera, which leaves camera
	 * null, so the next surfaceChanged opens a new one.
	 */
	private void release() {
		if (null != camera) {
			stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
		surfaceReady = true;
		if (!previewing) {
			if (camera == null) {
				if (!opening) {
					opening = true;
					// Camera.open can block, so it runs off the view's thread; holder is final so
					// the thread can capture it.
					new Thread(new Runnable() {

						@Override
						public void run() {
							openCamera(holder);
						}
					}).start();
				}
			} else {
				restartPreview();
			}
		}
	}

	/**
	 * Expects camera to be non-null; it is called from the handler and from surfaceChanged. The
	 * steps must run in order: the buffer is sized only after the preview size is chosen, and the
	 * parameters are applied before startPreview runs at the end.
	 */
	private void restartPreview() {
		stopPreview();

		camera.setPreviewCallbackWithBuffer(this);
		cameraParameters = camera.getParameters();
		
		// After sorting, it keeps the size whose width-to-height ratio is closest to 1, and on a
		// tie the size whose height is nearest 480. For example, between 1280x720 (1.78) and
		// 800x600 (1.33), 800x600 is chosen.
		List<Camera.Size> size = camera.getParameters()
				.getSupportedPreviewSizes();
		if (null != size && size.size() > 0) {
			Collections.sort(size, new CameraUtils.SizeComparator());

			float r = -1f;
			Camera.Size mOptimalSize = null;
			Camera.Size exactSize = null;
			for (int i = 0; i < size.size(); i++) {
				Camera.Size s = size.get(i);
				if (null == s) {
					continue;
				}
				// The cast comes before the division, because integer division would turn both 4:3
				// and 16:9 into 1.
				float ratio = (float) s.width / s.height;
				if (mOptimalSize == null) {
					mOptimalSize = s;
					r = ratio;
				} else if (Math.abs(1 - ratio) < Math.abs(1 - r)) {
					mOptimalSize = s;
					r = ratio;
				} else if (Math.abs(1 - ratio) == Math.abs(1 - r)
						&& Math.abs(s.height - 480) < Math.abs(mOptimalSize.height - 480)) {
					mOptimalSize = s;
					r = ratio;
				}

				if (s.width == 640 && s.height == 480) {
					exactSize = s;
					break;
				}
			}
			// 640x480 wins whenever the camera supports it
			if (exactSize != null) {
				mOptimalSize = exactSize;
			}

			if (null != mOptimalSize) {
				previewWidth = mOptimalSize.width;
				previewHeight = mOptimalSize.height;
				cameraParameters.setPreviewSize(previewWidth, previewHeight);
			}
		}
		// Only one buffer is queued, so the camera cannot fill the next frame until onPreviewFrame
		// returns this one.
		previewBuffer = new byte[previewWidth * previewHeight * 3 / 2];
		camera.addCallbackBuffer(previewBuffer);

		{
			List<String> focusModes = cameraParameters.getSupportedFocusModes();
			if (null != focusModes) {
				// These models get continuous-picture focus when it is supported. Every other
				// device takes continuous-video if listed, else fixed if listed.
				if ((Build.MODEL.startsWith("GT-I950")
						|| Build.MODEL.endsWith("SCH-I959") || Build.MODEL
							.endsWith("MEIZU MX3"))
						&& focusModes
								.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					cameraParameters
							.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				} else if (focusModes
						.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					cameraParameters
							.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
					cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
				}
			}

		}
		// Combines the display rotation with the angle at which the sensor is mounted. For a back
		// camera with sensor 90 on a screen turned 90, (90-90+360)%360 = 0. For a front camera
		// with sensor 270 at rotation 0, the first step gives 270 and the mirror step gives 90. On
		// platform levels up to FROYO the result stays 0.
		int result = 0;
		// getContext must be an Activity, or this cast throws.
		Activity activity = (Activity) getContext();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);

			int rotation = activity.getWindowManager().getDefaultDisplay()
					.getRotation();
			int degrees = 0;
			switch (rotation) {
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
			}

			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				result = (info.orientation + degrees) % 360;
				result = (360 - result) % 360; // compensate the mirror
			} else { // back-facing
				result = (info.orientation - degrees + 360) % 360;
			}
		}
		camera.setDisplayOrientation(result);
		camera.setParameters(cameraParameters);
		startPreview();
	}

	/**
	 * Matters only when a camera outlives its surface: the preview stops and the camera is pointed
	 * at the new holder, and surfaceChanged restarts it. If this fails, the camera is dropped so
	 * that the next surfaceChanged opens a new one.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (null != camera) {
			try {
				stopPreview();

				camera.setPreviewDisplay(holder);
			} catch (Exception ex) {
				ex.printStackTrace();
				camera.release();
				camera = null;
			}
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared before releasing, so a camera still opening in the background is not adopted.
		surfaceReady = false;
		if (null != camera) {
			release();
		}
	}

	/**
	 * The buffer goes back to the camera after the listener runs, so the camera can write the next
	 * frame into it. The camera parameter hides the field of the same name.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (null != callback) {
			callback.onFrame(data);
		}
		camera.addCallbackBuffer(data);

	}

	/**
	 * Every ACTION_DOWN asks for focus at the touch point. Returning true consumes the gesture.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (focusAt(event.getX(), event.getY())) {

				}
				break;
			}
			return true;
		}
	};
	
	public FrameLayout getLayoutFocus() {
		return layoutFocus;
	}

	public void setLayoutFocus(FrameLayout layoutFocus) {
		this.layoutFocus = layoutFocus;
	}

	/**
	 * Maps a point in the view into the camera's -1000..1000 focus space, asks the camera to focus
	 * on a 200x200 square there, and animates the indicator. It returns false when no preview size
	 * is known yet or when clamping leaves an empty rectangle. A return of true means a focus
	 * request was built, not that focus succeeded.
	 */
	private boolean focusAt(float x, float y) {
		int half = 100;
		if (getPreviewHeight() == 0) {
			return false;
		}
		// The preview is rotated, so the screen y gives the area's x and the screen x its y
		float areaX = (y * 2000.0F / (getWidth() * getPreviewWidth() / getPreviewHeight())) - 1000.0F;
		// x is reversed: x 0 gives 1000, x equal to the width gives -1000, and the centre gives 0.
		float areaY = 2000.0F * (getWidth() - x) / getWidth() - 1000.0F;
		float left = areaX - half;
		float top = areaY - half;
		float right = areaX + half;
		float bottom = areaY + half;
		int rectLeft = (int) left;
		int rectTop = (int) top;
		int rectRight = (int) right;
		int rectBottom = (int) bottom;
		Rect focusRect = new Rect(rectLeft, rectTop, rectRight, rectBottom);
		// Near an edge the square shrinks to fit the -1000..1000 range rather than moving.
		if (focusRect.right > 1000)
			focusRect.right = 1000;
		if (focusRect.bottom > 1000)
			focusRect.bottom = 1000;
		if (focusRect.left < -1000)
			focusRect.left = -1000;
		if (focusRect.top < -1000)
			focusRect.top = -1000;
		// A square that clamps to zero width or height is rejected, for example when areaX is
		// above 1100.
		if ((focusRect.left < focusRect.right) && (focusRect.top < focusRect.bottom)) {
			ArrayList<Camera.Area> areas = new ArrayList<Camera.Area>();
			// One area at weight 1000, the highest weight the platform allows.
			areas.add(new Camera.Area(focusRect, 1000));
			// On success the indicator hides and the focus pass is cancelled. On failure nothing
			// happens here, and the blink animation hides the indicator later.
			Camera.AutoFocusCallback callback = new Camera.AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
					if (success) {
						if(null != layoutFocus){
							layoutFocus.setVisibility(View.GONE);
						}
						camera.cancelAutoFocus();
					}
				}
			};
			if (!autoFocus(callback, areas) && null != layoutFocus) {
				layoutFocus.setVisibility(View.GONE);
			}
			if (null != layoutFocus) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutFocus
						.getLayoutParams();
				// Centres the indicator on the touch point and keeps it inside the same 4:3 box
				// that startPreview uses. The base offsets then shift it into the parent's
				// coordinates.
				int xx = (int) x - layoutFocus.getWidth() / 2;
				int yy = (int) y - layoutFocus.getHeight() / 2;
				if (xx < 0) {
					xx = 0;
				}
				if (yy < 0) {
					yy = 0;
				}
				if (xx + layoutFocus.getWidth() > getWidth()) {
					xx = getWidth() - layoutFocus.getWidth();
				}
				if (yy + layoutFocus.getHeight() > getWidth() * 480 / 640) {
					yy = getWidth() * 480 / 640 - layoutFocus.getHeight();
				}

				layoutParams.leftMargin = xx + layoutFocusBaseLeft;
				layoutParams.topMargin = yy + layoutFocusBaseTop;

				layoutFocus.setLayoutParams(layoutParams);

				layoutFocus.setVisibility(View.VISIBLE);

				// Shrinks from double size to normal over 300 ms, then blinks between full and 30%
				// opacity. A repeat count of 3 gives four runs of 150 ms, after which the
				// indicator becomes invisible.
				ScaleAnimation scaleAnimation = new ScaleAnimation(2,
						1.0F, 2.0F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F,
						Animation.RELATIVE_TO_SELF, 0.5F);
				scaleAnimation.setDuration(300L);
				scaleAnimation.setFillAfter(true);
				scaleAnimation
						.setInterpolator(new DecelerateInterpolator());
				scaleAnimation
						.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								AlphaAnimation blinkAnimation = new AlphaAnimation(
										1.0F, 0.3F);
								blinkAnimation.setDuration(150L);
								blinkAnimation.setRepeatCount(3);
								blinkAnimation
										.setRepeatMode(Animation.REVERSE);
								blinkAnimation
										.setAnimationListener(new Animation.AnimationListener() {

											@Override
											public void onAnimationStart(
													Animation alphaAnimation) {
											}

											@Override
											public void onAnimationRepeat(
													Animation alphaAnimation) {
											}

											@Override
											public void onAnimationEnd(
													Animation alphaAnimation) {
												layoutFocus
														.setVisibility(View.INVISIBLE);
											}
										});
								layoutFocus.clearAnimation();
								layoutFocus.startAnimation(blinkAnimation);
							}
						});
				// Clearing first stops the animation from an earlier tap, so a quick second tap
				// starts over from the beginning.
				layoutFocus.clearAnimation();
				layoutFocus.startAnimation(scaleAnimation);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes the areas into the shared cameraParameters only where the camera reports support for
	 * them, chooses the focus mode by the same rules as restartPreview, applies the parameters and
	 * starts a focus pass. Cancelling first drops any pass still running from an earlier tap. It
	 * returns false when there is no camera or no parameters, or when a call throws, in which case
	 * the error is logged.
	 */
	private boolean autoFocus(Camera.AutoFocusCallback callback, List<Camera.Area> areas) {
		if (null == camera) {
			return false;
		}

		Camera.Parameters parameters = cameraParameters;
		try {
			if (null != parameters) {
				camera.cancelAutoFocus();
				if (cameraParameters.getMaxNumFocusAreas() > 0) {
					cameraParameters.setFocusAreas(areas);
				}

				if (cameraParameters.getMaxNumMeteringAreas() > 0) {
					cameraParameters.setMeteringAreas(areas);
				}
				List<String> focusModes = cameraParameters
						.getSupportedFocusModes();
				if (null != focusModes) {
					if ((Build.MODEL.startsWith("GT-I950")
							|| Build.MODEL.endsWith("SCH-I959") || Build.MODEL
								.endsWith("MEIZU MX3"))
							&& focusModes
									.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
						cameraParameters
								.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					} else if (focusModes
							.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
						cameraParameters
								.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
						cameraParameters
								.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
					}
				}
				camera.setParameters(cameraParameters);
				camera.autoFocus(callback);
				return true;
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "autoFocus", e);
		}
		return false;
	}

	/**
	 * Added to the indicator's margins, so the owner can place the 4:3 box inside a larger
	 * RelativeLayout.
	 */
	private int layoutFocusBaseTop;
	private int layoutFocusBaseLeft;

	public int getLayoutFocusBaseTop() {
		return layoutFocusBaseTop;
	}

	public void setLayoutFocusBaseTop(int layoutFocusBaseTop) {
		this.layoutFocusBaseTop = layoutFocusBaseTop;
	}

	public int getLayoutFocusBaseLeft() {
		return layoutFocusBaseLeft;
	}

	public void setLayoutFocusBaseLeft(int layoutFocusBaseLeft) {
		this.layoutFocusBaseLeft = layoutFocusBaseLeft;
	}

}
