/*
 * Host hooks: call receives a task name, JSON parameters, a JS callback and the Weex instance, and
 * beforeRenderURL maps one URL string to another.
 */
package com.dalvinor.jinweexlib.module;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

/**
 * 提供给外部开发者，各种回调。
 */
public interface IWeexDelegateAdapter {
    void call(String taskname, JSONObject param, JSCallback callback, WXSDKInstance instance);

    String beforeRenderURL(String inputurl);

}
