/*
 * Replacement for b.a.a.e, a name-obfuscated WebSocket client library used only by
 * WebRTCWebSocketClientSignallingChannel: the exception a connect attempt throws.
 */
package b.a.a;

public class e extends Exception {
    public e(String message) {
        super(message);
    }
}
