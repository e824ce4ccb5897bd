/*
 * Records a voice clip into one file, lets the user play it back, and on Done uploads the file
 * under its MD5 name before reporting the duration and that name to a RecordListener. The record
 * button toggles startRecording and stopRecording. An AudioRecorder runs on its own thread and
 * calls back into the shared volume, recordDuration and stopping fields. A Timer posts message 1
 * to a Handler every 200 ms. While recording, the Handler decays and samples the volume; while
 * playing, it replays those samples. Dismissing the dialog stops playback and recording, releases
 * the wake lock and unregisters the playback-stopped receiver.
 */
package com.beltatra.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.audio.AudioRecorder;
import com.beltatra.helper.TimeFormatter;
import com.beltatra.model.BroadcastActions;
import com.beltatra.net.ApiHelper;
import com.beltatra.net.MessageSoundPlayer;
import com.beltatra.net.VoicePlayer;
import com.beltatra.util.LoadingDialogHelper;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.HashUtils;
import com.dalvinor.momentslibrary.utils.views.ColorImageView;
import com.beltatra.webrtckit.WebRTCAudioDevice;
import com.beltatra.webrtckit.WebRTCAudioManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import kxh.vstyle.cn.R;

public final class AudioRecordDialog extends Dialog {
    /**
     * onRecorded receives recordDuration / 1000 as an integer division widened to float, so 2700
     * ms arrives as 2.0; filePath is the MD5 upload key, not the local file.
     */
    public interface RecordListener {
        void onRecorded(float duration, String filePath);
        void onCancelled();
    }

    /**
     * Callers assign this field directly, and every callback checks it for null first.
     */
    public RecordListener listener;
    /**
     * Must be an Activity, because onCreate casts it to inflate the layout.
     */
    Context context;

    private RecordListener getListener() {
        return listener;
    }

    private void setListener(RecordListener listener) {
        this.listener = listener;
    }

    private AudioRecorder recorder = null;
    /**
     * Holds one decayed volume value for each 200 ms tick that had volume above zero while
     * recording; onStarted clears it and playback replays it one value per tick.
     */
    List<Float> volumeSamples = new ArrayList<>();
    private Timer recordTimer;
    private RecordTimerTask timerTask;

    /**
     * Index of the next sample to replay; startTimer resets it to 0.
     */
    private int playIndex = 0;
    private boolean playing;

    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Tracks acquire and release so updateWakeLock never releases a lock it does not hold.
     */
    private boolean wakeLockHeld = false;

    private WebRTCAudioManager audioManager = null;

    private LoadingDialogHelper progressHelper = new LoadingDialogHelper();

    /**
     * Tick period in milliseconds, and also the amount added to playbackPosition on each playback
     * tick.
     */
    public static final int TIMER_DELAY = 200;

    public AudioRecordDialog(Context context) {
        super(context, R.style.bottomDialog);
        this.context = context;
    }

    private TextView statusText;
    private ColorImageView recordingImage;
    private MaskImageView hudImage;
    private Button recordButton;
    private Button playButton;
    private Button doneButton;
    private Button cancelButton;

