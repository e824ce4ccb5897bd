/*
 * Sends authenticated HTTP calls and file uploads, and holds them back while no base URL or access
 * token is set. sendRequest and uploadFile either start work at once or park it through
 * queueRequest or queueUpload, which clear both credentials and call onTokenRequired; a later
 * setAccessToken with a non-null token replays everything parked. Requests go out on the shared
 * AsyncHttpClient, and handleResponse or onRequestFinished fans each result out to every
 * ResultCallback gathered on the task, including callers merged in as duplicates. An upload first
 * fetches a target URL from get_upload_url, then an UploadThread streams the file there and
 * reports back through a Handler. Each list is guarded by synchronizing on itself, and each
 * performRequest holds the write lock until its response has been handled.
 */
package com.dalvinor.momentslibrary.moments.api;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpProtocolParams;

import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.utils.Logger2;

public final class MomentsApi {
    /**
     * Created on the first getInstance call; the constructor is public, so callers can still make
     * other instances.
     */
    private static MomentsApi instance = null;
    public Context context;
    /**
     * Work is sent only when this and accessToken are both non-null and non-empty; queueRequest
     * and queueUpload reset both to null.
     */
    public String baseUrl;
    public String accessToken;
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * Each performRequest locks it once, and handleResponse or onRequestFinished unlocks it once.
     * The lock is reentrant, so replaying several requests on one thread raises the hold count by
     * one per request, and each needs its own unlock.
     */
    private final Lock writeLock = rwLock.writeLock();
    /**
     * Holds items from uploadFile until the get_upload_url step ends; an item leaves when its
     * UploadThread starts, not when its bytes finish. Synchronize on the list before touching it.
     */
    final ArrayList<UploadItem> uploads = new ArrayList<UploadItem>();
    /**
     * Holds uploads parked while credentials are missing; setAccessToken with a non-null token
     * drains them and restarts them.
     */
    private final ArrayList<UploadItem> pendingUploads = new ArrayList<UploadItem>();
    /**
     * Holds tasks that were sent or parked and are not yet answered; sendRequest scans it to merge
     * identical calls. A task parked after ret -2 stays here, so later identical calls still join
     * it.
     */
    private final ArrayList<RequestTask> requests = new ArrayList<RequestTask>();
    /**
     * Holds tasks waiting for credentials; setAccessToken resends them when given a non-null token
     * and drops them when given null.
     */
    private final ArrayList<RequestTask> pendingRequests = new ArrayList<RequestTask>();
    /**
     * Asked for fresh credentials through onTokenRequired whenever work is parked or a merged call
     * joins parked work.
     */
    public MomentsSdk.ApiCallback callback;
    /**
     * Shared client used by performRequest; requestUploadUrl builds its own client instead.
     */
    AsyncHttpClient httpClient;

    public static MomentsApi getInstance() {
        if(instance == null)
            instance = new MomentsApi();
        return instance;
    }

    /**
     * The user agent and the 15000 ms timeout apply in every mode. Outside debug, the constructor
     * also installs the factory from createSslFactory and turns off Expect: 100-continue, so
     * request bodies go out without waiting for an interim reply.
     */
    public MomentsApi() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent("android");
        client.setTimeout(15000);
        if (!MomentsSdk.getInstance().debug) {
            SSLSocketFactory sslSocketFactory = createSslFactory();
            if (sslSocketFactory != null)
                client.setSSLSocketFactory(sslSocketFactory);
            HttpProtocolParams.setUseExpectContinue(client.getHttpClient().getParams(), false);
        }
        httpClient = client;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private String getBaseUrl() {
        return this.baseUrl;
    }

    private void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    private String getAccessToken() {
        return this.accessToken;
    }

