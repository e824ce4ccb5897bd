package com.beltatra.webrtckit;

/**
 * Result of WebRTCRoomClient.joinRoom: the room, or null with an error message.
 */
public interface WebRTCJoinRoomResult {
    void onJoinRoom(WebRTCRoomInformation roomInfo, String errorMessage);
}
