/*
 * Groups the listener interfaces that report loading results: a single moment, a list followed by
 * completion, a data-null flag, or plain success and failure.
 */
package com.dalvinor.momentslibrary.moments.api;

import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.List;

public interface MomentsCallbacks {

    interface EmptyCallback {
    }

    interface BooleanCallback {
        void onChanged(boolean isDataNull);
    }

    interface ItemCallback {
        void onLoaded(Moment item);
    }

    interface ListCallback {
        void onListLoaded(List<Moment> items);
        void onComplete();
    }

    interface StatusCallback {
        void onSuccess();
        void onFailure();
    }
}
