/*
 * Stand-in for Crosswalk's XWalkJavascriptResult: the answer to a page's alert or confirm dialog,
 * handed on to the android.webkit.JsResult of the WebView behind the stand-in XWalkView.
 */
package org.xwalk.core;

public interface XWalkJavascriptResult {

    void confirm();
}
