/*
 * Routes audio to the loudspeaker and restores it afterwards. enableSpeakerphone puts the audio
 * manager in in-call mode, turns the speaker on, raises the notification stream to its maximum and
 * returns the earlier notification volume. disableSpeakerphone takes that value as oldVolume and
 * restores it when it turns the speaker off, so the returned volume has to be passed from one call
 * to the other.
 */
package com.beltatra.helper;

import android.media.AudioManager;

public final class SpeakerHelper {
    /**
     * 设置AudioManager使用扬声器.
     *
     * @return 老的音量
     */
    private static int enableSpeakerphone(AudioManager audioManager) {
        int oldVolume = 0;
        try {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            // The volume is read before anything changes, so the caller can restore it later.
            oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            // If the speaker is already on, neither the speaker state nor the volume is changed,
            // but the current volume is still returned.
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure 0 is returned; passing that to disableSpeakerphone sets the notification
            // volume to 0.
            oldVolume = 0;
        }

        return oldVolume;
    }

    /**
     * 关闭AudioManager的扬声器.
     */
    private static void disableSpeakerphone(AudioManager audioManager, int oldVolume) {
        try {
            if (audioManager != null) {
                // Acts only while the speaker is on, so a second call does nothing and cannot
                // restore the volume twice.
                if (audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, oldVolume,
                            AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
