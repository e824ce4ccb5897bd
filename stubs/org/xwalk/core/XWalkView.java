/*
 * Stand-in for Crosswalk's XWalkView (Crosswalk ships its own native Chromium runtime, which is not
 * rebuilt): a FrameLayout around an android.webkit.WebView that every call is handed on to. The
 * WebView's events reach the Crosswalk resource and UI clients. Bridge objects are added to the
 * WebView as they are; it only exposes methods marked android.webkit.JavascriptInterface.
 */
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {

    public static final int RELOAD_IGNORE_CACHE = 1;

    private final WebView webView;
    private final XWalkNavigationHistory history;
    private XWalkResourceClient resourceClient = new XWalkResourceClient(this);
    private XWalkUIClient uiClient = new XWalkUIClient(this);

    public XWalkView(Context context) {
        this(context, (AttributeSet) null);
    }

    public XWalkView(Context context, Activity activity) {
        this(context, (AttributeSet) null);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                XWalkView.this.onScrollChanged(l, t, oldl, oldt);
            }
        };
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                resourceClient.onLoadStarted(XWalkView.this, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                resourceClient.onLoadFinished(XWalkView.this, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return resourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                resourceClient.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                resourceClient.onReceivedSslError(XWalkView.this, new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean proceed) {
                        if (proceed != null && proceed)
                            handler.proceed();
                        else
                            handler.cancel();
                    }
                }, error);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                resourceClient.onProgressChanged(XWalkView.this, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                uiClient.onReceivedTitle(XWalkView.this, title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return uiClient.onJavascriptModalDialog(XWalkView.this,
                        XWalkUIClient.JavascriptMessageType.JAVASCRIPT_ALERT, url, message, null, wrap(result));
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return uiClient.onJavascriptModalDialog(XWalkView.this,
                        XWalkUIClient.JavascriptMessageType.JAVASCRIPT_CONFIRM, url, message, null, wrap(result));
            }
        });
        history = new XWalkNavigationHistory(webView);
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static XWalkJavascriptResult wrap(final JsResult result) {
        return new XWalkJavascriptResult() {
            @Override
            public void confirm() {
                result.confirm();
            }
        };
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    /** Loads the url, or the given content with the url as its base when content is not null. */
    public void load(String url, String content) {
        if (content == null)
            webView.loadUrl(url);
        else
            webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
    }

    public void reload(int mode) {
        if (mode == RELOAD_IGNORE_CACHE)
            webView.clearCache(false);
        webView.reload();
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback);
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public String getTitle() {
        return webView.getTitle();
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return history;
    }

    public void onShow() {
        webView.onResume();
    }

    public void onHide() {
        webView.onPause();
    }

    public void pauseTimers() {
        webView.pauseTimers();
    }

    public void resumeTimers() {
        webView.resumeTimers();
    }

    public void onDestroy() {
        webView.destroy();
    }

    /** The system WebView picks no files for the page, so there is no result to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Intents are not handed to the page. */
    public boolean onNewIntent(Intent intent) {
        return false;
    }
}
