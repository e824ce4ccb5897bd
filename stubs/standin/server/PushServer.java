/*
 * Stand-in for the IM push server: a TCP listener on loopback speaking com.beltatra.net.NotifyClient's
 * framing [1 byte protocol][int16 LE length][payload]. The client's first frame is the plain login
 * {"P":1,"D":{"UID","TokenID"}}; from the reply {"P":1,"D":{"Result":true}} on, payloads go through
 * KeyedCipher keyed by the token's key (the client's send key evolves, its receive key does not).
 * Heartbeats [3,0,0] are echoed; TRANSFER frames (2: int16 LE child protocol + JSON) tell the client
 * what changed; {"P":3} drops a client whose session ended elsewhere, and RENEW_SESSION (4) one
 * whose session expired. It counts each user's sign-ins and heartbeats, and can be made unreachable.
 */
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.util.KeyedCipher;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PushServer {
    private static final byte JSON_FRAME = 1, TRANSFER = 2, HEARTBEAT = 3, RENEW = 4;

    private final ImState state;
    private final ServerSocket listener;
    private final List<Connection> connections = new ArrayList<>();
    /** Per user: how often a client signed in, and the heartbeats its clients sent. */
    private final Map<Long, int[]> counts = new HashMap<>();
    /** While set, the channel answers no new connection (the server is unreachable). */
    volatile boolean unreachable;

    /** One client's connection; signed in once uid is set. */
    private final class Connection implements Runnable {
        final Socket socket;
        final OutputStream out;
        long uid = -1;
        String tokenId;
        KeyedCipher send, recv;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte protocol = in.readByte();
                    int length = Short.reverseBytes(in.readShort()) & 0xFFFF;
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    if (protocol == HEARTBEAT) {
                        write(HEARTBEAT, new byte[0]);
                        count(uid, 1);
                    } else if (uid < 0 && protocol == JSON_FRAME) {
                        login(JSON.parseObject(new String(payload, StandardCharsets.UTF_8)).getJSONObject("D"));
                    } else if (recv != null && length > 0) {
                        recv.Decrypt(payload, 0, length);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // the client went away or spoke no protocol: end its connection
            } finally {
                close();
            }
        }

        private void login(JSONObject d) throws IOException {
            synchronized (state) {
                ImState.Session s = state.sessions.get(d.getString("TokenID"));
                if (s == null || s.uid != d.getLongValue("UID")) {
                    write(RENEW, new byte[0]);
                    throw new IOException("unknown session");
                }
                send = ImState.cipherFor(s.tokenKey);
                send.setEnableNewSendKey(false);
                recv = ImState.cipherFor(s.tokenKey);
                tokenId = s.tokenId;
                uid = s.uid;
                count(uid, 0);
                sendJson("{\"P\":1,\"D\":{\"Result\":true}}");
                state.setOnline(uid, true);
            }
        }

        void sendJson(String json) throws IOException {
            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            send.Encrypt(data, 0, data.length);
            write(JSON_FRAME, data);
        }

        synchronized void write(byte protocol, byte[] payload) throws IOException {
            ByteBuffer frame = ByteBuffer.allocate(3 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.put(protocol).putShort((short) payload.length).put(payload);
            out.write(frame.array());
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            synchronized (state) {
                synchronized (connections) {
                    connections.remove(this);
                }
                if (uid >= 0 && online(uid).isEmpty()) {
                    state.setOnline(uid, false);
                }
            }
        }
    }

    PushServer(ImState state) throws IOException {
        this.state = state;
        listener = new ServerSocket();
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread accept = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Connection c = new Connection(listener.accept());
                    synchronized (connections) {
                        connections.add(c);
                    }
                    if (unreachable) {
                        // nothing answers: the client waits for its sign-in until it gives up
                        continue;
                    }
                    Thread t = new Thread(c, "standin-push");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "standin-push-accept");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return listener.getLocalPort();
    }

    private void count(long uid, int what) {
        synchronized (counts) {
            if (!counts.containsKey(uid)) {
                counts.put(uid, new int[2]);
            }
            counts.get(uid)[what]++;
        }
    }

    /** {sign-ins, heartbeats} of uid's clients so far. */
    int[] counts(long uid) {
        synchronized (counts) {
            return counts.containsKey(uid) ? counts.get(uid).clone() : new int[2];
        }
    }

    /** uid's connections end, as when the network drops them. */
    void cut(long uid) {
        for (Connection c : online(uid)) {
            c.close();
        }
    }

    /** The token's session expired: its clients are asked to renew it (RENEW_SESSION) and let go. */
    void expire(String tokenId) {
        for (Connection c : ofToken(tokenId)) {
            try {
                c.write(RENEW, new byte[0]);
            } catch (IOException ignored) {
            }
            c.close();
        }
    }

    private List<Connection> online(long uid) {
        List<Connection> list = new ArrayList<>();
        synchronized (connections) {
            for (Connection c : connections) {
                if (c.uid == uid) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    private List<Connection> ofToken(String tokenId) {
        List<Connection> list = new ArrayList<>();
        synchronized (connections) {
            for (Connection c : connections) {
                if (tokenId.equals(c.tokenId)) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    /** Sends TRANSFER child with json to uid's signed-in connections, except those of one token. */
    void transfer(long uid, String exceptToken, int child, JSONObject json) {
        byte[] text = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        for (Connection c : online(uid)) {
            if (c.tokenId.equals(exceptToken)) {
                continue;
            }
            byte[] data = ByteBuffer.allocate(2 + text.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) child).put(text).array();
            c.send.Encrypt(data, 0, data.length);
            try {
                c.write(TRANSFER, data);
            } catch (IOException e) {
                c.close();
            }
        }
    }

    /** The token's session ended: its clients are let go, told with {"P":3} when it ended elsewhere. */
    void drop(String tokenId, boolean tell) {
        for (Connection c : ofToken(tokenId)) {
            try {
                if (tell) {
                    c.sendJson("{\"P\":3}");
                }
            } catch (IOException ignored) {
            }
            c.close();
        }
    }

    void stop() {
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        for (Connection c : new ArrayList<>(connections)) {
            c.close();
        }
    }
}
