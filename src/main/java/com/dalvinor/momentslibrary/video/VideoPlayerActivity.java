/*
 * Plays one video file in a loop on a surface in a portrait screen, and closes when the user taps
 * it. The file path arrives as an intent extra set by the startVideo helpers. Playback is set up
 * again each time the surface changes, stopped when the surface is destroyed, paused and resumed
 * along with the activity, and the player is released on destroy. A layout listener keeps the
 * surface as wide as the root view, with a 4:3 height.
 */
package com.dalvinor.momentslibrary.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener,
		SurfaceHolder.Callback  {

	private String videoPath;

	private boolean paused = false;

	private boolean stopped = false;


	private SurfaceView previewView;
	private SurfaceHolder surfaceHolder;

	/**
	 * Request code 9999 lets the calling activity recognise this activity in its result callback.
	 */
	public static void startVideo(Activity context, String videoPath) {
		Intent intent = new Intent(context, VideoPlayerActivity.class);

		Bundle bundle = new Bundle();
		bundle.putString("videoPath", videoPath);

		intent.putExtras(bundle);

		context.startActivityForResult(intent, 9999);
	}

	public static void startVideo(Context context, String videoPath) {
		Intent intent = new Intent(context, VideoPlayerActivity.class);

		Bundle bundle = new Bundle();
		bundle.putString("videoPath", videoPath);

		intent.putExtras(bundle);

		context.startActivity(intent);
	}



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is fixed, which matches the width-based 4:3 sizing below.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_moments_player_video);

		previewView = (SurfaceView) findViewById(R.id.preview_view);
		previewView.setVisibility(View.VISIBLE);
		previewView.getHolder().addCallback(this);
		previewView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final TextView textView = (TextView) findViewById(R.id.textView);
		final RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.layout_root);
		rootLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Runs on every layout pass, but rewrites the params only when the size differs or the
		// surface is hidden, because setLayoutParams triggers another layout. For example, a root
		// width of 1080 gives a 1080x810 surface.
		ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) previewView
						.getLayoutParams();
				int w = rootLayout.getWidth();
				int h = (int) (w * .75f);
				if ((layoutParams.width != w) || (layoutParams.height != h)
						|| (previewView.getVisibility() != View.VISIBLE)) {
					layoutParams.width = w;
					layoutParams.height = h;
					previewView.setLayoutParams(layoutParams);
					previewView.setVisibility(View.VISIBLE);
					textView.setVisibility(View.VISIBLE);
				}
			}
		};

		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

		Intent intent = getIntent();
		videoPath = intent.getStringExtra("videoPath");
    }


	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	/**
	 * Created by the first surfaceChanged and then reused; reset clears it before each new setup.
	 */
	MediaPlayer mediaPlayer;

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
	}


	/**
	 * Rebuilds playback on every surface change: it stops the player, resets it, loads the file
	 * through its descriptor, attaches the display and prepares synchronously. An IOException is
	 * printed and leaves the player unprepared.
	 */
	@Override
	public void surfaceChanged(final SurfaceHolder holder, int format, int width,
			int height) {
		surfaceHolder = holder;
		stopPlayback();
		if (null == mediaPlayer) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);
		}
		try {
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			File videoFile = new File(videoPath);

			FileInputStream fis;
			fis = new FileInputStream(videoFile);
			try {
				mediaPlayer.setDataSource(fis.getFD());
			} finally {
				// The stream is closed in finally once the descriptor has been handed over, even
				// if setDataSource throws.
				fis.close();
			}
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setLooping(true);
			mediaPlayer.prepare();
			// Cleared once preparation succeeds, so that a later onResume is allowed to call
			// start.
			stopped = false;
			mediaPlayer.seekTo(0);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayer.start();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the holder and stops the player before the surface goes away; stopped stays true until
	 * the next surfaceChanged.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
		stopPlayback();
	}

	private void startPlayback() {
		if (null == mediaPlayer) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);
		}
		try {
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			File videoFile = new File(videoPath);

			FileInputStream fis;
			fis = new FileInputStream(videoFile);
			mediaPlayer.setDataSource(fis.getFD());
			fis.close();
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setLooping(true);
			mediaPlayer.prepare();
			mediaPlayer.seekTo(0);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayer.start();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * stopped records that the player needs another prepare before it can start, and onResume
	 * checks it.
	 */
	private void stopPlayback() {
		if (null != mediaPlayer) {

			mediaPlayer.stop();
			stopped = true;
		}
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
	public void onDestroy() {
		super.onDestroy();
		stopPlayback();
		if (null != mediaPlayer) {
			mediaPlayer.release();
		}
	}

	/**
	 * Pauses without resetting, so onResume can carry on from the same position.
	 */
	@Override
	public void onPause() {
		super.onPause();
		paused = true;

		if (null != mediaPlayer) {

			mediaPlayer.pause();
		}
	}

	/**
	 * Skips start after a stop, because a stopped player must be prepared again first. On the
	 * first resume there is no player yet, and surfaceChanged does the setup.
	 */
	@Override
	public void onResume() {
		super.onResume();
		paused = false;

		if (null != mediaPlayer && !stopped) {
			mediaPlayer.start();
		}
	}

}
