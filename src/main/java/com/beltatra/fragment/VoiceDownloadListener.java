/*
 * Runs when a voice message download started through the JsBridge finishes. Success updates the
 * fragment's voice state and plays the message on the music stream. Failure shows a toast, sets
 * state -1 and clears playingMessage and playingAnimation.
 */
package com.beltatra.fragment;

import android.media.AudioManager;
import android.widget.Toast;

import com.beltatra.model.Message2;

import kxh.vstyle.cn.R;

final class VoiceDownloadListener implements Message2.PlayListener {
    final WebViewBaseFragment.JsBridge outer;
    final Message2 message;

    VoiceDownloadListener(WebViewBaseFragment.JsBridge bridge, Message2 message) {
        outer = bridge;
        this.message = message;
    }

    @Override
    public final void onFinished(boolean success) {
        // The result is ignored if the fragment is no longer playing anything or is playing
        // another message; uuids compare case-insensitively.
        if (outer.outer.playingMessage != null && message.uuid.equalsIgnoreCase(outer.outer.playingMessage.uuid)) {
            if (success) {
                // updateVoiceState is called before startVoiceAction begins playback.
                WebViewBaseFragment.updateVoiceState(outer.outer, 2);
                message.startVoiceAction(outer.outer.getActivity(), false, AudioManager.STREAM_MUSIC);
            } else {
                Toast.makeText(outer.outer.getActivity().getBaseContext(),
                        outer.outer.getString(R.string.download_voice_file_fail), Toast.LENGTH_SHORT).show();
                WebViewBaseFragment.updateVoiceState(outer.outer, -1);
                outer.outer.playingMessage = null;
                outer.outer.playingAnimation = null;
            }
        }
    }
}
