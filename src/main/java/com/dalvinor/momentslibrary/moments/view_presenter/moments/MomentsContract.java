/*
 * Defines the contract between the moments screen and its presenter. The presenter loads, caches
 * and pages moments per group and records likes and comments. The view receives refresh and
 * load-more states, loaded lists and single updated moments.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.moments;

import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.moments.view_presenter.Consumer;
import com.dalvinor.momentslibrary.moments.view_presenter.Presenter;

import java.util.List;

public interface MomentsContract {
    // event callback
    interface MomentsPresenter extends Presenter {
        /**
         * Returns false when no load was started; the implementation does this when a load is
         * already running or no view is attached.
         */
        boolean loadMoments(final String group, List<Moment> moments);

        void loadNewestMoments(final String group);

        /**
         * The implementation uses lastPosition as the upper id bound for the page it reads from
         * the local database.
         */
        void loadMomentsBefore(final String group, final long lastPosition);

        void sendMoment(Moment moment);

        void toggleLike(Moment moment);

        void addComment(Moment moment, Comment comment);

        void setTag(Tag tag);

        void removeComment(Moment moment, Comment comment);

        /**
         * The implementation uses lastPosition as the lower id bound when it loads newer cached
         * moments.
         */
        void loadCachedMoments(String group, long lastPosition);

        /**
         * The implementation answers from the local database, filtered by the current tag.
         */
        boolean hasMoreMoments(String group, long lastPosition);
    }

    interface MomentsView extends Consumer<MomentsPresenter> {
        void setRefreshing(final boolean refreshing);

        void setLoadingMore(final boolean refreshing);

        void onMomentsLoaded(final List<Moment> moments);

        /**
         * @return the height of the list header
         */
        int getHeaderHeight();

        void onMomentUpdated(Moment moment);
    }
}