    /**
     * Set when Done starts an upload; while it is true, every button click is ignored. onCancel
     * clears it so a late upload result reports nothing.
     */
    private boolean uploading;
    // From a stop until the recorder reports it: the recording's file is closed only then.
    private boolean stopping;
    /**
     * Set when Done is pressed while stopping; recorderStopped then replays the click.
     */
    private boolean doneWhenStopped;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_add_audio, null);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.popup_menu_bottom_enter);
        view.setAnimation(animation);
        setContentView(view);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Outside touches are ignored, but the back key still cancels, which runs the
        // OnCancelListener.
        setCanceledOnTouchOutside(false);
        setCancelable(true);

        powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // Non-reference-counted, so a single release undoes any number of acquires; it keeps the
        // screen on while recording.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Add Audio Lock");
        this.wakeLock.setReferenceCounted(false);

        recordingImage = (ColorImageView) view.findViewById(R.id.image_recording);
        hudImage = (MaskImageView) view.findViewById(R.id.image_hud);
        recordButton = (Button) view.findViewById(R.id.button_record);
        playButton = (Button) view.findViewById(R.id.button_play);
        doneButton = (Button) view.findViewById(R.id.button_done);
        cancelButton = (Button) view.findViewById(R.id.button_cancel);
        statusText = (TextView) view.findViewById(R.id.text_status);

        recordingImage.setTinColor(0xffaaaaaa);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!uploading) {
                    if (!isRecording())
                        startRecording();
                    else
                        stopRecording();
                }
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!uploading) {
                    if (playing) {
                        VoicePlayer.getInstance().stop();
                        playing = false;
                    } else {
                        // startTimer resets playbackPosition and playIndex, so the HUD and clock
                        // replay from the start of the clip.
                        VoicePlayer.getInstance().play(context, "", new File(filePath), AudioManager.STREAM_MUSIC);
                        playing = true;
                        startTimer();
                    }
                    updateViews();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!uploading) {
                    progressHelper.hideLoading();
                    if (listener != null) {
                        listener.onCancelled();
                    }
                    dismiss();
                }
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!uploading) {
                    // The recorder has not yet reported its stop, so the file may still be open.
                    if (stopping) {
                        // Done goes on once the recording's file is closed.
                        doneWhenStopped = true;
                        return;
                    }
                    if (playing) {
                        VoicePlayer.getInstance().stop();
                        playing = false;
                    }

                    // Show the shared loading dialog, counting nested show requests
                    LoadingDialogHelper helper = progressHelper;
                    Context dialogContext = getContext();
                    String message = getContext().getString(R.string.add_audio_uploading);
                    if (helper.loadingDialog == null) {
                        helper.loadingDialog = LoadingDialog.create(dialogContext,
                                message == null ? dialogContext.getString(R.string.please_waiting_process) : message);
                    }
                    // If the loading dialog was closed elsewhere, the count is stale and is reset
                    // so the dialog is shown again.
                    if (!helper.loadingDialog.isShowing()) {
                        helper.showCount = 0;
                    }
                    if (helper.showCount == 0) {
                        helper.loadingDialog.show();
                    }
                    helper.showCount++;
                    uploading = true;

                    final Context context = getContext().getApplicationContext();
                    File voiceFile = new File(filePath);
                    // The file's MD5 becomes both the upload key and the stored name. The file
                    // moves into voice storage only when the digest has 32 characters, the length
                    // of an MD5 hex string.
                    final String remotePath = HashUtils.md5OfFile(voiceFile.getPath());
                    File localPath = null;
                    if (remotePath != null && remotePath.length() == 32) {
                        localPath = AppStorage.getInstance().getVoiceFile(remotePath);
                        voiceFile.renameTo(localPath);
                    }

                    // The upload starts only when both the hash and the storage path were
                    // obtained.
                    if (localPath != null && remotePath != null) {
                        IMClientApplication.getApiHelper().addUpload(UUID.randomUUID().toString(), remotePath, null, remotePath, null, localPath.getPath(), null, ApiHelper.UploadType.MD5, new ApiHelper.ResultCallback() {
                            @Override
                            public final boolean onResult(boolean successful, int errorCode, JSONObject result) {
                                // uploading is false if the dialog was cancelled during the
                                // upload, so in that case neither listener callback fires.
                                if (successful && uploading) {
                                    if (listener != null) {
                                        listener.onRecorded(recordDuration / 1000, remotePath);
                                    }
                                } else if (uploading && listener != null) {
                                    // A failed upload ends the recording as a cancel does.
                                    listener.onCancelled();
                                }
                                // dismiss runs the OnDismissListener cleanup.
                                dismiss();
                                progressHelper.hideLoading();
                                return true;
                            }
                        });
                    }
                }
            }
        });
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clearing this flag keeps a pending upload result from calling the listener a
                // second time.
                uploading = false;
                progressHelper.hideLoading();
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Stops any playback, recording and record timer, releases the wake lock, and
                // unregisters the receiver registered at the end of onCreate.
                if (playing) {
                    VoicePlayer.getInstance().stop();
                    playing = false;
                }
                // Always closes the audio manager and cancels the tick task; it signals the
                // recorder only if it is running.
                stopRecording();
                if (recordTimer != null) {
                    recordTimer.cancel();
                    recordTimer = null;
                }
                updateWakeLock(false);
                getContext().unregisterReceiver(receiver);
            }
        });

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context viewContext, Intent intent) {
                // Only a stop of this dialog's own file clears playing; stops of other voice files
                // are ignored.
                if (intent.getAction().equals(BroadcastActions.voicePlayStopped())) {
                    if (intent.getStringExtra(BroadcastActions.voicePlayFileName()).equals(filePath)) {
                        playing = false;
                        updateViews();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.voicePlayStopped());
        getContext().registerReceiver(receiver, intentFilter);
    }

    private boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    /**
     * Play and Done are enabled only when not recording and at least 500 ms were captured. For
     * example, 400 ms leaves both disabled and shows the start prompt. When neither recording nor
     * playing, the tick task is cancelled and the status shows whole seconds, so 2700 ms gives
     * formatTwoDigits(2).
     */
    void updateViews() {
        recordButton.setSelected(isRecording());
        if (!isRecording())
            updateHudPercent(0f);
        playButton.setEnabled(!isRecording() && recordDuration >= 500);
        if (!playButton.isEnabled() && !isRecording()) {
            statusText.setText(R.string.add_audio_click_to_start_record);
        }
        playButton.setText(playing ? R.string.add_audio_stop : R.string.add_audio_play);
        doneButton.setEnabled(playButton.isEnabled());
        if (!isRecording() && !playing) {
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            updateHudPercent(0f);
            if (playButton.isEnabled())
                statusText.setText(TimeFormatter.formatTwoDigits(recordDuration / 1000));
        }
    }

    private void updateWakeLock(boolean holdWakeLock) {
        if (holdWakeLock) {
            if (!this.wakeLockHeld) {
                this.wakeLock.acquire();
                this.wakeLockHeld = true;
            }
        } else {
            if (this.wakeLockHeld) {
                this.wakeLock.release();
                this.wakeLockHeld = false;
            }
        }
    }

    /**
     * Current HUD level. onLevel raises it to a peak capped at 10000, and each recording tick
     * lowers it by 1000.
     */
    float volume;

    private void startRecording() {

        // Any audio manager left from a previous take is closed before a new one is created.
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }

        audioManager = WebRTCAudioManager.create(context, new Runnable() {
            @Override
            public void run() {

            }
        }, null);

        audioManager.init(false, WebRTCAudioDevice.EARPIECE, AudioManager.MODE_IN_COMMUNICATION, 0, AudioManager.AUDIOFOCUS_NONE, AudioManager.STREAM_RING, true);

        // Picks filePath on first use and zeroes volume and duration before the recorder starts.
        resetState();

        // The recorder is created once with filePath and reused for later takes.
        if (recorder == null)
            recorder = new AudioRecorder(filePath);
        recorder.listener = new AudioRecorder.RecordListener() {
            @Override
            public void onStarted() {
                volumeSamples.clear();
                updateViews();
                ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
            }

            @Override
            public void onStopped() {
                recorderStopped();
                updateViews();
            }

            @Override
            public void onLevel(float level, long time) {
                // time is stored as milliseconds. Only a level above the current volume is shown.
                // The cap applies to volume, while the HUD gets the raw level, so 12000 yields
                // percent 1.4.
                recordDuration = (int) time;
                if (level > volume) {
                    volume = level;
                    if (level > 10000) {
                        volume = 10000;
                    }
                    updateHudPercent(level);
                }
            }

            @Override
            public void onError() {
                recorderStopped();
                Toast.makeText(context, R.string.string_has_no_record_audio_permission, Toast.LENGTH_LONG).show();
                updateViews();
            }

            @Override
            public void onSilence() {
                recorderStopped();
                Toast.makeText(context, R.string.string_record_audio_get_nothing, Toast.LENGTH_LONG).show();
                updateViews();
            }
        };

        // Any voice playback is stopped before recording begins.
        VoicePlayer.getInstance().stop();

        recorder.setRecording(true);
        recorder.start();

        // The recorder runs as a Runnable on its own max-priority thread; its callbacks are
        // reported through the listener set above.
        Thread recordThread = new Thread(recorder);
        recordThread.setPriority(Thread.MAX_PRIORITY);
        recordThread.start();

        startTimer();

        updateWakeLock(true);
    }

    /**
     * The Timer is created once and reused. Each call schedules a fresh task whose first run comes
     * after 200 ms and then repeats every 200 ms.
     */
    private void startTimer() {
        if (recordTimer == null)
            recordTimer = new Timer();
        timerTask = new RecordTimerTask();
        recordTimer.schedule(timerTask, TIMER_DELAY, TIMER_DELAY);
        playbackPosition = 0;
        playIndex = 0;
    }

    /**
     * Maps a level in 0..10000 to a percent in 0.2..1.2; for example, 5000 gives 0.7, and 0 still
     * leaves 0.2 showing.
     */
    private void updateHudPercent(float level) {
        hudImage.setPercent(0.2f + (level) / 10000);
    }

    private int lastDuration;
    int recordDuration;
    private int playbackPosition;

    /**
     * filePath is chosen only once, so every take writes to the same path.
     */
    private void resetState() {
        if (filePath == null) {
            filePath = AppStorage.getInstance().getVoicePath("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
        }

        if (hudImage != null) {
            hudImage.setEnableTinColor(true);
            hudImage.setTinColor(0xff22c602);
            hudImage.setPercent(0);
        }

        volume = 0;

        recordDuration = 0;
        // Starts 200 ms behind zero, so the first tick's difference already reaches TIMER_DELAY.
        lastDuration = -TIMER_DELAY;
    }


    /**
     * Runs on the Timer's thread, so it only posts message 1 to the handler, which handles it on
     * the thread that constructed the dialog.
     */
    class RecordTimerTask extends TimerTask {
        public void run() {
            handler.obtainMessage(1).sendToTarget();
        }
    }

    private String filePath;
    private BroadcastReceiver receiver;

    private final Handler handler = new Handler(new Handler.Callback() {

        public final boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (playing) {
                        // Replay the volume levels sampled while recording
                        if (playIndex >= volumeSamples.size()) {
                            // Once the samples run out, the HUD stays at its 0.2 baseline until
                            // playback stops.
                            updateHudPercent(0);
                        } else {
                            volume = volumeSamples.get(playIndex);
                            playIndex++;
                            updateHudPercent(volume);
                        }
                        playbackPosition += TIMER_DELAY;
                        // The clock is clamped to the clip length: with 2700 ms recorded, tick 14
                        // reaches 2800 and is cut back to 2700.
                        if (playbackPosition > recordDuration) {
                            playbackPosition = recordDuration;
                        }
                        statusText.setText(TimeFormatter.formatTwoDigits(playbackPosition / 1000));

                    } else {
                        // Decay example: a volume of 3500 becomes 2500, 1500, 500 and then 0 over
                        // four ticks, and each value is appended as a sample. Once it reaches 0,
                        // nothing more is recorded.
                        if (volume > 0) {
                            volume -= 1000;
                            if (volume < 0) {
                                volume = 0;
                            }
                            updateHudPercent(volume);
                            volumeSamples.add(volume);
                        }

                        if (Math.abs(recordDuration - lastDuration) >= TIMER_DELAY) {
                            lastDuration = recordDuration;
                        }

                        statusText.setText(TimeFormatter.formatTwoDigits(recordDuration / 1000));
                        // 10 * 60 * 1000 = 600000 ms; reaching ten minutes stops the recording,
                        // vibrates and plays the too-long sound.
                        if (recordDuration >= 10 * 60 * 1000) {
                            stopRecording();
                            ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
                            MessageSoundPlayer.getInstance().play(getContext(), MessageSoundPlayer.SoundType.VOICE_TOO_LONG);
                        }
                    }
                    break;
            }
            // Returning false lets Handler.handleMessage run as well after this callback.
            return false;
        }
    });

    /**
     * Called from onStopped, onError and onSilence. performClick reruns the Done listener, which
     * now sees stopping as false and uploads.
     */
    private void recorderStopped() {
        stopping = false;
        if (doneWhenStopped) {
            doneWhenStopped = false;
            doneButton.performClick();
        }
    }

    private void stopRecording() {
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }

        if (recorder != null && recorder.isRecording()) {
            // stopping is set only for a running recorder, and it stays set until a recorder
            // callback reaches recorderStopped.
            stopping = true;
            recorder.setRecording(false);
            updateViews();
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }

        updateWakeLock(false);
    }
}
