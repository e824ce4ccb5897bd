/*
 * Plain stand-in for org.webrtc.VideoRendererGui (the WebRTC Android API): the native media engine
 * (libjingle_peerconnection_so) cannot load on the JVM. Called members only; no GL drawing; setView runs its callback at once on the view, since there
 * is no EGL context to wait for.
 */
package org.webrtc;

import android.opengl.GLSurfaceView;

public class VideoRendererGui {
    private static final class Renderer implements VideoRenderer.Callbacks {
        RendererCommon.RendererEvents events;
    }

    public static synchronized void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
        if (eglContextReadyCallback != null) surface.post(eglContextReadyCallback);
    }

    public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
            RendererCommon.ScalingType scalingType, boolean mirror) {
        return new Renderer();
    }

    public static synchronized void setRendererEvents(VideoRenderer.Callbacks renderer,
            RendererCommon.RendererEvents rendererEvents) {
        if (renderer instanceof Renderer) ((Renderer) renderer).events = rendererEvents;
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width,
            int height, RendererCommon.ScalingType scalingType, boolean mirror) {
    }
}
