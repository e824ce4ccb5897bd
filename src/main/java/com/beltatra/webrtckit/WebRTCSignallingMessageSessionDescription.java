/*
 * Wraps an org.webrtc SessionDescription as an offer or answer signalling message. It is built
 * either from a JSON string with "type" and "sdp" keys or from a live description, and is
 * serialized back to that same two-key form.
 */
package com.beltatra.webrtckit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public class WebRTCSignallingMessageSessionDescription extends WebRTCSignallingMessage {

    /**
     * Holds the WebRTC type and the SDP text; getJSONString reads both from here, not from the
     * base class fields.
     */
    private SessionDescription sessionDescription;

    /**
     * Any type not ending in "offer" becomes ANSWER. fromCanonicalForm needs the exact canonical
     * name, such as "offer" or "answer". A JSONException (not JSON, or no "sdp") is rethrown, so
     * messageFromJSONString gives null for such a message.
     */
    public WebRTCSignallingMessageSessionDescription(String type, String description) throws JSONException {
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
            throw e;
        }

    }

    public WebRTCSignallingMessageSessionDescription(SessionDescription sd) {
        // Only OFFER maps to OFFER; every other WebRTC type, such as a provisional answer, becomes
        // ANSWER.
        super(sd.type == SessionDescription.Type.OFFER ? WebRTCSignallingMessageType.OFFER : WebRTCSignallingMessageType.ANSWER,
                sd.description);
        sessionDescription = sd;
    }

    @Override
    public String getJSONString(){
        JSONObject json = new JSONObject();
        String result = null;

        try {
            // Mirrors the mapping above: any type that isn't OFFER is written as "answer", so a
            // parsed "pranswer" comes back out as "answer".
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
