/*
 * Keeps one TCP notification connection alive, handling framing, key setup, login, heartbeats and
 * delivery of server messages to a listener. connect stores the target and starts the TcpClient
 * thread after a 1 s delay. When the socket connects, onConnected resets the session flags and
 * sends the login JSON. Each onRead derives cipher keys on its first call after connecting, then
 * splits frames of one protocol byte, a little-endian two-byte length and a payload, and passes
 * them to dispatchPacket. Results travel as Messages to eventHandler, which calls the
 * ClientListener. Each keepAlive call sends heartbeats, enforces the reply and login timeouts, and
 * restarts a stopped client; the volatile flags and AtomicLong timestamps are shared across the
 * socket, background and handler threads.
 */
package com.beltatra.net;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.tcp.TcpClient;
import com.beltatra.util.KeyedCipher;
import com.beltatra.utils.DelayedTask;
import com.beltatra.utils.Logger2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds a single TcpClient at a time, which disconnect replaces with a fresh instance so
 * per-connection state never carries over.
 */
public final class NotifyClient {

    /**
     * Supplies the UID and TokenID sent in the login JSON and the seed from which the cipher keys
     * are built on the first read of each connection.
     */
    public interface AuthInfoProvider {
        long getUid();

        String getTokenId();

        long getKeySeed();
    }

    /**
     * Every callback is invoked from eventHandler, so it runs on the looper of the thread that
     * constructed this object, never on the socket thread.
     */
    public static interface ClientListener {
        public void onSignSuccess();

        public void onSignFail();

        public void onRetry();

        public void onConnecting();

        public void onDisconnect();

        public void onConnectFail();

        public void onTransferMessage(short protocol, JSONObject json);
    }

    /**
     * Together with port, this is the current target; disconnect clears both so startTcpClient
     * refuses to restart until connect is called again.
     */
    Context context;
    String host;
    int port;

    /**
     * Values of the first byte of every frame, in both directions.
     */
    private static final byte JSON_PROTOCOL = 1;
    private static final byte TRANSFER_DATA_PROTOCOL = 2;
    private static final byte HEARTBEAT_PROTOCOL = 3;
    private static final byte RENEW_SESSION_PROTOCOL = 4;

    /**
     * Login request and login result share child code 1, carried in the JSON field "P".
     */
    private static final short JSON_CHILD_PROTOCOL_LOGIN = 1;

    private static final short JSON_CHILD_PROTOCOL_LOGIN_RESULT = 1;
    private static final short JSON_CHILD_PROTOCOL_DROP = 3;

    // 客户端主线程发送的消息
    private static final int EVENT_HANDLE_SIGN_SUCCESS = 1;
    /**
     * Codes posted to eventHandler from the socket thread and the send path; each maps to one
     * switch case there.
     */
    private static final int EVENT_HANDLE_SIGN_FAIL = 2;
    private static final int EVENT_HANDLE_DROP = 3;
    private static final int EVENT_HANDLE_CONNECTING = 4;
    private static final int EVENT_HANDLE_DISCONNECT = 5;
    private static final int EVENT_HANDLE_CONNECT_FAIL = 6;
    private static final int EVENT_HANDLE_TRANSFER_MESSAGE = 7;

    // 内部使用的消息
    private static final int EVENT_HANDLE_NEED_DISCONNECT = 8;

    /**
     * One cipher serves both directions; its mSendKey and mRecvKey tables are filled in onRead on
     * the first read after each connect.
     */
    KeyedCipher cipher = new KeyedCipher();
    /**
     * Reset to false in onConnected just before the login is sent, so sendPacket leaves the login
     * payload unencrypted; every later send is encrypted once a read has set this.
     */
    volatile boolean keyExchanged = false;
    /**
     * Becomes true only when a login result with D.Result true arrives, and is cleared on
     * disconnect, drop, failed login and each new connection.
     */
    public volatile boolean loggedIn = false;
    volatile boolean connected = false;

    public ClientListener listener;

    public AuthInfoProvider authInfo;

    public TcpClient tcpClient;

