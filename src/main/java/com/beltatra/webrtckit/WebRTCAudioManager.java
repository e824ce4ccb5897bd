package com.beltatra.webrtckit;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Audio routing for calls and voice recording: init saves the current audio state, sets the mode,
 * takes audio focus and routes to the given device; close gives focus back and restores the saved
 * state. onStateChange runs after each change of device, on handler when one is given.
 */
public class WebRTCAudioManager {
    private final Context context;
    private final AudioManager audioManager;
    private final Runnable onStateChange;
    private final Handler handler;
    private boolean initialized = false;
    private boolean restoreOnClose;
    private int savedAudioMode;
    private boolean savedSpeakerphoneOn;
    private boolean savedMicrophoneMute;
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    private WebRTCAudioManager(Context context, Runnable onStateChange, Handler handler) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.onStateChange = onStateChange;
        this.handler = handler;
    }

    public static WebRTCAudioManager create(Context context, Runnable onStateChange, Handler handler) {
        return new WebRTCAudioManager(context, onStateChange, handler);
    }

    /**
     * @param autoSelectDevice unused: every caller picks the device itself
     * @param audioMode an AudioManager MODE_* value
     * @param focusStreamType the stream audio focus is asked for
     * @param focusDurationHint an AUDIOFOCUS_GAIN* value; 0 asks for no focus
     * @param volumeStreamType the stream the volume keys control, when context is an Activity
     */
    public void init(boolean autoSelectDevice, WebRTCAudioDevice defaultDevice, int audioMode,
                     int focusStreamType, int focusDurationHint, int volumeStreamType, boolean restoreOnClose) {
        if (initialized) {
            return;
        }
        this.restoreOnClose = restoreOnClose;
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();
        if (focusDurationHint != 0) {
            audioManager.requestAudioFocus(focusListener, focusStreamType, focusDurationHint);
        }
        audioManager.setMode(audioMode);
        audioManager.setMicrophoneMute(false);
        if (context instanceof Activity) {
            ((Activity) context).setVolumeControlStream(volumeStreamType);
        }
        initialized = true;
        setAudioDevice(defaultDevice);
    }

    public void setAudioDevice(WebRTCAudioDevice device) {
        audioManager.setSpeakerphoneOn(device == WebRTCAudioDevice.SPEAKER_PHONE);
        if (onStateChange != null) {
            if (handler != null) handler.post(onStateChange);
            else onStateChange.run();
        }
    }

    public int getRingerMode() {
        return audioManager.getRingerMode();
    }

    public void close() {
        if (!initialized) {
            return;
        }
        if (restoreOnClose) {
            audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
            audioManager.setMicrophoneMute(savedMicrophoneMute);
            audioManager.setMode(savedAudioMode);
        }
        audioManager.abandonAudioFocus(focusListener);
        initialized = false;
    }
}
