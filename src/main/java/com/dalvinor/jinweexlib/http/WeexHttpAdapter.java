package com.dalvinor.jinweexlib.http;

import android.app.Application;

import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The engine's HTTP client (bundles while the page cache is off, and pages' own requests), on
 * OkHttp with a response cache in the app's cache directory. Answers come on OkHttp's threads.
 */
public class WeexHttpAdapter implements IWXHttpAdapter {

    private final OkHttpClient client;

    public WeexHttpAdapter(Application application) {
        client = new OkHttpClient.Builder()
                .cache(new Cache(new File(application.getCacheDir(), "WeexHttpCache"), 10 * 1024 * 1024))
                .build();
    }

    @Override
    public void sendRequest(WXRequest request, final OnHttpListener listener) {
        listener.onHttpStart();
        Request.Builder builder = new Request.Builder().url(request.url);
        String contentType = "application/x-www-form-urlencoded";
        if (request.paramMap != null) {
            for (Map.Entry<String, String> header : request.paramMap.entrySet()) {
                builder.header(header.getKey(), header.getValue());
                if ("Content-Type".equalsIgnoreCase(header.getKey())) {
                    contentType = header.getValue();
                }
            }
        }
        String method = request.method == null ? "GET" : request.method.toUpperCase(Locale.US);
        RequestBody body = null;
        if (request.body != null) {
            body = RequestBody.create(MediaType.parse(contentType), request.body);
        } else if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
            body = RequestBody.create(null, new byte[0]);
        }
        builder.method(method, body);
        client.newBuilder()
                .connectTimeout(request.timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(request.timeoutMs, TimeUnit.MILLISECONDS)
                .build()
                .newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                WXResponse response = new WXResponse();
                response.statusCode = "-1";
                response.errorCode = "-1";
                response.errorMsg = e.getMessage();
                listener.onHttpFinish(response);
            }

            @Override
            public void onResponse(Call call, Response reply) throws IOException {
                listener.onHeadersReceived(reply.code(), reply.headers().toMultimap());
                WXResponse response = new WXResponse();
                response.statusCode = String.valueOf(reply.code());
                try {
                    response.originalData = reply.body().bytes();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                if (!reply.isSuccessful()) {
                    response.errorCode = response.statusCode;
                    response.errorMsg = reply.message();
                }
                listener.onHttpFinish(response);
            }
        });
    }
}
