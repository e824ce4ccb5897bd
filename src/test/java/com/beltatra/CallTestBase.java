package com.beltatra;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/** The other user's side of the call tests: a client in a call's room on the signalling relay. */
abstract class CallTestBase extends ChatTestBase {
    static final int CALL = 104;

    /** peer calls uid by audio as the app does: makes a room, registers in it, then calls. */
    Room dial(Peer peer, long uid) throws InterruptedException {
        String roomInfo = peer.call("/api/webrtc/createroom").getString("RoomInfo");
        Room room = new Room(roomInfo, peer.uid + "_1");
        hear(room, "register");
        room.myMid = peer.call("/api/webrtc/call", "receiver", uid, "type", "audio", "roomInfo", roomInfo)
                .getJSONObject("MIDS").getLongValue("MyMID");
        return room;
    }

    JSONObject hear(Room room, String command) {
        JSONObject[] frame = new JSONObject[1];
        boolean heard = waitFor(15000, () -> (frame[0] = room.take(command)) != null);
        assertTrue("no " + command + " from the relay", heard);
        return frame[0];
    }

    static JSONObject data(JSONObject frame) {
        return JSON.parseObject(frame.getString("data"));
    }

    /** The type of the latest status on the peer's message mid ("call", "hangup", "busy"), or null. */
    static String status(Peer peer, long mid) {
        String type = null;
        for (Object st : peer.call("/api/Message/GetUnreadMessages", "MaxID", 0).getJSONArray("Status")) {
            if (((JSONObject) st).getLongValue("MID") == mid) {
                type = JSON.parseObject(((JSONObject) st).getString("Status")).getString("type");
            }
        }
        return type;
    }

    /** The other user's side of a call: its client registered in the call's room on the signalling relay. */
    static final class Room extends WebSocketClient {
        private final List<JSONObject> heard = new ArrayList<>();
        /** The caller's call message. */
        long myMid;

        Room(String roomInfo, String clientId) throws InterruptedException {
            super(URI.create(JSON.parseObject(roomInfo).getString("signallingServerAddress")));
            assertTrue("relay not reached", connectBlocking(10, TimeUnit.SECONDS));
            JSONObject register = new JSONObject();
            register.put("roomId", JSON.parseObject(roomInfo).getString("roomId"));
            register.put("clientId", clientId);
            send("register", register);
        }

        void send(String command, Object data) {
            JSONObject frame = new JSONObject();
            frame.put("command", command);
            frame.put("data", data);
            send(frame.toJSONString());
        }

        /** Signalling or a custom message to one client. */
        void sendTo(String clientId, String command, String key, String value) {
            JSONObject data = new JSONObject();
            data.put(key, value);
            data.put("clientId", clientId);
            send(command, data);
        }

        /** Takes the first frame heard of this command, or null while there is none. */
        synchronized JSONObject take(String command) {
            for (JSONObject frame : heard) {
                if (command.equals(frame.getString("command"))) {
                    heard.remove(frame);
                    return frame;
                }
            }
            return null;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public synchronized void onMessage(String message) {
            heard.add(JSON.parseObject(message));
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
