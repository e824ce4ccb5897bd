/*
 * Shows the hint panel while a chat voice message is being recorded and also drives the recording.
 * startRecording resets the state, runs an AudioRecorder on a top-priority thread with a
 * RecorderListener attached, and starts a 200 ms timer whose task posts message 1 to the handler.
 * Each handler tick decays the level meter, calls timeListener about once per recorded second,
 * shows a countdown from 50 s and stops the recording at 59 s. stopRecording stores the result
 * callback and ends the recorder 200 ms later; onStopped then deletes the file if the position is
 * RIGHT and calls the callback.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatra.audio.AudioRecorder;
import com.beltatra.net.VoicePlayer;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.DelayedTask;
import com.beltatra.view.MaskImageView;
import com.beltatra.webrtckit.WebRTCAudioManager;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import kxh.vstyle.cn.R;

/**
 * 显示聊天中录音时的提示
 */
public class ChatVoiceRecordingFragment extends Fragment {

    /**
     * Called once the recording has ended, from onStopped or directly from stopRecording when
     * nothing is recording.
     */
    public interface RecordingCallback {
        void onComplete();
    }

    /**
     * Called from the handler about once per second of recorded time.
     */
    public interface RecordingTimeListener {
        void onTick();
    }

    /**
     * BLOW shows the recording panel; any other value shows the test and cancel actions, with LEFT
     * highlighting test and RIGHT highlighting cancel, which also deletes the file on stop.
     */
    public enum RecordingPosition {
        BLOW, UPPER, LEFT, RIGHT
    }

    private LinearLayout recordingLayout;
    private LinearLayout actionsLayout;
    private TextView recordingText;
    private TextView testText;
    private TextView cancelText;
    private ImageView recordingImage;
    private ImageView testImage;
    private ImageView cancelImage;
    MaskImageView hudImage;
    private TextView timeLimitText;

    private WebRTCAudioManager audioManager = null;
    public AudioRecorder recorder = null;
    public RecordingPosition position = RecordingPosition.BLOW;
    RecordingCallback resultCallback;
    public RecordingTimeListener timeListener;
    /**
     * Peak level on a 0 to 10000 scale: raised by onLevel and lowered by 2000 on each 200 ms tick.
     */
    float volumeLevel = 0;
    /**
     * A fixed file name from AppStorage; the recorder is created with this path once and reused
     * for later recordings.
     */
    public String audioFilePath = AppStorage.getInstance().getVoicePath("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");

    private String getAudioFilePath() {
        return audioFilePath;
    }

    private int getElapsedMillis() {
        return elapsedMillis;
    }

    private boolean vibrated = false;
    private int lastCountdown = 0;
    /**
     * Recorded time in ms as last reported by onLevel; the handler compares it with the 50 s and
     * 59 s limits.
     */
    public int elapsedMillis;

    private RecordingTimeListener getCallback() {
        return timeListener;
    }

