/*
 * Stand-in for WebSocketOptions of the Autobahn Android WebSocket client (de.tavendo.autobahn),
 * which no registry here serves, used only by WebRTCWebSocketClientSignallingChannel: connection
 * options. The caller sets none, so it holds none; Java-WebSocket's defaults apply.
 */
package de.tavendo.autobahn;

public class WebSocketOptions {
    public WebSocketOptions() {
    }

    public WebSocketOptions(WebSocketOptions other) {
    }
}
