/*
 * Plain stand-in for org.webrtc.VideoCapturerAndroid (the WebRTC Android API): the native media engine
 * (libjingle_peerconnection_so) cannot load on the JVM. Called members only; no camera is opened; the capturer only keeps its device name.
 */
package org.webrtc;

public class VideoCapturerAndroid {
    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private final String deviceName;

    private VideoCapturerAndroid(String deviceName) {
        this.deviceName = deviceName;
    }

    /** Returns null, as the real capturer does, when the device name is unknown. */
    public static VideoCapturerAndroid create(String deviceName) {
        return deviceName == null ? null : new VideoCapturerAndroid(deviceName);
    }

    public void switchCamera(CameraSwitchHandler handler) {
        if (handler != null) handler.onCameraSwitchError("no camera engine");
    }
}
