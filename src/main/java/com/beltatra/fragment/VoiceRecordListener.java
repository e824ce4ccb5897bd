/*
 * Reports the outcome of an AudioRecordDialog recording back to the page. Both outcomes first
 * reset the fragment's record state, then pass a JSON result to the JsBridge callback registered
 * under callbackId.
 */
package com.beltatra.fragment;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.view.AudioRecordDialog;

final class VoiceRecordListener implements AudioRecordDialog.RecordListener {
    final WebViewBaseFragment.JsBridge outer;
    final int callbackId;

    VoiceRecordListener(WebViewBaseFragment.JsBridge bridge, int callbackId) {
        outer = bridge;
        this.callbackId = callbackId;
    }

    @Override
    public final void onRecorded(float seconds, String file) {
        WebViewBaseFragment.resetRecordState(outer.outer);
        JSONObject result = new JSONObject();
        try {
            // The result holds success true, the file path under "file" and the duration in
            // seconds under "second".
            result.put("success", Boolean.valueOf(true));
            result.put("file", file);
            result.put("second", Float.valueOf(seconds));
            outer.invokeCallback(callbackId, result.toString(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onCancelled() {
        WebViewBaseFragment.resetRecordState(outer.outer);
        JSONObject result = new JSONObject();
        try {
            // A cancelled recording reports only success false, with no file or duration.
            result.put("success", Boolean.valueOf(false));
            outer.invokeCallback(callbackId, result.toString(), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
