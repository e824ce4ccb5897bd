package com.dalvinor.momentslibrary.moments.api;

import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * Runs once the new moment's row is inserted: uploading only starts when that insert succeeded,
 * and a failed insert stops here without any request. The callback, if any, hears whether the
 * moment was stored; the uploads and the post go on in the background.
 */
public final class PublishCallback implements MomentsCallbacks.BooleanCallback {
    final MomentsManager manager;
    final Moment moment;
    final MomentsCallbacks.StatusCallback callback;

    public PublishCallback(MomentsManager manager, Moment moment, MomentsCallbacks.StatusCallback callback) {
        this.manager = manager;
        this.moment = moment;
        this.callback = callback;
    }

    @Override
    public final void onChanged(boolean success) {
        if (success) {
            manager.uploadAttachments(moment);
            if (callback != null) {
                callback.onSuccess();
            }
        } else if (callback != null) {
            callback.onFailure();
        }
    }
}
