package com.dalvinor.jinweexlib.adapter;

import com.taobao.weex.appfram.websocket.IWebSocketAdapter;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * A page's WebSocket, on Java-WebSocket. Events come on the socket's thread.
 */
public final class WebSocketAdapterImpl implements IWebSocketAdapter {

	private WebSocketClient client;

	@Override
	public void connect(String url, String protocol, final EventListener listener) {
		Map<String, String> headers = new HashMap<>();
		if (protocol != null) {
			headers.put("Sec-WebSocket-Protocol", protocol);
		}
		client = new WebSocketClient(URI.create(url), headers) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				listener.onOpen();
			}

			@Override
			public void onMessage(String message) {
				listener.onMessage(message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				listener.onClose(code, reason, code == 1000);
			}

			@Override
			public void onError(Exception ex) {
				listener.onError(String.valueOf(ex.getMessage()));
			}
		};
		client.connect();
	}

	@Override
	public void send(String data) {
		if (client != null && client.isOpen()) {
			client.send(data);
		}
	}

	@Override
	public void close(int code, String reason) {
		if (client != null) {
			client.close(code, reason);
		}
	}

	@Override
	public void destroy() {
		if (client != null) {
			client.close();
			client = null;
		}
	}
}
