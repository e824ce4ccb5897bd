/*
 * Forwards the result of saving fetched praise data to the callback held by its
 * PraiseFetchCallback, and skips this when that callback is null.
 */
package com.dalvinor.momentslibrary.moments.api;

final class PraiseSaveCallback implements PraiseCallbacks.PraiseResultCallback {
    final PraiseFetchCallback fetchCallback;

    PraiseSaveCallback(PraiseFetchCallback fetchCallbackRef) {
        this.fetchCallback = fetchCallbackRef;
    }

    @Override
    public final void onResult(boolean success) {
        if (fetchCallback.callback != null)
            fetchCallback.callback.onResult(success);
    }
}
