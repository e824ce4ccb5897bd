package com.beltatra.tcp;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Non-blocking TCP client: run() connects to host:port on its own thread and loops on a selector
 * until stopped, reconnecting reconnectDelay ms after each drop or failed connect. Received bytes
 * collect in a read buffer that onRead gets flipped; what onRead leaves unread (a partial frame)
 * is kept for the next read. Writers put bytes into sendBuffer (kept in write mode, used as a
 * wait/notify monitor); the loop writes what the channel did not take once it is writable.
 */
public class TcpClient implements Runnable {
    private static final long DEFAULT_RECONNECT_DELAY = 3000L;
    private static final long CONNECT_TIMEOUT = 20000L;

    public String host;
    public int port;
    public Thread thread;
    public boolean verbose = false;
    public final AtomicBoolean running = new AtomicBoolean(false);
    public final AtomicBoolean connected = new AtomicBoolean(false);
    public final AtomicBoolean connecting = new AtomicBoolean(false);
    public final AtomicLong reconnectDelay = new AtomicLong(DEFAULT_RECONNECT_DELAY);
    public final ByteBuffer sendBuffer = ByteBuffer.allocate(64 * 1024);
    public volatile SocketChannel channel;
    public volatile Selector selector;

    protected final Context context;
    private final ByteBuffer readBuffer = ByteBuffer.allocate(64 * 1024);
    private final Object waitLock = new Object();

    public TcpClient(Context context) {
        this.context = context;
    }

    public static String tagFor(Thread thread) {
        return "TcpClient-" + (thread != null ? thread.getId() : 0);
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    protected void onRead(ByteBuffer buffer) throws Exception {
    }

    protected void onConnected() throws Exception {
    }

    protected void onDisconnected() {
    }

    protected void onConnecting() {
    }

    protected void onConnectFailed() {
    }

    @Override
    public void run() {
        boolean first = true;
        while (running.get() && !Thread.currentThread().isInterrupted()) {
            if (!first) {
                long delay = reconnectDelay.getAndSet(DEFAULT_RECONNECT_DELAY);
                try {
                    synchronized (waitLock) {
                        if (delay > 0) waitLock.wait(delay);
                    }
                } catch (InterruptedException e) {
                    break;
                }
                if (!running.get()) break;
            }
            first = false;
            runSession();
        }
        running.set(false);
        log("event loop ended");
    }

    /** One connection, from connect to drop. */
    private void runSession() {
        boolean wasConnected = false;
        try {
            selector = Selector.open();
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            synchronized (sendBuffer) {
                sendBuffer.clear();
            }
            readBuffer.clear();
            connecting.set(true);
            onConnecting();
            log("connecting to " + host + ":" + port);
            channel.connect(new InetSocketAddress(host, port));
            channel.register(selector, SelectionKey.OP_CONNECT);
            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT;
            while (running.get() && channel.isOpen()) {
                selector.select(1000);
                if (connecting.get() && System.currentTimeMillis() > deadline) {
                    throw new IOException("connect timeout");
                }
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    if (!key.isValid()) continue;
                    if (key.isConnectable() && channel.finishConnect()) {
                        connecting.set(false);
                        connected.set(true);
                        wasConnected = true;
                        key.interestOps(SelectionKey.OP_READ);
                        log("connected");
                        onConnected();
                    }
                    if (key.isValid() && key.isReadable()) {
                        if (channel.read(readBuffer) < 0) throw new IOException("closed by peer");
                        readBuffer.flip();
                        onRead(readBuffer);
                        readBuffer.compact();
                    }
                    if (key.isValid() && key.isWritable()) {
                        synchronized (sendBuffer) {
                            sendBuffer.flip();
                            channel.write(sendBuffer);
                            sendBuffer.compact();
                            if (sendBuffer.position() == 0) key.interestOps(SelectionKey.OP_READ);
                            sendBuffer.notifyAll();
                        }
                    }
                }
            }
        } catch (Exception e) {
            log("connection ended: " + e);
        } finally {
            close();
            connecting.set(false);
            connected.set(false);
            synchronized (sendBuffer) {
                sendBuffer.notifyAll();
            }
            if (wasConnected) onDisconnected();
            else if (running.get()) onConnectFailed();
        }
    }

    private void close() {
        try {
            if (channel != null) channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (selector != null) selector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Closes the current connection; the loop reconnects after reconnectDelay. */
    public void dropConnection() {
        try {
            SocketChannel c = channel;
            if (c != null) c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Selector s = selector;
        if (s != null) s.wakeup();
    }

    /** Next connect attempt without waiting. */
    public void reset() {
        reconnectDelay.set(0);
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    /** Drops the connection and connects again at once. */
    public void reconnect() {
        reconnectDelay.set(0);
        dropConnection();
        reset();
    }

    public void stop() throws IOException, InterruptedException {
        running.set(false);
        dropConnection();
        reset();
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            t.interrupt();
            t.join(5000);
        }
    }

    private void log(String msg) {
        if (verbose) Log.d(tagFor(thread), msg);
    }
}
