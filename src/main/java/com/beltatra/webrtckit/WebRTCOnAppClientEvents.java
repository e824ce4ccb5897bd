package com.beltatra.webrtckit;

import org.webrtc.PeerConnection;
import org.webrtc.VideoTrack;

/**
 * Events of a WebRTCAppClient, delivered on the UI thread.
 */
public interface WebRTCOnAppClientEvents {
    void onError(String error);
    void onAccept();
    void onDrop();
    void onInviteSomebody(String targetId, WebRTCRoomInformation roomInformation);
    void onChangeIceConnectionState(PeerConnection.IceConnectionState state);
    void onChangeAppClientState(WebRTCAppClientState state);
    void onReceiveLocalVideoTrack(VideoTrack track);
    void onReceiveRemoteVideoTrack(VideoTrack track);
    void onRemoveLocalVideoTrack(VideoTrack track);
    void onRemoveRemoteVideoTrack(VideoTrack track);
}
