/*
 * Wraps an org.webrtc IceCandidate as a signalling message, built either from a JSON string or
 * from a live candidate. It is written back with the same keys, so the output of getJSONString
 * parses again through the string constructor.
 */
package com.beltatra.webrtckit;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

public class WebRTCSignallingMessageICECandidate extends WebRTCSignallingMessage {
    private IceCandidate candidate;

    public WebRTCSignallingMessageICECandidate(String input) {
        super(WebRTCSignallingMessageType.CANDIDATE, input);

        JSONObject jsonObject;
        try {
            // Key mapping: "id" is sdpMid, "label" is the integer sdpMLineIndex and "candidate" is
            // the SDP line. On a JSON error the exception is printed and candidate stays null.
            jsonObject = new JSONObject(input);
            candidate = new IceCandidate(
                        jsonObject.getString("id"),
                        jsonObject.getInt("label"),
                        jsonObject.getString("candidate"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public WebRTCSignallingMessageICECandidate(IceCandidate candidate) {
        // The candidate's SDP line serves as the description.
        super(WebRTCSignallingMessageType.CANDIDATE, candidate.sdp);
        this.candidate = candidate;
    }

    public IceCandidate getCandidate() {
        return candidate;
    }

    @Override
    public String getJSONString(){
        JSONObject json = new JSONObject();
        String result = null;

        try {
            json.put(SIGNALLING_MESSAGE_TYPE_KEY, "candidate");
            json.put("label", candidate.sdpMLineIndex);
            json.put("id", candidate.sdpMid);
            json.put("candidate", candidate.sdp);
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
