package com.beltatra.webrtckit;

/**
 * Where WebRTCAudioManager routes the sound.
 */
public enum WebRTCAudioDevice {
    SPEAKER_PHONE,
    EARPIECE
}
