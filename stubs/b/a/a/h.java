/*
 * Replacement for b.a.a.h, a name-obfuscated WebSocket client library used only by
 * WebRTCWebSocketClientSignallingChannel: connection options. The caller sets none, so it holds
 * none; Java-WebSocket's defaults apply.
 */
package b.a.a;

public class h {
    public h() {
    }

    public h(h other) {
    }
}
