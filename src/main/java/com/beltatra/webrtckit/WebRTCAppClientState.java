package com.beltatra.webrtckit;

/**
 * Session state of a WebRTCAppClient.
 */
public enum WebRTCAppClientState {
    DISCONNECTED,
    REGISTERING,
    REGISTERED,
    CALLING,
    CONNECTED
}
