/*
 * Contract for a screen hosting a Weex instance: close it with result data and report its instance
 * id.
 */
package com.dalvinor.jinweexlib.container;

import com.alibaba.fastjson.JSONObject;

public interface WeexContainer {

    void close(JSONObject data);

    String getInstanceId();
}
