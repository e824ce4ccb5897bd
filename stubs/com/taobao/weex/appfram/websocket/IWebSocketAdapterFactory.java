/*
 * Stand-in for the Weex SDK's com.taobao.weex.appfram.websocket.IWebSocketAdapterFactory (plain
 * stand-in of the engine).
 */
package com.taobao.weex.appfram.websocket;

public interface IWebSocketAdapterFactory {
    IWebSocketAdapter createWebSocketAdapter();
}
