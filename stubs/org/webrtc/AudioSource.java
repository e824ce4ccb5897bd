/*
 * Plain stand-in for org.webrtc.AudioSource (the WebRTC Android API): the native media engine
 * (libjingle_peerconnection_so) cannot load on the JVM. Called members only; no microphone is opened.
 */
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
