package com.beltatra.fragment;

/**
 * Holds the fragment, but run never reads it.
 */
final class WebViewBaseFragment$6 implements Runnable {
    final WebViewBaseFragment outer;

    WebViewBaseFragment$6(WebViewBaseFragment fragment) {
        outer = fragment;
    }

    // Intentionally does nothing.
    @Override
    public final void run() {}
}
