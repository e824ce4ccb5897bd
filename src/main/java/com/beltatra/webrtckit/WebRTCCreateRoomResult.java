package com.beltatra.webrtckit;

/**
 * Result of WebRTCRoomClient.createRoom: the room, or null with an error message.
 */
public interface WebRTCCreateRoomResult {
    void onCreateRoom(WebRTCRoomInformation roomInfo, String errorMessage);
}
