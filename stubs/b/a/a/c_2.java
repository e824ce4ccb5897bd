/*
 * Replacement for b.a.a.c_2, a name-obfuscated WebSocket client library used only by
 * WebRTCWebSocketClientSignallingChannel: the connection's event interface. The replacement
 * (package b.a.a) hands on to the served Java-WebSocket library.
 */
package b.a.a;

public interface c_2 {
    /** Events of a connection (d), delivered on the main thread. */
    interface a_2 {
        /** Why a connection closed. */
        enum a_3 { NORMAL, CANNOT_CONNECT, CONNECTION_LOST, PROTOCOL_ERROR }

        /** Closed, or could not connect. */
        void a(a_3 code, String reason);

        /** A text message arrived. */
        void a(String message);

        /** Opened. */
        void a();

        /** Not raised by this replacement. */
        void b();

        /** Not raised by this replacement. */
        void c();
    }
}
