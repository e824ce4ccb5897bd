/*
 * Plain stand-in for org.webrtc.VideoSource (the WebRTC Android API): the native media engine
 * (libjingle_peerconnection_so) cannot load on the JVM. Called members only; no camera is opened.
 */
package org.webrtc;

public class VideoSource {
    VideoSource() {
    }

    public void stop() {
    }

    public void restart() {
    }
}
