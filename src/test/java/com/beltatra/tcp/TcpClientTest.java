package com.beltatra.tcp;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The push channel parses whole frames from what TcpClient reads and leaves a partial frame
 * unread: TcpClient must hand those bytes back with the next read, and connect again after the
 * server drops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TcpClientTest {

    @Test
    public void keepsPartialFrameAndReconnectsAfterDrop() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(10000);
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        final CountDownLatch disconnected = new CountDownLatch(1);
        TcpClient client = new TcpClient(null) {
            @Override
            protected void onRead(ByteBuffer buffer) {
                // frames of [length byte][payload]
                while (buffer.remaining() > 0 && buffer.remaining() > buffer.get(buffer.position())) {
                    byte[] payload = new byte[buffer.get()];
                    buffer.get(payload);
                    frames.add(new String(payload));
                }
            }

            @Override
            protected void onDisconnected() {
                disconnected.countDown();
            }
        };
        client.host = "127.0.0.1";
        client.port = server.getLocalPort();
        client.reconnectDelay.set(100);
        client.running.set(true);
        client.thread = new Thread(client);
        client.thread.start();
        try {
            Socket socket = server.accept();
            OutputStream out = socket.getOutputStream();
            out.write(new byte[]{3, 'a', 'b'});
            out.flush();
            Thread.sleep(300);
            out.write(new byte[]{'c', 2, 'd', 'e'});
            out.flush();
            assertEquals("abc", frames.poll(5, TimeUnit.SECONDS));
            assertEquals("de", frames.poll(5, TimeUnit.SECONDS));

            socket.close();
            assertTrue(disconnected.await(5, TimeUnit.SECONDS));
            server.accept().close();
        } finally {
            client.stop();
            server.close();
        }
    }
}
