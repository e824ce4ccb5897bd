/*
 * Callback types for notice storage: one reports whether a save succeeded, the other delivers
 * loaded notices.
 */
package com.dalvinor.momentslibrary.moments.api;

import com.dalvinor.momentslibrary.moments.model.MomentNotice;

import java.util.List;

public interface MessageCallbacks {
    interface BooleanCallback {
        void onResult(boolean success);
    }

    interface MessagesCallback {
        void onMessages(List<MomentNotice> messages);
    }
}
