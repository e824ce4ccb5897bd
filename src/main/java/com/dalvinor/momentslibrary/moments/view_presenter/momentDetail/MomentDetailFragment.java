/*
 * Shows one moment followed by its comments, with paging. onCreateView finds the moment from the
 * intent extras and wraps its own comment list in a CommentAdapter, laid out as a header row, the
 * comment rows and a footer row. Binding the footer triggers loading: when no request is in flight
 * and more may exist, it asks the presenter for the page after the last comment's cursor.
 * showComments appends the page, and an empty page ends paging; showLoadError leaves paging open
 * for a retry.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentDetail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.MomentsConfig;
import com.dalvinor.momentslibrary.moments.api.MomentsManager;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.view_presenter.momentDetail.MomentDetailContract.CommentsPresenter;
import com.dalvinor.momentslibrary.moments.view_presenter.momentDetail.MomentDetailContract.CommentsView;
import com.dalvinor.momentslibrary.moments.views.CommentView;
import com.dalvinor.momentslibrary.moments.views.MomentsFooter;
import com.dalvinor.momentslibrary.moments.views.MomentView;
import com.dalvinor.momentslibrary.moments.views.MomentView.MomentViewEvent;

import java.util.List;

public class MomentDetailFragment extends Fragment implements CommentsView {
    private CommentAdapter adapter;
    MomentsFooter footerView;
    /**
     * Starts true so the first footer bind requests a page. It becomes false after an empty page
     * and returns to true after an error.
     */
    boolean hasMore = true;
    /**
     * Listener for the header MomentView: it reports comments as disabled and rows as
     * long-clickable, and ignores the click, expand, delete and action events.
     */
    private MomentViewEvent eventListener = new MomentViewEvent() {
        public final void onCommentClick(MomentView moment, Comment comment, View view) {
        }

        public final void onCommentsExpand(MomentView moment) {
        }

        public final void onDeleteClick(MomentView moment) {
        }

        public final boolean isCommentsEnabled() {
            return false;
        }

        public final void onActionClick(MomentView moment, View view) {
        }

        public final boolean isItemLongClickable(MomentView moment) {
            return true;
        }
    };
    /**
     * Holds the momentOpenId extra, which is used to look up the moment and is also passed to the
     * presenter as the title.
     */
    private String finalCommentId;
    final class CommentAdapter extends BaseAdapter {
        /**
         * This is the same list object as moment.comments.comments, so pages appended in
         * showComments also grow the moment's own comment list.
         */
        private List<Comment> comments;

        public CommentAdapter(List<Comment> list) {
            this.comments = list;
        }

        /**
         * Three view types keep footers, headers and comment views in separate recycle pools, so
         * the casts in getView always see the expected class.
         */
        public int getViewTypeCount() {
            return 3;
        }

        // 2: moment header, 1: comment, 0: loading footer
        public int getItemViewType(int index) {
            // The footer check comes first. With no comments the count is 2, so index 0 is the
            // header and index 1 the footer; with 3 comments the count is 5, giving 0 header, 1 to
            // 3 comments and 4 footer.
            return index == getCount() + -1 ? 0 : index == 0 ? 2 : 1;
        }

        public int getCount() {
            return this.comments.size() + 2;
        }

        public Object getItem(int position) {
            // getItem and getItemId carry no data; getView reads the comment list directly by
            // position.
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            long cursorId = 0;
            int type = getItemViewType(position);
            // The footer is stored in a field so showLoadError can hide its progress bar later.
            if (type == 0) {
                if (convertView == null) {
                    convertView = new MomentsFooter(MomentDetailFragment.this.getActivity());
                }
                MomentDetailFragment.this.footerView = (MomentsFooter) convertView;
                MomentDetailFragment.this.footerView.setProgressBarVisible(true);
                MomentDetailFragment.this.footerView.setTitle(MomentDetailFragment.this.getResources().getString(R.string.loading_moments));
                // While a request is in flight, rebinding the footer only shows the loading state,
                // so redraws do not send duplicate requests.
                if (MomentDetailFragment.this.loading) {
                    MomentDetailFragment.this.footerView.setProgressBarVisible(true);
                    MomentDetailFragment.this.footerView.setTitle(MomentDetailFragment.this.getResources().getString(R.string.loading_moments));
                } else if (MomentDetailFragment.this.hasMore) {
                    MomentDetailFragment.this.footerView.setProgressBarVisible(true);
                    MomentDetailFragment.this.footerView.setTitle(MomentDetailFragment.this.getResources().getString(R.string.loading_moments));
                    // Set before the request is sent; only showComments or showLoadError clear it.
                    MomentDetailFragment.this.loading = true;
                    // The cursor is 0 for the first page, otherwise the last comment's cursorId.
                    // For example, if the list ends at cursorId 87, the next request carries 87.
                    if (this.comments.size() != 0) {
                        cursorId = this.comments.get(this.comments.size() - 1).getCursorId();
                    }
                    MomentDetailFragment.this.presenter.loadComments(MomentDetailFragment.this.moment.newsId, cursorId);
                } else {
                    // An empty page ended paging, so the footer shows the no-more text without a
                    // spinner.
                    MomentDetailFragment.this.footerView.setProgressBarVisible(false);
                    MomentDetailFragment.this.footerView.setTitle(MomentDetailFragment.this.getResources().getString(R.string.no_more_moments));
                }
            } else if (type == 2) {
                if (convertView == null) {
                    convertView = new MomentView(MomentDetailFragment.this.getActivity());
                }
                MomentView momentView = (MomentView) convertView;
                momentView.setOnMomentViewEvent(MomentDetailFragment.this.eventListener);
                momentView.setDetailMode(true);
                momentView.setAllCommentsMode(true);
                momentView.setMoment(MomentDetailFragment.this.moment);
                momentView.setIndex(position);
                if (MomentDetailFragment.this.moment.cursorId > 0) {
                    MomentsConfig.getInstance().setMaxMomentCursor(MomentDetailFragment.this.moment.cursorId);
                }
            } else {
                if (convertView == null) {
                    convertView = new CommentView(MomentDetailFragment.this.getActivity());
                }
                CommentView commentView = (CommentView) convertView;
                // position - 1 skips the header row, so position 1 shows comment 0.
                commentView.setComment(this.comments.get(position - 1));
            }
            return convertView;
        }

        /**
         * Uses the same cursor rule as the footer branch but leaves the loading flag untouched.
         */
        private void loadMore() {
            long cursorId = 0;
            if (this.comments.size() != 0) {
                cursorId = this.comments.get(this.comments.size() - 1).getCursorId();
            }
            MomentDetailFragment.this.presenter.loadComments(MomentDetailFragment.this.moment.newsId, cursorId);
        }
    }

    private ListView listView;
    /**
     * True between a page request and its result, and checked each time the footer is bound.
     */
    boolean loading = false;
    private Moment moment;
    private CommentsPresenter presenter;

    private void setPresenter(CommentsPresenter commentsPresenter) {
        this.presenter = commentsPresenter;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_moment_detail, container, false);
        this.listView = (ListView) rootView.findViewById(R.id.list_view);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }
        });
        this.finalCommentId = getActivity().getIntent().getStringExtra("momentOpenId");
        // Both extras come from MomentDetailActivity.start. The moment must resolve here, because
        // the next line reads its comment list.
        this.moment = MomentsManager.getInstance().getMomentByUuid(this.finalCommentId, getActivity().getIntent().getStringExtra("momentUUID"));
        this.adapter = new CommentAdapter(this.moment.comments.comments);
        this.listView.setAdapter(this.adapter);
        return rootView;
    }

    public void onStart() {
        super.onStart();
        this.presenter.setTitle(this.finalCommentId);
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
        // Clears the presenter's view, so a page that arrives after destruction never reaches this
        // fragment.
        this.presenter.detach();
    }

    public final void showComments(List<Comment> list) {
        // A page that arrives before onCreateView has built the adapter is dropped.
        if (this.adapter != null) {
            this.adapter.comments.addAll(list);
            // An empty page sets hasMore to false, so the next footer bind shows the no-more text.
            // notifyDataSetChanged rebinds the visible rows, and a still-visible footer then
            // requests the following page.
            this.hasMore = list.size() > 0;
            this.loading = false;
            this.adapter.notifyDataSetChanged();
        }
    }

    public final void showLoadError() {
        // After a failure, paging stays open and loading is cleared, so the next footer bind
        // retries; only the spinner is hidden.
        this.hasMore = true;
        this.loading = false;
        if (this.footerView != null) {
            this.footerView.setProgressBarVisible(false);
        }
    }

    /**
     * The presenter's constructor calls this, and it must happen before the footer binds or
     * onStart and onDestroy use the presenter.
     */
    public final void accept(CommentsPresenter commentsPresenter) {
        this.presenter = commentsPresenter;
    }
}
