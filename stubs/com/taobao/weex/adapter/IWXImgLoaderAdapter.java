/*
 * Stand-in for the Weex SDK's com.taobao.weex.adapter.IWXImgLoaderAdapter (plain stand-in of the
 * engine): the host's image loader, which image components hand their src to.
 */
package com.taobao.weex.adapter;

import android.widget.ImageView;

import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;

public interface IWXImgLoaderAdapter {
    void setImage(String url, ImageView view, WXImageQuality quality, WXImageStrategy strategy);
}
