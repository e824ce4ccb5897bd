/*
 * Delayed retry step: when run, it resends whatever request heads ApiHelper's pending queue.
 */
package com.beltatra.net;

final class RetryRunnable implements Runnable {
    private final RequestResponseHandler handler;

    RetryRunnable(RequestResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        handler.apiHelper.sendPendingRequest();
    }
}
