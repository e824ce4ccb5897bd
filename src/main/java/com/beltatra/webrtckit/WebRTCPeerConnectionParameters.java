package com.beltatra.webrtckit;

/**
 * Media settings of a call; zero width, height or bitrate means the default.
 */
public class WebRTCPeerConnectionParameters {
    public final boolean videoCallEnabled;
    public final int videoWidth;
    public final int videoHeight;
    public final int videoFps;
    public final int videoStartBitrate;
    public final String videoCodec;
    public final boolean videoCodecHwAcceleration;
    public final int audioStartBitrate;
    public final String audioCodec;
    public final boolean noAudioProcessing;

    public WebRTCPeerConnectionParameters(boolean videoCallEnabled, int videoWidth, int videoHeight,
            int videoFps, int videoStartBitrate, String videoCodec, boolean videoCodecHwAcceleration,
            int audioStartBitrate, String audioCodec, boolean noAudioProcessing) {
        this.videoCallEnabled = videoCallEnabled;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.videoStartBitrate = videoStartBitrate;
        this.videoCodec = videoCodec;
        this.videoCodecHwAcceleration = videoCodecHwAcceleration;
        this.audioStartBitrate = audioStartBitrate;
        this.audioCodec = audioCodec;
        this.noAudioProcessing = noAudioProcessing;
    }
}
