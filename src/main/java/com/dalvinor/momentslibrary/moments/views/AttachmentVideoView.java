/*
 * Shows one video attachment as a tile. The cover image loads through ImageLoader, and a
 * VideoFrameLoader is given the local file paths so it can render frames into the TextureView. A
 * tap opens VideoPlayerActivity when the loader reports ready; otherwise downloadAndPlay sets
 * playWhenReady and either prepares the local file or joins or starts a shared AppContextHolder
 * download. When the download finishes, the view prepares the loader again and sets
 * downloadComplete, which makes decode progress fill the upper half of downloadProgressBar. The
 * playerListener callbacks toggle frameLayout and launch the player if playWhenReady is still set.
 * surfaceReady and frameReady follow the TextureView's surface callbacks.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.MomentsApi;
import com.dalvinor.momentslibrary.moments.model.VideoAttachment;
import com.dalvinor.momentslibrary.utils.AppContextHolder;
import com.dalvinor.momentslibrary.utils.ContextHolder;
import com.dalvinor.momentslibrary.utils.DensityUtils;
import com.dalvinor.momentslibrary.utils.ImageLoader;
import com.dalvinor.momentslibrary.utils.Logger2;
import com.dalvinor.momentslibrary.utils.Md5Util;
import com.dalvinor.momentslibrary.utils.views.RoundProgressBar;
import com.dalvinor.momentslibrary.video.FrameProcessor;
import com.dalvinor.momentslibrary.video.VideoFrameLoader;
import com.dalvinor.momentslibrary.video.VideoPlayerActivity;

public class AttachmentVideoView extends RelativeLayout implements TextureView.SurfaceTextureListener {

    /**
     * playWhenReady is set by a tap and cleared by the listener's onPause and onResume.
     * downloadComplete changes how onProgress scales the bar.
     */
    boolean playWhenReady = false, downloadComplete;

    VideoAttachment video;
    VideoFrameLoader videoPlayer;
    private TextureView textureView;
    private ImageView coverImageView;
    private RoundProgressBar borderProgressBar, downloadProgressBar;

    private String currentUrl;

    private ListItemEvent listItemEvent;

    public String getCurrentUrl() {
        if (currentUrl == null) {
            currentUrl = "";
        }
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public AttachmentVideoView(final Context context) {
        super(context);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.view_moments_attachment_video, this, true);

        coverImageView = (ImageView) findViewById(R.id.image_view_video);
        textureView = (TextureView) findViewById(R.id.texture_view_video);
        textureView.setSurfaceTextureListener(this);

        borderProgressBar = (RoundProgressBar) findViewById(R.id.progress_border);
        downloadProgressBar = (RoundProgressBar) findViewById(R.id.progress_downloading);
        borderProgressBar.setTextIsDisplayable(false);
        downloadProgressBar.setTextIsDisplayable(false);
        borderProgressBar.setCircleColor(Color.WHITE);
        downloadProgressBar.setCircleProgressColor(Color.WHITE);
        downloadProgressBar.setCircleColor(Color.TRANSPARENT);
        borderProgressBar.setProgress(0);
        borderProgressBar.setMax(100);
        borderProgressBar.setRoundWidth(DensityUtils.dipToPx(getContext(), 1));
        downloadProgressBar.setProgress(0);
        downloadProgressBar.setRoundWidth(DensityUtils.dipToPx(getContext(), 3));

        frameLayout = (FrameLayout) findViewById(R.id.frameLayout);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    VideoPlayerActivity.startVideo(getContext(), video.getLocalFile().getAbsolutePath());
                } else {
                    downloadAndPlay();
                }
            }
        });
    }

    /**
     * frameLayout is shown while the loader is not ready or a download is running, and hidden once
     * the loader is ready.
     */
    FrameLayout frameLayout;

    /**
     * Acts only when a different attachment object is given, so binding the same object again
     * keeps the current state. The cover loads only when the image name is non-empty and its URL
     * differs from the one already shown.
     */
    public void setVideo(VideoAttachment video) {
        if (this.video != video) {
            this.video = video;

            if (video.getImage() != null && video.getImage().length() > 0) {
                String url = MomentsApi.getInstance().getImageUrl(video.getImage());
                if (!getCurrentUrl().equals(url)) {
                    setCurrentUrl(url);
                    ImageLoader.getInstance().setLoadMode(ImageLoader.LoadMode.NO_DOWNLOADED_DRAWABLE);
                    ImageLoader.getInstance().display(url, Md5Util.md5(video.getImage()), coverImageView, true);
                }
            } else {
                ImageLoader.getInstance().cancelLoad(this.coverImageView);
                coverImageView.setImageResource(android.R.color.transparent);
                setCurrentUrl("");
            }

            // The TextureView is hidden and painted with the cover, or cleared, so frames from the
            // previous attachment are not left visible.
            textureView.setVisibility(INVISIBLE);
            drawCover();

            if (videoPlayer == null) {
                videoPlayer = new VideoFrameLoader(getContext());
            }
            prepareVideo(video);
            // When there is no local file, the progress bar is reset to 0 of 100 before any
            // download starts.
            if (!video.getLocalFile().exists()) {
                downloadProgressBar.setMax(100);
                downloadProgressBar.setProgress(0);
            }

            if (isPlaying()) {
                play();
            }
        }
    }

    /**
     * Passes the local video path, the local cover path and the cache directory's "/Videos" folder
     * to the loader, then attaches playerListener and shows frameLayout unless the loader already
     * reports ready.
     */
    public final void prepareVideo(VideoAttachment video) {
        videoPlayer.load(textureView,
                this.coverImageView, video.getLocalFile().getAbsolutePath(),
                video.getLocalImage().getAbsolutePath(),
                ContextHolder.getInstance().context.getCacheDir().getPath() + "/Videos");
        videoPlayer.listener = this.playerListener;
        frameLayout.setVisibility(videoPlayer.isReady() ? INVISIBLE : VISIBLE);
    }

    final void play() {
        if (videoPlayer != null) {
            videoPlayer.prepare();
        }
    }

    private FrameProcessor playerListener = new FrameProcessor() {

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {

        }

        // After a download finishes, decode progress is shifted into the top half of a 200-step
        // bar. For example, percent 0.4 gives progress 40, shown as 140 of 200 (70%). Before a
        // download, the same 0.4 shows as 40 of 100.
        @Override
        public void onProgress(float percent) {
            int progress = (int) (100f * percent);
            getClass().getName();
            new StringBuilder("onDecoding percent = ").append(percent).append(", progress = ").append(progress);
            Logger2.shutdown();
            if (downloadComplete) {
                downloadProgressBar.setMax(200);
                downloadProgressBar.setProgress(progress + 100);
            } else {
                downloadProgressBar.setMax(100);
                downloadProgressBar.setProgress(progress);
            }
        }

        @Override
        public void onPause() {

            playWhenReady = false;
            play();
            downloadProgressBar.setMax(100);
            downloadProgressBar.setProgress(0);
            frameLayout.setVisibility(INVISIBLE);
        }

        @Override
        public void onResume() {
            downloadProgressBar.setMax(100);
            downloadProgressBar.setProgress(0);
            frameLayout.setVisibility(VISIBLE);
            if (playWhenReady) {
                VideoPlayerActivity.startVideo(getContext(), video.getLocalFile().getAbsolutePath());
            }
            playWhenReady = false;
        }

        @Override
        public Bitmap processBitmap(Bitmap bitmap) {
            return bitmap;
        }

        // True when no listener is set; otherwise the result of the listener's onItemLongClick().
        // A false result also clears frameReady.
        @Override
        public boolean isEnabled() {
            boolean enabled = true;
            if (listItemEvent != null) {
                enabled = listItemEvent.onItemLongClick();
            }
            if (!enabled) {
                if (frameReady) {
                    frameReady = false;
                }
            }
            return enabled;
        }
    };

    private boolean surfaceReady, frameReady;

    /**
     * When the cover is a BitmapDrawable, the bitmap is stretched to the TextureView's full
     * bounds. Otherwise the canvas is cleared to transparent with a CLEAR xfermode. lockCanvas
     * returns null when no surface is available, and then nothing is drawn.
     */
    private void drawCover() {
        Bitmap b = null;
        Drawable drawable = coverImageView.getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            b = ((BitmapDrawable) drawable).getBitmap();
        }
        if (b != null) {
            Rect destRect = new Rect(0, 0, textureView.getWidth(), textureView.getHeight());

            Rect srcRect = new Rect(0, 0, b.getWidth(), b.getHeight());
            Canvas c = textureView.lockCanvas();
            if (c != null) {
                c.drawBitmap(b, srcRect, destRect, null);
                textureView.unlockCanvasAndPost(c);
            }
        } else {
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            Canvas c = textureView.lockCanvas();
            if (c != null) {
                c.drawPaint(paint);
                textureView.unlockCanvasAndPost(c);
            }
        }
    }

    /**
     * Returns only whether the frame loader exists and reports ready; this is what the click
     * handler uses to choose between opening the player and downloading.
     */
    private boolean isPlaying() {
        return videoPlayer != null && videoPlayer.isReady();
    }

    /**
     * The attachment is copied into a final local at the time of the tap. Each download callback
     * then compares its file with the view's current video, so a view that has been rebound
     * ignores results for an older attachment.
     */
    private void downloadAndPlay() {
        playWhenReady = true;

        if (!video.getLocalFile().exists()) {
            frameLayout.setVisibility(VISIBLE);
            final VideoAttachment video = this.video;

            getClass().getName();
            new StringBuilder("download video file = ").append(video.file);
            Logger2.shutdown();
            AppContextHolder downloader = AppContextHolder.getInstance();
            String file = video.file;
            String cacheName = video.getCacheName();
            AppContextHolder.DownloadType type = AppContextHolder.DownloadType.VIDEO;
            AppContextHolder.DownloadListener listener = new AppContextHolder.DownloadListener() {

                @Override
                public String getUrl() {
                    downloadProgressBar.setMax(1);
                    downloadProgressBar.setProgress(0);
                    return MomentsApi.getInstance().getImageUrl(video.file);
                }

                @Override
                public void onComplete() {
                    if (video.file.equals(AttachmentVideoView.this.video.file)) {
                        if (video.getLocalFile().exists()) {
                            prepareVideo(video);
                            downloadProgressBar.setMax(100);
                            downloadProgressBar.setProgress(50);
                            downloadComplete = true;
                            if (videoPlayer != null) {
                                play();
                            }
                        }
                    }
                }

                @Override
                public boolean onFailed() {
                    if (video.file.equals(AttachmentVideoView.this.video.file)) {
                        if (!video.getLocalFile().exists()) {
                            Toast.makeText(getContext(), getContext().getString(R.string.cannot_download_video_file), Toast.LENGTH_SHORT).show();
                        }
                    }
                    return true;
                }

                @Override
                public void onProgress(long progress) {
                    if (video.file.equals(AttachmentVideoView.this.video.file)) {
                        downloadProgressBar.setMax(200);
                        downloadProgressBar.setProgress((int) progress);
                    }
                }

            };
            // When the cache already holds the file, onComplete runs at once on this thread and no
            // task is created.
            if (AppContextHolder.isDownloaded(cacheName, type)) {
                listener.onComplete();
            } else {
                // one running download per file, further listeners join it
                String key = file + cacheName;
                if (downloader.tasks.containsKey(key)) {
                    AppContextHolder.DownloadTask.getListeners(downloader.tasks.get(key)).add(listener);
                } else {
                    // The task is put into downloader.tasks before start(), so a tap that arrives
                    // after this point finds it and adds its listener instead of starting a second
                    // download.
                    AppContextHolder.DownloadTask task = new AppContextHolder.DownloadTask((byte) 0);
                    AppContextHolder.DownloadTask.setKey(task, key);
                    AppContextHolder.DownloadTask.setFile(task, file);
                    AppContextHolder.DownloadTask.setFileName(task, cacheName);
                    AppContextHolder.DownloadTask.setType(task, type);
                    AppContextHolder.DownloadTask.getListeners(task).add(listener);
                    downloader.tasks.put(key, task);
                    task.start();
                }
            }
        } else {
            play();
        }
    }

    public ListItemEvent getOnListItemEvent() {
        return listItemEvent;
    }

    public void setOnListItemEvent(ListItemEvent event) {

        this.listItemEvent = event;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        getClass().getName();
        Logger2.shutdown();
        surfaceReady = true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        getClass().getName();
        Logger2.shutdown();
    }

    /**
     * Clears both readiness flags. Returning true tells the TextureView to release the
     * SurfaceTexture itself, so nothing may draw into it afterwards.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        getClass().getName();
        Logger2.shutdown();
        surfaceReady = false;
        frameReady = false;
        return true;
    }

    /**
     * Called for each new frame drawn to the surface. isEnabled and onSurfaceTextureDestroyed
     * clear this flag again.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        frameReady = true;
    }
}
