/*
 * Plain stand-in for org.webrtc.MediaCodecVideoEncoder (the WebRTC Android API): the native media engine
 * (libjingle_peerconnection_so) cannot load on the JVM. Called members only; no hardware encoder is reported.
 */
package org.webrtc;

public class MediaCodecVideoEncoder {
    public static boolean isVp8HwSupported() {
        return false;
    }
}
