/*
 * Plays one voice file at a time through a single shared instance and reports each end of playback
 * with a voicePlayStopped broadcast carrying the file path, the target passed to play and whether
 * it completed. Starting a new file while one plays first finishes the current controller, then
 * starts the new one from that completion callback. While playing, the stream volume is raised to
 * three quarters of its maximum and a proximity screen-off wake lock is held; onFinished releases
 * the lock and clears the playback state before broadcasting.
 */
package com.beltatra.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;

import com.beltatra.audio.AudioPlayer;
import com.beltatra.audio.PlayerController;
import com.beltatra.model.BroadcastActions;

import java.io.File;

/**
 * For play one voice a time
 */
public final class VoicePlayer implements AudioPlayer.PlaybackListener {
    private static VoicePlayer instance = new VoicePlayer();

    public PlayerController player;
    /**
     * Context used by raiseVolume, acquireWakeLock and onFinished rather than the one passed to
     * play; it has to be set before play starts a voice.
     */
    public Context context;
    public String currentTarget;
    public int streamType;
    /**
     * Volume before the first raise; only recorded while still -1, so it keeps the first value
     * saved.
     */
    private int savedVolume = -1;
    private PowerManager.WakeLock wakeLock = null;

    private VoicePlayer() {
    }

    public static VoicePlayer getInstance() {
        return instance;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private String getCurrentTarget() {
        return currentTarget;
    }

    /**
     * Playback state is the presence of a controller; onFinished clears it.
     */
    public boolean isPlaying() {
        return player != null;
    }

    // Stop playing
    public void stop() {
        // Passes the controller a listener that forwards to onFinished, the same path play uses to
        // end a current voice before starting another.
        if (player != null) {
            player.play(new AudioPlayer.PlaybackListener() {
                @Override
                public void onFinished(boolean success) {
                    VoicePlayer.this.onFinished(success);
                }
            });
        }
    }

    // Stop the underlying player directly
    private void stopPlayback() {
        if (player != null) {
            if (player.player != null) {
                player.player.stop();
            }
        }
    }

    // Raise the stream volume to at least 75% of its maximum
    public void raiseVolume() {
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(streamType);
        int maxVolume = audioManager.getStreamMaxVolume(streamType);
        // Example: with a maximum of 15 the threshold is 11.25, so a volume of 10 is saved once
        // and raised to (int) 11.25 = 11; a volume of 12 is left alone.
        if (volume < maxVolume * 0.75) {
            if (savedVolume < 0) {
                savedVolume = volume;
            }
            audioManager.setStreamVolume(streamType, (int) (maxVolume * 0.75), 0);
        }
    }

    private static void emptyHook() {
    }

    /**
     * Switches stream only when it differs: points the activity's volume keys at it, raises its
     * volume and moves a live controller and its player onto it.
     */
    private void applyStreamType(Context context, int newStreamType) {
        if (streamType != newStreamType) {
            streamType = newStreamType;

            if (context instanceof Activity)
                ((Activity) context).setVolumeControlStream(streamType);
            
            raiseVolume();

            if (this.player != null) {
                PlayerController controller = player;
                int type = streamType;
                if (controller.streamType != type) {
                    controller.streamType = type;
                    if (controller.player != null) {
                        controller.player.setStreamType(type);
                    }
                }
            }
        }
    }

    public void play(final Context context, final String target, final File file, int streamType) {
        this.streamType = streamType;
        
        if (context instanceof Activity)
            ((Activity) context).setVolumeControlStream(this.streamType);

        // A missing file starts nothing, though the stream type and volume control were already
        // changed above.
        if (file.exists()) {
            if (player != null) {
                player.play(new AudioPlayer.PlaybackListener() {
                    @Override
                    public void onFinished(boolean success) {
                        VoicePlayer.this.onFinished(success);
                        currentTarget = target;
                        player = new PlayerController(file.getAbsolutePath(), VoicePlayer.this.streamType);
                        player.setListener(VoicePlayer.this);
                        raiseVolume();
                        player.start();
                        acquireWakeLock();
                    }
                });
            } else {
                currentTarget = target;
                player = new PlayerController(file.getAbsolutePath(), this.streamType);
                player.setListener(VoicePlayer.this);
                raiseVolume();
                player.start();
                acquireWakeLock();
            }
        }
    }

    @Override
    public void onFinished(boolean success) {
        releaseWakeLock();

        // The end sound plays only for a completed playback.
        if (success) {
            MessageSoundPlayer.getInstance().play(context, MessageSoundPlayer.SoundType.VOICE_PLAY_END);
        }

        if (player != null) {
            final Intent intent = new Intent(BroadcastActions.voicePlayStopped());
            final Bundle bundle = new Bundle();
            bundle.putString(BroadcastActions.voicePlayFileName(), player.path);
            bundle.putString(BroadcastActions.voicePlayUuid(), currentTarget);
            bundle.putBoolean(BroadcastActions.voicePlayComplete(), success);
            intent.putExtras(bundle);

            // State is cleared before sending, so receivers see isPlaying() return false.
            currentTarget = null;
            player = null;

            context.sendBroadcast(intent);
        }
    }

    private void acquireWakeLock() {
        // The null check keeps a second start from taking another lock while one is held.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm
                    .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "VoicePlay");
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
}
