/*
 * Stand-in for the WebRTC signalling server: a WebSocket room relay on loopback (Java-WebSocket),
 * speaking webrtckit/WebRTCWebSocketClientSignallingChannel's {"command", "data"} frames. Rooms
 * are made by /api/webrtc/createroom; a client registers in one and hears the room's users, the
 * others hear it come "online"; signalling and custom messages go to the named client (or all
 * others); hangup, drop and a closed socket are told to the rest. A room a client hung up last in,
 * or whose call was hung up, is closed: "check" then answers "false".
 */
package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class SignallingRelay extends WebSocketServer {
    /** A call's room: its registered clients by id. */
    private static final class Room {
        final Map<String, WebSocket> clients = new LinkedHashMap<>();
        boolean closed;
    }

    private final Map<String, Room> rooms = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    SignallingRelay() {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        setReuseAddr(true);
    }

    void begin() throws IOException {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) {
                throw new IOException("signalling relay did not start");
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    String address() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    synchronized String createRoom() {
        String id = UUID.randomUUID().toString().replace("-", "");
        rooms.put(id, new Room());
        return id;
    }

    /** The call of this room was hung up. */
    synchronized void closeRoom(String roomId) {
        Room room = rooms.get(roomId);
        if (room != null) {
            room.closed = true;
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        JSONObject message = JSON.parseObject(text);
        Object raw = message.get("data");
        JSONObject data = raw instanceof JSONObject ? (JSONObject) raw
                : raw instanceof String && ((String) raw).startsWith("{") ? JSON.parseObject((String) raw) : new JSONObject();
        String command = message.getString("command");
        String[] me = conn.getAttachment();
        Room room = me != null ? rooms.get(me[0]) : null;
        if ("register".equals(command)) {
            String roomId = data.getString("roomId"), clientId = data.getString("clientId");
            room = rooms.get(roomId);
            JSONArray users = new JSONArray();
            if (room != null && !room.closed && clientId != null) {
                for (Map.Entry<String, WebSocket> e : room.clients.entrySet()) {
                    if (!e.getKey().equals(clientId)) {
                        send(e.getValue(), "online", clientId);
                    }
                }
                room.clients.put(clientId, conn);
                conn.setAttachment(new String[]{roomId, clientId});
                users.addAll(room.clients.keySet());
            }
            JSONObject reply = new JSONObject();
            reply.put("users", users);
            send(conn, "register", reply.toJSONString());
        } else if ("check".equals(command)) {
            Room checked = rooms.get(data.getString("roomId"));
            send(conn, "check", checked != null && !checked.closed ? "true" : "false");
        } else if ("heartbeat".equals(command)) {
            send(conn, "heartbeat", "");
        } else if (room == null) {
            // a client in no room is dropped, unless it only hangs up (e.g. after a check)
            if (!"hangup".equals(command)) {
                send(conn, "drop", "");
            }
        } else if ("signalling".equals(command) || "custom".equals(command)) {
            String key = "signalling".equals(command) ? "signalling" : "message";
            JSONObject out = new JSONObject();
            out.put(key, data.getString(key));
            out.put("clientId", me[1]);
            String target = data.getString("clientId");
            for (Map.Entry<String, WebSocket> e : room.clients.entrySet()) {
                if (!e.getKey().equals(me[1]) && (target == null || target.length() == 0 || target.equals(e.getKey()))) {
                    send(e.getValue(), command, out.toJSONString());
                }
            }
        } else if ("drop".equals(command)) {
            WebSocket target = room.clients.get(data.getString("clientId"));
            if (target != null) {
                send(target, "drop", "");
                leave(target, "disconnect");
            }
        } else if ("hangup".equals(command)) {
            leave(conn, "hangup");
            if (room.clients.isEmpty()) {
                room.closed = true;
            }
        }
    }

    /** conn leaves its room; the others hear command with its id. */
    private void leave(WebSocket conn, String command) {
        String[] me = conn.getAttachment();
        Room room = me != null ? rooms.get(me[0]) : null;
        conn.setAttachment(null);
        if (room == null || room.clients.get(me[1]) != conn) {
            return;
        }
        room.clients.remove(me[1]);
        for (WebSocket other : room.clients.values()) {
            send(other, command, me[1]);
        }
    }

    private static void send(WebSocket conn, String command, String data) {
        JSONObject frame = new JSONObject();
        frame.put("command", command);
        frame.put("data", data);
        if (conn.isOpen()) {
            conn.send(frame.toJSONString());
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        leave(conn, "disconnect");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            ex.printStackTrace();
        }
    }
}
