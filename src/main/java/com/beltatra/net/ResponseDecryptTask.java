/*
 * Runs ApiHelper.handleResponse for a viaHandler request on an AsyncTask background thread, which
 * keeps decryption and JSON parsing off the main thread; the queue advance then comes back through
 * ApiHelper's messageHandler.
 */
package com.beltatra.net;

import android.os.AsyncTask;

final class ResponseDecryptTask extends AsyncTask {
    final int statusCode;
    final byte[] body;
    final RequestResponseHandler handler;

    ResponseDecryptTask(RequestResponseHandler handler, int statusCode, byte[] body) {
        this.handler = handler;
        this.statusCode = statusCode;
        this.body = body;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        handler.apiHelper.handleResponse(statusCode, body, handler.sendKey, handler.recvKey, handler.request);
        return null;
    }
}
