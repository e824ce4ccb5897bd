/*
 * Parses a JSON room description into a room id, a signalling server address, a p2p flag and a
 * list of ICE servers, which are read back through getters. All parsing happens in the
 * constructor, and informationFromJSONString only wraps it. A JSONException is printed and
 * swallowed. Fields read before the failing key keep their values, and the ones after it stay null
 * or false.
 */
package com.beltatra.webrtckit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebRTCRoomInformation {
    private String discription;
    private boolean p2p;
    private String roomId;
    private String signallingServerAddress;
    private String signallingServerKey;
    private int signallingServerPort;

    private List<WebRTCRoomInformation.ICEServer> iceServers;

    public WebRTCRoomInformation(String discription) {
        this.discription = discription;
        try {
            JSONObject jsonObject = new JSONObject(discription);
            roomId = jsonObject.getString("roomId");
            signallingServerAddress = jsonObject.getString("signallingServerAddress");
            // An absent "p2p" key gives false instead of throwing.
            p2p = jsonObject.has("p2p") && jsonObject.getBoolean("p2p");

            iceServers = new ArrayList<>();
            iceServers = new ArrayList<>();
            // "iceServers" is required, and each entry needs "uri", "user" and "pass". A missing
            // key in one entry ends the loop, so only the servers added before it are kept.
            JSONArray servers = jsonObject.getJSONArray("iceServers");
            for (int i = 0; i < servers.length(); i++) {
                WebRTCRoomInformation.ICEServer server = new WebRTCRoomInformation.ICEServer();
                server.uri = servers.getJSONObject(i).getString("uri");
                server.user = servers.getJSONObject(i).getString("user");
                server.pass = servers.getJSONObject(i).getString("pass");
                iceServers.add(server);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static WebRTCRoomInformation informationFromJSONString(String str) {
        return new WebRTCRoomInformation(str);
    }

    public List<WebRTCRoomInformation.ICEServer> getIceServers() {
        return iceServers;
    }

    public boolean getP2p() {
        return p2p;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getSignallingServerAddress() {
        return signallingServerAddress;
    }

    public String getSignallingServerKey() {
        return signallingServerKey;
    }

    public int getSignallingServerPort() {
        return signallingServerPort;
    }

    /**
     * Read-only holder for one ICE server's uri and credentials; only the enclosing constructor
     * fills its fields.
     */
    public class ICEServer {
        private String uri;
        private String user;
        private String pass;

        public String getPass() {
            return pass;
        }

        public String getUri() {
            return uri;
        }

        public String getUser() {
            return user;
        }
    }
}
