/*
 * Stand-in for WebSocket of the Autobahn Android WebSocket client (de.tavendo.autobahn), which no
 * registry here serves, used only by WebRTCWebSocketClientSignallingChannel: the connection's
 * event interface. The stand-in hands on to the served Java-WebSocket library.
 */
package de.tavendo.autobahn;

public interface WebSocket {
    /** Events of a connection (WebSocketConnection), delivered on the main thread. */
    interface WebSocketConnectionObserver {
        /** Why a connection closed. */
        enum WebSocketCloseNotification { NORMAL, CANNOT_CONNECT, CONNECTION_LOST, PROTOCOL_ERROR }

        /** Closed, or could not connect. */
        void onClose(WebSocketCloseNotification code, String reason);

        /** A text message arrived. */
        void onTextMessage(String payload);

        /** Opened. */
        void onOpen();

        /** Not raised by this stand-in. */
        void onRawTextMessage(byte[] payload);

        /** Not raised by this stand-in. */
        void onBinaryMessage(byte[] payload);
    }
}
