/*
 * Acts as a WebRTC room client. createRoom asks the server's createroom endpoint for room data,
 * parses its RoomInfo string, stores it, and reports it through the callback. getSignallingChannel
 * lazily creates the WebSocket channel. joinRoom succeeds only once that channel exists, returning
 * the stored room info without contacting the server. leaveRoom hangs up the channel and clears
 * both pieces of state, so a later join fails until the channel is requested again.
 */
package com.beltatra.net;

import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.webrtckit.WebRTCCreateRoomResult;
import com.beltatra.webrtckit.WebRTCJoinRoomResult;
import com.beltatra.webrtckit.WebRTCOnSignallingChannelCheckEvents;
import com.beltatra.webrtckit.WebRTCRoomClient;
import com.beltatra.webrtckit.WebRTCRoomInformation;
import com.beltatra.webrtckit.WebRTCSignallingChannel;
import com.beltatra.webrtckit.WebRTCWebSocketClientSignallingChannel;

import java.util.HashMap;

public final class RoomClient implements WebRTCOnSignallingChannelCheckEvents,
        WebRTCRoomClient {
    private static final String TAG = "WebRTCRoomClient";

    /**
     * Created on first getSignallingChannel, and cleared by leaveRoom.
     */
    private WebRTCWebSocketClientSignallingChannel signallingChannel;
    /**
     * Set only by a successful createRoom. joinRoom may therefore report null room info if no room
     * was created.
     */
    private WebRTCRoomInformation roomInfo;

    @Override
    public void createRoom(final WebRTCCreateRoomResult result) {
        HashMap<String, Object> params = new HashMap<String, Object>();

        // The request carries no parameters. The server decides the room.
        ApiHelper.getInstance().sendRequest("/api/webrtc/createroom", params, true, false, new ApiHelper.ResultCallback() {
            @Override
            public boolean onResult(boolean success, int errorCode, JSONObject jo) {
                if (success && jo != null) {
                    new StringBuilder(" createRoom:").append(jo);
                    try {
                        // A missing or malformed RoomInfo value lands in the catch block and is
                        // reported as a create error.
                        roomInfo=new WebRTCRoomInformation(jo.getString("RoomInfo"));
                        result.onCreateRoom(roomInfo, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.onCreateRoom(null, "create room error");
                    }
                } else {
                    result.onCreateRoom(null, "create room error");
                }

                return true;
            }
        });
    }

    @Override
    public void joinRoom(String roomNumber, final WebRTCJoinRoomResult result) {
        // Success depends only on whether a channel has been requested, not on roomNumber or the
        // server.
        if (signallingChannel == null) {
            result.onJoinRoom(null, "join room error");
        } else {
            result.onJoinRoom(roomInfo, null);
        }
    }

    @Override
    public void leaveRoom() {
        if (signallingChannel != null) {
            signallingChannel.hangup();
            signallingChannel = null;
        }

        roomInfo = null;
    }

    @Override
    public WebRTCSignallingChannel getSignallingChannel() {
        if (signallingChannel == null)
            signallingChannel = new WebRTCWebSocketClientSignallingChannel();
        return signallingChannel;
    }

    @Override
    public void onCheck(Object sender, String ruleName) {
        new Message();

        // the check result is not acted on
        ruleName.equals("false");
    }
}
