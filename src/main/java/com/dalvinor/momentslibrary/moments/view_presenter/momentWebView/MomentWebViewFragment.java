package com.dalvinor.momentslibrary.moments.view_presenter.momentWebView;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvinor.momentslibrary.R;

/**
 * Shows the activity's "url" extra in a WebView; pages it links to open in the same view.
 */
public class MomentWebViewFragment extends Fragment implements MomentWebViewContract.MomentWebViewView {
    private MomentWebViewContract.MomentWebViewPresenter presenter;

    /**
     * Keys need nothing from the page; the activity handles them all.
     */
    public static void handleKeyDown() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_moment_web_view, container, false);
        WebView webView = (WebView) rootView.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getActivity().getIntent().getStringExtra("url"));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.presenter.detach();
    }

    @Override
    public final void accept(MomentWebViewContract.MomentWebViewPresenter presenter) {
        this.presenter = presenter;
    }
}
