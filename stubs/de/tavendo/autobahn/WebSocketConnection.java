/*
 * Stand-in for WebSocketConnection of the Autobahn Android WebSocket client (de.tavendo.autobahn),
 * which no registry here serves, used only by WebRTCWebSocketClientSignallingChannel: a WebSocket
 * connection. It hands on to the served Java-WebSocket client and posts the events to the observer
 * (mWebSocketConnectionObserver) on the main thread.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import de.tavendo.autobahn.WebSocket.WebSocketConnectionObserver;
import de.tavendo.autobahn.WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification;
import de.tavendo.autobahn.WebSocketMessage.TextMessage;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.lang.ref.WeakReference;
import java.net.URI;

public class WebSocketConnection {
    /** Sends the messages given to forward(Object) on the open connection. */
    public final class WebSocketWriter {
        public void forward(Object message) {
            WebSocketClient c = client;
            if (c != null && c.isOpen() && message instanceof TextMessage) c.send(((TextMessage) message).mPayload);
        }
    }

    public final WebSocketWriter mWebSocketWriter = new WebSocketWriter();
    /** Server URI, ws or wss. */
    public URI mWebSocketURI;
    /** Subprotocols; none are asked for. */
    public String[] mWebSocketSubprotocols;
    public WeakReference<WebSocketConnectionObserver> mWebSocketConnectionObserver;
    public WebSocketOptions mWebSocketOptions;

    private volatile WebSocketClient client;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Whether the connection is open. */
    public boolean isConnected() {
        WebSocketClient c = client;
        return c != null && c.isOpen();
    }

    /** Closes the connection; the observer hears nothing more from it. */
    public void disconnect() {
        WebSocketClient c = client;
        client = null;
        if (c != null) c.close();
    }

    /** Connects to mWebSocketURI in the background; the observer hears onOpen() once open. */
    public void connect() throws WebSocketException {
        if (mWebSocketURI == null) throw new WebSocketException("no URI");
        final WeakReference<WebSocketConnectionObserver> observer = mWebSocketConnectionObserver;
        client = new WebSocketClient(mWebSocketURI) {
            private boolean opened;

            @Override
            public void onOpen(ServerHandshake handshake) {
                opened = true;
                post(this, new Event() {
                    void raise(WebSocketConnectionObserver o) {
                        o.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                post(this, new Event() {
                    void raise(WebSocketConnectionObserver o) {
                        o.onTextMessage(message);
                    }
                });
            }

            @Override
            public void onClose(int code, final String reason, boolean remote) {
                final WebSocketCloseNotification why = !opened ? WebSocketCloseNotification.CANNOT_CONNECT
                        : code == CloseFrame.NORMAL ? WebSocketCloseNotification.NORMAL
                        : code == CloseFrame.PROTOCOL_ERROR ? WebSocketCloseNotification.PROTOCOL_ERROR
                        : WebSocketCloseNotification.CONNECTION_LOST;
                post(this, new Event() {
                    void raise(WebSocketConnectionObserver o) {
                        o.onClose(why, reason);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
            }

            private void post(final WebSocketClient source, final Event event) {
                handler.post(new Runnable() {
                    public void run() {
                        WebSocketConnectionObserver o = observer != null ? observer.get() : null;
                        if (o != null && client == source) event.raise(o);
                    }
                });
            }
        };
        client.connect();
    }

    private abstract static class Event {
        abstract void raise(WebSocketConnectionObserver observer);
    }
}
