package com.beltatra.webrtckit;

/**
 * Result of WebRTCSignallingChannel.check: the object passed to check, and the server's answer
 * ("false" means the room is gone).
 */
public interface WebRTCOnSignallingChannelCheckEvents {
    void onCheck(Object object, String result);
}
