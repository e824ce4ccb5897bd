/*
 * Records a short portrait video with microphone audio, plus a JPEG thumbnail from the first
 * captured frame. Pressing the start button builds a VideoFrameRecorder if none exists, then
 * starts an audio thread, a frame-writer thread fed by onFrame through its queue, and a progress
 * timer. Releasing the button or reaching 8000 ms clears the shared flags isRecording, isCapturing
 * and audioRunning, which ends those loops. The stop animation then runs SaveVideoTask, which
 * writes the thumbnail and joins the threads; its UI-thread step releases the recorder. A take of
 * at least 1500 ms can be played back, sent (RESULT_OK with VIDEO_TIME) or deleted. Shorter takes
 * are discarded. Unsent files are deleted in onDestroy.
 */
package com.dalvinor.momentslibrary.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;
import com.dalvinor.momentslibrary.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.text.DecimalFormat;

/**
 * @className: com.dalvinor.momentslibrary.video.VideoRecorderActivity
 */
public class VideoRecorderActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, CameraView.CameraStateListener {
    /**
     * Extra keys. The two path keys are read from the launching intent in onCreate. VIDEO_TIME is
     * written back onto that same intent when send is pressed.
     */
    public static final String VIDEO_PATH = "videoPath";
    public static final String IMAGE_PATH = "ThumbnailPath";
    public static final String VIDEO_TIME = "videoTime";
    /**
     * Codes for the handler below. START_RECORD re-enters startRecording once a recorder exists;
     * REFRESH_UI only redraws the controls.
     */
    private static final int START_RECORD = 22;
    private static final int REFRESH_UI = 11;
    //视频地址
    private String videoFilePath;
    //视频封面
    private String imagePath;
    private FrameLayout focusLayout;
    private FrameLayout maskLayout;
    private RelativeLayout topLayout;
    private RelativeLayout rootLayout;
    private RelativeLayout bottomLayout;
    private LinearLayout recordingLayout;
    private ImageView recordingImage;
    private TextView recordingTimeText;
    private TextView sendText;
    private TextView deleteText;
    private FrameLayout readyToPlayLayout;
    /**
     * Surface for playing back the finished file. The live camera image is drawn by cameraView,
     * not here.
     */
    private SurfaceView previewView;
    private SurfaceHolder surfaceHolder;
    private Button startButton;
    private ImageButton sendButton;
    private ImageButton deleteButton;
    private View progressView;
    /**
     * Fetched once by setProgress on the first change, then mutated in place.
     */
    private RelativeLayout.LayoutParams progressLayoutParams;

    /**
     * Built lazily by prepareRecorder while holding the activity's lock and set back to null by
     * releaseRecorder. It is volatile because the audio thread and a background prepare thread
     * read it.
     */
    private volatile VideoFrameRecorder recorder;
    /**
     * Takes the Frame objects queued by onFrame. It is created once per recorder in
     * startRecording, and stopped and joined by SaveVideoTask and releaseRecorder.
     */
    private FrameRecorderThread frameWriter;

