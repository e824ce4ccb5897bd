/*
 * Plain stand-in for org.webrtc.VideoRenderer (the WebRTC Android API): the native media engine
 * (libjingle_peerconnection_so) cannot load on the JVM. Called members only; no frame is ever delivered.
 */
package org.webrtc;

public class VideoRenderer {
    public static interface Callbacks {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void dispose() {
    }
}