    private void setTimeListener(RecordingTimeListener callback) {
        this.timeListener = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_voice_recording, container, false);
        recordingLayout = (LinearLayout) view.findViewById(R.id.layout_recording);
        actionsLayout = (LinearLayout) view.findViewById(R.id.layout_actions);
        recordingText = (TextView) view.findViewById(R.id.text_recording);
        testText = (TextView) view.findViewById(R.id.text_test);
        cancelText = (TextView) view.findViewById(R.id.text_cancel);
        recordingImage = (ImageView) view.findViewById(R.id.image_recording);
        testImage = (ImageView) view.findViewById(R.id.image_test);
        cancelImage = (ImageView) view.findViewById(R.id.image_cancel);
        hudImage = (MaskImageView) view.findViewById(R.id.image_hud);
        timeLimitText = (TextView) view.findViewById(R.id.text_time_limit);
        hudImage.setEnableTinColor(false);
        // Starts the panel idle: meter at 0, limit text hidden, recording panel shown.
        reset();
        return view;
    }

    private RecordingPosition getPosition() {
        return position;
    }

    public final void setPosition(RecordingPosition position) {
        // Views change only when the position really changes. Unlike reset there are no null
        // checks, so the view must already be created.
        if(this.position != position) {
            this.position = position;
            if(this.position != RecordingPosition.BLOW) {
                actionsLayout.setVisibility(View.VISIBLE);
                recordingLayout.setVisibility(View.GONE);
            } else {
                actionsLayout.setVisibility(View.GONE);
                recordingLayout.setVisibility(View.VISIBLE);
            }
            if(this.position == RecordingPosition.LEFT) {
                testText.setText(getString(R.string.chat_recording_test_when_up));
                testImage.setImageResource(R.drawable.chat_voice_record_test_hl);
            } else {
                testText.setText(getString(R.string.chat_recording_test));
                testImage.setImageResource(R.drawable.chat_voice_record_test);
            }
            if(this.position == RecordingPosition.RIGHT) {
                cancelText.setText(getString(R.string.chat_recording_cancel_when_up));
                cancelImage.setImageResource(R.drawable.chat_voice_record_cancel_hl);
            } else {
                cancelText.setText(getString(R.string.chat_recording_cancel));
                cancelImage.setImageResource(R.drawable.chat_voice_record_cancel);
            }
        }
    }

    /**
     * Maps level 0 to 10000 onto 0.2 to 1.2: level 5000 gives 0.2 + 0.5 = 0.7, and a fully decayed
     * level still shows 0.2; only reset sets 0.
     */
    private void updatePercent(float percent) {
        hudImage.setPercent(0.2f + (percent / 10000f));
    }

    public final void reset() {
        // Null checks let this run before onCreateView has made the views.
        if(timeLimitText != null)
            timeLimitText.setVisibility(View.GONE);
        if(hudImage != null)
            hudImage.setPercent(0);
        if(actionsLayout != null)
            actionsLayout.setVisibility(View.GONE);
        if(recordingLayout != null)
            recordingLayout.setVisibility(View.VISIBLE);
        position = RecordingPosition.BLOW;
        volumeLevel = 0;
        vibrated = false;
        lastCountdown = 0;
        elapsedMillis = 0;
        // -200 makes the first tick come at 800 ms recorded: |800 - (-200)| = 1000.
        lastReportedMillis = -200;
    }

    /**
     * Runs on the Timer's thread and only posts message 1, so all view work happens in the
     * handler, on the looper it was created with.
     */
    public final class RecordingTimerTask extends TimerTask {
        @Override
        public void run() {
            handler.obtainMessage(1).sendToTarget();
        }
    }

    private void startRecording() {
        reset();
        // One recorder per fragment, reused across recordings; its listener is replaced on every
        // start.
        if (recorder == null) {
            recorder = new AudioRecorder(getAudioFilePath());
        }
        recorder.listener = new RecorderListener();
        // Any voice playback is stopped before capture starts.
        VoicePlayer.getInstance().stop();
        recorder.setRecording(true);
        recorder.start();
        // The recorder is a Runnable; its run loop gets the highest thread priority.
        Thread audioCapture = new Thread(recorder);
        audioCapture.setPriority(Thread.MAX_PRIORITY);
        audioCapture.start();
        if (timer == null)
            timer = new Timer();
        // A fresh task each time, since a cancelled TimerTask cannot be scheduled again; the Timer
        // itself is kept.
        timerTask = new RecordingTimerTask();
        timer.schedule(timerTask, 200, 200);
    }

    /**
     * Recorder events: a vibration on start, the level meter, and the result callback on stop,
     * error or silence.
     */
    public final class RecorderListener implements AudioRecorder.RecordListener {
        @Override
        public void onStarted() {
            ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
        }

        @Override
        public void onStopped() {
            // RIGHT is the cancel position, so the recorded file is removed before the callback
            // runs.
            if (position == RecordingPosition.RIGHT) {
                File file = new File(getAudioFilePath());
                if (file.exists())
                    file.delete();
            }
            if (resultCallback != null)
                resultCallback.onComplete();
        }

        @Override
        public void onLevel(float level, long elapsed) {
            elapsedMillis = (int) elapsed;
            // Only rising levels move the meter; falling levels are left to the handler's decay.
            // The cap keeps the meter at most 0.2 + 1 = 1.2.
            if (level > volumeLevel) {
                volumeLevel = level;
                if (volumeLevel > 10000)
                    volumeLevel = 10000;
                updatePercent(volumeLevel);
            }
        }

        @Override
        public void onError() {
            Toast.makeText(getActivity(), R.string.string_has_no_record_audio_permission, Toast.LENGTH_LONG).show();
            // Errors and silence end the same way as a normal stop, so the callback still runs.
            onStopped();
        }

        @Override
        public void onSilence() {
            Toast.makeText(getActivity(), R.string.string_record_audio_get_nothing, Toast.LENGTH_LONG).show();
            onStopped();
        }
    }

    public Timer timer;
    public RecordingTimerTask timerTask;

    public final void stopRecording(RecordingCallback callback) {
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }
        // Stored before the delayed stop so onStopped sees it; passing null, as the handler does
        // at the limit, clears any earlier callback.
        this.resultCallback = callback;
        // The recorder keeps running 200 ms more before setRecording(false), and its onStopped
        // then delivers the callback; if it is not recording, the callback runs at once.
        if (recorder != null && recorder.isRecording()) {
            new DelayedTask() {
                @Override
                protected final void onDelayExpired() {
                    recorder.setRecording(false);
                }
            }.schedule(200);
        } else {
            if (resultCallback != null)
                resultCallback.onComplete();
        }
        // Only the task is cancelled; the Timer stays for the next startRecording.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private int lastReportedMillis;
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Each 200 ms tick removes 2000, so a full 10000 meter drains in five ticks,
                    // one second.
                    if (volumeLevel > 0) {
                        // let the volume level fall off gradually
                        volumeLevel -= 2000f;
                        if (volumeLevel < 0)
                            volumeLevel = 0;
                        updatePercent(volumeLevel);
                    }
                    // Reports once elapsed time has moved at least 1000 ms since the last report,
                    // e.g. at about 800, 1800 and 2800 ms after a reset.
                    int delta = Math.abs(elapsedMillis - lastReportedMillis);
                    if (delta >= 1000) {
                        lastReportedMillis = elapsedMillis;
                        if(timeListener != null)
                            timeListener.onTick();
                    }
                    // At 59 s the limit message replaces the countdown and recording stops;
                    // stopRecording cancels the timer task, so the ticks end.
                    if (elapsedMillis >= 59000) {
                        // reach limit
                        timeLimitText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        timeLimitText.setText(getActivity().getString(R.string.voice_is_full));
                        timeLimitText.setVisibility(View.VISIBLE);
                        stopRecording(null);
                    } else if (elapsedMillis >= 50000) {
                        // The warning vibration fires once per recording; reset clears vibrated.
                        if (!vibrated) {
                            vibrated = true;
                            ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
                        }
                        // within last 10 s
                        int countdown = ((59000 - elapsedMillis) / 1000) + 1;
                        // Integer division: elapsed 50000 gives 10, 55200 gives 4 and 58999 gives
                        // 1; the text changes only when the number does.
                        if (countdown != lastCountdown) {
                            lastCountdown = countdown;
                            timeLimitText.setText(String.valueOf(lastCountdown));
                            timeLimitText.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

            }
            return false;
        }
    });

    @Override
    public void onDestroy() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        // Timer.cancel ends the Timer's background thread.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (recorder != null && recorder.isRecording()) {
            // the fragment is gone, so its listener and an earlier callback are not called
            recorder.listener = null;
            recorder.setRecording(false);
        }
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }
        super.onDestroy();
    }
}