    /**
     * A null token drops every tracked and parked request without calling their callbacks, and
     * leaves parked uploads in place. A non-null token resends every pending request first, then
     * restarts every pending upload.
     */
    public final void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        ArrayList<RequestTask> requestsToSend;
        ArrayList<UploadItem> uploadsToSend;
        if (accessToken == null) {
            synchronized (this.requests) {
                this.requests.clear();
            }
            synchronized (this.pendingRequests) {
                this.pendingRequests.clear();
            }
        } else {
            // The pending list is copied and cleared under its lock, and the copies start after
            // the lock is released. The lock is therefore not held while calls are issued, and a
            // task parked again by queueRequest lands in the fresh list.
            requestsToSend = new ArrayList<RequestTask>(this.pendingRequests.size());
            synchronized (this.pendingRequests) {
                Iterator<RequestTask> pendingRequestIterator = this.pendingRequests.iterator();
                while (pendingRequestIterator.hasNext()) {
                    RequestTask requestTask = pendingRequestIterator.next();
                    requestsToSend.add(requestTask);
                }
                this.pendingRequests.clear();
            }
            Iterator<RequestTask> requestIterator = requestsToSend.iterator();
            while (requestIterator.hasNext()) {
                RequestTask requestTask = requestIterator.next();
                performRequest(requestTask);
            }
            uploadsToSend = new ArrayList<UploadItem>(this.pendingUploads.size());
            synchronized (this.pendingUploads) {
                Iterator<UploadItem> pendingUploadIterator = this.pendingUploads.iterator();
                while (pendingUploadIterator.hasNext()) {
                    UploadItem uploadItem = pendingUploadIterator.next();
                    uploadsToSend.add(uploadItem);
                }
                this.pendingUploads.clear();
            }
            Iterator<UploadItem> uploadIterator = uploadsToSend.iterator();
            while (uploadIterator.hasNext()) {
                UploadItem uploadItem = uploadIterator.next();
                requestUploadUrl(uploadItem);
            }
        }
    }

    private void setCallback(MomentsSdk.ApiCallback callback) {
        this.callback = callback;
    }

    /**
     * Registers the item in uploads, then parks it if either credential is missing, or else asks
     * the server for an upload URL; small travels as is_image_create_small.
     */
    public final void uploadFile(String path, String key, boolean small, ResultCallback resultCallback) {
        UploadItem uploadItem = new UploadItem();
        uploadItem.path = path;
        uploadItem.key = key;
        uploadItem.small = small;
        uploadItem.callback = resultCallback;
        synchronized (this.uploads) {
            this.uploads.add(uploadItem);
        }
        if ((this.baseUrl == null) || (this.baseUrl.length() == 0) || (this.accessToken == null) || (this.accessToken.length() == 0)) {
            queueUpload(uploadItem);
            return;
        }
        requestUploadUrl(uploadItem);
    }

    /**
     * Returns true when a new task was created, whether sent or parked. Returns false when the
     * call was merged into an identical task still in requests; that task's response then answers
     * the merged caller with firstCaller false.
     */
    public final boolean sendRequest(boolean post, String url, HashMap<String, Object> params, ResultCallback resultCallback) {
        boolean duplicate;
        synchronized (this.requests) {
            duplicate = false;
            // A task matches when its url is equal, both params maps are non-null and the same
            // size, and every key maps to an equal non-null value. For example, a pending /list
            // with {page=1} absorbs a new /list with {page=1}, while {page=2} sets mismatch and
            // the scan moves on.
            for (RequestTask task : this.requests) {
                if (!task.url.equals(url)) {
                    duplicate = false;
                    continue;
                }
                // The first task with the same url but null params on either side, or a different
                // size, ends the scan with no merge, so later tasks are not checked.
                if ((task.params == null) || (params == null) || (params.size() != task.params.size())) {
                    duplicate = false;
                    break;
                }
                boolean mismatch = false;
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // Values are compared with the stored task's equals, and a stored null never
                    // matches, so a key with a null value on either side prevents a merge.
                    if (!task.params.containsKey(key) || (task.params.get(key) == null) || !task.params.get(key).equals(value)) {
                        mismatch = true;
                        break;
                    }
                }
                duplicate = !mismatch;
                // Same url and params: the running request also answers this caller
                if (duplicate) {
                    task.callbacks.add(resultCallback);
                    break;
                }
            }
        }
        boolean sent;
        if (duplicate) {
            // A merged caller whose task is parked still triggers onTokenRequired, so new
            // credentials get requested.
            if (((this.baseUrl == null) || (this.baseUrl.length() == 0) || (this.accessToken == null) || (this.accessToken.length() == 0)) && (this.callback != null))
                this.callback.onTokenRequired();
            sent = false;
        } else {
            RequestTask requestTask = new RequestTask();
            requestTask.post = post;
            requestTask.url = url;
            requestTask.params = params;
            requestTask.callbacks.add(resultCallback);
            requestTask.retryCount = 0;
            // The task enters requests before it is sent or parked, so an identical call made
            // meanwhile merges into it.
            synchronized (this.requests) {
                this.requests.add(requestTask);
            }
            if ((this.baseUrl == null) || (this.baseUrl.length() == 0) || (this.accessToken == null) || (this.accessToken.length() == 0))
                queueRequest(requestTask);
            else
                performRequest(requestTask);
            sent = true;
        }
        return sent;
    }

    private void notifyListener() {
        if (this.callback != null)
            this.callback.onTokenRequired();
    }

    /**
     * The key is appended as given; with baseUrl B and key k this gives B/file/download?key=k, and
     * getSmallImageUrl differs only in the path.
     */
    public final String getImageUrl(String key) {
        return this.baseUrl + "/file/download?key=" + key;
    }

    public final String getSmallImageUrl(String key) {
        return this.baseUrl + "/file/download_image_small?key=" + key;
    }

    // Drops the credentials, asks for new ones and keeps the request until setAccessToken
    private void queueRequest(RequestTask requestTask) {
        this.baseUrl = null;
        this.accessToken = null;
        if (this.callback != null)
            this.callback.onTokenRequired();
        synchronized (this.pendingRequests) {
            this.pendingRequests.add(requestTask);
            return;
        }
    }

    /**
     * Parks an upload the same way queueRequest parks a request; it also runs when get_upload_url
     * answers ret -2.
     */
    public final void queueUpload(UploadItem uploadItem) {
        this.baseUrl = null;
        this.accessToken = null;
        if (this.callback != null)
            this.callback.onTokenRequired();
        synchronized (this.pendingUploads) {
            this.pendingUploads.add(uploadItem);
            return;
        }
    }

    /**
     * Performs the first step of an upload: a GET to /file/get_upload_url with the token, the key,
     * is_image_create_small as 1 or 0, and type PUT. ret 0 hands the returned data object to an
     * UploadThread, and ret -2 parks the item. Any other ret reports onFinish(false), while
     * transport errors, non-200 codes or bad JSON report onFinish(true).
     */
    private void requestUploadUrl(final UploadItem item) {

        RequestParams requestParams = new RequestParams();
        requestParams.add("access_token", this.accessToken);
        requestParams.add("key", item.key);
        requestParams.add("is_image_create_small", String.valueOf(item.small ? 1 : 0));
        requestParams.add("type", "PUT");
        // Uses a fresh client with only a 15000 ms timeout, so this call carries none of
        // httpClient's user agent or SSL settings.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(15000);

        try {
            new StringBuilder("get_upload_url  accessToken = ").append(this.accessToken);
            Logger2.flush();
            client.get(this.baseUrl + "/file/get_upload_url", requestParams, new TextHttpResponseHandler() {
                public final void onSuccess(int statusCode, Header[] headers, String response){
                    MomentsApi api = MomentsApi.this;
                    UploadItem uploadItem = item;
                    new StringBuilder("get_upload_url ").append(item.path).append(" result code = ").append(statusCode).append(", response = ").append(response);
                    Logger2.flush();
                    boolean failed = true;
                    if ((statusCode == 200) && (response != null)) {
                        try {
                            JSONObject json = JSON.parseObject(response);
                            if (json != null) {
                                // Returning here skips the removal below, so the parked item stays
                                // in uploads until its retry finishes.
                                if (json.getInteger("ret").intValue() == -2) {
                                    api.queueUpload(item);
                                    return;
                                }
                                if (json.getInteger("ret").intValue() == 0) {
                                    JSONObject data = json.getJSONObject("data");
                                    // The item leaves uploads right after the thread starts; the
                                    // thread reports the final outcome.
                                    api.new UploadThread(uploadItem, data).start();
                                } else {
                                    uploadItem.callback.onFinish(false);
                                    json.getInteger("ret").intValue();
                                    json.getString("error");
                                }
                            }
                            // Also reached when the body parses to null; then no callback runs,
                            // but the item is still removed.
                            failed = false;
                        } catch (JSONException jsonException) {
                        }
                    }
                    if (failed)
                        uploadItem.callback.onFinish(true);
                    synchronized (api.uploads) {
                        api.uploads.remove(uploadItem);
                    }
                }

                // Covers transport failures and non-2xx statuses, both reported as a network
                // error.
                public final void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    item.callback.onFinish(true);
                    removeUpload(item);
                }
            });
        } catch (Exception exception) {
            // Errors thrown while issuing the call are reported the same way as a transport
            // failure.
            exception.printStackTrace();
            Logger2.error("APIHelper", exception.toString());
            item.callback.onFinish(true);
            removeUpload(item);
        }
    }

    private static SSLSocketFactory createSslFactory() {
        // Default factory, which verifies certificates and host names
        return SSLSocketFactory.getSocketFactory();
    }

    /**
     * Builds a client configured exactly as the constructor configures httpClient.
     */
    private static AsyncHttpClient createHttpClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent("android");
        client.setTimeout(15000);
        if (!MomentsSdk.getInstance().debug) {
            SSLSocketFactory sslSocketFactory = createSslFactory();
            if (sslSocketFactory != null)
                client.setSSLSocketFactory(sslSocketFactory);
            HttpProtocolParams.setUseExpectContinue(client.getHttpClient().getParams(), false);
        }
        return client;
    }

    /**
     * Sends one task on httpClient as a POST or GET to baseUrl plus the task's url, with
     * access_token added to its params. The write lock taken here is released by handleResponse on
     * a 2xx reply, or by onRequestFinished on failure or a thrown error.
     */
    private void performRequest(final RequestTask requestTask) {
        RequestParams requestParams = new RequestParams();
        requestParams.add("access_token", this.accessToken);
        if (requestTask.params != null) {
            Iterator entryIterator = requestTask.params.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) entryIterator.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                // Entries with a null key or null value are dropped, and the rest are sent as
                // strings; {page=1, q=null} sends page=1 only, next to access_token.
                if ((key != null) && (value != null)) {
                    requestParams.add(key.toString(), value.toString());
                }
            }
        }
        // Released in onRequestFinished or handleResponse
        this.writeLock.lock();
        try {
            new StringBuilder().append(requestTask.url).append("  accessToken = ").append(this.accessToken);
            Logger2.flush();
            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
                public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Decoded with the platform default charset.
                    String response = new String(responseBody);
                    new StringBuilder().append(requestTask.url).append("  onSuccess = ").append(response);
                    Logger2.shutdown();
                    handleResponse(statusCode, response, requestTask);
                }

                public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                    String response;
                    if (responseBody == null)
                        response = null;
                    else
                        response = new String(responseBody);
                    new StringBuilder().append(requestTask.url).append("  onFailure = ").append(statusCode).append(", ")
                            .append(response == null ? "" : response);
                    Logger2.shutdown();
                    MomentsApi.this.onRequestFinished(requestTask);
                }
            };

            if (requestTask.post)
                this.httpClient.post(this.baseUrl + requestTask.url, requestParams, responseHandler);
            else
                this.httpClient.get(this.baseUrl + requestTask.url, requestParams, responseHandler);
        } catch (Exception exception) {
            // Going through onRequestFinished keeps the lock taken above balanced and still
            // answers the callers.
            exception.printStackTrace();
            Logger2.error("APIHelper", exception.toString());
            onRequestFinished(requestTask);
        }
    }

    public final void removeUpload(UploadItem item) {
        synchronized (uploads) {
            uploads.remove(item);
        }
    }

    /**
     * Holds the state of one upload; callback receives the outcome, and small selects the server's
     * small-image option.
     */
    private final class UploadItem {
        String key;
        String path;
        ResultCallback callback;
        boolean small;
        /**
         * Progress counters written by UploadThread: the elapsedRealtime of the last progress
         * tick, the bytes sent so far, and the file size.
         */
        long lastUpdate = 0L;
        long uploaded = 0L;
        long total = 0L;

        private UploadItem() {
        }
    }

    /**
     * Applies the same rules as the inline onSuccess handler in requestUploadUrl. ret -2 parks,
     * ret 0 starts an UploadThread, other ret values give onFinish(false), and failures give
     * onFinish(true). The item leaves uploads unless it was parked.
     */
    private void handleUploadUrlResponse(int statusCode, String response, UploadItem item) {
        new StringBuilder("get_upload_url ").append(item.path).append(" result code = ").append(statusCode).append(", response = ").append(response);
        Logger2.flush();
        boolean failed = true;
        if ((statusCode == 200) && (response != null)) {
            try {
                JSONObject json = JSON.parseObject(response);
                if (json != null) {
                    if (json.getInteger("ret").intValue() == -2) {
                        queueUpload(item);
                        return;
                    }
                    if (json.getInteger("ret").intValue() == 0) {
                        JSONObject data = json.getJSONObject("data");
                        new UploadThread(item, data).start();
                    } else {
                        item.callback.onFinish(false);
                        json.getInteger("ret").intValue();
                        json.getString("error");
                    }
                }
                failed = false;
            } catch (JSONException jsonException) {
            }
        }
        if (failed)
            item.callback.onFinish(true);
        synchronized (this.uploads) {
            this.uploads.remove(item);
        }
    }

    /**
     * Sends one file, on its own thread, to the URL the server handed back, and posts the outcome
     * through handler.
     */
    private final class UploadThread extends Thread {
        private final UploadItem item;
        private final JSONObject response;
        /**
         * new Handler() binds to the Looper of the thread that constructs the UploadThread, so
         * callbacks run there rather than on the upload thread; what 0 reports onSuccess(null,
         * true), and what 1 reports onFinish(true).
         */
        private final Handler handler = new Handler() {
            public final void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        item.callback.onSuccess(null, true);
                        break;
                    case 1:
                        item.callback.onFinish(true);
                        break;
                }
            }
        };

        public UploadThread(UploadItem item, JSONObject response) {
            this.item = item;
            this.response = response;
        }

        public final void run() {
            FileInputStream fileInputStream = null;
            DataOutputStream outputStream = null;
            HttpURLConnection connection = null;
            try {
                // When the server reports exist equal to 1, success is posted and no bytes are
                // sent.
                if ((this.response.containsKey("exist")) && (this.response.getIntValue("exist") == 1)) {
                    Message msg = this.handler.obtainMessage(0);
                    this.handler.sendMessage(msg);
                    return;
                }
                File file = new File(this.item.path);
                fileInputStream = new FileInputStream(file);
                URL url = new URL(this.response.getString("url"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                // The HTTP method comes from the response and is upper-cased, so put becomes PUT.
                connection.setRequestMethod(this.response.getString("method").toUpperCase());
                // Every form_data entry is sent as a request header, not as part of the body.
                JSONObject formData = this.response.getJSONObject("form_data");
                Iterator<String> keys = formData.keySet().iterator();
                while (keys.hasNext()) {
                    String name = keys.next();
                    String value = formData.getString(name);
                    connection.setRequestProperty(name, value);
                }
                // setFixedLengthStreamingMode(long) exists only from API 19, so older devices skip
                // the call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    connection.setFixedLengthStreamingMode(file.length());
                outputStream = new DataOutputStream(connection.getOutputStream());
                // The chunk size is the bytes available, capped at 8192, and the buffer keeps the
                // size chosen here. For a 20000-byte file the reads give 8192, 8192 and 3616
                // bytes; then available() is 0 and the read returns 0.
                int length = Math.min(fileInputStream.available(), 8192);
                byte[] buffer = new byte[length];
                int read = fileInputStream.read(buffer, 0, length);
                if (this.item.total <= 0L)
                    this.item.total = new File(this.item.path).length();
                this.item.uploaded = 0L;

                // The loop ends when a read returns 0 or -1; uploaded counts the bytes actually
                // read.
                while (read > 0) {
                    outputStream.write(buffer, 0, length);
                    outputStream.flush();
                    this.item.uploaded += read;
                    // lastUpdate advances at most once per 200 ms of elapsedRealtime.
                    if (SystemClock.elapsedRealtime() - this.item.lastUpdate >= 200L) {
                        this.item.lastUpdate = SystemClock.elapsedRealtime();
                    }
                    length = Math.min(fileInputStream.available(), 8192);
                    read = fileInputStream.read(buffer, 0, length);
                }
                int responseCode = connection.getResponseCode();
                InputStream responseStream;
                // A non-200 reply is read from the error stream, because HttpURLConnection's
                // getInputStream throws for error status codes.
                if (responseCode == 200)
                    responseStream = new BufferedInputStream(connection.getInputStream());
                else
                    responseStream = new BufferedInputStream(connection.getErrorStream());
                // The \A delimiter makes the first token the whole stream, and an empty stream
                // gives an empty string.
                Scanner scanner = new Scanner(responseStream).useDelimiter("\\A");
                String responseText = scanner.hasNext() ? scanner.next() : "";
                scanner.close();
                new StringBuilder("HTTP Response is : ").append(responseText).append(": ").append(responseCode);
                Logger2.shutdown();
                Message msg;
                // Only status 200 counts as success; any other code, including other 2xx codes,
                // posts failure.
                if (responseCode == 200) {
                    msg = this.handler.obtainMessage(0);
                    this.handler.sendMessage(msg);
                } else {
                    msg = this.handler.obtainMessage(1);
                    this.handler.sendMessage(msg);
                }
                fileInputStream.close();
                outputStream.flush();
                outputStream.close();
                return;
            } catch (Exception exception) {
                exception.printStackTrace();
                Message msg = this.handler.obtainMessage(1);
                this.handler.sendMessage(msg);
            } finally {
                try {
                    if (fileInputStream != null)
                        fileInputStream.close();
                } catch (Exception closeException) {
                }
                try {
                    if (outputStream != null)
                        outputStream.close();
                } catch (Exception closeException) {
                }
                if (connection != null)
                    connection.disconnect();
            }
        }

        /**
         * Reads a whole stream with the same \A delimiter, leaving the stream open.
         */
        private String readStream(InputStream inputStream) {
            Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /**
     * Serves as the failure path for performRequest: drops the task from requests, tells each
     * callback onFinish(true), and releases the write lock taken when the task was sent.
     */
    public final void onRequestFinished(RequestTask requestTask) {
        synchronized (this.requests) {
            this.requests.remove(requestTask);
        }
        for (int i = 0; i < requestTask.callbacks.size(); i++)
            requestTask.callbacks.get(i).onFinish(true);
        this.writeLock.unlock();
    }

    /**
     * For ret 0, every callback gets onSuccess. Any other ret gives onFinish(false), while
     * non-200 or bad JSON gives onFinish(true). If parsing yields null, the task is removed and no
     * callback runs.
     */
    public final void handleResponse(int statusCode, String response, RequestTask requestTask) {
        new StringBuilder().append(requestTask.url).append("  result code = ").append(statusCode).append(", response = ").append(response);
        Logger2.flush();
        if (statusCode == 200) {
            try {
                JSONObject data = JSON.parseObject(response);
                if (data != null) {
                    // ret -2 parks the task again and clears the credentials. The task stays in
                    // requests with all its callbacks, so the resend after setAccessToken answers
                    // them all.
                    if (data.getInteger("ret").intValue() == -2) {
                        queueRequest(requestTask);
                        this.writeLock.unlock();
                        return;
                    }
                    if (data.getInteger("ret").intValue() == 0) {
                        // firstCaller is true only for index 0, the caller that created the task.
                        // With three merged callers the flags are true, false, false, and all
                        // three receive the same data object.
                        for (int i = 0; i < requestTask.callbacks.size(); i++) {
                            requestTask.callbacks.get(i).onSuccess(data.getJSONObject("data"), i == 0);
                        }
                    } else {
                        for (int i = 0; i < requestTask.callbacks.size(); i++) {
                            requestTask.callbacks.get(i).onFinish(false);
                            data.getInteger("ret").intValue();
                            data.getString("error");
                        }
                    }
                }
            } catch (JSONException jsonException) {
                for (int i = 0; i < requestTask.callbacks.size(); i++) {
                    requestTask.callbacks.get(i).onFinish(true);
                }
            }
        } else {
            for (int i = 0; i < requestTask.callbacks.size(); i++)
                requestTask.callbacks.get(i).onFinish(true);
        }

        // Removal happens after the callbacks run. An identical sendRequest made inside a callback
        // therefore merges into this task, and because the loops re-read callbacks.size(), the
        // same response answers it.
        synchronized (this.requests) {
            this.requests.remove(requestTask);
        }
        this.writeLock.unlock();

    }

    /**
     * Represents one call shared by every merged caller; the first callback belongs to the caller
     * that created it.
     */
    private final class RequestTask {
        boolean post;
        String url;
        HashMap<String, Object> params;
        List<ResultCallback> callbacks = new ArrayList<ResultCallback>();
        int retryCount;
        private String requestId = UUID.randomUUID().toString();

        public RequestTask() {
        }
    }

    /**
     * Receives the outcome of a request or upload; each finished call ends in onFinish or
     * onSuccess.
     */
    public static abstract interface ResultCallback {
        /**
         * networkError is true for transport failures, unusable status codes or unparsable JSON.
         * It is false when the server answered with a ret other than 0 or -2.
         */
        public abstract void onFinish(boolean networkError);

        /**
         * data is the response's data object, or null for uploads; firstCaller marks the caller
         * that created the request.
         */
        public abstract void onSuccess(JSONObject data, boolean firstCaller);
    }
}
