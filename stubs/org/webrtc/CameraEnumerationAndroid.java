/*
 * Plain stand-in for org.webrtc.CameraEnumerationAndroid (the WebRTC Android API): the native media engine
 * (libjingle_peerconnection_so) cannot load on the JVM. Called members only; it counts the cameras android.hardware.Camera reports.
 */
package org.webrtc;

import android.hardware.Camera;

public class CameraEnumerationAndroid {
    public static int getDeviceCount() {
        return Camera.getNumberOfCameras();
    }

    public static String getDeviceName(int index) {
        if (index < 0 || index >= getDeviceCount()) return null;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }

    public static String getNameOfFrontFacingDevice() {
        for (int i = 0; i < getDeviceCount(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return getDeviceName(i);
        }
        return null;
    }
}
