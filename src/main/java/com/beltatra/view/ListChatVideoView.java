/*
 * Chat list row that shows a video message as a rounded thumbnail under a TextureView, with a mask
 * drawable chosen by direction and two round progress rings. setMessage picks the mask, paints the
 * thumbnail onto the texture and hands the local video and thumbnail paths to a VideoFrameLoader.
 * loadVideo downloads a missing file and writes its progress into the same ring that the loader's
 * decoding callbacks use. A MediaPlayer path sits behind usePlayer, which the constructor sets to
 * false, so here playback runs through the frame loader. Progress scale, autoplay and frame-update
 * state live in fields shared by the loader callbacks, the download listener and the surface
 * callbacks.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.Message2;
import com.beltatra.net.LoginSession;
import com.beltatra.utils.AppStorage;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.Downloader;
import com.beltatra.utils.Logger2;
import com.dalvinor.momentslibrary.utils.views.RoundProgressBar;
import com.dalvinor.momentslibrary.video.FrameProcessor;
import com.dalvinor.momentslibrary.video.VideoFrameLoader;
import com.dalvinor.momentslibrary.video.VideoPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import kxh.vstyle.cn.R;

public class ListChatVideoView extends RelativeLayout
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        TextureView.SurfaceTextureListener {
    private final String className = getClass().getName();
    private boolean usePlayer;
    private Message2 message;
    private CircleImageView imageView;
    IMClientApplication app;
    /**
     * Frame-loader callbacks, installed by setupPlayer. They drive the download ring, consume the
     * autoplay request and report through isEnabled whether decoding may run.
     */
    private FrameProcessor playerListener = new FrameProcessor() {

        @Override
        public void onStart() {

        }

        @Override
        public void onStop() {

        }

        // The decode fraction p is scaled to a value from 0 to 100. After a download in this
        // binding the ring runs to 200, with the download filling the first half and decoding the
        // second: p = 0.4 shows 140 of 200. Without a download it shows 40 of 100.
        @Override
        public void onProgress(float p) {
            int progress = (int)(p * 100);
            new StringBuilder("onDecoding percent = ").append(p).append(", progress = ").append(progress);
            Logger2.d();
            if (downloaded) {
                progressBar.setMax(200);
                progressBar.setProgress(100 + progress);
            } else {
                progressBar.setMax(100);
                progressBar.setProgress(progress);
            }
        }

        // autoPlay is cleared first, so a later onResume will not start VideoPlayerActivity. The
        // loader is then re-prepared through stopVideo, and the ring is reset to 0 of 100 and
        // hidden.
        @Override
        public void onPause() {
            autoPlay = false;
            stopVideo();
            progressBar.setMax(100);
            progressBar.setProgress(0);

            progressContainer.setVisibility(INVISIBLE);
        }

        // The ring is reset and shown. VideoPlayerActivity starts on the local file only when a
        // loadVideo(true) request is pending, and autoPlay is then cleared so that request fires
        // at most once.
        @Override
        public void onResume() {
            progressBar.setMax(100);
            progressBar.setProgress(0);
            progressContainer.setVisibility(VISIBLE);

            if (autoPlay) {
                VideoPlayerActivity.startVideo(getContext(), message.getVideoInfo().getFile().getAbsolutePath());
            }
            autoPlay = false;
        }

        @Override
        public Bitmap processBitmap(Bitmap source) {
            return source;
        }

        // Decoding is allowed only when a VideoEventListener is set and its isHandled returns
        // true. Any poll that returns false also clears frameUpdated, so that flag reflects only
        // frames posted since the last disabled poll.
        @Override
        public boolean isEnabled() {
            boolean enabled = false;
            if (videoEventListener != null) {
                enabled = videoEventListener.isHandled();
            }
            if (!enabled) {
                if (frameUpdated) {
                    frameUpdated = false;
                }
            }
            return enabled;
        }
    };
    private RoundProgressBar borderProgress;
    private RoundProgressBar progressBar;
    private FrameLayout progressContainer;
    private boolean autoPlay = false;
    /**
     * Consulted on each isEnabled poll; while it is null, the frame loader is always told it is
     * disabled.
     */
    private VideoEventListener videoEventListener;
    /**
     * Set on every texture frame and cleared when the surface is destroyed or when isEnabled
     * returns false.
     */
    private boolean frameUpdated;

    /**
     * Lets the owning list decide, per poll, whether this row's video may decode; the decision is
     * made by the list rather than by the row itself.
     */
    public interface VideoEventListener {
        boolean isHandled();
    }
    private MediaPlayer mediaPlayer;
    private TextureView textureView;
    private boolean surfaceReady;
    /**
     * True once a download finished during the current binding; it switches onProgress to the
     * 200-step scale and is reset by setMessage.
     */
    private boolean downloaded;
    private Surface surface;
    /**
     * Created on the first setMessage when usePlayer is false, then reused for every later binding
     * of this view.
     */
    public VideoFrameLoader frameLoader;
    private ImageView maskView;
    /**
     * Name of the mask drawable currently applied. It starts empty, so the first binding always
     * sets a mask, and rebinding in the same direction skips the background reset.
     */
    private String maskTag = "";

    public ListChatVideoView(Context context) {
        this(context, null);
    }

    /**
     * The border ring is a 1 dip white circle on a 0 to 100 scale. The download ring is 3 dip,
     * white over a transparent track, and its max is set later by the binding and the progress
     * callbacks.
     */
    public ListChatVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_video, this, true);

        imageView = (CircleImageView) findViewById(R.id.image_view_video);
        imageView.setRound((int)getResources().getDimension(R.dimen.chat_bubble_round_border_radius));

        textureView = (TextureView)findViewById(R.id.texture_view_video);
        maskView = (ImageView)findViewById(R.id.image_view_mask);

        textureView.setSurfaceTextureListener(this);

        borderProgress = (RoundProgressBar) findViewById(R.id.progress_border);
        progressBar = (RoundProgressBar) findViewById(R.id.progress_downloading);

        borderProgress.setTextIsDisplayable(false);
        progressBar.setTextIsDisplayable(false);

        borderProgress.setCircleColor(Color.WHITE);
        progressBar.setCircleProgressColor(Color.WHITE);
        progressBar.setCircleColor(Color.TRANSPARENT);

        borderProgress.setProgress(0);
        borderProgress.setMax(100);
        borderProgress.setRoundWidth(DisplayUtils.dip2px(getContext(), 1));

        progressBar.setProgress(0);
        progressBar.setRoundWidth(DisplayUtils.dip2px(getContext(), 3));

        progressContainer = (FrameLayout)findViewById(R.id.frameLayout);

        app = (IMClientApplication)getContext().getApplicationContext();

        // usePlayer is fixed at false here, so this block and every usePlayer branch below are
        // skipped and mediaPlayer stays null. pausePlayer, startPlayer and onPrepared rely on
        // usePlayer being tested before mediaPlayer is touched.
        usePlayer = false;
        // create media player
        if (usePlayer) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
        }
    }

    private boolean isPlayerReady() {
        return frameLoader != null && frameLoader.isReady();
    }

    /**
     * Downloads the video when the local file is missing. Otherwise it only resets the loader.
     * Callbacks can arrive after the row is rebound, so each one checks by uuid that the captured
     * msg is still the current message, which a reload may have bound as a new object.
     */
    public void loadVideo(boolean autoPlay) {
        // autoPlay is stored for the loader's onResume to consume, whichever branch runs below.
        this.autoPlay = autoPlay;
        if (!message.getVideoInfo().getFile().exists()) {
            progressContainer.setVisibility(VISIBLE);
            final Message2 msg = message;
            new StringBuilder("download video file = ").append(msg.getVideoInfo().md5);
            Logger2.d();
            // The download is keyed by the video md5 with the VIDEO type, and the URL is built
            // from the same md5. getUrl also resets the ring to 0 on a max of 1.
            Downloader.getInstance().download(msg.getVideoInfo().md5, message.getVideoInfo().md5, Downloader.DownloadType.VIDEO, new Downloader.DownloadListener() {
                @Override
                public String getUrl() {
                    progressBar.setMax(1);
                    progressBar.setProgress(0);
                    return LoginSession.getInstance().buildPhotoUrl(msg.getVideoInfo().md5);
                }

                @Override
                public void onSuccess() {
                    // This runs only if the row still shows the same message and the file now
                    // exists. It loads the file into the frame loader, shows 50 of 100 and sets
                    // downloaded so later decode progress uses the 200-step scale, then
                    // re-prepares the loader.
                    if (msg.uuid.equals(message.uuid) && msg.getVideoInfo().getFile().exists()) {
                        if (usePlayer) {
                            if (surface != null) {
                                prepareAudio();
                            }
                        } else {
                            setupPlayer(msg);

                            progressBar.setMax(100);
                            progressBar.setProgress(50);
                            downloaded = true;

                            if (frameLoader != null) {
                                stopVideo();
                            }
                        }
                    }
                }

                @Override
                public void onProgress(long finished) {
                    // The raw finished count goes onto a 200-step ring, the same scale the
                    // decoder's onProgress uses after a download, where decoding fills the part
                    // from 100 to 200.
                    if (msg.uuid.equals(message.uuid)) {
                        progressBar.setMax(200);
                        progressBar.setProgress((int)finished);
                    }
                }

                @Override
                public boolean onFailure(int error) {
                    // The toast shows only for the current message and only when the local file
                    // is missing. The callback returns true in every case.
                    if (msg.uuid.equals(message.uuid) && !msg.getVideoInfo().getFile().exists()) {
                        Toast.makeText(getContext(), getContext().getString(R.string.cannot_download_video_file), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        } else {
            // When the file is already local, the loader is only re-prepared; the progress display
            // is left as it is.
            stopVideo();
        }
    }

    private void pausePlayer() {
        if (usePlayer && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    private void startPlayer() {
        if (usePlayer && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            progressContainer.setVisibility(INVISIBLE);
        }
    }

    /**
     * Used only on the usePlayer path. After stopping playback, a background task resets the
     * player, mutes it, opens the file found by md5, attaches the current surface and prepares it
     * to loop; onPrepared then starts it. An IOException is only printed.
     */
    private void prepareAudio() {
        if (usePlayer) {
            pausePlayer();

            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    // reset media player
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setVolume(0, 0);
                    try {
                        File video = AppStorage.getInstance().getVideoFile(message.getVideoInfo().md5);
                        FileInputStream fis = new FileInputStream(video);
                        mediaPlayer.setDataSource(fis.getFD());
                        mediaPlayer.setSurface(surface);
                        mediaPlayer.setLooping(true);
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        }
    }

    public Message2 getMessage() {
        return message;
    }
    /**
     * Messages with the same sendTime count as already bound, and the early return skips all
     * rebinding. The finally block still runs on that return, so a ready loader is re-prepared
     * even then.
     */
    public void setMessage(Message2 message, boolean forceShowImages) {
        try {
            if (this.message != null && this.message.sendTime == message.sendTime) {
                return;
            }
            // Per-binding flags are cleared so a finished download or a pending autoplay from the
            // previous message does not carry over.
            downloaded = false;
            autoPlay = false;
            this.message = message;


            if (this.message.outgoing) {
                if (!maskTag.equals("video_mask_sender")) {
                    maskView.setBackgroundResource(R.drawable.video_mask_sender);
                    maskTag = "video_mask_sender";
                }
            } else {
                if (!maskTag.equals("video_mask_receiver")) {
                    maskView.setBackgroundResource(R.drawable.video_mask_receiver);
                    maskTag = "video_mask_receiver";
                }
            }

            pausePlayer();

            imageView.setMessageImage(message, -1, forceShowImages);
            // The texture is hidden, and the thumbnail is scaled onto its canvas, or the canvas is
            // cleared when there is no bitmap, so the previous message's frame is not shown.
            // lockCanvas returns null while no surface exists, in which case nothing is drawn.
            textureView.setVisibility(INVISIBLE);

            {
                Bitmap bitmap = imageView.getImageBitmap();
                if (bitmap != null) {
                    Canvas canvas = textureView.lockCanvas();
                    if (canvas != null) {
                        canvas.drawBitmap(
                                bitmap,
                                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                                new Rect(0, 0, textureView.getWidth(), textureView.getHeight()),
                                null);
                        textureView.unlockCanvasAndPost(canvas);
                    }
                } else {
                    Paint paint = new Paint();
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

                    Canvas canvas = textureView.lockCanvas();
                    if (canvas != null) {
                        canvas.drawPaint(paint);
                        textureView.unlockCanvasAndPost(canvas);
                    }
                }
            }
            if (!usePlayer && frameLoader == null) {
                frameLoader = new VideoFrameLoader(getContext());
            }
            // prepare audio data if exists
            if (message.getVideoInfo().getFile().exists()) {
                if (usePlayer) {
                    if (textureView.getVisibility() != VISIBLE) {
                        textureView.setVisibility(VISIBLE);
                    }
                    if (surface != null) {
                        prepareAudio();
                    }
                } else {
                    setupPlayer(message);
                }
            } else {
                if (usePlayer) {
                    progressContainer.setVisibility(VISIBLE);
                } else {
                    setupPlayer(message);
                }
                progressBar.setMax(100);
                progressBar.setProgress(0);
            }
        } finally {
            // The loader is re-prepared only when it reports ready; this also runs after the early
            // return above.
            if (!usePlayer) {
                if (frameLoader != null && frameLoader.isReady()) {
                    stopVideo();
                }
            }
        }
    }

    /**
     * The texture view, thumbnail view, video path, thumbnail path and a Videos folder under the
     * app cache directory are passed to load, and then playerListener is installed. The ring is
     * visible only while the loader is not ready. frameLoader must already exist, which setMessage
     * ensures.
     */
    public void setupPlayer(Message2 message) {
        frameLoader.load(textureView, imageView, message.getVideoInfo().getFile().getAbsolutePath(),
                message.getVideoInfo().getThumbFile().getAbsolutePath(),
                AppStorage.getInstance().context.getCacheDir().getPath() + "/Videos");
        frameLoader.listener = this.playerListener;
        progressContainer.setVisibility(frameLoader.isReady() ? INVISIBLE : VISIBLE);
    }

    /**
     * Re-preparing the loader is the only stop step on the frame-loader path; it does nothing
     * while no loader exists.
     */
    private void stopVideo() {
        if (frameLoader != null) {
            frameLoader.prepare();
        }
    }

    /**
     * Scales the thumbnail bitmap to the texture size, or clears the texture with a CLEAR transfer
     * mode when there is no bitmap. Nothing happens when lockCanvas returns null.
     */
    private void drawPlaceholder() {
        Bitmap bitmap = imageView.getImageBitmap();
        if (bitmap != null) {
            Canvas canvas = textureView.lockCanvas();
            if (canvas != null) {
                canvas.drawBitmap(
                        bitmap,
                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                        new Rect(0, 0, textureView.getWidth(), textureView.getHeight()),
                        null);
                textureView.unlockCanvasAndPost(canvas);
            }
        } else {
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

            Canvas canvas = textureView.lockCanvas();
            if (canvas != null) {
                canvas.drawPaint(paint);
                textureView.unlockCanvasAndPost(canvas);
            }
        }
    }

    public VideoEventListener getOnVideoEvent() {
        return videoEventListener;
    }

    public void setOnVideoEvent(VideoEventListener onVideoEvent) {
        this.videoEventListener = onVideoEvent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    /**
     * Completes prepareAudio: playback starts and the ring hides once the player is prepared, but
     * only on the usePlayer path.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (usePlayer && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            progressContainer.setVisibility(INVISIBLE);
        }
    }

    /**
     * On the usePlayer path, the SurfaceTexture is wrapped in a Surface, and audio is prepared at
     * once if a message is already bound; otherwise setMessage prepares it later.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger2.d();
        surfaceReady = true;
        if (usePlayer) {
            this.surface = new Surface(surface);
            if (this.message != null) {
                prepareAudio();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger2.d();
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself. The player surface is
     * dropped so prepareAudio is not used with a dead surface.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger2.d();
        surfaceReady = false;
        frameUpdated = false;
        if (usePlayer) {
            pausePlayer();
            this.surface = null;
        }
        return true;
    }

    /**
     * Records that a frame reached the texture; isEnabled and surface destruction clear the flag.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        frameUpdated = true;
    }
}
