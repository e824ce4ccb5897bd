/*
 * Plain stand-in for org.webrtc.DataChannel (the WebRTC Android API): the native media engine
 * (libjingle_peerconnection_so) cannot load on the JVM. Called members only; no data channel is ever opened.
 */
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
