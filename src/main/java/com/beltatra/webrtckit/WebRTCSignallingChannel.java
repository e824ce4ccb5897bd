/*
 * Contract for a signalling transport. A client registers in a room with a client id and an
 * OnSignallingChannelEvents listener, then exchanges signalling or custom messages with other
 * clients, either by broadcast or by id, and can drop a client or hang up. The listener receives
 * the client list on registration, peer joins, hangups and disconnects, incoming messages with the
 * sender's id, and each state change.
 */
package com.beltatra.webrtckit;

import java.util.ArrayList;

public interface WebRTCSignallingChannel {

    public static enum  WebRTCSignallingChannelState {
        CLOSED,
        OPENING,
        OPENED,
        REGISTERED,
        ERROR
    }


    public interface  OnSignallingChannelEvents {
        void onRegister(ArrayList<String> clients);
        void onClientJoin(String id);
        void onClientHangup(String id);
        void onClientDisconnect(String id);
        void onDrop();
        void onReceiveSignallingMessage(WebRTCSignallingMessage message, String fromClientId);
        void onReceiveCustomMessage(String message, String fromClientId);
        void onChangeSignallingChannelState(WebRTCSignallingChannelState state);
    }

    String getClientId();
    WebRTCRoomInformation getRoomInfo();
    WebRTCSignallingChannelState getSignallingChannelState();
    void register(final WebRTCRoomInformation roomInfo, final String clientId,
                  final WebRTCSignallingChannel.OnSignallingChannelEvents events);
    void drop(String toClientId);
    void hangup();
    void broadcastSignallingMessage(WebRTCSignallingMessage message);
    void sendSignallingMessage(WebRTCSignallingMessage message, String toClientId);
    void sendCustomMessage(String message, String toClientId);
    void check(final WebRTCRoomInformation roomInfo, final Object object,
               final WebRTCOnSignallingChannelCheckEvents events);

}