    /**
     * Created during construction with the calling thread's looper, so that thread must have a
     * Looper.
     */
    final Handler eventHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // With no listener set, every event is dropped, including the reconnect and the
            // disconnect that drop messages would otherwise trigger.
            if (NotifyClient.this.listener != null) {
                switch (message.what) {
                    case EVENT_HANDLE_SIGN_SUCCESS: {
                        // 登陆成功
                        NotifyClient.this.listener.onSignSuccess();
                        break;
                    }
                    case EVENT_HANDLE_SIGN_FAIL: {
                        // 登陆失败，需要重新尝试
                        NotifyClient.this.tcpClient.reconnectDelay.set(5000L);
                        NotifyClient.this.listener.onSignFail();
                        break;
                    }
                    case EVENT_HANDLE_DROP: {
                        // disconnect also clears host and port, so keepAlive will not restart the
                        // client after a server drop.
                        NotifyClient.this.disconnect();
                        // 按登陆失败通知
                        NotifyClient.this.listener.onSignFail();
                        break;
                    }
                    case EVENT_HANDLE_CONNECTING: {
                        // 正在连接
                        NotifyClient.this.listener.onConnecting();
                        break;
                    }
                    case EVENT_HANDLE_DISCONNECT: {
                        // 连接断开
                        NotifyClient.this.listener.onDisconnect();
                        break;
                    }
                    case EVENT_HANDLE_CONNECT_FAIL: {
                        // 连接失败
                        NotifyClient.this.listener.onConnectFail();
                        break;
                    }
                    case EVENT_HANDLE_TRANSFER_MESSAGE: {
                        try {
                            // An empty Message string gives the listener a null object; text that
                            // fails to parse is only logged, and the listener is not called.
                            NotifyClient.this.listener.onTransferMessage(message.getData().getShort("Protocol"),
                                    (message.getData().getString("Message").length() > 0) ? JSON.parseObject(message.getData().getString("Message")) : null);
                        } catch (JSONException json) {
                            json.printStackTrace();
                        }
                        break;
                    }
                    case EVENT_HANDLE_NEED_DISCONNECT: {
                        // 重新连接
                        DelayedTask delayedTask = new DelayedTask() {
                            @Override
                            protected void onDelayExpired() {
                                // disconnect clears host and port, so they are kept for the reconnect
                                String host = NotifyClient.this.host;
                                int port = NotifyClient.this.port;
                                NotifyClient.this.disconnect();
                                // 重新连接
                                NotifyClient.this.connect(host, port);
                            }
                        };
                        // The disconnect and reconnect run 1000 ms after a send failure, reusing
                        // the host and port saved before disconnect clears them.
                        delayedTask.schedule(1000);
                        break;
                    }
                }
            }
            // Returning false lets the Handler go on to its own handleMessage, which does nothing
            // for this plain Handler.
            return false;
        }
    });

    public boolean verbose = false;
    /**
     * Time of the heartbeat still awaiting a reply, or -1; any read clears it, so any incoming
     * data counts as the reply.
     */
    AtomicLong heartbeatSentTime = new AtomicLong(-1);
    /**
     * Paces heartbeats so that a new one goes out only after more than 50 s.
     */
    private AtomicLong lastHeartbeatSendTime = new AtomicLong(-1);
    /**
     * Set when the login is sent. keepAlive checks the loggedIn branch first, so the 20 s login
     * timeout only applies before a successful login.
     */
    AtomicLong loginSentTime = new AtomicLong(-1);
    /**
     * Records when the delayed start runnable last ran.
     */
    AtomicLong lastStartTime = new AtomicLong(-1);

    /**
     * The TcpClient is built here, so tcpClient is non-null from construction on.
     */
    public NotifyClient(Context m_context) {
        this.context = m_context;
        createTcpClient();
    }

    private boolean isLoggedIn() {
        return loggedIn;
    }

    private boolean isClientConnected() {
        return this.tcpClient.connected.get();
    }

    private boolean isClientConnecting() {
        return this.tcpClient.connecting.get();
    }

    private ClientListener getListener() {
        return this.listener;
    }

    private void setListener(ClientListener m_listener) {
        this.listener = m_listener;
    }

    private AuthInfoProvider getAuthInfo() {
        return this.authInfo;
    }

    private void setAuthInfo(AuthInfoProvider m_authInfo) {
        this.authInfo = m_authInfo;
    }

    private boolean isVerbose() {
        return this.verbose;
    }

    /**
     * Also reaches clients built later, because createTcpClient copies this flag into each new
     * TcpClient.
     */
    public void setVerbose(boolean m_verbose) {
        this.verbose = m_verbose;
        this.tcpClient.setVerbose(this.verbose);
    }

    /**
     * Returns true when it dropped the connection, started the client, or a heartbeat cycle is
     * active. Example: a heartbeat sent at 100000 ms with no read by 120000 ms gives an elapsed
     * time of 20000 ms, which is at least 20 s, so the connection is dropped and the method
     * returns at once. The running check at the end also runs after the heartbeat branch, so a
     * stopped client is restarted even while logged in.
     */
    public final boolean keepAlive() {
        boolean heartbeatActive = false;
        if (this.heartbeatSentTime.get() > 0 &&
                SystemClock.elapsedRealtime() - this.heartbeatSentTime.get() >= 1000 * 20) {

            Logger2.writeLog(this.context, "NotifyClient", "heartbeat timeout " + this.heartbeatSentTime.get() + " elapsedRealtime " + SystemClock.elapsedRealtime());

            // heartbeat timeout
            this.tcpClient.dropConnection();

            return true;

        } else if (this.loggedIn && this.connected) {
            // A value of zero or less means no heartbeat has been sent yet. Example: last send at
            // 10000 ms, now 60001 ms, elapsed 50001 ms, which exceeds 50 s, so a new heartbeat is
            // sent.
            if (this.lastHeartbeatSendTime.get() <= 0 || (SystemClock.elapsedRealtime() - this.lastHeartbeatSendTime.get()) > 1000 * 50) {
                this.lastHeartbeatSendTime.set(SystemClock.elapsedRealtime());
                this.heartbeatSentTime.set(SystemClock.elapsedRealtime());
                Logger2.writeLog(this.context, "NotifyClient", "sendHeartBeat " + this.heartbeatSentTime.get());
                new HeartbeatTask().execute();
            }
            heartbeatActive = true;
        } else if (this.connected && this.loginSentTime.get() > 0 &&
                SystemClock.elapsedRealtime() - this.loginSentTime.get() >= 1000 * 20) {
            Logger2.writeLog(this.context, "NotifyClient", "connected. but wait result timeout " + this.loginSentTime.get() + " elapsedRealtime " + SystemClock.elapsedRealtime());

            // keyexchange login timeout
            this.tcpClient.dropConnection();

            return true;

        }
        // Also covers the case where the socket thread has ended on its own; startTcpClient
        // returns without action while host is empty or port is not positive.
        if (!this.tcpClient.running.get()) {
            startTcpClient();
            return true;
        }
        return heartbeatActive;
    }

    // 距上次发送超过50秒时发送心跳
    private void sendHeartbeatIfDue() {
        if (this.lastHeartbeatSendTime.get() <= 0 || (SystemClock.elapsedRealtime() - this.lastHeartbeatSendTime.get()) > 1000 * 50) {
            this.lastHeartbeatSendTime.set(SystemClock.elapsedRealtime());
            this.heartbeatSentTime.set(SystemClock.elapsedRealtime());
            Logger2.writeLog(this.context, "NotifyClient", "sendHeartBeat " + this.heartbeatSentTime.get());
            new HeartbeatTask().execute();
        }
    }

    // 重置请求
    private void resetClient() {
        this.tcpClient.reset();
    }

    // 断开连接并重建客户端
    public final void disconnect() {
        this.host = "";
        this.port = 0;
        try {
            this.tcpClient.stop();
            this.tcpClient = null;
            createTcpClient();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // 尝试重连接
    public final void connect(String m_host, int m_port) {
        // An empty host or a port of zero or less is ignored, and the current client is left as it
        // is.
        if (m_host.length() == 0 || m_port <= 0) {
            return;
        }
        this.host = m_host;
        this.port = m_port;
        // Copies the target into the client, whose thread reads host and port when it connects.
        TcpClient client = this.tcpClient;
        client.host = this.host;
        client.port = this.port;
        startTcpClient();
    }

    /**
     * Stops the current client at once, then starts its thread 1000 ms later through a Handler on
     * the calling thread's looper, which that thread must have.
     */
    private void startTcpClient() {
        if (this.host == null || this.host.length() == 0 || this.port <= 0) {
            return;
        }

        try {
            this.tcpClient.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    //start running.
                    TcpClient client = NotifyClient.this.tcpClient;
                    if (client.host != null && client.host.length() != 0 && client.port > 0
                            && (!client.running.get() || client.thread.isInterrupted())) {
                        client.running.set(true);
                        client.thread = new Thread(client);
                        Logger2.logIfVerbose(client.verbose, TcpClient.tagFor(client.thread), "starting event loop");
                        client.thread.start();
                    }
                    NotifyClient.this.lastStartTime.set(SystemClock.elapsedRealtime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Does nothing while a client exists; the anonymous subclass routes every socket event back
     * into this object.
     */
    private void createTcpClient() {
        if (this.tcpClient == null) {
            this.tcpClient = new TcpClient(this.context) {
                @Override
                protected final void onRead(ByteBuffer buffer) throws Exception {
                    Logger2.writeLog(NotifyClient.this.context, "TcpClient", "TcpClient onRead " + buffer.limit());
                    // 探测到数据包大小超过8k，断开链接。
                    if (buffer.limit() > 8192) {
                        NotifyClient.this.tcpClient.dropConnection();
                    } else {
                        // 清空心跳超时时间
                        NotifyClient.this.heartbeatSentTime.set(-1L);
                        // 分析数据包
                        if (!NotifyClient.this.keyExchanged) {

                            NotifyClient.this.keyExchanged = true;

                            ByteBuffer buf = ByteBuffer.allocate(8);
                            buf.order(ByteOrder.LITTLE_ENDIAN);
                            buf.putLong(NotifyClient.this.authInfo.getKeySeed());
                            byte[] keyBytes = buf.array();

                            for (int n = 0; n < keyBytes.length; n++) {
                                NotifyClient.this.cipher.mSendKey[n] = (short) (keyBytes[n] & 0xff);
                                NotifyClient.this.cipher.mRecvKey[n] = (short) (keyBytes[n] & 0xff);
                            }

                            NotifyClient.this.cipher.setEnableNewRecvKey(false);
                            NotifyClient.this.cipher.setEnableNewSendKey(true);
                        }

                        int size = buffer.limit();
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        // Each frame needs a 3-byte header, and at most 100 frames are taken per
                        // read. Example: 02 05 00 followed by 5 bytes is a transfer frame with a
                        // 5-byte payload; 03 00 00 is a frame with no payload.
                        for (int i = 0; buffer.position() <= size - 3 && i < 100; i++) {
                            byte m_protocol = buffer.get();
                            short datasize = buffer.getShort();
                            // A length of zero or less dispatches a null payload; the length is
                            // read as a signed short.
                            if (datasize > 0) {
                                if (size - buffer.position() < datasize) {
                                    // When the payload has not fully arrived, the position moves
                                    // back by 3 so the header of that frame is left unread.
                                    buffer.position(buffer.position() - 3);
                                    break;
                                } else {
                                    byte[] jsonData = new byte[datasize];
                                    buffer.get(jsonData);
                                    NotifyClient.this.dispatchPacket(jsonData, m_protocol);
                                }
                            } else {
                                NotifyClient.this.dispatchPacket(null, m_protocol);
                            }
                        }
                    }
                }

                @Override
                protected final void onConnected() throws Exception {
                    // 连接成功，清除以前的密钥协商信息
                    NotifyClient.this.keyExchanged = false;
                    // 连接成功，开始发送登陆信息
                    NotifyClient.this.connected = true;
                    NotifyClient.this.loggedIn = false;
                    // 清除心跳超时时间
                    NotifyClient.this.heartbeatSentTime.set(-1L);
                    // 开始计算服务端回复登陆信息的时间
                    NotifyClient.this.loginSentTime.set(SystemClock.elapsedRealtime());

                    NotifyClient.this.sendLoginInformation();
                }

                @Override
                protected final void onDisconnected() {
                    // 连接断开，清除心跳超时时间
                    NotifyClient.this.heartbeatSentTime.set(-1L);
                    NotifyClient.this.connected = false;
                    NotifyClient.this.loggedIn = false;
                    // 通知主线程连接断开
                    Message message = new Message();
                    message.what = EVENT_HANDLE_DISCONNECT;
                    NotifyClient.this.eventHandler.sendMessage(message);
                }

                @Override
                protected final void onConnecting() {
                    // 成功开始连接，通知主线程提示正在连接
                    Message message = new Message();
                    message.what = EVENT_HANDLE_CONNECTING;
                    NotifyClient.this.eventHandler.sendMessage(message);
                }

                @Override
                protected final void onConnectFailed() {
                    // 连接失败，通知主线程提示连接错误
                    Message message = new Message();
                    message.what = EVENT_HANDLE_CONNECT_FAIL;
                    NotifyClient.this.eventHandler.sendMessage(message);
                }
            };
            this.tcpClient.setVerbose(this.verbose);
        }
    }

    //
    // 处理数据包
    //
    private void dispatchPacket(byte[] jsonData, byte m_protocol) {
        if (jsonData != null) {
            NotifyClient.this.cipher.Decrypt(jsonData, 0, jsonData.length);
        }
        switch (m_protocol) {
            case JSON_PROTOCOL: {
                String jsonStr = new String(jsonData);
                Logger2.writeLog(this.context, "NotifyClient", "receive json " + jsonStr);
                try {
                    JSONObject json = JSON.parseObject(jsonStr);
                    if (json != null) {
                        // In the decrypted JSON, "P" selects the child message: 1 reads D.Result
                        // to report login success or failure, and 3 marks a server drop.
                        switch (json.getIntValue("P")) {
                            case JSON_CHILD_PROTOCOL_LOGIN_RESULT: {
                                if (json.getJSONObject("D").getBoolean("Result")) {
                                    NotifyClient.this.loggedIn = true;
                                    Message message = new Message();
                                    message.what = EVENT_HANDLE_SIGN_SUCCESS;
                                    NotifyClient.this.eventHandler.sendMessage(message);
                                } else {
                                    NotifyClient.this.loggedIn = false;
                                    Message message = new Message();
                                    message.what = EVENT_HANDLE_SIGN_FAIL;
                                    NotifyClient.this.eventHandler.sendMessage(message);
                                }
                                break;
                            }
                            case JSON_CHILD_PROTOCOL_DROP: {
                                NotifyClient.this.loggedIn = false;
                                Message message = new Message();
                                message.what = EVENT_HANDLE_DROP;
                                NotifyClient.this.eventHandler.sendMessage(message);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case TRANSFER_DATA_PROTOCOL: {
                // The first 2 payload bytes are a little-endian child protocol and the rest is
                // text in the platform charset. Example: 0A 00 7B 7D gives child protocol 10 and
                // message "{}". A payload needs at least 2 bytes.
                ByteBuffer tmpBuf = ByteBuffer.allocate(2);
                tmpBuf.put(jsonData, 0, 2);
                tmpBuf.flip();
                tmpBuf.order(ByteOrder.LITTLE_ENDIAN);
                short childProtocol = tmpBuf.getShort();
                String jsonStr = new String(jsonData, 2, jsonData.length - 2);

                Logger2.writeLog(this.context, "NotifyClient", "transferData childProtocol = " + childProtocol + " json = " + jsonStr);

                Message message = new Message();
                Bundle data = new Bundle();
                data.putShort("Protocol", childProtocol);
                data.putString("Message", jsonStr);
                message.setData(data);
                message.what = EVENT_HANDLE_TRANSFER_MESSAGE;
                NotifyClient.this.eventHandler.sendMessage(message);
                break;
            }
            case RENEW_SESSION_PROTOCOL: {
                // A renew-session frame is reported as a failed login, which also sets the 5 s
                // reconnect delay.
                Message message = new Message();
                message.what = EVENT_HANDLE_SIGN_FAIL;
                NotifyClient.this.eventHandler.sendMessage(message);
                break;
            }
        }
    }

    //
    // 处理JSON数据包
    //
    private void handleJsonPacket(byte[] jsonData) {
        String jsonStr = new String(jsonData);
        Logger2.writeLog(this.context, "NotifyClient", "receive json " + jsonStr);
        try {
            JSONObject json = JSON.parseObject(jsonStr);
            if (json != null) {
                switch (json.getIntValue("P")) {
                    case JSON_CHILD_PROTOCOL_LOGIN_RESULT: {
                        if (json.getJSONObject("D").getBoolean("Result")) {
                            NotifyClient.this.loggedIn = true;
                            Message message = new Message();
                            message.what = EVENT_HANDLE_SIGN_SUCCESS;
                            NotifyClient.this.eventHandler.sendMessage(message);
                        } else {
                            NotifyClient.this.loggedIn = false;
                            Message message = new Message();
                            message.what = EVENT_HANDLE_SIGN_FAIL;
                            NotifyClient.this.eventHandler.sendMessage(message);
                        }
                        break;
                    }
                    case JSON_CHILD_PROTOCOL_DROP: {
                        NotifyClient.this.loggedIn = false;
                        Message message = new Message();
                        message.what = EVENT_HANDLE_DROP;
                        NotifyClient.this.eventHandler.sendMessage(message);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //
    // 处理透传数据包
    //
    private void handleTransferPacket(byte[] jsonData) {
        ByteBuffer tmpBuf = ByteBuffer.allocate(2);
        tmpBuf.put(jsonData, 0, 2);
        tmpBuf.flip();
        tmpBuf.order(ByteOrder.LITTLE_ENDIAN);
        short childProtocol = tmpBuf.getShort();
        String jsonStr = new String(jsonData, 2, jsonData.length - 2);

        Logger2.writeLog(this.context, "NotifyClient", "transferData childProtocol = " + childProtocol + " json = " + jsonStr);

        Message message = new Message();
        Bundle data = new Bundle();
        data.putShort("Protocol", childProtocol);
        data.putString("Message", jsonStr);
        message.setData(data);
        message.what = EVENT_HANDLE_TRANSFER_MESSAGE;
        NotifyClient.this.eventHandler.sendMessage(message);
    }


    //
    // 发送登陆信息
    //
    private void sendLoginInformation() {
        if (this.authInfo == null) {
            Logger2.ignoreFailure();
            return;
        }
        JSONObject d = new JSONObject();
        try {
            d.put("UID", this.authInfo.getUid());
            d.put("TokenID", this.authInfo.getTokenId());

            new StringBuilder().append("sendLoginInformation ").append(d.toString());
            Logger2.ignoreFailure();


            JSONObject data = new JSONObject();
            try {
                data.put("P", 1);

                data.put("D", d);
                NotifyClient.this.sendPacket(data.toString(), JSON_PROTOCOL);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps any object under "D" with "P" set to 1, the same child code as the login request.
     */
    private void sendJson(JSONObject jsonObject) {
        JSONObject data = new JSONObject();

        try {
            data.put("P", 1);
            data.put("D", jsonObject);
            NotifyClient.this.sendPacket(data.toString(), JSON_PROTOCOL);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    //
    // 发送听包数据包 DataSize = 0
    //
    private void sendHeartbeatPacket() {
        sendPacket("", HEARTBEAT_PROTOCOL);
    }

    //
    // 发送数据包
    //
    final void sendPacket(String jsonStr, byte m_protocol) {
        try {
            byte[] jsonData = jsonStr.getBytes("utf-8");
            short jsonLength = (short) jsonData.length;
            ByteBuffer buf = ByteBuffer.allocate(jsonLength + 3);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.put(m_protocol);
            buf.putShort(jsonLength);
            if (jsonLength > 0) {
                if (this.keyExchanged) {
                    NotifyClient.this.cipher.Encrypt(jsonData, 0, jsonData.length);
                }
                buf.put(jsonData);
            }
            buf.limit();
            // Flips the frame so its bytes can be read from the start into the send buffer.
            buf.flip();
            try {
                if (NotifyClient.this.tcpClient.connected.get()) {
                    synchronized (NotifyClient.this.tcpClient.sendBuffer) {
                        // When the frame does not fit, queued bytes are written first and the
                        // buffer is compacted to free room.
                        if (NotifyClient.this.tcpClient.sendBuffer.remaining() < buf.remaining()) {
                            NotifyClient.this.tcpClient.sendBuffer.flip();
                            while (NotifyClient.this.tcpClient.sendBuffer.hasRemaining()) {
                                if (NotifyClient.this.tcpClient.channel.write(NotifyClient.this.tcpClient.sendBuffer) <= 0) {
                                    break;
                                }
                            }
                            NotifyClient.this.tcpClient.sendBuffer.compact();
                        }
                        // Threads other than the socket thread wait on the sendBuffer monitor
                        // until the frame fits; on the socket thread a full buffer throws instead
                        // of waiting.
                        if (Thread.currentThread().getId() != NotifyClient.this.tcpClient.thread.getId()) {
                            while (NotifyClient.this.tcpClient.sendBuffer.remaining() < buf.remaining()) {
                                NotifyClient.this.tcpClient.sendBuffer.wait();
                            }
                        } else if (NotifyClient.this.tcpClient.sendBuffer.remaining() < buf.remaining())
                            throw new IOException("send buffer full");

                        // put
                        NotifyClient.this.tcpClient.sendBuffer.put(buf);

                        NotifyClient.this.tcpClient.sendBuffer.flip();

                        // The channel may accept only part of the data; a write of zero bytes
                        // stops the loop, and compact keeps the unsent rest queued.
                        while (NotifyClient.this.tcpClient.sendBuffer.hasRemaining()) {
                            if (NotifyClient.this.tcpClient.channel.write(NotifyClient.this.tcpClient.sendBuffer) <= 0) {
                                break;
                            }
                        }

                        NotifyClient.this.tcpClient.sendBuffer.compact();

                        // 指定socket通道对应的剩余写入数据
                        if (NotifyClient.this.tcpClient.sendBuffer.hasRemaining()) {
                            final SelectionKey key = NotifyClient.this.tcpClient.channel.keyFor(NotifyClient.this.tcpClient.selector);
                            key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
                            NotifyClient.this.tcpClient.selector.wakeup();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                NotifyClient.this.eventHandler.sendEmptyMessage(EVENT_HANDLE_NEED_DISCONNECT);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the keyed check in sendPacket, encrypting in place only after key setup.
     */
    private void encryptIfKeyed(byte[] data) {
        if (this.keyExchanged) {
            NotifyClient.this.cipher.Encrypt(data, 0, data.length);
        }
    }

    /**
     * Encrypts in place whatever the key state.
     */
    private void encrypt(byte[] data) {
        NotifyClient.this.cipher.Encrypt(data, 0, data.length);
    }

    /**
     * Decrypts in place with the receive key.
     */
    private void decrypt(byte[] data) {
        NotifyClient.this.cipher.Decrypt(data, 0, data.length);
    }

    /**
     * Runs sendPacket on an AsyncTask background thread, so the keepAlive caller never writes to
     * the socket or waits for send-buffer room itself; the result is always null.
     */
    final class HeartbeatTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onPostExecute(Integer result) {
        }

        protected Integer doInBackground(Integer... requestId) {
            return sendHeartbeat();
        }

        private void reset() {

        }

        private Integer sendHeartbeat() {
            NotifyClient.this.sendPacket("", HEARTBEAT_PROTOCOL);
            return null;
        }

        private void release() {

        }
    }
}
