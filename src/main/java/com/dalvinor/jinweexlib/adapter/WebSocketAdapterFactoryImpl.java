/*
 * Gives Weex's websocket module a newly constructed WebSocketAdapterImpl each time
 * createWebSocketAdapter is called.
 */
package com.dalvinor.jinweexlib.adapter;

import com.taobao.weex.appfram.websocket.IWebSocketAdapter;
import com.taobao.weex.appfram.websocket.IWebSocketAdapterFactory;

public final class WebSocketAdapterFactoryImpl implements IWebSocketAdapterFactory {
	@Override
	public final IWebSocketAdapter createWebSocketAdapter() {
		return new WebSocketAdapterImpl();
	}
}
