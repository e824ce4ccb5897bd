package com.beltatra.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beltatra.model.AppConfig;
import com.beltatra.view.ObservableWebView;

import kxh.vstyle.cn.R;

/**
 * The web page fragment on android.webkit: the same page, title bar and bridge as
 * XWalkViewFragment, on the system web view.
 */
public class WebViewFragment extends WebViewBaseFragment {
    private ObservableWebView systemWebView;

    @Override
    protected final View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        systemWebView = new ObservableWebView(getActivity());
        webView = systemWebView;
        PublicTitleFragment title = new PublicTitleFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.title_container, title).commit();
        setTitleFragment(title);
        return view;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected final void setUpWebView() {
        systemWebView.getSettings().setJavaScriptEnabled(true);
        systemWebView.getSettings().setDomStorageEnabled(true);
        systemWebView.addJavascriptInterface(jsBridge, "WebViewJavascriptBridge");
        systemWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                showTitle(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                setLoadProgress(newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                showAlert(message, new android.content.DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(android.content.DialogInterface dialog) {
                        result.confirm();
                    }
                });
                return true;
            }
        });
        systemWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                markPageActivity();
                if (url.toLowerCase().startsWith("app://")) {
                    app = null;
                    currentUrl = url;
                    loadUrl(true);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                currentUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showTitle(view.getTitle());
                if (statusView.getVisibility() != View.VISIBLE) {
                    WebViewFragment.this.onPageFinished();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showLoadError();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (AppConfig.isSecureCertificateValid(getActivity().getApplicationContext())) {
                    handler.cancel();
                } else {
                    handler.proceed();
                }
            }
        });
        // A long press on an image offers to save it or read a QR code from it.
        systemWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult hit = systemWebView.getHitTestResult();
                if (hit != null && (hit.getType() == WebView.HitTestResult.IMAGE_TYPE
                        || hit.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                    new ImageQrTask(WebViewFragment.this, hit.getExtra()).execute();
                    return true;
                }
                return false;
            }
        });
    }

    // Places the page below the title bar and loads it.
    @Override
    protected final void prepareView() {
        ((ViewGroup.MarginLayoutParams) systemWebView.getLayoutParams()).topMargin =
                getResources().getDimensionPixelSize(R.dimen.title_height);
        loadUrl(true);
    }

    @Override
    protected final void releaseView() {
        systemWebView.destroy();
    }

    @Override
    protected final void reloadPage() {
        systemWebView.reload();
    }

    @Override
    protected final void loadRawUrl(String script) {
        systemWebView.evaluateJavascript(script, null);
    }

    @Override
    protected final String getCurrentUrl() {
        String url = systemWebView.getUrl();
        return url != null ? url : "";
    }

    @Override
    protected final String getPageTitle() {
        String title = systemWebView.getTitle();
        return title != null ? title : "";
    }

    @Override
    protected final void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        systemWebView.evaluateJavascript(script, resultCallback);
    }

    @Override
    protected final void evaluateJs(String url) {
        systemWebView.loadUrl(url);
    }

    @Override
    protected final boolean consumeBack() {
        if (super.consumeBack()) {
            return true;
        }
        if (systemWebView.canGoBack()) {
            systemWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public final boolean isFullScreen() {
        return systemWebView != null && systemWebView.canGoBack();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!keepWebViewActive && !needsBackHandling()) {
            systemWebView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        systemWebView.onResume();
    }

    @Override
    public final ObservableWebView getWebView() {
        return systemWebView;
    }
}
