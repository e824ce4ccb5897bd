/*
 * Stand-in for the Weex SDK's com.taobao.weex.appfram.websocket.IWebSocketAdapter (plain stand-in
 * of the engine): the host's WebSocket client behind a page's WebSocket.
 */
package com.taobao.weex.appfram.websocket;

public interface IWebSocketAdapter {
    void connect(String url, String protocol, EventListener listener);

    void send(String data);

    void close(int code, String reason);

    void destroy();

    interface EventListener {
        void onOpen();

        void onMessage(String data);

        void onClose(int code, String reason, boolean wasClean);

        void onError(String msg);
    }
}
