package com.beltatra.webrtckit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public class WebRTCSignallingMessageSessionDescription extends WebRTCSignallingMessage {

    private SessionDescription sessionDescription;

    /**
     * Any type not ending in "offer" becomes ANSWER. fromCanonicalForm needs the exact canonical
     * name, such as "offer" or "answer". Only JSONException is caught here.
     */
    public WebRTCSignallingMessageSessionDescription(String type, String description) {
        super(type.endsWith("offer") ? WebRTCSignallingMessageType.OFFER : WebRTCSignallingMessageType.ANSWER,
                description);

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(description);
            sessionDescription = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(type),
                    jsonObject.getString("sdp"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public WebRTCSignallingMessageSessionDescription(SessionDescription sd) {
        // Every type other than OFFER, PRANSWER included, maps to ANSWER.
        super(sd.type == SessionDescription.Type.OFFER ? WebRTCSignallingMessageType.OFFER : WebRTCSignallingMessageType.ANSWER,
                sd.description);
        sessionDescription = sd;
    }

    @Override
    public String getJSONString(){
        JSONObject json = new JSONObject();
        String result = null;

        try {
            // Any non-OFFER type is written as "answer", matching the mapping in the constructors.
            String type = sessionDescription.type ==SessionDescription.Type.OFFER ? "offer" : "answer";
            json.put(SIGNALLING_MESSAGE_TYPE_KEY, type);
            json.put("sdp", sessionDescription.description);
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public SessionDescription getSessionDescription() {
        return sessionDescription;
    }
}
