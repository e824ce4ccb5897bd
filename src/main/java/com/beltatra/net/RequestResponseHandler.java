/*
 * Per-request loopj handler carrying the request and the key snapshot taken before its body was
 * encrypted. Success hands the reply to ApiHelper.handleResponse, directly on the main thread, or
 * through ResponseDecryptTask when viaHandler is set. Failure restores the keys and then either
 * schedules a resend of the queue head or gives up and moves on.
 */
package com.beltatra.net;

import android.os.Handler;
import android.os.Looper;

import com.beltatra.utils.Logger2;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

final class RequestResponseHandler extends AsyncHttpResponseHandler {
    /**
     * Key arrays as they were before this request's body was encrypted; both are null when no
     * token was set.
     */
    final short[] sendKey, recvKey;
    final ApiHelper.ApiRequest request;
    final ApiHelper apiHelper;

    RequestResponseHandler(ApiHelper apiHelper, ApiHelper.ApiRequest request, short[] sendKey, short[] recvKey) {
        // answered on the main thread, also when sent from a response's background task
        super(Looper.getMainLooper());
        this.apiHelper = apiHelper;
        this.request = request;
        this.sendKey = sendKey;
        this.recvKey = recvKey;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        if (!request.viaHandler) {
            apiHelper.handleResponse(statusCode, responseBody, sendKey, recvKey, request);
        } else {
            new ResponseDecryptTask(this, statusCode, responseBody).execute();
        }
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        Logger2.logError("APIHelper", "onFailure statusCode = "+statusCode);
        if (sendKey != null && recvKey != null) {
            apiHelper.cipher.mSendKey = sendKey.clone();
            apiHelper.cipher.mRecvKey = recvKey.clone();
        }
        boolean retry = false;
        // With retryCount below 2, that is after the first attempt, the head is resent after 1 s;
        // RetryRunnable resends whatever heads the queue at that moment. From 2 on the
        // RetryHandler is asked, but its yes survives only below 2, so the request is dropped with
        // a false callback and the next one is sent.
        if ( request.retryCount < 2) {
            retry = true;
            Handler handler = new Handler();
            handler.postDelayed(new RetryRunnable(this),
                   request.retryCount * 1000);

        } else if (apiHelper.retryHandler != null) {
            String content = (responseBody == null ) ? "" : new String(responseBody);
            retry = apiHelper.retryHandler.shouldRetry(request.path, statusCode, content );
            if (retry) {
                retry = request.retryCount < 2;
            }
        }
        if (!retry) {
            if (request.callback != null) {
                request.callback.onResult(false, statusCode, null);
            }
            synchronized (apiHelper.pendingRequests) {
                apiHelper.pendingRequests.remove(request);
            }
            apiHelper.sendPendingRequest();
        }
    }
}
