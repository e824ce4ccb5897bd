/*
 * A dialog that plays a recorded voice file and lets the user send or cancel it. The play button
 * toggles VoicePlayer playback. While playing, a Timer posts a message every 20 ms, and the
 * handler advances a round progress bar whose maximum is the duration in milliseconds. When the
 * bar fills, the handler stops playback through the same onClick path. Cancel and send stop any
 * playback before dismissing, and send also forwards the click to the caller's listener.
 */
package com.beltatra.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltatra.net.VoicePlayer;
import com.beltatra.utils.DisplayUtils;
import com.dalvinor.momentslibrary.utils.views.RoundProgressBar;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import kxh.vstyle.cn.R;

public final class VoicePlayDialog extends Dialog implements
		View.OnClickListener {

	private Context context;
	private String filePath;
	private long duration;
	private View.OnClickListener listener;

	private ImageView voiceImage;
	private RoundProgressBar progressBar;
	private TextView lengthText;
	private Button playButton;
	private Button sendButton;
	private Button cancelButton;

	private boolean playing;
	private Timer timer;
	private TimerTask timerTask;

	/**
	 * Created with the constructing thread's looper, so timer ticks from the Timer thread update
	 * the progress bar on that thread. Message what=1 is the only message handled.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Each 20 ms tick adds 20, so progress counts milliseconds. A 3000 ms voice fills
				// after 150 ticks, which triggers the stop branch of onClick.
				progressBar.setProgress(progressBar.getProgress() + 20);
				// Stop playback once the progress reaches the voice length
				if (progressBar.getProgress() >= progressBar.getMax()) {
					onClick(playButton);
				}
				break;
			}
			return false;
		}

	});

	private long getDuration() {
		return duration;
	}

	private String getFilePath() {
		return filePath;
	}

	public VoicePlayDialog(Context context, String path, long duration,
			View.OnClickListener listener) {
		super(context, R.style.testVoiceDialog);
		this.context = context;
		this.filePath = path;
		this.duration = duration;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_test_voice);
		voiceImage = (ImageView) findViewById(R.id.image_voice);
		progressBar = (RoundProgressBar) findViewById(R.id.progress_for_play);
		lengthText = (TextView) findViewById(R.id.text_voice_length);
		playButton = (Button) findViewById(R.id.button_play);
		sendButton = (Button) findViewById(R.id.button_send);
		cancelButton = (Button) findViewById(R.id.button_cancel);
		playButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);

		progressBar.setRoundWidth(DisplayUtils.dip2px(context, 4));
		progressBar.setCircleColor(0xffeeeeee);
		progressBar.setCircleProgressColor(0xff34b73d);
		progressBar.setMax((int) duration);
		progressBar.setTextIsDisplayable(false);
		// Rounds the duration to whole seconds by adding half a second before truncating. For
		// example, 2600 ms gives 3100/1000 = 3.1, which shows as 3".
		lengthText.setText((int) ((duration + 500F) / 1000F) + "\"");
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onClick(View view) {
		if (view == playButton) {
			if (!playing) {
				VoicePlayer.getInstance().play(context, "", new File(filePath),
						AudioManager.STREAM_MUSIC);
				voiceImage
						.setImageResource(R.drawable.chat_voice_receiver_play);
				((AnimationDrawable) voiceImage.getDrawable()).start();
				playButton.setText(context.getString(R.string.stop_play_voice));
				playing = true;

				// One Timer is kept and reused across plays; each play schedules a new task, and
				// stopping cancels only that task.
				if (timer == null) {
					timer = new Timer();
				}
				timerTask = new TimerTask() {

					@Override
					public void run() {
						handler.obtainMessage(1).sendToTarget();
					}

				};
				timer.schedule(timerTask, 20, 20);
			} else {
				VoicePlayer.getInstance().stop();
				voiceImage.setImageResource(R.drawable.chat_voice_receive);
				playButton.setText(context.getString(R.string.play_voice));
				playing = false;

				// Resets the bar to zero so the next play starts from the beginning.
				timerTask.cancel();
				timerTask = null;
				progressBar.setProgress(0);
			}
		}

		// Stops playback first through the play toggle, so the timer task is cancelled and the bar
		// reset before dismissing.
		if (view == cancelButton) {
			if (playing) {
				onClick(playButton);
			}
			dismiss();
		}

		// The caller's listener receives the send button as its view, and only after playback has
		// been stopped.
		if (view == sendButton) {
			if (playing) {
				onClick(playButton);
			}
			if (listener != null) {
				listener.onClick(view);
			}
			dismiss();
		}
	}
}
