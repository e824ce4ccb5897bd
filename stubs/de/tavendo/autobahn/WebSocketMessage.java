/*
 * Stand-in for WebSocketMessage of the Autobahn Android WebSocket client (de.tavendo.autobahn),
 * which no registry here serves, used only by WebRTCWebSocketClientSignallingChannel: the messages
 * a connection's writer sends.
 */
package de.tavendo.autobahn;

public class WebSocketMessage {
    /** A text message. */
    public static class TextMessage {
        public final String mPayload;

        public TextMessage(String text) {
            this.mPayload = text;
        }
    }
}
