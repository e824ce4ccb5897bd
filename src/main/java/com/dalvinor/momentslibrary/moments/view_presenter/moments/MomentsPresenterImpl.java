/*
 * Drives the moments list. Moments are loaded either from the manager's timeline fetch or from the
 * group's local database, filtered by the current tag, and each database result goes to the view
 * before its statuses are synced through the manager. Likes and comment edits change the Moment
 * object in place; a moment whose newsId is 0 or less is first saved as pending, and the change is
 * then stored through the praise manager or the comment repository. The view is attached in the
 * constructor and cleared in detach, and the callbacks check it before using it.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.moments;

import android.database.sqlite.SQLiteDatabase;

import com.dalvinor.momentslibrary.moments.api.CommentRepository;
import com.dalvinor.momentslibrary.moments.api.MomentDatabase;
import com.dalvinor.momentslibrary.moments.api.MomentsCallbacks;
import com.dalvinor.momentslibrary.moments.api.MomentsManager;
import com.dalvinor.momentslibrary.moments.api.NewerMomentsLoader;
import com.dalvinor.momentslibrary.moments.api.PraiseManager;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.CommentList;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.utils.Logger2;

import java.util.ArrayList;
import java.util.List;

public final class MomentsPresenterImpl implements MomentsContract.MomentsPresenter {

    MomentsManager manager;
    MomentsContract.MomentsView view;

    /**
     * Blocks overlapping timeline fetches in loadMoments; it is cleared only inside the fetch
     * callbacks, and only while a view is attached.
     */
    boolean loading = false;
    private Tag tag;
    // notifies the view when a moment changes
    private MomentsCallbacks.ItemCallback itemCallback
            = new MomentsCallbacks.ItemCallback() {
        @Override
        public final void onLoaded(Moment moment) {
            if (view != null) {
                view.onMomentUpdated(moment);
            }
        }
    };

    public MomentsPresenterImpl(final MomentsManager manager, MomentsContract.MomentsView view) {

        super();

        this.manager = manager;
        this.view = view;
        // Hands this presenter to the view before registering for item updates.
        this.view.accept(this);

        // Checked first so the same callback is never added twice to the manager's shared listener
        // list.
        if (!this.manager.listeners.contains(itemCallback)) {
            this.manager.listeners.add(itemCallback);
        }
    }

    /**
     * Setting a title starts a timeline load for that group, with no moments to sync.
     */
    @Override
    public final void setTitle(final String group) {
        loadMoments(group, null);
    }

    @Override
    public final void start() {
    }

    @Override
    public final void stop() {

    }

    @Override
    public final void resume() {
    }

    @Override
    public final void detach() {
        // Unregisters from the manager's shared list, then drops both references; after this, the
        // methods and callbacks that check the view do nothing.
        if (manager.listeners.contains(itemCallback)) {
            manager.listeners.remove(itemCallback);
        }

        view = null;
        manager = null;
    }

    @Override
    public final void setTag(final Tag tag) {
        this.tag = tag;
    }

    @Override
    public final boolean loadMoments(final String group, List<Moment> moments) {
        // A second call while a fetch is running returns false and starts nothing.
        if (loading)
            return false;

        loading = true;

        Logger2.log();

        if (view != null) {
            view.setRefreshing(true);

            manager.fetchTimeline(group, new MomentsCallbacks.ListCallback() {
                @Override
                public final void onListLoaded(final List<Moment> moments) {
                    Logger2.log();
                    if (view != null) {
                        view.setLoadingMore(true);
                        loading = false;
                    }
                }

                @Override
                public final void onComplete() {
                    Logger2.log();

                    if (view != null) {
                        view.setLoadingMore(true);
                        loading = false;
                    }
                }
            });

            // Moments passed in have their statuses synced only when the list is non-empty, after
            // the refresh has been requested.
            if (moments != null && moments.size() > 0)
                manager.syncStatuses(group, moments, null);
        } else
            return false;

        return true;
    }

    @Override
    public final void loadNewestMoments(final String group) {

        if (view != null) {
            view.setRefreshing(false);

            // A null tag maps to tag id 0.
            long tagId = tag == null ? 0 : tag.id;

            // Passes Long.MAX_VALUE where loadMomentsBefore passes its maxId, so the id bound
            // excludes no stored moment.
            manager.getDatabase(group).loadOlder(group, tagId, Long.MAX_VALUE, new MomentsCallbacks.ListCallback() {
                @Override
                public final void onListLoaded(final List<Moment> moments) {
                    if (view != null) {
                        view.setLoadingMore(false);
                        view.onMomentsLoaded(moments);

                        // Statuses are synced for exactly the moments just handed to the view,
                        // after the view has them.
                        manager.syncStatuses(group, moments, null);
                    }
                }

                @Override
                public final void onComplete() {
                    if (view != null) {
                        view.setLoadingMore(false);
                    }
                }
            });
        }
    }

    @Override
    public final void loadMomentsBefore(final String group,
                             final long maxId) {
        if (view != null) {
            view.setRefreshing(false);

            long tagId = tag == null ? 0 : tag.id;

            // maxId is the upper id bound, so this reads the page that comes before the given id.
            manager.getDatabase(group).loadOlder(group, tagId, maxId, new MomentsCallbacks.ListCallback() {
                @Override
                public final void onListLoaded(final List<Moment> moments) {
                    if (view != null) {
                        view.setLoadingMore(false);
                        view.onMomentsLoaded(moments);

                        manager.syncStatuses(group, moments, null);
                    }
                }

                @Override
                public final void onComplete() {
                    if (view != null) {
                        view.setLoadingMore(false);
                    }
                }
            });
        }
    }

    @Override
    public final void loadCachedMoments(final String group, final long minId) {
        if (view != null) {
            long tagId = tag == null ? 0 : tag.id;

            MomentsCallbacks.ListCallback callback = new MomentsCallbacks.ListCallback() {
                @Override
                public final void onListLoaded(final List<Moment> moments) {
                    if (view != null) {
                        view.setLoadingMore(false);
                        view.onMomentsLoaded(moments);

                        manager.syncStatuses(group, moments, null);
                    }
                }

                @Override
                public final void onComplete() {
                    if (view != null) {
                        view.setLoadingMore(false);
                    }
                }
            };

            // The loader receives the group's database, its readable handle, the min id and the
            // tag id; execute() starts it, and results arrive through the callback above.
            MomentDatabase database = manager.getDatabase(group);
            SQLiteDatabase readableDatabase = database.getReadableDatabase();
            new NewerMomentsLoader(database, minId, tagId, readableDatabase, group, callback).execute();
        }
    }

    @Override
    public final boolean hasMoreMoments(final String group, final long minId) {
        long tagId = tag == null ? 0 : tag.id;

        // Uses the same tag id mapping as the loads, so a null tag checks tag id 0.
        return manager.getDatabase(group).hasMomentsBefore(tagId, minId);
    }


    @Override
    public final void sendMoment(final Moment moment) {

        // A moment with a newsId of 0 or less is saved as pending before it is sent.
        if (moment.newsId <= 0)
            MomentsManager.getInstance().savePendingMoment(moment.groupName, moment);

        if (moment != null) {
            new MomentsCallbacks.EmptyCallback() {
            };
            manager.sendMoment(moment);
        }
    }

    @Override
    public final void toggleLike(final Moment moment) {

        if (moment.newsId <= 0)
            MomentsManager.getInstance().savePendingMoment(moment.groupName, moment);

        if (moment != null) {
            // Creates the praise info on first use and attaches it to the moment, so later toggles
            // change the same object.
            PraiseInfo info = moment.state;

            if (info == null) {
                info = new PraiseInfo();

                moment.state = info;
            }

            if (info.mePraise) {
                info.mePraise = false;

                // The current user's entry is found by matching openId against the manager's user
                // id; only the first match is removed.
                String meName = manager.getUserId();

                for (int i = 0; i < info.users.size(); i++) {
                    if (info.users.get(i).openId.equals(meName)) {
                        info.users.remove(i);

                        break;
                    }
                }
                // Unliking moves position down by one and liking moves it up by one, so 5 becomes
                // 4 or 6.
                moment.setPosition(moment.position - 1);
            } else {
                info.mePraise = true;
                moment.setPosition(moment.position + 1);
            }

            // Stores the updated praise info under the moment's uniqueId and newsId.
            PraiseManager.getInstance().savePraise(moment.uniqueId, moment.newsId, moment.state);
        }
    }

    @Override
    public final void addComment(final Moment moment, final Comment comment) {

        if (moment.newsId <= 0)
            MomentsManager.getInstance().savePendingMoment(moment.groupName, moment);

        if (moment != null) {
            CommentList commentList = moment.comments;

            // Creates the comment list on first use, keyed by the moment's uniqueId and newsId,
            // and attaches it to the moment.
            if (commentList == null) {
                commentList = new CommentList(moment.uniqueId, moment.newsId);

                moment.comments = commentList;
            }

            if (commentList.pendingComments == null)
                commentList.pendingComments = new ArrayList();

            // New comments go only into the pending list; the stored comments list is left
            // unchanged.
            commentList.pendingComments.add(comment);

            // syncStatus drops by one for each local comment change, here and in removeComment.
            moment.syncStatus -= 1;

            CommentRepository.getInstance().syncComments(moment.uniqueId, moment.newsId, moment.comments);
        }
    }

    @Override
    public final void removeComment(Moment moment, Comment commentItem) {
        if (moment.newsId <= 0)
            MomentsManager.getInstance().savePendingMoment(moment.groupName, moment);

        if (moment != null) {
            CommentList commentList = moment.comments;

            if (commentList == null) {
                commentList = new CommentList(moment.uniqueId, moment.newsId);

                moment.comments = commentList;
            }

            // Flagged before either list is searched, so any copy queued below already carries the
            // removed flag.
            commentItem.removed = true;

            if (commentList.pendingComments == null)
                commentList.pendingComments = new ArrayList();

            // A comment with a commentId of 0 or less is looked up in the pending list by uuid,
            // and the first match is flagged and dropped. A comment with a positive id is instead
            // appended to the pending list as a removal.
            if (commentItem.commentId <= 0)
                for (Comment target : commentList.pendingComments) {
                    if (target.uuid != null
                            && commentItem.uuid != null
                            && target.uuid.equals(commentItem.uuid)) {
                        target.removed = true;

                        commentList.pendingComments.remove(target);

                        break;
                    }
                }
            else
                commentList.pendingComments.add(commentItem);

            // Stored comments are matched by commentId first and by uuid otherwise; only the first
            // match is flagged and removed, and the loop stops straight after the removal.
            if (commentList.comments != null)
                for (Comment target : commentList.comments) {
                    if (target.commentId == commentItem.commentId) {
                        target.removed = true;

                        commentList.comments.remove(target);

                        break;
                    } else {
                        if (target.uuid != null
                                && commentItem.uuid != null
                                && target.uuid.equals(commentItem.uuid)) {
                            target.removed = true;

                            commentList.comments.remove(target);

                            break;
                        }
                    }
                }

            moment.syncStatus -= 1;

            // Persists the whole updated comment list for this moment through the shared comment
            // repository.
            CommentRepository.getInstance().syncComments(moment.uniqueId, moment.newsId, moment.comments);
        }
    }
}
