/*
 * Plain stand-in for org.webrtc.AudioTrack (the WebRTC Android API): the native media engine
 * (libjingle_peerconnection_so) cannot load on the JVM. Called members only; no audio is captured or played.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