    /**
     * Package-visible so the stop animation listener can stop and hide the camera preview.
     */
    CameraView cameraView;
    final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.1f);
    /**
     * hasStarted: a take began since the last discard. isRecording: the button is held.
     * isCapturing: frames and audio are accepted. isStopped: a take ended and its save task has
     * not finished. isSubmitted: send was pressed, so onDestroy keeps the files.
     */
    private boolean hasStarted = false;
    private boolean isRecording = false;
    private boolean isCapturing = false;
    private boolean isStopped = false;
    private boolean isSubmitted = false;
    /**
     * Allocated in prepareRecorder. onFrame queues nothing while it is null, and it is handed to
     * the frame writer.
     */
    private opencv_core.IplImage iplImage = null;
    /**
     * The first frame's bytes for the current take. It is cleared in startRecording and turned
     * into the thumbnail by SaveVideoTask.
     */
    private byte[] previewData = null;

    /**
     * Length cap in milliseconds. onCreate copies it into maxProgress, which is the full length of
     * the progress bar.
     */
    private int maxRecordMillis = 8000;
    long recordStartTime = 0;
    /**
     * recordedTime is the running frame timestamp in microseconds, built up in onFrame. When
     * lastFrameNanoTime is 0, the next frame adds no interval.
     */
    long recordedTime = 0;
    long lastFrameNanoTime = 0;
    private MediaPlayer player;
    private Thread audioThread;
    /**
     * Loop condition of the audio thread. stopRecording clears it and startRecording sets it again
     * for each take.
     */
    volatile boolean audioRunning = true;
    private Thread timerThread;
    private float progress = 0;
    private float maxProgress = 0;
    /**
     * Makes adjustLayoutSize do its work only once, even though the global layout listener fires
     * on every layout pass.
     */
    private boolean layoutAdjusted = false;
    /**
     * Written by the timer thread and read on the UI thread. It is reported to the caller in whole
     * seconds.
     */
    private int recordedMillis = 0;

    /**
     * Launches the recorder from a fragment with request code 10002. Null paths make onCreate
     * generate both file names itself.
     */
    public static void start(Fragment fragment, String videoFilePath, String imagePath) {
        Intent intent = new Intent(fragment.getActivity(), VideoRecorderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(VIDEO_PATH, videoFilePath);
        bundle.putString(IMAGE_PATH, imagePath);
        intent.putExtras(bundle);
        fragment.startActivityForResult(intent, 10002);
    }

    /**
     * Same as the Fragment form but from an Activity, with request code 19.
     */
    public static void start(Activity activity, String videoFilePath, String imagePath) {
        Intent intent = new Intent(activity, VideoRecorderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(VIDEO_PATH, videoFilePath);
        bundle.putString(IMAGE_PATH, imagePath);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, 19);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait only. The height-from-width sizing in adjustLayoutSize and the 90/270-degree
        // thumbnail rotation are built around it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_moments_recorder_video);
        ImageButton closeButton = (ImageButton) findViewById(R.id.image_button_close);
        previewView = (SurfaceView) findViewById(R.id.preview_view);
        previewView.setVisibility(View.VISIBLE);
        previewView.getHolder().addCallback(this);
        cameraView = (CameraView) findViewById(R.id.camera_view);
        focusLayout = (FrameLayout) findViewById(R.id.frame_focus);
        startButton = (Button) findViewById(R.id.button_start);
        sendButton = (ImageButton) findViewById(R.id.button_send);
        deleteButton = (ImageButton) findViewById(R.id.button_delete);
        progressView = findViewById(R.id.progress_recording);
        maskLayout = (FrameLayout) findViewById(R.id.layout_mask);
        topLayout = (RelativeLayout) findViewById(R.id.layout_top);
        bottomLayout = (RelativeLayout) findViewById(R.id.layout_bottom);
        rootLayout = (RelativeLayout) findViewById(R.id.layout_root);
        recordingLayout = (LinearLayout) findViewById(R.id.layout_recording);
        recordingImage = (ImageView) findViewById(R.id.image_view_recording);
        recordingTimeText = (TextView) findViewById(R.id.text_view_recording);
        sendText = (TextView) findViewById(R.id.text_send);
        deleteText = (TextView) findViewById(R.id.text_delete);
        readyToPlayLayout = (FrameLayout) findViewById(R.id.layout_ready_to_play);

        cameraView.setLayoutFocus(focusLayout);
        cameraView.setLayoutFocusBaseLeft(0);
        // Base offsets given to CameraView for placing the focus frame: zero horizontally, and the
        // top bar's layout height vertically.
        cameraView.setLayoutFocusBaseTop(topLayout.getLayoutParams().height);
        focusLayout.setVisibility(View.INVISIBLE);
        readyToPlayLayout.setVisibility(View.INVISIBLE);
        recordingLayout.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        sendText.setVisibility(View.INVISIBLE);
        deleteText.setVisibility(View.INVISIBLE);
        readyToPlayLayout.setVisibility(View.INVISIBLE);
        // Global layout fires on every layout pass. adjustLayoutSize guards itself, so only the
        // first pass (when measured sizes exist) resizes the views.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustLayoutSize();
            }
        });
        readyToPlayLayout.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // Press and hold to record. Down starts a take; up or cancel stops it. Returning false
        // leaves the event to the Button's own handling, so it still shows its pressed state.
        startButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecording();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    stopRecording();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopRecording();
                }
                return false;
            }
        });
        cameraView.setOnCameraViewCallback(this);
        // Progress is counted in milliseconds, so a full bar equals the 8000 ms cap.
        maxProgress = maxRecordMillis;
        setProgress(0.0f);
        Intent intent = getIntent();
        videoFilePath = intent.getStringExtra(VIDEO_PATH);
        imagePath = intent.getStringExtra(IMAGE_PATH);
        // Without a caller-supplied path, the video goes to <external
        // storage>/Android/data/<package>/video/VIDEO_<current millis>.mp4. The directory is
        // created if it is missing or is not a directory.
        if (videoFilePath == null) {
            String videoFileName = "VIDEO_" + System.currentTimeMillis() + ".mp4";
            String saveVideoDirectoryPath = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/video";
            File saveVideoDirectory = new File(saveVideoDirectoryPath);
            if (!(saveVideoDirectory.exists() && saveVideoDirectory.isDirectory())) {
                saveVideoDirectory.mkdirs();
            }
            videoFilePath = saveVideoDirectoryPath + "/" + videoFileName;
        }
        // Same directory for the thumbnail. It uses a separate currentTimeMillis call, so its
        // stamp can be later than the video's.
        if (imagePath == null) {
            String originalImageName = "VIDEO_" + System.currentTimeMillis() + ".jpg";
            String saveImageDirectoryPath = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/video";
            File saveImageDirectory = new File(saveImageDirectoryPath);
            if (!(saveImageDirectory.exists() && saveImageDirectory.isDirectory())) {
                saveImageDirectory.mkdirs();
            }
            imagePath = saveImageDirectoryPath + "/" + originalImageName;
        }
    }

    /**
     * Sizes the camera view, playback area and bottom bar from the root's measured width. Measured
     * sizes are zero before the first layout pass, which is why this runs from the layout
     * listener.
     */
    private void adjustLayoutSize() {
        if (!layoutAdjusted) {
            layoutAdjusted = true;
            int actualWidth = rootLayout.getMeasuredWidth();
            RelativeLayout.LayoutParams cameraViewLp = (RelativeLayout.LayoutParams) cameraView.getLayoutParams();
            RelativeLayout.LayoutParams readyToPlayViewLp = (RelativeLayout.LayoutParams) readyToPlayLayout.getLayoutParams();
            // The camera view gets height = width*4/3 and the playback area gets width*3/4. For
            // example, a 1080 px wide root gives 1440 and 810.
            int actualHeight = actualWidth * 640 / 480;//宽高比 = 4 : 3
            int pictureActualHeight = actualWidth * 480 / 640;
            cameraViewLp.width = actualWidth;
            cameraViewLp.height = actualHeight;
            readyToPlayViewLp.width = actualWidth;
            readyToPlayViewLp.height = pictureActualHeight;
            cameraView.setLayoutParams(cameraViewLp);
            readyToPlayLayout.setLayoutParams(readyToPlayViewLp);
            RelativeLayout.LayoutParams rlLp = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
            rlLp.width = actualWidth;
            // The bottom bar takes the remaining height. For example, root 1920, top bar 150 and
            // playback 810 leave 960.
            rlLp.height = rootLayout.getMeasuredHeight() - topLayout.getMeasuredHeight() - pictureActualHeight;
            bottomLayout.setLayoutParams(rlLp);
        }
    }

    /**
     * Runs on a background thread (from onStarted) or on the UI thread (from startRecording).
     * Synchronizing on the activity means at most one recorder is built. The same lock is held by
     * releaseRecorder.
     */
    private void prepareRecorder(boolean startNow) {
        synchronized (this) {
            // A recorder already exists, so this only posts START_RECORD when asked.
            // startRecording then runs again on the UI thread with the recorder in place.
            if (recorder != null) {
                if (startNow) {
                    handler.sendEmptyMessage(START_RECORD);
                }
                return;
            }
            // Settings are copied into the recorder field by field below. maxFileSize is assigned
            // twice, and the second value is the one passed on.
            EncoderConfig config = new EncoderConfig();
            config.videoBitrate = 86018;
            config.audioSampleRate = 8000;
            config.keyFrameInterval = 1;
            config.audioBitrate = 16384;
            config.maxFileSize = 262144;
            config.frameRate = 13;
            config.channelMask = 12;
            config.fileExtension = "mp4";
            config.audioSource = 6;
            config.maxFileSize = 356000;
            // Any old file at the target path is deleted before the recorder is opened on it.
            if (videoFilePath != null) {
                File videoFile = new File(videoFilePath);
                if (videoFile.exists()) {
                    videoFile.delete();
                }
            }
            recorder = new VideoFrameRecorder(videoFilePath);
            recorder.setFormat(config.fileExtension);

            recorder.setSampleRate(config.audioSampleRate);
            recorder.setFrameRate(config.channelMask);

            recorder.setVideoQuality(config.audioSource);
            recorder.setAudioQuality(config.audioSource);

            recorder.setAudioCodec(config.videoBitrate);
            recorder.setVideoBitrate(config.maxFileSize);
            recorder.setAudioBitrate(config.audioBitrate);
            recorder.setInterleaved(true);
            recorder.setVideoOption("tune", "zerolatency");
            recorder.setVideoOption("preset", "superfast");
            recorder.setVideoOption("crf", "26");
            // Later setters override earlier ones: the video bitrate ends at 384000 and the video
            // quality at 2.0.
            recorder.setVideoBitrate(384000);
            recorder.setVideoQuality(2.0);

            recorder.setVideoCodec(28);
            recorder.setVideoCodecName("libx264");

            // Width is the preview height and height is three quarters of it. For example, a
            // preview height of 480 gives a 480x360 image with 8-bit depth and 2 channels.
            iplImage = opencv_core.IplImage.create(cameraView.getPreviewHeight(), cameraView.getPreviewHeight() * 480 / 640, opencv_core.IPL_DEPTH_8U, 2);
            // Posted rather than called directly, because this can run off the UI thread. The
            // handler runs startRecording or refreshUi on the main thread.
            handler.sendEmptyMessage(startNow ? START_RECORD : REFRESH_UI);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so it dispatches there.
     * Overriding dispatchMessage handles each message directly.
     */
    private Handler handler = new Handler() {
        @Override
        public final void dispatchMessage(Message msg) {
            switch (msg.what) {
                case START_RECORD:
                    startRecording();
                    break;
                case REFRESH_UI:
                    refreshUi();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sets every control from the flags and progress. Package-visible because the stop animation
     * listener calls it.
     */
    final void refreshUi() {
        // The take has stopped but is still being saved. Everything is disabled and playback is
        // halted until SaveVideoTask clears isStopped.
        if (!isRecording && hasStarted && isStopped) {
            startButton.setEnabled(false);
            startButton.setAlpha(0.3f);
            startButton.setText(R.string.string_video_processing);
            sendButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
            readyToPlayLayout.setVisibility(View.INVISIBLE);
            stopPreview();
            return;
        }
        // 1500 ms is the shortest take that can be kept. At or above it, the send, delete and
        // playback controls appear.
        if (progress >= 1500.0f) {
            sendButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.INVISIBLE);
            // A take that has ended and finished saving but is too short. For example, 1200 ms
            // triggers the toast and discardRecording. discardRecording clears hasStarted first,
            // so its own call back into refreshUi does not land here again.
            if (hasStarted && !isRecording && !isStopped) {
                Toast.makeText(this, R.string.string_video_record_time_too_small,
                        Toast.LENGTH_SHORT).show();
                discardRecording();
            }
        }
        // Both labels, the delete button and the playback area all follow the send button's
        // visibility.
        sendText.setVisibility(sendButton.getVisibility());
        deleteText.setVisibility(sendButton.getVisibility());
        deleteButton.setVisibility(sendButton.getVisibility());
        readyToPlayLayout.setVisibility(sendButton.getVisibility());
        // Playback starts only when the area is shown; otherwise any running playback is stopped.
        if (readyToPlayLayout.getVisibility() == View.VISIBLE) {
            playPreview();
        } else {
            stopPreview();
        }
        // Order matters. Reaching the cap wins first and disables the button with the "full time"
        // text. A keepable take disables it with the success text. Otherwise it is enabled for a
        // new press.
        if (progress >= maxProgress) {
            startButton.setEnabled(false);
            startButton.setAlpha(0.3f);
            startButton.setText(R.string.string_video_record_full_time);
        } else if (sendButton.getVisibility() == View.VISIBLE) {
            startButton.setEnabled(false);
            startButton.setAlpha(0.3f);
            startButton.setText(R.string.string_video_record_success);
        } else {
            startButton.setEnabled(true);
            startButton.setAlpha(1.0f);
            startButton.setText(R.string.string_press_to_record_video);
        }
        // Once not recording, the bar is reset. The progress value has already decided the send
        // state above.
        if (!isRecording) {
            setProgress(0.0f);
        }
    }

    /**
     * Entered from ACTION_DOWN or the START_RECORD message. While already recording it only
     * resumes capture. Without a recorder it calls prepareRecorder(true) and returns, and the
     * posted START_RECORD brings control back here.
     */
    private void startRecording() {
        if (isRecording) {
            if (isRecording) {
                isCapturing = true;
                lastFrameNanoTime = System.nanoTime();
                refreshUi();
            }
        } else {
            // Cleared so the first frame of this take becomes the thumbnail.
            previewData = null;
            if (recorder == null) {
                prepareRecorder(true);
            } else {
                // The button grows to 1.5x around its centre and fades out over 150 ms, keeping
                // the end state.
                ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(150);
                scaleAnimation.setRepeatCount(0);
                scaleAnimation.setRepeatMode(Animation.REVERSE);
                scaleAnimation.setFillAfter(true);
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(150);
                alphaAnimation.setRepeatCount(0);
                alphaAnimation.setRepeatMode(Animation.REVERSE);
                alphaAnimation.setFillAfter(true);
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(alphaAnimation);
                animationSet.addAnimation(scaleAnimation);
                animationSet.setFillAfter(true);
                animationSet.setAnimationListener(new StartRecordAnimationListener(this));
                startButton.clearAnimation();
                startButton.startAnimation(animationSet);
                recordingLayout.setVisibility(View.VISIBLE);
                // The flags are set before the preview and threads start, because onFrame, the
                // audio loop and the timer loop all test them.
                hasStarted = true;
                isRecording = true;
                isCapturing = true;
                recordedTime = 0;
                // With lastFrameNanoTime at 0, the first frame of the take gets timestamp 0.
                lastFrameNanoTime = 0;
                recordStartTime = System.currentTimeMillis();
                setProgress(0.0f);
                cameraView.startPreview();
                // A start failure is only printed; the threads below still start.
                try {
                    recorder.start();
                } catch (FrameRecorder.Exception e) {
                    e.printStackTrace();
                }
                // stopRecording cleared the flag for the previous take. Each take gets a fresh
                // audio thread.
                audioRunning = true;
                audioThread = new Thread(new AudioRecorderTask());
                audioThread.start();
                // Only one writer per recorder. releaseRecorder nulls both together, so the next
                // recorder gets a new writer.
                if (frameWriter == null) {
                    frameWriter = new FrameRecorderThread(iplImage, recorder);
                    frameWriter.start();
                }
                // A new timer per take. It exits when isRecording goes false.
                timerThread = new Thread(new ProgressTimerTask());
                timerThread.start();
            }
        }
    }

    /**
     * Does nothing unless recording, so an ACTION_UP after the timer already stopped the take at
     * 8000 ms is ignored.
     */
    private void stopRecording() {
        if (isRecording) {
            // This reverses the start animation: from 1.5x and transparent back to normal size and
            // opaque over 150 ms. Its end callback hides the camera and starts SaveVideoTask.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(150);
            scaleAnimation.setRepeatCount(0);
            scaleAnimation.setRepeatMode(Animation.REVERSE);
            scaleAnimation.setFillAfter(true);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(150);
            alphaAnimation.setRepeatCount(0);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            alphaAnimation.setFillAfter(true);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(alphaAnimation);
            animationSet.addAnimation(scaleAnimation);
            animationSet.setFillAfter(true);
            animationSet.setAnimationListener(new StopRecordAnimationListener(this));
            startButton.clearAnimation();
            startButton.startAnimation(animationSet);

            // Clearing these flags ends the timer and audio loops and makes onFrame drop frames.
            // isStopped keeps refreshUi in the processing state until the save finishes.
            isRecording = false;
            isCapturing = false;
            audioRunning = false;
            isStopped = true;
            progressView.setVisibility(View.INVISIBLE);
        }
    }

    private void resumeCapture() {
        if (isRecording) {
            isCapturing = true;
            lastFrameNanoTime = System.nanoTime();
            refreshUi();
        }
    }

    @Override
    public void onClick(View v) {
        // Close returns RESULT_CANCELED. isSubmitted stays false, so onDestroy deletes both files.
        if (v.getId() == R.id.image_button_close) {
            setResult(Activity.RESULT_CANCELED, VideoRecorderActivity.this.getIntent());
            VideoRecorderActivity.this.finish();
        } else if (v.getId() == R.id.button_send) {
            // isSubmitted protects the files from onDestroy. VIDEO_TIME is whole seconds; for
            // example, 7950 ms gives 7.
            isSubmitted = true;
            getIntent().putExtra(VIDEO_TIME, recordedMillis / 1000);
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        } else if (v.getId() == R.id.button_delete) {
            // Delete asks for confirmation. Only the positive button discards; cancel does
            // nothing.
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(null);
            dialog.setMessage(getString(R.string.string_confirm_delete_record));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    discardRecording();
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.setIcon(android.R.drawable.ic_dialog_info);
            dialog.show();
        }
    }

    /**
     * The bar shrinks as time passes: width = topWidth*(max-progress)/max. For example, 1080 px
     * with 2000 of 8000 ms gives 810 px. An unchanged value skips the layout update.
     */
    private void setProgress(float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            if (progressLayoutParams == null) {
                progressLayoutParams = (RelativeLayout.LayoutParams) progressView.getLayoutParams();
            }
            progressLayoutParams.width = (int) (topLayout.getWidth() * ((maxProgress - this.progress) / maxProgress));
            progressView.setLayoutParams(progressLayoutParams);
            if (this.progress == 0) {
                progressView.setVisibility(View.INVISIBLE);
            } else {
                progressView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns to a fresh-take state. Hidden camera view shown again, bar and counter reset, both
     * output files deleted, preview restarted.
     */
    private void discardRecording() {
        cameraView.setVisibility(View.VISIBLE);
        setProgress(0.0f);
        // Cleared before refreshUi so the "too short" branch there cannot call back into this
        // method.
        hasStarted = false;
        recordingTimeText.setText("0\"");
        recordingLayout.setVisibility(View.INVISIBLE);
        refreshUi();
        if (videoFilePath != null) {
            File videoFile = new File(videoFilePath);
            if (videoFile.exists()) {
                videoFile.delete();
            }
        }
        if (imagePath != null) {
            File image = new File(imagePath);
            if (image.exists()) {
                image.delete();
            }
        }
        cameraView.startPreview();
    }

    /**
     * Stops the frame writer and joins it before stopping and releasing the recorder it writes to.
     * If stop throws, the exception is printed and release and the null assignment are skipped.
     */
    private void releaseRecorder() {
        synchronized (this) {
            try {
                if (frameWriter != null) {
                    frameWriter.stopRequested.set(true);
                    try {
                        frameWriter.join();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    frameWriter = null;
                }
                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                }

            } catch (FrameRecorder.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Answer to CameraView: true unless the send button is visible, that is, unless a keepable
     * take is waiting.
     */
    @Override
    public final boolean canStart() {
        if (sendButton.getVisibility() != View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Once the camera reports it has started, the mask is removed and a recorder is prepared on a
     * new thread without starting a take. The recorder sizes its image from the preview height,
     * which is why it waits for the camera.
     */
    @Override
    public final void onStarted() {
        maskLayout.setVisibility(View.GONE);
        if (recorder == null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    prepareRecorder(false);
                }
            }).start();
        }
    }

    @Override
    public final void onStopped() {
    }

    @Override
    public final void onFrame(byte[] data) {
        // Frames are queued only while recording, capturing and with the image allocated. Frames
        // before a take or during a pause are dropped.
        if (isRecording && isCapturing && iplImage != null) {
            long interval = 0;
            // Timestamps are microseconds of accumulated capture time. For example, frames 77 ms
            // apart get 0, 77000 and 154000; the first frame after a reset adds nothing.
            if (lastFrameNanoTime > 0) {
                interval = System.nanoTime() - lastFrameNanoTime;
            }
            lastFrameNanoTime = System.nanoTime();
            recordedTime += (interval / 1000);
            // Copied so the queued Frame and the thumbnail hold their own bytes instead of the
            // caller's array. The first copy of a take is kept as previewData.
            byte[] byteArrayData = data.clone();
            Frame frame = new Frame(byteArrayData, recordedTime, cameraView.getCameraId(), cameraView.getPreviewWidth(), cameraView.getPreviewHeight());
            // 保存截图
            if (previewData == null) {
                previewData = byteArrayData;
            }
            FrameRecorderThread writer = frameWriter;
            // Additions synchronize on the queue object itself.
            synchronized (writer.frameQueue) {
                writer.frameQueue.add(frame);
            }
            new StringBuilder().append("frameTimeStamp = ").append(recordedTime).append("  interval = ").append(interval).toString();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // This surface only shows playback of the recorded file.
        surfaceHolder = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A new or resized surface restarts playback. playPreview itself checks that the playback
        // area is shown.
        surfaceHolder = holder;
        stopPreview();
        playPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Nulled so playPreview and onResume do not use a destroyed surface.
        surfaceHolder = null;
        stopPreview();
    }

    /**
     * Loops the recorded file only when the playback area is shown and a surface exists. A single
     * player is reused through reset.
     */
    private void playPreview() {
        if (readyToPlayLayout.getVisibility() == View.VISIBLE && surfaceHolder != null) {
            if (player == null) {
                player = new MediaPlayer();
            }
            try {
                player.reset();
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                File videoFile = new File(videoFilePath);
                FileInputStream fs = new FileInputStream(videoFile);
                try {
                    player.setDataSource(fs.getFD());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                    fs.close();
                }
                player.setDisplay(surfaceHolder);
                player.setLooping(true);
                player.prepare();
                player.seekTo(0);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        player.start();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops playback but keeps the player for the next playPreview, which resets it. The player is
     * released only in onDestroy.
     */
    private void stopPreview() {
        if (player != null) player.stop();
    }

    /**
     * Playback pauses here; onResume restarts it only while the playback area is visible and its
     * surface is there (a new surface restarts it in surfaceChanged).
     */
    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null && readyToPlayLayout.getVisibility() == View.VISIBLE && surfaceHolder != null) {
            player.start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Leaving the screen without a keepable take finishes the activity, and onDestroy then deletes
     * the files.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (sendButton.getVisibility() != View.VISIBLE) {
            finish();
        }
    }

    /**
     * Timer for one take. Every ~50 ms while capturing, it adds the real elapsed time to
     * recordedMillis and posts message 1. The task is constructed in startRecording on the UI
     * thread, so uiHandler dispatches there to update the bar and time and to stop at the cap.
     */
    final class ProgressTimerTask implements Runnable {
        private long lastUpdateMillis = System.currentTimeMillis();
        /**
         * Rounds to a whole number for the on-screen counter; for example, 3400 ms shows as 3".
         */
        private DecimalFormat timeFormat = new DecimalFormat("##0");
        private boolean paused = false;
        private Handler uiHandler = new Handler() {
            @Override
            public final void dispatchMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        if (isRecording) {
                            // Clamped so the bar ends exactly at maxProgress, and the equality
                            // below then stops the take. For example, 8020 becomes 8000.
                            if (recordedMillis >= maxProgress) {
                                recordedMillis = (int) maxProgress;
                            }
                            setProgress((float) recordedMillis);
                            recordingTimeText.setText(timeFormat.format(recordedMillis / 1000f) + "\"");
                            if (recordedMillis == maxProgress) {
                                stopRecording();
                            }

                            // Blinks the recording dot, flipping it at most once every 500 ms.
                            if (System.currentTimeMillis() - lastUpdateMillis >= 500) {
                                lastUpdateMillis = System.currentTimeMillis();
                                recordingImage.setVisibility(recordingImage.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                            }
                        }
                        break;
                    case 2:
                        // After the loop ends, the dot is left visible.
                        recordingImage.setVisibility(View.VISIBLE);
                        break;

                    default:
                        break;
                }
            }
        };

        @Override
        public final void run() {
            recordedMillis = 0;
            // isRecording is set on the UI thread; stopRecording ending a take ends this loop.
            while (isRecording) {
                long startTimeMillis = System.nanoTime();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                if (isCapturing) {
                    // Measures the real sleep length with nanoTime instead of assuming 50 ms.
                    // Integer division drops the fraction, so 50.8 ms adds 50.
                    recordedMillis += (System.nanoTime() - startTimeMillis) / 1000000;
                    uiHandler.sendEmptyMessage(1);
                }
            }
            uiHandler.sendEmptyMessage(2);
        }
    }

    /**
     * Reads 8 kHz mono 16-bit microphone audio for one take and passes each chunk to the recorder.
     * The AudioRecord is created with the task and released at the end of run.
     */
    final class AudioRecorderTask implements Runnable {
        int bufferSize;
        private AudioRecord audioRecord;

        {
            // The buffer is three times the platform minimum. This initializer runs before
            // audioBuffer's, because Java runs instance initializers in textual order, so
            // bufferSize is already set when the array is sized.
            bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 3;
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        }

        short[] audioBuffer = new short[bufferSize];
        int readCount;

        private void recordSamples(ShortBuffer shortBuffer) {
            try {
                if (recorder != null) {
                    synchronized (recorder) {
                        recorder.record(0, new Buffer[]{shortBuffer});
                    }
                }
            } catch (FrameRecorder.Exception e) {
            }
        }

        @Override
        public final void run() {
            if (audioRecord == null) {
                return;
            }
            // Waits while the AudioRecord is uninitialized, until the take ends.
            while (audioRunning && audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
            // Still uninitialized after the wait, which means the take ended: release and exit
            // without recording.
            if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                audioRecord.release();
                return;
            }
            // Raised priority while reading audio; restored at the end of run.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            audioRecord.startRecording();
            while (audioRunning) {
                readCount = audioRecord.read(audioBuffer, 0, audioBuffer.length);
                // Reading continues as long as audioRunning is true. Chunks read while not
                // recording or not capturing are dropped. Only the readCount samples actually read
                // are wrapped.
                if (readCount > 0 && isRecording && isCapturing) {
                    ShortBuffer shortBuffer = ShortBuffer.wrap(audioBuffer, 0, readCount);
                    try {
                        if (recorder != null) {
                            // Audio writes hold the recorder's monitor.
                            synchronized (recorder) {
                                recorder.record(0, new Buffer[]{shortBuffer});
                            }
                        }
                    } catch (FrameRecorder.Exception e) {
                    }
                }
            }
            // Runs once stopRecording clears audioRunning. The next take builds a new task and
            // AudioRecord.
            audioRecord.stop();
            audioRecord.release();
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        }
    }

    /**
     * Started when the stop animation ends. In the background it writes the thumbnail, waits for
     * the audio and timer threads, and stops the frame writer. On the UI thread it releases the
     * recorder and clears isStopped.
     */
    public final class SaveVideoTask extends AsyncTask <Void, Integer, Void> {
        @Override
        protected final void onProgressUpdate(Integer[] values) {
            new StringBuilder().append(values[0]).append("%");
        }

        @Override
        protected final Void doInBackground(Void[] params) {
            // No thumbnail is written if no frame was captured in this take.
            if (previewData != null) {
                // 保存截图
                byte[] data = previewData;
                if (imagePath != null) {
                    File originalImage = new File(imagePath);
                    if (originalImage.exists()) {
                        originalImage.delete();
                    }
                }
                // The saved NV21 frame is encoded at full preview size as a quality-100 JPEG, then
                // decoded into a Bitmap.
                YuvImage image = new YuvImage(data, ImageFormat.NV21, cameraView.getPreviewWidth(), cameraView.getPreviewHeight(), null);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    File originalImage = new File(imagePath);
                    if (!originalImage.exists()) {
                        originalImage.createNewFile();
                    }
                    image.compressToJpeg(new Rect(0, 0, cameraView.getPreviewWidth(), cameraView.getPreviewHeight()), 100, baos);
                    Bitmap previewBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
                    baos.close();
                    Matrix matrix = new Matrix();
                    // Camera 0 is rotated 90 degrees; any other camera 270 degrees.
                    if (cameraView.getCameraId() == 0) {
                        matrix.setRotate(90);
                    } else {
                        matrix.setRotate(270);
                    }
                    // Crops a region previewHeight*3/4 wide and previewHeight tall from the
                    // top-left, then rotates it. For example, preview height 480 gives 360x480,
                    // which becomes 480x360 after a 90-degree turn.
                    Bitmap bitmap = Bitmap.createBitmap(previewBitmap, 0, 0, cameraView.getPreviewHeight() * 240 / 320, cameraView.getPreviewHeight(), matrix, true);
                    // 对图片进行压缩
                    bitmap = scaleBitmap(bitmap);
                    // Re-encoded at JPEG quality 50 and written over the file created above.
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
                    FileOutputStream e = new FileOutputStream(imagePath);
                    e.write(byteArrayOutputStream.toByteArray());
                    e.close();
                    previewBitmap.recycle();
                    bitmap.recycle();
                    new StringBuilder().append("originalImagePath = ").append(imagePath).toString();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Both threads exit once stopRecording has cleared their flags. Waiting here means the
            // final audio writes are done before the writer stops.
            try {
                audioThread.join();
                timerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            FrameRecorderThread writer = frameWriter;
            // The stop is requested through the writer's flag, then joined, so it has finished
            // before onPostExecute releases the recorder.
            writer.stopRequested.set(true);
            try {
                writer.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.publishProgress(new Integer[]{100});
            return null;
        }

        /**
         * Scales to exactly 320x240 with separate x and y factors, so input that is not 4:3 is
         * stretched. For example, 480x360 scales by 2/3 on both axes.
         */
        private Bitmap scaleBitmap(Bitmap bitmap) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int newWidth = 320;
            int newHeight = 240;
            // 计算缩放比例
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            // 得到新的图片
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }

        /**
         * 将预览帧转成缩略图
         */
        private void saveThumbnail(byte[] yuvImage) {
            if (imagePath != null) {
                File originalImage = new File(imagePath);
                if (originalImage.exists()) {
                    originalImage.delete();
                }
            }
            YuvImage image = new YuvImage(yuvImage, ImageFormat.NV21, cameraView.getPreviewWidth(), cameraView.getPreviewHeight(), null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                File originalImage = new File(imagePath);
                if (!originalImage.exists()) {
                    originalImage.createNewFile();
                }
                image.compressToJpeg(new Rect(0, 0, cameraView.getPreviewWidth(), cameraView.getPreviewHeight()), 100, baos);
                Bitmap previewBitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length);
                baos.close();
                Matrix matrix = new Matrix();
                if (cameraView.getCameraId() == 0) {
                    matrix.setRotate(90);
                } else {
                    matrix.setRotate(270);
                }
                Bitmap bitmap = Bitmap.createBitmap(previewBitmap, 0, 0, cameraView.getPreviewHeight() * 240 / 320, cameraView.getPreviewHeight(), matrix, true);
                // 对图片进行压缩
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int newWidth = 320;
                int newHeight = 240;
                // 计算缩放比例
                float scaleWidth = ((float) newWidth) / width;
                float scaleHeight = ((float) newHeight) / height;
                // 取得想要缩放的matrix参数
                Matrix scaleMatrix = new Matrix();
                scaleMatrix.postScale(scaleWidth, scaleHeight);
                // 得到新的图片
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, scaleMatrix, true);
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
                FileOutputStream e = new FileOutputStream(imagePath);
                e.write(byteArrayOutputStream.toByteArray());
                e.close();
                previewBitmap.recycle();
                newBitmap.recycle();
                new StringBuilder().append("originalImagePath = ").append(imagePath).toString();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
            // Back on the UI thread: releasing also nulls frameWriter, so the next take starts a
            // new writer. Clearing isStopped lets refreshUi either keep the take or discard it as
            // too short.
            if (recorder != null) {
                releaseRecorder();
            }
            isStopped = false;
            refreshUi();
        }
    }

    private static void doNothing() {
    }

    /**
     * Tears down the recorder threads, the camera and the player. It then deletes the video and
     * thumbnail unless send was pressed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseRecorder();
        CameraView camView = cameraView;
        // The preview callback is cleared before the camera is released, so onFrame receives
        // nothing more.
        if (camView.camera != null) {
            camView.stopPreview();
            camView.camera.setPreviewCallback(null);
            camView.camera.release();
            camView.camera = null;
        }
        stopPreview();
        if (player != null) {
            player.release();
        }
        if (videoFilePath != null && (!isSubmitted)) {
            File videoFile = new File(videoFilePath);
            if (videoFile.exists()) {
                videoFile.delete();
            }
        }
        if (imagePath != null && (!isSubmitted)) {
            File image = new File(imagePath);
            if (image.exists()) {
                image.delete();
            }
        }
    }
}
