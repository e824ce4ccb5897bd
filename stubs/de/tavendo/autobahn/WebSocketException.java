/*
 * Stand-in for WebSocketException of the Autobahn Android WebSocket client (de.tavendo.autobahn),
 * which no registry here serves, used only by WebRTCWebSocketClientSignallingChannel: the
 * exception a connect attempt throws.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }
}
