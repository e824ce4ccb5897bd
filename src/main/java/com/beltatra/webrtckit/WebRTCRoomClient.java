/*
 * Room operations: create a room, join one from a description string, leave it, and reach its
 * signalling channel.
 */
package com.beltatra.webrtckit;

public interface WebRTCRoomClient {

    void createRoom(WebRTCCreateRoomResult result);
    void joinRoom(String discription, WebRTCJoinRoomResult result);
    void leaveRoom();
    WebRTCSignallingChannel getSignallingChannel();
}
