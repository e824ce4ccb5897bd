/*
 * Stand-in for the Weex SDK's com.taobao.weex.adapter.URIAdapter (plain stand-in of the engine):
 * the host's rule for resolving a page's URIs ("bundle", "image", "link").
 */
package com.taobao.weex.adapter;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.taobao.weex.WXSDKInstance;

public interface URIAdapter {
    @NonNull
    Uri rewrite(WXSDKInstance instance, String type, Uri uri);
}
