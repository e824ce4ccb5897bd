/*
 * Stand-in for Crosswalk's XWalkUIClient: the title, dialog and full-screen callbacks of the
 * stand-in XWalkView. By default a page's dialog is confirmed at once.
 */
package org.xwalk.core;

public class XWalkUIClient {

    public enum JavascriptMessageType {
        JAVASCRIPT_ALERT,
        JAVASCRIPT_CONFIRM
    }

    public XWalkUIClient(XWalkView view) {
    }

    public void onReceivedTitle(XWalkView view, String title) {
    }

    public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
    }

    public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url,
            String message, String defaultValue, XWalkJavascriptResult result) {
        result.confirm();
        return true;
    }
}
