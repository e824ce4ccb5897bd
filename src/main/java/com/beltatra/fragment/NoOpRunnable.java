/*
 * Placeholder Runnable created for a WebViewBaseFragment; it keeps the fragment in outer and does
 * no work.
 */
package com.beltatra.fragment;

final class NoOpRunnable implements Runnable {
    final WebViewBaseFragment outer;

    NoOpRunnable(WebViewBaseFragment fragment) {
        outer = fragment;
    }

    // Intentionally does nothing.
    @Override
    public final void run() {}
}
