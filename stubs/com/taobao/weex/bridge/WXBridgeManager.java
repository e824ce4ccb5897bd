/*
 * Stand-in for the Weex SDK's com.taobao.weex.bridge.WXBridgeManager (plain stand-in of the
 * engine). No JavaScript engine runs: what the bridge would hand to a page's script (element
 * events, and global events with no ref) goes to the ScriptListener if one stands in for it.
 */
package com.taobao.weex.bridge;

import java.util.Map;

public class WXBridgeManager {
    private static final WXBridgeManager instance = new WXBridgeManager();

    public interface ScriptListener {
        void onEvent(String instanceId, String ref, String type, Map<String, Object> data, Map<String, Object> domChanges);
    }

    public static volatile ScriptListener scriptListener;

    public static WXBridgeManager getInstance() {
        return instance;
    }

    public void fireEvent(String instanceId, String ref, String type, Map<String, Object> data, Map<String, Object> domChanges) {
        ScriptListener listener = scriptListener;
        if (listener != null) {
            listener.onEvent(instanceId, ref, type, data, domChanges);
        }
    }
}
