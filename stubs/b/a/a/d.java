/*
 * Replacement for b.a.a.d, a name-obfuscated WebSocket client library used only by
 * WebRTCWebSocketClientSignallingChannel: a WebSocket connection. It hands on to the served
 * Java-WebSocket client and posts the events to the observer (d_3) on the main thread.
 */
package b.a.a;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.lang.ref.WeakReference;
import java.net.URI;

public class d {
    /** Sends the messages given to a(Object) on the open connection. */
    public final class Writer {
        public void a(Object message) {
            WebSocketClient c = client;
            if (c != null && c.isOpen() && message instanceof g.n) c.send(((g.n) message).a);
        }
    }

    public final Writer a = new Writer();
    /** Server URI, ws or wss. */
    public URI b_4;
    /** Subprotocols; none are asked for. */
    public String[] c;
    public WeakReference<c_2.a_2> d_3;
    public h e;

    private volatile WebSocketClient client;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Whether the connection is open. */
    public boolean a() {
        WebSocketClient c = client;
        return c != null && c.isOpen();
    }

    /** Closes the connection; the observer hears nothing more from it. */
    public void b() {
        WebSocketClient c = client;
        client = null;
        if (c != null) c.close();
    }

    /** Connects to b_4 in the background; the observer hears a() once open. */
    public void d() throws e {
        if (b_4 == null) throw new e("no URI");
        final WeakReference<c_2.a_2> observer = d_3;
        client = new WebSocketClient(b_4) {
            private boolean opened;

            @Override
            public void onOpen(ServerHandshake handshake) {
                opened = true;
                post(this, new Event() {
                    void raise(c_2.a_2 o) {
                        o.a();
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                post(this, new Event() {
                    void raise(c_2.a_2 o) {
                        o.a(message);
                    }
                });
            }

            @Override
            public void onClose(int code, final String reason, boolean remote) {
                final c_2.a_2.a_3 why = !opened ? c_2.a_2.a_3.CANNOT_CONNECT
                        : code == CloseFrame.NORMAL ? c_2.a_2.a_3.NORMAL
                        : code == CloseFrame.PROTOCOL_ERROR ? c_2.a_2.a_3.PROTOCOL_ERROR
                        : c_2.a_2.a_3.CONNECTION_LOST;
                post(this, new Event() {
                    void raise(c_2.a_2 o) {
                        o.a(why, reason);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
            }

            private void post(final WebSocketClient source, final Event event) {
                handler.post(new Runnable() {
                    public void run() {
                        c_2.a_2 o = observer != null ? observer.get() : null;
                        if (o != null && client == source) event.raise(o);
                    }
                });
            }
        };
        client.connect();
    }

    private abstract static class Event {
        abstract void raise(c_2.a_2 observer);
    }
}
