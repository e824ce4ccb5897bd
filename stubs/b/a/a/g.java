/*
 * Replacement for b.a.a.g, a name-obfuscated WebSocket client library used only by
 * WebRTCWebSocketClientSignallingChannel: the messages a connection's writer sends.
 */
package b.a.a;

public class g {
    /** A text message. */
    public static class n {
        public final String a;

        public n(String text) {
            this.a = text;
        }
    }
}
