/*
 * Keeps one shared instance that runs two serial queues against a server: API calls and file
 * uploads. sendRequest appends to pendingRequests and only the head is sent. Its form-encoded body
 * is encrypted with the shared KeyedCipher when a token is set, and handleResponse decrypts the
 * reply, expands GZIP: markers, parses JSON, calls back, then removes the head and sends the next.
 * addUpload feeds uploadQueue; each task asks /OSS/GetUploadUrl for a target, streams the file on
 * a worker thread, and reports back through messageHandler to continueUpload or
 * handleUploadFailure. save, load and isReady persist the cipher and the token fields.
 */
package com.beltatra.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.model.AppConfig;
import com.beltatra.model.BroadcastActions;
import com.beltatra.util.BinaryEncoder;
import com.beltatra.util.KeyedCipher;
import com.beltatra.util.StreamUtils;
import com.beltatra.util.TrustAllSocketFactory;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.Logger2;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpProtocolParams;

/**
 * Implements StatePersistence through save, load and isReady at the end of the class; every queue
 * and the cipher live on the single instance below, so all callers share one token, one call
 * counter and one key state.
 */
public final class ApiHelper implements
        StatePersistence {
    private static final String TAG = "APIHelper";
    /**
     * Created eagerly at class load, and the private constructor leaves getInstance as the only
     * way in; context must be assigned before the first send because createClient reads it
     * directly.
     */
    private static ApiHelper instance = new ApiHelper();
    /**
     * Name of the app-private file that save writes the serialized cipher to, load reads back and
     * isReady deletes.
     */
    private static final String STATE_OBJECTS_FILENAME = "apiObjects.bin";
    /**
     * SharedPreferences keys for the scalar state written by save and read back by load.
     */
    private static final String STATE_CALL_NUMBER = "APIHelper_CallNumber";
    private static final String STATE_TOKEN_ID = "APIHelper_TokenID";
    private static final String STATE_TOKEN_KEY = "APIHelper_TokenKey";
    private static final String STATE_SERVER_URL = "APIHelper_ServerURL";
    /**
     * Bundle key carrying a request's requestId in CALL_NEXT_API messages, so the handler drops
     * the head only if it is still that request.
     */
    private static final String HANDLE_MESSAGE_DATA_API_ID = "API_ID";
    /**
     * Codes for messageHandler: advance the API queue, stream the current upload, continue an
     * upload after success, and handle an upload failure.
     */
    private static final int HANDLE_MESSAGE_CALL_NEXT_API = 1;
    private static final int HANDLE_MESSAGE_UPLOAD_CLOUD_FILE = 2;
    private static final int HANDLE_MESSAGE_CHECK_UPLOAD_MISSION = 3;
    private static final int HANDLE_MESSAGE_CHECK_UPLOAD_FAIL = 4;
    /**
     * FIFO of API calls; index 0 is the one in flight and stays there until its response or
     * failure is handled. Its monitor also guards deferredRequests.
     */
    public final ArrayList<ApiRequest> pendingRequests = new ArrayList<ApiHelper.ApiRequest>();
    /**
     * Holds requests parked by deferPendingRequests until promoteDeferredRequests appends them
     * back.
     */
    public final ArrayList<ApiRequest> deferredRequests = new ArrayList<ApiHelper.ApiRequest>();
    /**
     * FIFO of uploads; index 0 is the active task and is removed only when it finishes or gives
     * up. Its monitor also guards deferredUploads.
     */
    public final ArrayList<UploadTask> uploadQueue = new ArrayList<ApiHelper.UploadTask>();
    public final ArrayList<UploadTask> deferredUploads = new ArrayList<ApiHelper.UploadTask>();
    /**
     * Incremented on every send attempt, retries included, and sent as the NO header; setTokenKey
     * resets it to 0, and save and load persist it.
     */
    public long callNumber;
    /**
     * Key state shared by every request: the send paths snapshot both key arrays before Encrypt,
     * and the failure paths copy the snapshot back, so a failed exchange leaves the keys as they
     * were before that send.
     */
    public KeyedCipher cipher = new KeyedCipher();
    public RetryHandler retryHandler;
    /**
     * Prefix that request paths are appended to by plain concatenation, e.g. serverUrl S and path
     * /A give S/A.
     */
    public String serverUrl;
    public Context context;
    /**
     * Also goes, in decimal, into the upload-URL signature built in requestUploadUrl.
     */
    public long tokenKey;
    /**
     * Sent as the TokenID header and as the first body field; when null or empty, request bodies
     * go out unencrypted and no key snapshot is taken.
     */
    public String tokenId;
    /**
     * Upload kind whose value() is sent as the type query parameter of the upload-URL request.
     */
    public enum UploadType {
        MD5(0),
        HEADIMAGE(1);
        private int value = 0;

        private UploadType(int value) {
            this.value = value;
        }

        /**
         * Maps a wire value back to a constant; any value other than 0 or 1, e.g. 7, falls back to
         * MD5 instead of failing.
         */
        public static UploadType valueOf(int value) {
            switch (value) {
                case 0:
                    return MD5;
                case 1:
                    return HEADIMAGE;
                default:
                    return MD5;
            }
        }

        public int value() {
            return this.value;
        }
    }

    /**
     * Builds a loopj client with a 20 s timeout and the user agent android. When AppConfig reports
     * the secure certificate as not valid, the factory from createSslFactory is installed if it
     * could be built, and Expect: 100-continue is switched off on the underlying HttpClient.
     */
    public static AsyncHttpClient createClient(Context context) {
        AsyncHttpClient result = new AsyncHttpClient();
        result.setUserAgent("android");
        result.setTimeout(20000);
        if (!AppConfig.isSecureCertificateValid(context.getApplicationContext())) {
            TrustAllSocketFactory sslFactory = createSslFactory();
            if (sslFactory != null) {
                result.setSSLSocketFactory(sslFactory);
            }
            HttpProtocolParams.setUseExpectContinue(result.getHttpClient().getParams(), false);
        }
        return result;
    }

    /**
     * Created lazily by the send paths and reused for every API call; cancelAll cancels whatever
     * it has in flight.
     */
    private AsyncHttpClient apiClient;
    private RetryHandler getRetryHandler() {
        return this.retryHandler;
    }

    private String getTokenId() {
        return this.tokenId;
    }

    private long getTokenKey() {
        return this.tokenKey;
    }

    /**
     * Installs a new session key: callNumber restarts at 0, and a fresh cipher gets the 8
     * little-endian bytes of value as the first 8 entries of both key arrays. For value 0x0102 the
     * arrays start 2, 1, 0, 0, 0, 0, 0, 0.
     */
    private void setTokenKey(long value) {
        this.tokenKey = value;
        this.callNumber = 0;
        ByteBuffer b = ByteBuffer.allocate(8);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(value);
        byte[] bytes = b.array();
        this.cipher = new KeyedCipher();
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xFF keeps bytes above 127 positive, so byte -1 is stored as 255 rather
            // than -1.
            this.cipher.mSendKey[i] = (short) (bytes[i] & 0xFF);
            this.cipher.mRecvKey[i] = (short) (bytes[i] & 0xFF);
        }
    }

    private String getServerUrl() {
        return this.serverUrl;
    }

    private void setServerUrl(String value) {
        this.serverUrl = value;
    }

    /**
     * Drops every queued and deferred request and upload, then cancels in-flight HTTP on both
     * clients; the dropped items' callbacks are not called here. The queues are emptied first, so
     * a completion that tries to advance finds nothing to send.
     */
    public final void cancelAll() {
        synchronized (this.pendingRequests) {
            this.deferredRequests.clear();
            this.pendingRequests.clear();
        }
        if (this.apiClient != null) {
            this.apiClient.cancelAllRequests(true);
        }
        synchronized (this.uploadQueue) {
            this.deferredUploads.clear();
            this.uploadQueue.clear();
        }
        if (this.uploadClient != null) {
            this.uploadClient.cancelAllRequests(true);
        }
    }

    /**
     * Created at field init, so it is bound to the looper of the thread that first loads the
     * class; every upload continuation and every viaHandler queue advance runs there.
     */
    final Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Removes the head only when its requestId matches the message, so a late message
                // for an already removed request cannot drop a different one; the next send
                // happens either way.
                case HANDLE_MESSAGE_CALL_NEXT_API:
                    synchronized (ApiHelper.this.pendingRequests) {
                        if (ApiHelper.this.pendingRequests.size() > 0
                                && ApiHelper.this.pendingRequests
                                .get(0).requestId.equals(msg.getData()
                                        .getString(ApiHelper.HANDLE_MESSAGE_DATA_API_ID))) {
                            ApiHelper.this.pendingRequests.remove(0);
                        }
                    }
                    ApiHelper.this.sendPendingRequest();
                    break;

                // Streams the current upload on a new thread because HttpURLConnection blocks.
                // requestUploadUrl sets uploadInfo and currentUpload just before posting this
                // message, and the outcome comes back as message 3 or 4.
                case HANDLE_MESSAGE_UPLOAD_CLOUD_FILE:
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            ApiHelper that = ApiHelper.this;
                            UploadTask item = that.currentUpload;
                            JSONObject uploadInfo = that.uploadInfo;
                            try {
                                // Rapid equal to 1 in the server reply skips the transfer entirely
                                // and goes straight to the continuation step.
                                if (uploadInfo.containsKey("Rapid") && uploadInfo.getIntValue("Rapid") == 1) {
                                    Message message = new Message();
                                    message.what = HANDLE_MESSAGE_CHECK_UPLOAD_MISSION;
                                    that.messageHandler.sendMessage(message);
                                } else {
                                    // After the primary file has finished, continueUpload sets
                                    // useSecondary, so this pass sends the secondary file.
                                    String filePath = item.useSecondary ? item.secondaryFilePath : item.filePath;

                                    // 创建文件对象
                                    File srcFile = new File(filePath);
                                    FileInputStream fileInputStream = new FileInputStream(srcFile);
                                    HttpURLConnection conn = null;
                                    DataOutputStream dos = null;
                                    try {

                                    URL url = new URL(uploadInfo.getString("Url"));
                                    conn = (HttpURLConnection) url.openConnection();
                                    conn.setDoInput(true);
                                    conn.setDoOutput(true);
                                    conn.setUseCaches(false);
                                    // Method, URL and headers are taken from the server reply as
                                    // given; only the method is upper-cased.
                                    conn.setRequestMethod(uploadInfo.getString("Method").toUpperCase());

                                    JSONObject headers = uploadInfo.getJSONObject("Headers");
                                    for (String header : headers.keySet()) {

                                        conn.setRequestProperty(header, headers.getString(header));
                                    }

                                    // On API 19 and later the body is streamed with a fixed
                                    // Content-Length instead of being buffered whole; the long
                                    // overload of setFixedLengthStreamingMode does not exist below
                                    // that level.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                                        conn.setFixedLengthStreamingMode(srcFile.length());
                                    }

                                    dos = new DataOutputStream(conn.getOutputStream());
                                    // The chunk size is the smaller of available() and 8192; for
                                    // an empty file it is 0, the read returns 0, and the loop
                                    // below never runs.
                                    int bufferSize = Math.min(fileInputStream.available(), 8192);
                                    byte[] buffer = new byte[bufferSize];
                                    int length = fileInputStream.read(buffer, 0, bufferSize);

                                    // The total spans both files and is computed once per task,
                                    // e.g. a 3000-byte primary plus a 1000-byte secondary gives
                                    // 4000, so progress keeps counting across the switch.
                                    if (item.totalBytes <= 0) {
                                        item.totalBytes = new File(item.filePath).length();
                                        if (item.secondaryFilePath != null) {
                                            item.totalBytes += new File(item.secondaryFilePath).length();
                                        }
                                    }

                                    // Only the counter of the file being sent is reset, so a
                                    // retried pass restarts that file from zero without losing the
                                    // other file's count.
                                    if (!item.useSecondary) {

                                        item.bytesUploaded = 0;
                                    } else {
                                        item.secondaryBytesUploaded = 0;
                                    }

                                    // 当length大于0的时候就一直循环写入数据
                                    while (length > 0) {

                                        dos.write(buffer, 0, bufferSize);
                                        dos.flush();

                                        if (!item.useSecondary) {

                                            item.bytesUploaded += length;
                                        } else {
                                            item.secondaryBytesUploaded += length;
                                        }

                                        // Progress broadcasts are throttled to one per 200 ms and
                                        // carry only the task id; receivers read the figure
                                        // through getUploadProgress.
                                        if (android.os.SystemClock.elapsedRealtime() - item.lastBroadcastTime >= 200) {
                                            item.lastBroadcastTime = android.os.SystemClock.elapsedRealtime();
                                            Intent intent = new Intent(BroadcastActions.fileUploadProgressChanged());
                                            Bundle bundle = new Bundle();
                                            bundle.putString(BroadcastActions.fileUploadMissionId(), item.taskId);
                                            intent.putExtras(bundle);
                                            that.context.sendBroadcast(intent);
                                        }

                                        // The loop ends once available() reaches 0, because the
                                        // next read then asks for 0 bytes and returns 0.
                                        bufferSize = Math.min(fileInputStream.available(), 8192);
                                        length = fileInputStream.read(buffer, 0, bufferSize);
                                    }

                                    // 读取服务器返回信息
                                    int code = conn.getResponseCode();
                                    String message = conn.getResponseMessage();
                                    new StringBuilder("fileName = ").append(filePath).append("\n HTTP Response is : ").append(message).append(": ").append(code);
                                    Logger2.ignoreEvent();

                                    // Only status 200 counts as done; any other code, 201 and 204
                                    // included, goes down the failure path.
                                    if (code == 200) {
                                        Message semsg = new Message();
                                        semsg.what = HANDLE_MESSAGE_CHECK_UPLOAD_MISSION;
                                        that.messageHandler.sendMessage(semsg);
                                    } else {
                                        Message semsg = new Message();
                                        semsg.what = HANDLE_MESSAGE_CHECK_UPLOAD_FAIL;
                                        that.messageHandler.sendMessage(semsg);
                                    }

                                    dos.flush();
                                    } finally {
                                        fileInputStream.close();
                                        if (dos != null) {
                                            dos.close();
                                        }
                                        if (conn != null) {
                                            conn.disconnect();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Message message = new Message();
                                message.what = HANDLE_MESSAGE_CHECK_UPLOAD_FAIL;
                                that.messageHandler.sendMessage(message);
                            }
                        }
                    }).start();

                    break;
                case HANDLE_MESSAGE_CHECK_UPLOAD_MISSION:

                    // Runs on the handler thread, so queue changes and callbacks after a transfer
                    // happen there rather than on the worker thread.
                    continueUpload(ApiHelper.this.currentUpload);
                    break;
                case HANDLE_MESSAGE_CHECK_UPLOAD_FAIL:
                    // -1 stands for a failure that has no HTTP status.
                    ApiHelper.this.handleUploadFailure(-1, null, ApiHelper.this.currentUpload);
                    break;
            }
            // Returning false lets Handler.handleMessage run as well, which does nothing for a
            // plain Handler.
            return false;
        }
    });

    /**
     * Builds the factory from an empty keystore of the default type (load with null creates it
     * empty) and the browser-compatible hostname verifier. Any exception is printed and null is
     * returned, and createClient then keeps the client's default factory.
     */
    private static TrustAllSocketFactory createSslFactory() {
        TrustAllSocketFactory r = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            r = new TrustAllSocketFactory(trustStore);
            r.setHostnameVerifier(TrustAllSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return r;
    }

    private ApiHelper() {
    }

    public static ApiHelper getInstance() {
        return instance;
    }

    /**
     * One queued API call; the same object is sent again on retries, so retryCount and requestId
     * persist across attempts.
     */
    final class ApiRequest {
        String path;
        HashMap<String, Object> params;
        ResultCallback callback;
        /**
         * Counts send attempts; the send path increments it before posting, so the first failure
         * sees 1, and the response and failure handlers stop retrying once it reaches 2.
         */
        int retryCount = 0;
        /**
         * When true, the reply is parsed in ResponseDecryptTask off the main thread, and the queue
         * advances through a CALL_NEXT_API message.
         */
        boolean viaHandler = false;
        /**
         * Random per request, used only to match CALL_NEXT_API messages against the current head.
         */
        String requestId = UUID.randomUUID().toString();

        public ApiRequest() {
        }
    }

    /**
     * Called when a request or upload ends, with the HTTP status and the parsed JSON; uploads
     * always pass null JSON and report success as 200.
     */
    public interface ResultCallback {
        boolean onResult(boolean successful, int statusCode, JSONObject jsonData);

    }

    /**
     * Consulted after failures. path is the request path for API calls but the task id for
     * uploads, and responseBody is null when a reply could not be decoded.
     */
    public interface RetryHandler {
        boolean shouldRetry(String path, int statusCode, String responseBody);
    }

    /**
     * Sends the head of pendingRequests without removing it; the response or failure handler
     * removes it later and calls this again, so requests go out one at a time. Returns at once on
     * an empty queue.
     */
    public final void sendPendingRequest() {
        ApiRequest apiRequest;
        synchronized (this.pendingRequests) {
            if (this.pendingRequests.size() == 0) {
                return;
            }
            apiRequest = this.pendingRequests.get(0);
        }
        try {
            this.callNumber++;
            apiRequest.retryCount++;
            // The body is TokenID followed by each non-null param as &key=value, with only the
            // value URI-encoded, e.g. token abc and q mapped to a b give TokenID=abc&q=a%20b;
            // param order follows HashMap iteration.
            String token = "TokenID=" + this.tokenId;
            if (apiRequest.params != null) {
                for (Map.Entry<String, Object> param : apiRequest.params.entrySet()) {
                    Object k = param.getKey(), v = param.getValue();
                    if (k != null && v != null) {
                        token += "&" + k.toString() + "=" + Uri.encode(v.toString());
                    }
                }
            }

            byte[] bt = token.getBytes("utf-8");
            short[] sk = null, rk = null;
            // Keys are snapshotted before Encrypt so every failure path can roll them back; with
            // no token, sk and rk stay null and nothing is rolled back.
            if (this.tokenId != null && this.tokenId.length() > 0) {

                sk = this.cipher.mSendKey.clone();
                rk = this.cipher.mRecvKey.clone();
                this.cipher.Encrypt(bt, 0, bt.length);
            }

            ByteArrayEntity content = new ByteArrayEntity(bt);
            if (this.apiClient == null) {
                this.apiClient = ApiHelper.createClient(this.context);
            }

            // Headers are set on the shared client rather than on the request, so they carry over
            // to every later call made with apiClient.
            this.apiClient.addHeader("TokenID", this.tokenId);
            this.apiClient.addHeader("NO", Long.toString(this.callNumber));
            // Overrides the 20 s that createClient set, for every API call.
            this.apiClient.setTimeout(15000);
            try {
                new StringBuilder().append(apiRequest.path).append("  TokenID = ").append(this.tokenId);
                Logger2.ignoreEvent();
                // The URL is serverUrl and path joined as they are; the handler captures this
                // request and its key snapshot, so the reply is processed against the state at
                // send time.
                this.apiClient.post(null, String.format("%s%s", this.serverUrl, apiRequest.path), content,
                        "application/octet-stream", new RequestResponseHandler(this, apiRequest, sk, rk));
            } catch (Exception e) {
                e.printStackTrace();
                Logger2.logError(ApiHelper.TAG, e.toString());
                synchronized (this.pendingRequests) {
                    this.pendingRequests.remove(apiRequest);
                }
                this.sendPendingRequest();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a given request, not necessarily the head, with the same body, encryption and header
     * rules as sendPendingRequest; a failed post removes it and resumes with the head.
     */
    private void postRequest(ApiRequest apiRequest) throws UnsupportedEncodingException {
        this.callNumber++;
        apiRequest.retryCount++;
        String token = "TokenID=" + this.tokenId;
        if (apiRequest.params != null) {
            for (Map.Entry<String, Object> param : apiRequest.params.entrySet()) {
                Object k = param.getKey(), v = param.getValue();
                if (k != null && v != null) {
                    token += "&" + k.toString() + "=" + Uri.encode(v.toString());
                }
            }
        }

        byte[] bt = token.getBytes("utf-8");
        short[] sk = null, rk = null;
        if (this.tokenId != null && this.tokenId.length() > 0) {

            sk = this.cipher.mSendKey.clone();
            rk = this.cipher.mRecvKey.clone();
            this.cipher.Encrypt(bt, 0, bt.length);
        }

        ByteArrayEntity content = new ByteArrayEntity(bt);
        if (this.apiClient == null) {
            this.apiClient = ApiHelper.createClient(this.context);
        }

        this.apiClient.addHeader("TokenID", this.tokenId);
        this.apiClient.addHeader("NO", Long.toString(this.callNumber));
        this.apiClient.setTimeout(15000);
        try {
            new StringBuilder().append(apiRequest.path).append("  TokenID = ").append(this.tokenId);
            Logger2.ignoreEvent();
            this.apiClient.post(null, String.format("%s%s", this.serverUrl, apiRequest.path), content,
                    "application/octet-stream", new RequestResponseHandler(this, apiRequest, sk, rk));
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.logError(ApiHelper.TAG, e.toString());
            synchronized (this.pendingRequests) {
                this.pendingRequests.remove(apiRequest);
            }
            this.sendPendingRequest();
        }
    }

    /**
     * Processes one reply: the body is copied and decrypted in place with the shared cipher, GZIP:
     * markers are expanded, and the text is parsed as JSON. Each outcome either returns and leaves
     * the request at the head, or calls the callback and then removes the request and sends the
     * next. When viaHandler is set the removal goes through messageHandler, because this method
     * then runs on a background thread.
     */
    void handleResponse(int statusCode, byte[] responseBody, final short[] sk, final short[] rk,
                        ApiRequest apiRequest) {
        ByteBuffer bi = ByteBuffer.allocate(responseBody.length);
        bi.put(responseBody);
        byte[] by = bi.array();
        String json = null;
        // Decrypt runs even when the request went out unencrypted; new String uses the platform
        // default charset.
        this.cipher.Decrypt(by, 0, by.length);
        try {
            json = decompressGzip(new String(by));
        } catch (Exception e1) {
            e1.printStackTrace();
            if (sk != null && rk != null) {
                this.cipher.mSendKey = sk.clone();
                this.cipher.mRecvKey = rk.clone();
            }
            boolean retry = false;
            if (this.retryHandler != null) {
                if (this.retryHandler.shouldRetry(apiRequest.path, statusCode, null)) {
                    if (apiRequest.retryCount < 2) {
                        retry = true;
                    }
                }
            }
            // When a retry was granted nothing more happens here, so the request stays at the head
            // and this method does not send it again.
            if (!retry) {
                if (apiRequest.callback != null) {
                    apiRequest.callback.onResult(false, statusCode, null);
                }
                if (apiRequest.viaHandler) {
                    Message msg = new Message();
                    msg.what = HANDLE_MESSAGE_CALL_NEXT_API;
                    Bundle b = new Bundle();
                    b.putString(HANDLE_MESSAGE_DATA_API_ID, apiRequest.requestId);
                    msg.setData(b);
                    this.messageHandler.sendMessage(msg);
                } else {
                    synchronized (this.pendingRequests) {
                        this.pendingRequests.remove(apiRequest);
                    }
                    this.sendPendingRequest();
                }
            }
            return;
        }
        try {
            long sDecrypt = System.nanoTime();
            JSONObject responseJson = JSON.parseObject(json);
            long consumeDecrypt = System.nanoTime() - sDecrypt;
            this.getClass().getName();
            new StringBuilder().append(apiRequest.path).append(" JSON.parseObject use time = ").append(consumeDecrypt / 1000000).append("ms");
            Logger2.ignoreTrace();

            // A null parse result, such as from empty text, is handled like a failed decode: the
            // keys are restored, and unless a retry is granted with fewer than 2 attempts, the
            // callback gets successful set to false.
            if (responseJson == null) {
                if (sk != null && rk != null) {
                    this.cipher.mSendKey = sk.clone();
                    this.cipher.mRecvKey = rk.clone();
                }
                if (this.retryHandler != null) {
                    if (this.retryHandler.shouldRetry(apiRequest.path, statusCode, null)) {
                        if (apiRequest.retryCount < 2) {
                            return;
                        }
                    }
                }
            }

            if (apiRequest.callback != null) {
                // successful is true exactly when JSON was parsed; statusCode is the HTTP status,
                // whatever the body says.
                apiRequest.callback.onResult(responseJson != null, statusCode, responseJson);
            }
            // With viaHandler this method runs inside ResponseDecryptTask, so the queue advance is
            // posted to messageHandler instead of touching the queue from the background thread.
            if (apiRequest.viaHandler) {
                Message msg = new Message();
                msg.what = HANDLE_MESSAGE_CALL_NEXT_API;
                Bundle b = new Bundle();
                b.putString(HANDLE_MESSAGE_DATA_API_ID, apiRequest.requestId);
                msg.setData(b);
                this.messageHandler.sendMessage(msg);
            } else {
                synchronized (this.pendingRequests) {
                    this.pendingRequests.remove(apiRequest);
                }
                this.sendPendingRequest();
            }
        } catch (Exception je) {
            je.printStackTrace();
            this.getClass().getName();
            Logger2.ignoreTrace();
            this.getClass().getName();
            Logger2.ignoreTrace();
            this.getClass().getName();
            Logger2.ignoreTrace();
            if (sk != null && rk != null) {
                this.cipher.mSendKey = sk.clone();
                this.cipher.mRecvKey = rk.clone();
            }
            if (this.retryHandler != null) {
                if (this.retryHandler.shouldRetry(apiRequest.path, statusCode, null)) {
                    if (apiRequest.retryCount < 2) {
                        return;
                    }
                }
            }
            if (apiRequest.callback != null) {
                apiRequest.callback.onResult(false, statusCode, null);
            }
            if (apiRequest.viaHandler) {
                Message msg = new Message();
                msg.what = HANDLE_MESSAGE_CALL_NEXT_API;
                Bundle b = new Bundle();
                b.putString(HANDLE_MESSAGE_DATA_API_ID, apiRequest.requestId);
                msg.setData(b);
                this.messageHandler.sendMessage(msg);
            } else {
                synchronized (this.pendingRequests) {
                    this.pendingRequests.remove(apiRequest);
                }
                this.sendPendingRequest();
            }
        }
    }

    /**
     * Also registers SocketTimeoutException as retryable in AsyncHttpClient's retry handler; that
     * registration is static, so it affects every loopj client in the process.
     */
    private void setContext(Context context) {
        this.context = context;

        AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
    }

    private void setRetryHandler(RetryHandler handler) {
        this.retryHandler = handler;
    }

    private void setTokenId(String id) {
        this.tokenId = id;
    }

    /**
     * Queues an API call and returns true, or returns false without queueing when checkPending
     * finds an equal call already waiting. Sending starts only if the queue was empty; otherwise
     * the call waits behind the head.
     */
    public final boolean sendRequest(String path, HashMap<String, Object> params, boolean checkPending,
                               boolean useHandler, ResultCallback callback) {
        if (checkPending) {
            boolean ignoreNewRequest = false;
            synchronized (this.pendingRequests) {
                // A queued request with the same path and equal params makes the new one
                // redundant, e.g. {id: 1} queued twice under one path. The scan stops early at the
                // first same-path entry whose params differ in count or are null on only one side,
                // so later entries are not checked.
                for (ApiRequest request : this.pendingRequests) {
                    if (ignoreNewRequest) {
                        break;
                    }
                    if (request.path.equals(path)) {
                        if (params == null && request.params == null) {
                            ignoreNewRequest = true;
                        } else if (params != null && request.params != null) {
                            if (params.size() != request.params.size()) {
                                ignoreNewRequest = false;
                                break;
                            }
                            boolean paramNotEqual = false;
                            for (Map.Entry<String, Object> paramEntry : params.entrySet()) {
                                Object key = paramEntry.getKey(), value = paramEntry.getValue();
                                // A stored null value never matches, so params holding null values
                                // are never treated as duplicates.
                                if (!request.params.containsKey(key)
                                        || request.params.get(key) == null
                                        || !request.params.get(key).equals(value)) {
                                    paramNotEqual = true;
                                    break;
                                }
                            }
                            ignoreNewRequest = !paramNotEqual;
                        } else {
                            ignoreNewRequest = false;
                            break;
                        }
                    } else {
                        ignoreNewRequest = false;
                    }
                }
            }
            if (ignoreNewRequest) {
                return false;
            }
        }
        ApiRequest request = new ApiRequest();
        request.path = path;
        request.params = params;
        request.callback = callback;
        request.viaHandler = useHandler;
        synchronized (this.pendingRequests) {
            this.pendingRequests.add(request);
            // Size 1 means the queue was empty and nothing is in flight, so this call has to start
            // the chain; sendPendingRequest re-enters the same monitor, which Java allows.
            if (this.pendingRequests.size() == 1) {
                this.sendPendingRequest();

            }
        }
        return true;
    }

    /**
     * One upload of a primary file and an optional secondary file, sent one after the other
     * through separate upload-URL requests; the byte counters feed getUploadProgress.
     */
    private final class UploadTask {
        String taskId;
        String fileMd5;
        String secondaryFileMd5;
        String fileName;
        String secondaryFileName;
        String filePath;
        String secondaryFilePath;
        UploadType uploadType;
        ResultCallback callback;
        /**
         * Counts upload-URL requests for the whole task, secondary file included, and drives the
         * retry delays and the limit in handleUploadFailure.
         */
        int retryCount = 0;

        boolean useSecondary = false;

        /**
         * elapsedRealtime of the last progress broadcast, in milliseconds.
         */
        long lastBroadcastTime = 0;
        long bytesUploaded = 0, secondaryBytesUploaded = 0, totalBytes = 0;
    }

    /**
     * Server reply for the current upload target, read by the transfer thread; it is a single
     * slot, which works because only the head of uploadQueue is ever being uploaded.
     */
    private JSONObject uploadInfo;
    private UploadTask currentUpload;
    /**
     * ossClient fetches upload URLs, and uploadClient sends file bodies in uploadFile.
     */
    private AsyncHttpClient ossClient;
    private AsyncHttpClient uploadClient;

    /**
     * Removes every queued task with the id, scanning backwards so that removals do not shift
     * entries still to be visited; when index 0 is hit, the active task's HTTP calls on both
     * clients are cancelled.
     */
    private void cancelUpload(String taskId) {
        synchronized (this.uploadQueue) {
            for (int i = this.uploadQueue.size() - 1; i >= 0; --i) {
                UploadTask item = this.uploadQueue.get(i);
                if (item.taskId.equals(taskId)) {
                    this.uploadQueue.remove(i);
                    if (i == 0) {
                        if (this.ossClient != null) {
                            this.ossClient.cancelAllRequests(true);
                        }
                        if (this.uploadClient != null) {
                            this.uploadClient.cancelAllRequests(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uploads the current file as one in-memory body through uploadClient, using PUT or POST as
     * the reply's Method says; Rapid equal to 1 skips straight to continueUpload. Success
     * continues the task, and failure goes to handleUploadFailure.
     */
    private final void uploadFile(final UploadTask item, JSONObject uploadInfo) {
        try {
            if (uploadInfo.containsKey("Rapid") && uploadInfo.getIntValue("Rapid") == 1) {
                continueUpload(item);
            } else {
                // The whole file is read into an array sized by available().
                FileInputStream fileInputStream = new FileInputStream(new File(item.useSecondary ? item.secondaryFilePath : item.filePath));
                byte[] byteArray = new byte[fileInputStream.available()];
                fileInputStream.read(byteArray);
                fileInputStream.close();
                ByteArrayEntity content = new ByteArrayEntity(byteArray);
                if (this.uploadClient == null) {
                    this.uploadClient = createClient(this.context);
                }
                String url = uploadInfo.getString("Url");
                JSONObject headers = uploadInfo.getJSONObject("Headers");
                for (String key : headers.keySet()) {
                    // Header values are URI-encoded and added to the shared client, so they stay
                    // for later uploads; a Content-Type header also sets the entity's type, which
                    // the put or post below passes on.
                    this.uploadClient.addHeader(key, Uri.encode(headers.getString(key)));
                    if (key.toLowerCase().equals("content-type")) {
                        content.setContentType(headers.getString(key));
                    }
                }
                AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
                    @Override
                    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        new String(responseBody);
                        Logger2.ignoreEvent();

                        continueUpload(item);
                    }

                    @Override
                    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        if (responseBody != null) {
                            new String(responseBody);
                        }
                        Logger2.ignoreEvent();

                        handleUploadFailure(statusCode, responseBody, item);
                    }

                    @Override
                    public final void onProgress(int bytesWritten, int totalSize) {
                        super.onProgress(bytesWritten, totalSize);
                        new StringBuilder().append("bytesWritten ").append(bytesWritten).append(" totalSize ").append(totalSize);
                        Logger2.ignoreEvent();
                        // bytesWritten is absolute for this body, so it replaces the counter
                        // rather than adding to it; broadcasts here are throttled to one per 500
                        // ms.
                        if (item.totalBytes <= 0) {
                            item.totalBytes = new File(item.filePath).length();
                            if (item.secondaryFilePath != null) {
                                item.totalBytes += new File(item.secondaryFilePath).length();
                            }
                        }
                        if (!item.useSecondary) {

                            item.bytesUploaded = bytesWritten;
                        } else {
                            item.secondaryBytesUploaded = bytesWritten;
                        }
                        if (android.os.SystemClock.elapsedRealtime() - item.lastBroadcastTime >= 500) {
                            item.lastBroadcastTime = android.os.SystemClock.elapsedRealtime();
                            Intent intent = new Intent(BroadcastActions.fileUploadProgressChanged());
                            Bundle paras = new Bundle();
                            paras.putString(BroadcastActions.fileUploadMissionId(), item.taskId);
                            intent.putExtras(paras);
                            context.sendBroadcast(intent);
                        }
                    }
                };
                Logger2.ignoreEvent();
                if (uploadInfo.getString("Method").toUpperCase().equals("PUT")) {
                    this.uploadClient.put(this.context, url, content, content.getContentType().getValue(),
                            handler);
                } else {
                    this.uploadClient.post(this.context, url, content, content.getContentType().getValue(),
                            handler);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            handleUploadFailure(-1, null, item);
        }
    }
    /**
     * Same transfer as the UPLOAD_CLOUD_FILE worker, but it runs on the calling thread and blocks
     * on network I/O, which Android refuses on the main thread; results are posted as message 3 or
     * 4.
     */
    private void uploadWithConnection(final UploadTask item, JSONObject uploadInfo) {
        try {
            if (uploadInfo.containsKey("Rapid") && uploadInfo.getIntValue("Rapid") == 1) {
                Message message = new Message();
                message.what = HANDLE_MESSAGE_CHECK_UPLOAD_MISSION;
                this.messageHandler.sendMessage(message);
            } else {
                String filePath = item.useSecondary ? item.secondaryFilePath : item.filePath;

                File srcFile = new File(filePath);
                FileInputStream fileInputStream = new FileInputStream(srcFile);
                URL url = new URL(uploadInfo.getString("Url"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod(uploadInfo.getString("Method").toUpperCase());
                JSONObject headers = uploadInfo.getJSONObject("Headers");
                for (String header : headers.keySet()) {
                    conn.setRequestProperty(header, headers.getString(header));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    conn.setFixedLengthStreamingMode(srcFile.length());
                }
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                int bytesAvailable = fileInputStream.available();
                int bufferSize = Math.min(bytesAvailable, 8192);
                byte[] buffer = new byte[bufferSize];
                int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                if (item.totalBytes <= 0) {
                    item.totalBytes = new File(item.filePath).length();
                    if (item.secondaryFilePath != null) {
                        item.totalBytes += new File(item.secondaryFilePath).length();
                    }
                }
                if (!item.useSecondary) {

                    item.bytesUploaded = 0;
                } else {
                    item.secondaryBytesUploaded = 0;
                }
                while (bytesRead > 0) {
                    dos.write(buffer, 0, bufferSize);
                    dos.flush();

                    if (!item.useSecondary) {

                        item.bytesUploaded += bytesRead;
                    } else {
                        item.secondaryBytesUploaded += bytesRead;
                    }

                    if (android.os.SystemClock.elapsedRealtime() - item.lastBroadcastTime >= 200) {
                        item.lastBroadcastTime = android.os.SystemClock.elapsedRealtime();
                        Intent intent = new Intent(BroadcastActions.fileUploadProgressChanged());
                        Bundle bundle = new Bundle();
                        bundle.putString(BroadcastActions.fileUploadMissionId(), item.taskId);
                        intent.putExtras(bundle);
                        context.sendBroadcast(intent);
                    }

                    bytesAvailable = fileInputStream.available();
                    bufferSize = Math.min(bytesAvailable, 8192);
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                }

                int code = conn.getResponseCode();
                String message = conn.getResponseMessage();
                new StringBuilder().append("fileName = ").append(filePath).append("\n HTTP Response is : ").append(message).append(": ").append(code);
                Logger2.ignoreEvent();

                if (code == 200) {
                    Message semsg = new Message();
                    semsg.what = HANDLE_MESSAGE_CHECK_UPLOAD_MISSION;
                    messageHandler.sendMessage(semsg);
                } else {
                    Message semsg = new Message();
                    semsg.what = HANDLE_MESSAGE_CHECK_UPLOAD_FAIL;
                    messageHandler.sendMessage(semsg);
                }

                fileInputStream.close();
                dos.flush();
                dos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Message message = new Message();
            message.what = HANDLE_MESSAGE_CHECK_UPLOAD_FAIL;
            messageHandler.sendMessage(message);
        }
    }
    /**
     * After a successful transfer, switches to the secondary file if there is one and asks for its
     * upload URL; otherwise it reports success with status 200, removes the task and starts the
     * next. A two-file task therefore makes two URL requests and two transfers before its callback
     * runs.
     */
    private void continueUpload(UploadTask item) {
        if (!item.useSecondary && item.secondaryFilePath != null) {
            try {
                item.useSecondary = true;
                requestUploadUrl(item);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                handleUploadFailure(-1, null, item);
            }
        } else {
            if (item.callback != null) {
                item.callback.onResult(true, 200, null);
            }
            synchronized (this.uploadQueue) {
                this.uploadQueue.remove(item);
            }
            this.startNextUpload();
        }
    }
    /**
     * Asks the server where to upload the task's current file. The query carries tokenID, type,
     * the URI-encoded file name, a fresh guid, a signature and the encoded digest; the signature
     * is the MD5 of tokenId, decimal tokenKey, the base file name, the encoded digest and guid,
     * joined with +.
     */
    private void requestUploadUrl(final UploadTask item) throws UnsupportedEncodingException {
        item.retryCount++;
        // The guid is the MD5 string of a random UUID, new on every call, retries included.
        String guid = HashUtils.md5String(UUID.randomUUID().toString());
        String url = String.format("%1$s%2$s", this.serverUrl, "/OSS/GetUploadUrl");
        String fileName = item.useSecondary ? item.secondaryFileName : item.fileName;
        String fileMd5 = item.useSecondary ? item.secondaryFileMd5 : item.fileMd5;
        // The hex digest is parsed to bytes and encoded with BinaryEncoder; that text goes into
        // the signature and, URI-encoded, into fileMD5.
        String fileMD5b64 = new String(BinaryEncoder.encode(HashUtils.parseHex(fileMd5)));
        String md5 = HashUtils.md5String(String.format("%s+%d+%s+%s+%s", this.tokenId,
                this.tokenKey, FileUtils.getFileName(fileName), fileMD5b64, guid));
        url += String.format("?tokenID=%1$s", this.tokenId);
        url += String.format("&type=%d", item.uploadType.value());
        url += String.format("&fileName=%1$s", Uri.encode(fileName));
        url += String.format("&guid=%1$s", guid);
        url += String.format("&md5=%1$s", md5);
        url += String.format("&fileMD5=%1$s", Uri.encode(fileMD5b64));
        new StringBuilder().append("fileMD5 ").append(fileMD5b64).append(" ossUrl ").append(url);
        Logger2.ignoreEvent();

        if (this.ossClient == null) {
            this.ossClient = createClient(this.context);
        }

        this.ossClient.get(null, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The reply is stored and currentUpload is set before the message is posted, since
                // the handler reads both; a body that is not JSON counts as a failure with the
                // HTTP status.
                try {
                    ApiHelper.this.uploadInfo = JSON.parseObject(new String(responseBody));
                    ApiHelper.this.currentUpload = item;
                    Message message = new Message();
                    message.what = HANDLE_MESSAGE_UPLOAD_CLOUD_FILE;
                    ApiHelper.this.messageHandler.sendMessage(message);

                } catch (JSONException e) {
                    e.printStackTrace();
                    ApiHelper.this.handleUploadFailure(statusCode, responseBody, item);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                ApiHelper.this.handleUploadFailure(statusCode, responseBody, item);
            }
        });
    }


    /**
     * Success completion without the secondary-file check: callback with status 200, task removed,
     * next task started.
     */
    private void finishUpload(UploadTask item) {
        if (item.callback != null) {
            item.callback.onResult(true, 200, null);
        }
        synchronized (this.uploadQueue) {
            this.uploadQueue.remove(item);
        }
        this.startNextUpload();
    }

    /**
     * While retryCount is below 3, the head task is restarted after retryCount seconds (1 s after
     * the first attempt, 2 s after the second), and useSecondary is kept so the current file is
     * retried. From 3 on, the RetryHandler is still asked, but its yes is kept only below 3, so
     * the task is always dropped with a false callback and the next one is started.
     */
    private void handleUploadFailure(int statusCode, byte[] responseBody, UploadTask item) {

        Logger2.ignoreEvent();
        if (item.retryCount < 3) {
            // new Handler() binds to the calling thread's looper, so this method must run on a
            // looper thread.
            android.os.Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ApiHelper.this.startNextUpload();
                }
            }, item.retryCount * 1000);
        } else {
            boolean retry = false;
            if (this.retryHandler != null) {
                String bodyString = (responseBody == null) ? "" : new String(responseBody);
                retry = this.retryHandler.shouldRetry(item.taskId, statusCode, bodyString);
                if (retry) {
                    retry = item.retryCount < 3;
                }
            }
            if (!retry) {
                if (item.callback != null) {
                    item.callback.onResult(false, statusCode, null);
                }
                synchronized (this.uploadQueue) {
                    this.uploadQueue.remove(item);
                }
                this.startNextUpload();
            }
        }
    }



    /**
     * Appends a task without any duplicate check; the chain starts only when the queue was empty,
     * otherwise the task waits for those ahead of it.
     */
    public final void addUpload(String taskId, String fileMd5, String secondaryFileMd5, String fileName,
                                String secondaryFileName, String filePath, String secondaryFilePath,
                                UploadType uploadType, ResultCallback callback) {
        UploadTask item = new UploadTask();
        item.taskId = taskId;
        item.fileMd5 = fileMd5;
        item.secondaryFileMd5 = secondaryFileMd5;
        item.fileName = fileName;
        item.secondaryFileName = secondaryFileName;
        item.filePath = filePath;
        item.secondaryFilePath = secondaryFilePath;
        item.uploadType = uploadType;
        item.callback = callback;
        synchronized (this.uploadQueue) {
            this.uploadQueue.add(item);
            if (this.uploadQueue.size() == 1) {
                startNextUpload();

            }
        }
    }

    /**
     * Returns the uploaded fraction of both files of a task, e.g. 3000 primary plus 500 secondary
     * bytes out of a 4000-byte total give 0.875. Unknown ids, and tasks whose total is not yet
     * known, give 0; the queue is read without taking its lock.
     */
    public final float getUploadProgress(String taskId) {
        float progress = 0.0f;
        for (UploadTask item : uploadQueue) {
            if (item.taskId.equals(taskId)) {
                if (item.totalBytes > 0) {
                    progress = (item.secondaryBytesUploaded + item.bytesUploaded) / (float) item.totalBytes;
                }
                break;
            }
        }
        return progress;
    }

    /**
     * Starts the head task by requesting its upload URL, without removing it; it is removed only
     * by continueUpload, finishUpload or a final failure. Returns at once on an empty queue.
     */
    public final void startNextUpload() {
        UploadTask item;
        synchronized (this.uploadQueue) {
            if (this.uploadQueue.size() == 0) {
                return;
            }
            item = this.uploadQueue.get(0);
        }
        try {
            this.requestUploadUrl(item);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends parked requests and uploads behind whatever is queued. Each chain is restarted only
     * when its queue was empty before, since a non-empty queue already has its head in progress.
     */
    private void promoteDeferredRequests() {
        Logger2.ignoreEvent();
        int queuedCount = 0;
        synchronized (this.pendingRequests) {
            queuedCount = this.pendingRequests.size();
            for (ApiRequest request : this.deferredRequests) {
                this.pendingRequests.add(request);
            }
            this.deferredRequests.clear();
        }
        if (queuedCount == 0) {
            this.sendPendingRequest();
        }

        synchronized (this.uploadQueue) {
            queuedCount = this.uploadQueue.size();
            for (UploadTask upload : this.deferredUploads) {
                this.uploadQueue.add(upload);
            }
            this.deferredUploads.clear();
        }
        if (queuedCount == 0) {
            this.startNextUpload();
        }
    }

    /**
     * Parks every queued request and upload, the heads in progress included, and empties both
     * queues. In-flight HTTP is not cancelled, so a late reply finds its request already gone from
     * the queue.
     */
    private void deferPendingRequests() {
        Logger2.ignoreEvent();
        synchronized (this.pendingRequests) {
            for (ApiRequest request : this.pendingRequests) {
                this.deferredRequests.add(request);
            }
            this.pendingRequests.clear();
        }
        synchronized (this.uploadQueue) {
            for (UploadTask upload : this.uploadQueue) {
                this.deferredUploads.add(upload);
            }
            this.uploadQueue.clear();
        }
    }

    // Expands "GZIP:" prefixed text and inline "GZIP:#<base64>#" segments
    static String decompressGzip(String v) throws Exception {
        // Text that starts with GZIP: and holds no GZIP:# segment just loses the prefix, e.g.
        // GZIP:abc gives abc. Otherwise each segment is replaced by its base64-decoded bytes
        // passed through StreamUtils.copyStream; text with no marker, or with a lone GZIP: that is
        // not at the start, is returned unchanged.
        int pGZIP = v.indexOf("GZIP:");
        int pDGZIP = v.indexOf("GZIP:#");
        if (pGZIP == 0 && pDGZIP < 0) {

            v = v.substring(5);
        } else if (pGZIP >= 0 && pDGZIP >= 0 && pDGZIP >= pGZIP) {
            StringBuilder sb = new StringBuilder();
            if (pGZIP > 0) {
                sb.append(v.substring(0, pGZIP));
            }
            // A bare "GZIP:" marker is skipped; a first segment starts where the copying stops.
            int offset = pGZIP == pDGZIP ? pGZIP : pGZIP + 5;
            pGZIP = v.indexOf("GZIP:#");
            while (pGZIP >= 0) {
                int pE = v.indexOf("#", pGZIP + 6);
                // A missing closing # ends the loop; the unmatched segment is then copied as it
                // is, with only GZIP: removed, which leaves #<text>.
                if (pE > pGZIP) {
                    String s = v.substring(pGZIP + 6, pGZIP + 6 + pE - pGZIP - 6);
                    // Invalid base64 throws, and handleResponse then treats the reply as
                    // undecodable.
                    byte[] u = Base64.decode(s, Base64.DEFAULT);
                    ByteArrayInputStream bi = new ByteArrayInputStream(u);
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    StreamUtils.copyStream(bi, bo);
                    byte[] t = bo.toByteArray();
                    bo.flush();
                    bo.close();
                    bi.close();
                    // The decoded bytes become text in the platform default charset.
                    String ds = new String(t);
                    // Turns pGZIP into the length of the plain text before the segment. For 'x
                    // GZIP:#<b># y': offset 2, segment at 2, length 0, and the result is 'x ' +
                    // decoded + ' y'.
                    if (offset <= pGZIP) {
                        pGZIP -= offset;
                    }
                    sb.append(v.substring(offset, offset + pGZIP).replace("GZIP:", ""));
                    sb.append(ds);
                    offset = pE + 1;
                    // The next search starts at the closing #, which cannot begin a marker, so
                    // every later segment starts at or after offset.
                    pGZIP = v.indexOf("GZIP:#", pE);
                } else {
                    pGZIP = -1;
                }
            }
            // Appends everything after the last expanded segment.
            sb.append(v.substring(offset, offset + v.length() - offset));
            // Removes every remaining GZIP: from the whole result, decoded text included.
            sb.replace(0, sb.length(), sb.toString().replace("GZIP:", ""));
            v = sb.toString();
        }
        return v;
    }

    /**
     * Writes the cipher to the private file first; if that fails, break skips the preferences and
     * false is returned. Otherwise callNumber, token and server URL are committed and true is
     * returned, whatever commit reports.
     */
    @Override
    public final boolean save(SharedPreferences state, Context context) {
        boolean isOK = false;
        do {
            try {
                FileOutputStream fo = context.openFileOutput(ApiHelper.STATE_OBJECTS_FILENAME,
                        Context.MODE_PRIVATE);
                try {
                    ObjectOutputStream oo = new ObjectOutputStream(fo);
                    oo.writeObject(this.cipher);
                    fo.flush();
                } finally {
                    fo.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
            SharedPreferences.Editor editor = state.edit();
            editor.putLong(ApiHelper.STATE_CALL_NUMBER, this.callNumber);
            editor.putString(ApiHelper.STATE_TOKEN_ID, this.tokenId);
            editor.putLong(ApiHelper.STATE_TOKEN_KEY, this.tokenKey);
            editor.putString(ApiHelper.STATE_SERVER_URL, this.serverUrl);
            editor.commit();
            isOK = true;
        } while (false);
        return isOK;
    }

    /**
     * A missing or unreadable cipher file is logged and replaced by a fresh cipher rather than
     * failing the load. Both new-key setters are then called, and the scalars are read back with
     * the defaults 0, empty string, 0 and empty string; the cipher is not rebuilt from tokenKey
     * here.
     */
    @Override
    public final boolean load(SharedPreferences state, Context context) {
        boolean isOK = false;
        try {
            do {

                try {
                    FileInputStream fi = context.openFileInput(ApiHelper.STATE_OBJECTS_FILENAME);
                    try {
                        ObjectInputStream oi = new ObjectInputStream(fi);
                        this.cipher = (KeyedCipher) oi.readObject();
                    } finally {
                        fi.close();
                    }
                } catch (Exception fe) {
                    Logger2.writeLog(context, "APIHelper loadState", fe.toString());
                    fe.printStackTrace();
                    this.cipher = new KeyedCipher();
                }
                this.cipher.setEnableNewRecvKey(true);
                this.cipher.setEnableNewSendKey(true);
                this.callNumber = state.getLong(ApiHelper.STATE_CALL_NUMBER, 0);
                this.tokenId = state.getString(ApiHelper.STATE_TOKEN_ID, "");
                this.tokenKey = state.getLong(ApiHelper.STATE_TOKEN_KEY, 0);
                this.serverUrl = state.getString(ApiHelper.STATE_SERVER_URL, "");

                isOK = true;
            } while (false);
        } catch (Exception e) {
            Logger2.writeLog(context, "APIHelper loadState", e.toString());
            e.printStackTrace();
        }
        return isOK;
    }

    /**
     * Deletes the saved cipher file and always returns true, so a load that follows without a new
     * save starts from a fresh cipher.
     */
    @Override
    public final boolean isReady(SharedPreferences state, Context context) {
        context.deleteFile(ApiHelper.STATE_OBJECTS_FILENAME);

        return true;
    }
}
