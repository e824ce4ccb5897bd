/*
 * Base for signalling messages that carry a type, the raw description text and an optional client
 * id, and that serialize themselves to JSON. messageFromJSONString picks the subclass from the
 * suffix of the "type" field.
 */
package com.beltatra.webrtckit;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class WebRTCSignallingMessage {
    static public final String SIGNALLING_MESSAGE_TYPE_KEY = "type";

    public enum WebRTCSignallingMessageType {
        CANDIDATE,
        OFFER,
        ANSWER,
    }

    private WebRTCSignallingMessageType type;
    private String description;
    private String clientId;

    public WebRTCSignallingMessage(WebRTCSignallingMessageType type, String description) {
        this.type = type;
        this.description = description;
    }

    public static WebRTCSignallingMessage messageFromJSONString(String text) {
        WebRTCSignallingMessage result = null;
        try {
            JSONObject jsonObject = new JSONObject(text);
            String type = jsonObject.getString(SIGNALLING_MESSAGE_TYPE_KEY);
            // Matching is by suffix: "candidate" goes to the ICE subclass, and "offer" or "answer"
            // goes to the session description subclass. Any other type, or text that isn't JSON or
            // has no "type", returns null.
            if (type.endsWith("candidate")) {
                result = new WebRTCSignallingMessageICECandidate(text);
            } else if (type.endsWith("offer") || type.endsWith("answer")) {
                result = new WebRTCSignallingMessageSessionDescription(type, text);
            }
        } catch (JSONException e) {
        }
        return  result;
    }

    public abstract String getJSONString();

    public String getClientId() {
        return clientId;
    }

    public String getDescription() {
        return description;
    }

    public WebRTCSignallingMessageType getType() {
        return type;
    }

    /**
     * No constructor sets this, so it stays null until it is assigned here.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
