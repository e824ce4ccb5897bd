/*
 * Shows a list of moments with pull-to-refresh, paging, likes, comments and a changeable cover
 * image, and acts as the view for a MomentsContract presenter. The presenter pushes results back
 * through onMomentsLoaded, onMomentUpdated, setRefreshing and setLoadingMore. The inner
 * MomentsAdapter owns the sorted, de-duplicated moment list and starts paging from its last row. A
 * comment box lives in a child CommentFragment; its non-null reference is the shared signal that
 * the box is open. The signal is read by the layout listener, touch and back handling and the
 * scroll math. With a momentUUID extra the fragment runs in detail mode, with a single moment, no
 * header, no footer row and no options menu.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.moments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.api.CommentRepository;
import com.dalvinor.momentslibrary.moments.api.MomentsConfig;
import com.dalvinor.momentslibrary.moments.api.MomentsManager;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.helper.TextFormatter;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.moments.model.User;
import com.dalvinor.momentslibrary.moments.view_presenter.momentAdd.MomentAddActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.momentDetail.MomentDetailActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.momentWebView.MomentWebViewActivity;
import com.dalvinor.momentslibrary.moments.views.CommentFragment;
import com.dalvinor.momentslibrary.moments.views.MomentView;
import com.dalvinor.momentslibrary.moments.views.MomentsFooter;
import com.dalvinor.momentslibrary.moments.views.MomentsHeader;
import com.dalvinor.momentslibrary.utils.BitmapUtils;
import com.dalvinor.momentslibrary.utils.ContextHolder;
import com.dalvinor.momentslibrary.utils.DebouncedTask;
import com.dalvinor.momentslibrary.utils.DensityUtils;
import com.dalvinor.momentslibrary.utils.FileUtils;
import com.dalvinor.momentslibrary.utils.Logger2;
import com.dalvinor.momentslibrary.utils.Md5Util;
import com.dalvinor.momentslibrary.utils.photo.PhotoPickerActivity;
import com.dalvinor.momentslibrary.utils.views.HorizontalMenuPopupWindow;
import com.dalvinor.momentslibrary.utils.views.TopMenuPopupWindow;
import com.dalvinor.momentslibrary.video.VideoFrameLoader;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Implements OnRefreshListener for the swipe layout and OnTouchListener for the dim backdrop
 * behind the comment box, which onCreateView registers in list mode.
 */
public class MomentsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnTouchListener, MomentsContract.MomentsView {
    private static String TAG = "MomentsFragment";
    /**
     * Non-null only while the comment box is shown. showComment sets it and hideComment clears it,
     * and several handlers check it before doing any keyboard or layout work.
     */
    CommentFragment commentFragment;
    ActionSheet actionSheet;
    MomentsHeader coverView;
    AbsListView.OnScrollListener scrollListener;
    private ListView listView;
    private FrameLayout rootLayout;
    private FrameLayout listAreaLayout;
    private FrameLayout commentBackLayout;
    MomentsContract.MomentsPresenter presenter;
    private MomentsAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The moment row that like, comment and reply actions apply to. It is set by onActionClick or
     * onCommentClick, and scrollToCurrentMoment and onSend need it to be non-null.
     */
    private MomentView currentMoment;
    /**
     * Both are null for a top-level comment. For a reply they hold the tapped comment and its
     * view, which feeds the reply's parent fields and the scroll offset.
     */
    private View replyView;
    private Comment replyComment;
    private ImageView topImageView;
    /**
     * Last keyboard height seen, in dp, kept so that scrollToCurrentMoment only runs again when
     * that height changes. It is reset to 0 when the keyboard is judged hidden.
     */
    private int layoutHeightDb;
    private Moment detailMoment;
    Tag momentTag;
    String openId;
    TopMenuPopupWindow popupWindow;
    /**
     * Root layout height recorded the first time a layout pass happens with the comment box open.
     * It stays 0 until then and is never reset, so later passes measure the keyboard against it.
     */
    private int rootHeight = 0;
    /**
     * Makes onStart fetch the newest moments only once per fragment instance.
     */
    private boolean firstLoad = true;
    /**
     * Set by newInstance as the inverse of detail mode. It decides whether the header shows its
     * cover and whether the scroll listener is installed.
     */
    private boolean hideCover = false;
    /**
     * Holds the camera output file while capture runs. Later it holds the MediaStore entry that
     * startCrop creates as the crop output, so the same field links capture, crop and the final
     * cover save.
     */
    Uri cameraUri = null;
    /**
     * System.nanoTime() of the latest scroll callback, which isCommentsEnabled compares with the
     * current time.
     */
    private long lastScrollTime = 0;
    /**
     * Callbacks from the comment box. They keep the list area sized against the keyboard and the
     * emoji panel, and they turn a send into a new comment.
     */
    private CommentFragment.CommentListener commentListener = new CommentFragment.CommentListener() {
        @Override
        public final void onInputChanged() {
            // Each edit can change the input area height, so the list scrolls again to keep the
            // target moment just above the box.
            MomentsFragment.this.scrollToCurrentMoment();
        }

        @Override
        public final void onSend(String content) {
            // Blank lines are collapsed first. A result that is null or only whitespace is
            // dropped, and the box stays open.
            String text = TextFormatter.collapseBlankLines(content);
            if(text != null && text.trim().length() > 0) {
                Comment comment = new Comment();
                comment.content = text;
                comment.createTime = new Date();
                comment.user = new User(MomentsManager.getInstance().getUserId());
                // A reply copies the tapped comment's author and id. A top-level comment uses null
                // and 0 as its parent values.
                if(MomentsFragment.this.replyComment != null) {
                    comment.parentUser = MomentsFragment.this.replyComment.user;
                    comment.parentCommentId = MomentsFragment.this.replyComment.commentId;
                }
                else {
                    comment.parentUser = null;
                    comment.parentCommentId = 0;
                }

                // Setting the same moment back on its view makes the row redraw with the comment
                // that the presenter just added.
                MomentsFragment.this.presenter.addComment(MomentsFragment.this.currentMoment.getMoment(), comment);
                MomentsFragment.this.currentMoment.setMoment(MomentsFragment.this.currentMoment.getMoment());
                // The box is closed only after a non-blank send.
                MomentsFragment.this.hideComment();
            }
        }

        @Override
        public final void onKeyboardHidden() {
            if(MomentsFragment.this.commentFragment != null) {
                // With the keyboard gone the emoji panel takes its place, so the list area shrinks
                // by that panel's height. Example: a 1920 px root and a 600 px panel leave a 1320
                // px list.
                MomentsFragment.this.listAreaLayout.getLayoutParams().height = MomentsFragment.this.rootLayout.getHeight() - MomentsFragment.this.commentFragment.getFacesHeight();
            }
        }

        @Override
        public final void onKeyboardShown() {
            if(MomentsFragment.this.commentFragment != null) {
                // With the keyboard up the list area goes back to full root height, because the
                // window has already been resized for the keyboard.
                MomentsFragment.this.commentBackLayout.setVisibility(View.VISIBLE);
                MomentsFragment.this.listAreaLayout.getLayoutParams().height = MomentsFragment.this.rootLayout.getHeight();
            }
        }
    };
    /**
     * Read by the footer row in getView to choose between the loading text and paging.
     * setRefreshing and setLoadingMore change them.
     */
    private boolean refreshing = false;
    private boolean loadingMore = false;
    /**
     * Stops the swipe spinner when it runs. The debounced scheduling lets a later call replace an
     * earlier delay.
     */
    private DebouncedTask refreshTask = new DebouncedTask() {
        @Override
        protected final void run() {
            MomentsFragment.this.swipeRefreshLayout.setRefreshing(false);
        }
    };
    /**
     * The item order matches the titles built in onActionClick: 0 toggles the like and 1 opens the
     * comment box.
     */
    private HorizontalMenuPopupWindow.HorizontalItemClickListener actionsPopupListener = new HorizontalMenuPopupWindow.HorizontalItemClickListener() {
        @Override
        public final void onItemClick(int pos) {
            if(pos == 0) {
                // The presenter changes the like state, and setting the moment back on its view
                // redraws the like row.
                MomentsFragment.this.presenter.toggleLike(MomentsFragment.this.currentMoment.getMoment());
                MomentsFragment.this.currentMoment.setMoment(MomentsFragment.this.currentMoment.getMoment());
            }
            else if(pos == 1) {
                // Clearing both fields makes this a top-level comment. onSend then leaves the
                // parent empty, and scrollToCurrentMoment aligns to the moment's reply area
                // instead of a comment.
                MomentsFragment.this.replyComment = null;
                MomentsFragment.this.replyView = null;
                MomentsFragment.this.showComment(MomentsFragment.this.getString(R.string.string_write_comment));
            }
        }
    };
    private MomentView.MomentViewEvent momentEventListener = new MomentView.MomentViewEvent() {
        @Override
        public final boolean isItemLongClickable(MomentView moment) {
            // Moment indexes are adapter positions, while list positions include the header at 0,
            // hence the +1. The visible range is widened by one on each side. Example: first
            // visible 3 and last 6 give 2..7, so index 1 (list position 2) counts as visible.
            boolean visible = false;
            int first = MomentsFragment.this.listView.getFirstVisiblePosition() - 1;
            int last = MomentsFragment.this.listView.getLastVisiblePosition() + 1;
            if(moment.getIndex() + 1 >= first && moment.getIndex() + 1 <= last) {
                visible = true;
            }

            return visible;
        }

        @Override
        public final boolean isCommentsEnabled() {
            String className = MomentsFragment.this.getClass().getName();
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("isScrolling time = ");
            logBuilder.append(Math.abs(System.nanoTime() - MomentsFragment.this.lastScrollTime) / 1E06F);
            Logger2.shutdown();
            boolean scrolling = false;
            // The nanosecond gap is divided by 1E6 to get milliseconds, so this returns true only
            // when a scroll callback came within the last 50 ms. Example: a gap of 30,000,000 ns
            // gives 30 ms, which is true. Without the scroll listener, lastScrollTime keeps its
            // initial 0.
            if(Math.abs(System.nanoTime() - MomentsFragment.this.lastScrollTime) / 1E06F <= 50.0F) {
                scrolling = true;
            }

            return scrolling;
        }

        @Override
        public final void onCommentClick(MomentView moment, Comment comment, View replyArea) {
            User user = comment.user;
            // A comment whose author openId equals the repository's openId gets a delete sheet.
            // Any other comment starts a reply to its author.
            if(user.openId.equals(CommentRepository.getInstance().openId)) {
                ActionSheet.Builder builder = ActionSheet.createBuilder(MomentsFragment.this.getActivity(), MomentsFragment.this.getChildFragmentManager());
                builder.mCancelButtonTitle = MomentsFragment.this.getString(R.string.string_cancel);
                builder.mOtherButtonTitles = new String[]{MomentsFragment.this.getString(R.string.string_delete)};
                builder.mCancelableOnTouchOutside = true;
                builder.mListener = new ActionSheet.ActionSheetListener() {
                    @Override
                    public final void onDismiss() {
                        MomentsFragment.this.actionSheet = ((ActionSheet)null);
                    }

                    @Override
                    public final void onOtherButtonClick(int which) {
                        MomentsFragment.this.actionSheet = ((ActionSheet)null);
                        if(which == 0) {
                            // After removal the moment is set back on its row so the comment list
                            // redraws.
                            MomentsFragment.this.presenter.removeComment(moment.getMoment(), comment);
                            moment.setMoment(moment.getMoment());
                        }
                    }
                };
                MomentsFragment.this.actionSheet = builder.show();
            }
            else {
                // These three fields must be set before showComment. The comment box's callbacks
                // and scrollToCurrentMoment read them once the box exists.
                MomentsFragment.this.replyView = replyArea;
                MomentsFragment.this.currentMoment = moment;
                MomentsFragment.this.replyComment = comment;
                MomentsFragment.this.showComment(MomentsFragment.this.getString(R.string.string_reply_to) + user.getName());
            }
        }

        @Override
        public final void onCommentsExpand(MomentView moment) {
            // Expanding a moment's comments opens its detail screen rather than growing the row in
            // place.
            MomentDetailActivity.start(MomentsFragment.this.getActivity(), moment.getMoment());
        }

        @Override
        public final void onActionClick(MomentView moment, View anchorView) {
            MomentsFragment.this.currentMoment = moment;
            ArrayList<String> titles = new ArrayList<>();
            ArrayList<Integer> icons = new ArrayList<>();
            // The first title switches between cancel and praise by the moment's current state.
            // Index 0 must stay the like action and index 1 the comment action, to match
            // actionsPopupListener.
            int titleRes = MomentsFragment.this.currentMoment.getMoment().isStateEnabled() ? R.string.string_moment_cancel_praise : R.string.string_moment_praise;
            titles.add(MomentsFragment.this.getString(titleRes));
            icons.add(Integer.valueOf(R.drawable.ic_praise_grey));
            titles.add(MomentsFragment.this.getString(R.string.string_moment_comment));
            icons.add(Integer.valueOf(R.drawable.ic_textsms_grey));
            HorizontalMenuPopupWindow popup = new HorizontalMenuPopupWindow(MomentsFragment.this.getActivity(), R.drawable.actions_popup_menu_background, R.drawable.action_background, titles, icons, MomentsFragment.this.getResources().getColor(R.color.colorActionsTinColor), MomentsFragment.this.getResources().getColor(R.color.colorActionsSplit));
            popup.listener = MomentsFragment.this.actionsPopupListener;
            popup.setAnimationStyle(R.style.ActionsPopupAnimation);
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            // The offsets are screen coordinates. The popup sits left of the anchor, vertically
            // centered on it. Example: an anchor at (900, 600) with height 40 and a 400x100 popup
            // puts the popup at (500, 570).
            popup.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, location[0] - popup.getWidth(), location[1] + anchorView.getHeight() / 2 - popup.getHeight() / 2);
        }

        @Override
        public final void onDeleteClick(MomentView moment) {
            // The delete dialog is only offered while an adapter exists, because the confirm
            // button removes the row from it directly.
            if(MomentsFragment.this.adapter != null) {
                AlertDialog dialog = new AlertDialog.Builder(MomentsFragment.this.getActivity()).create();
                dialog.setTitle(((String)null));
                dialog.setMessage(MomentsFragment.this.getString(R.string.string_confirm_delete_moment));
                // On confirm, the row is dropped from the adapter right away instead of waiting for
                // a presenter update.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, MomentsFragment.this.getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        MomentsManager.getInstance().removeMoment(moment.getMoment());
                        MomentsFragment.this.adapter.removeMoment(moment.getMoment());
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, MomentsFragment.this.getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                    }
                });
                dialog.setIcon(android.R.drawable.ic_dialog_info);
                dialog.show();
            }
        }
    };

    /**
     * The presenter field is set only here and in bindPresenter. The current tag is passed on at
     * once, which covers a presenter attached after onCreateView has already read the tag.
     */
    @Override
    public final void accept(MomentsContract.MomentsPresenter presenter) {
        this.presenter = presenter;
        this.presenter.setTag(this.momentTag);
    }

    /**
     * The presenter built here gets this fragment, but its reference is not stored by this method.
     */
    private static MomentsFragment newInstance(boolean isDetailMode) {
        MomentsFragment fragment = new MomentsFragment();
        fragment.hideCover = !isDetailMode;
        new MomentsPresenterImpl(MomentsManager.getInstance(), fragment);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu, with its add and filter entries, is inflated only when no momentOpenId extra
        // was given.
        if(this.openId == null) {
            inflater.inflate(R.menu.moments_fragment_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Title 0 is always the publish entry, and each configured menu adds one title after it.
        if(item.getItemId() == R.id.menu_add_moment) {
            if(this.popupWindow != null) {
                this.popupWindow.dismiss();
                this.popupWindow = (TopMenuPopupWindow)null;
            }

            ArrayList<String> titles = new ArrayList<>();
            titles.add(this.getString(R.string.string_publish_moment));
            int i;
            for(i = 0; i < MomentsConfig.getInstance().menus.size(); ++i) {
                titles.add(MomentsConfig.getInstance().menus.get(i).name);
            }

            // When no extra menus are configured there is nothing to choose, so the add screen
            // opens directly without a popup.
            if(titles.size() == 1) {
                this.startAddMoment();
            }
            else {
                this.popupWindow = new TopMenuPopupWindow(this.getActivity(), titles, this.getResources().getColor(R.color.colorPrimary));
                this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public final void onDismiss() {
                        MomentsFragment.this.popupWindow = (TopMenuPopupWindow)null;
                    }
                });
                this.popupWindow.listener = new TopMenuPopupWindow.ItemClickListener() {
                    @Override
                    public final void onItemClick(int index) {
                        MomentsFragment.this.popupWindow.dismiss();
                        MomentsFragment.this.popupWindow = (TopMenuPopupWindow)null;
                        // Index 0 is publish. Index k opens the web page of menus[k-1].
                        if(index == 0) {
                            MomentsFragment.this.startAddMoment();
                        }
                        else {
                            // With a tag set, tagId is appended using & if the url already has a
                            // query, or ? if not. Example: "page?a=1" with tag 7 becomes
                            // "page?a=1&tagId=7", and "page" becomes "page?tagId=7".
                            String url = MomentsConfig.getInstance().menus.get(index - 1).url;
                            if(MomentsFragment.this.momentTag != null) {
                                if(url.contains("?")) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append(url);
                                    builder.append("&");
                                    url = builder.toString();
                                }
                                else {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append(url);
                                    builder.append("?");
                                    url = builder.toString();
                                }

                                StringBuilder builder = new StringBuilder();
                                builder.append(url);
                                builder.append("tagId=");
                                builder.append(MomentsFragment.this.momentTag.id);
                                url = builder.toString();
                            }

                            MomentWebViewActivity.open(MomentsFragment.this.getActivity(), url);
                        }
                    }
                };
                this.popupWindow.setAnimationStyle(R.style.Animation_AppCompat_DropDownUp);
                // The popup is 158 dp wide and focusable, so touches outside it dismiss it and its
                // dismiss listener clears popupWindow.
                this.popupWindow.setWidth(DensityUtils.dpToPx(this.getActivity(), 158));
                this.popupWindow.setFocusable(true);
                // The popup is placed 3 dp from the right edge and 68 dp from the top.
                this.popupWindow.showAtLocation(this.rootLayout, Gravity.TOP | Gravity.RIGHT, DensityUtils.dpToPx(this.getActivity(), 3), DensityUtils.dpToPx(this.getActivity(), 68));
            }

            handled = true;
        }
        else if(item.getItemId() == R.id.menu_filter_moment) {
            // The filter entry uses its own popup but shares the popupWindow field, so any popup
            // already open is closed first.
            this.showFilterPopup();
            handled = true;
        }
        else if(super.onOptionsItemSelected(item)) {
            handled = true;
        }

        return handled;
    }

    /**
     * Lists "all moments" followed by every configured tag name, and closes any open top popup
     * before showing.
     */
    private void showFilterPopup() {
        if(this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = (TopMenuPopupWindow)null;
        }

        ArrayList<String> names = new ArrayList<>();
        names.add(this.getString(R.string.string_all_moment));
        int i;
        for(i = 0; i < MomentsConfig.getInstance().tags.size(); ++i) {
            names.add(MomentsConfig.getInstance().tags.get(i).name);
        }

        this.popupWindow = new TopMenuPopupWindow(this.getActivity(), names, this.getResources().getColor(R.color.colorPrimary));
        this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public final void onDismiss() {
                MomentsFragment.this.popupWindow = (TopMenuPopupWindow)null;
            }
        });
        // Choosing an entry dismisses the popup and clears the field. The chosen index is not
        // passed on.
        this.popupWindow.listener = new TopMenuPopupWindow.ItemClickListener() {
            @Override
            public final void onItemClick(int index) {
                MomentsFragment.this.popupWindow.dismiss();
                MomentsFragment.this.popupWindow = (TopMenuPopupWindow)null;
            }
        };
        this.popupWindow.setAnimationStyle(R.style.Animation_AppCompat_DropDownUp);
        this.popupWindow.setWidth(DensityUtils.dpToPx(this.getActivity(), 158));
        this.popupWindow.setFocusable(true);
        // Placed 50 dp from the right edge, where the add popup uses 3 dp.
        this.popupWindow.showAtLocation(this.rootLayout, Gravity.TOP | Gravity.RIGHT, DensityUtils.dpToPx(this.getActivity(), 50), DensityUtils.dpToPx(this.getActivity(), 68));
    }

    /**
     * Builds the same publish-plus-menus choice as the add menu item: a lone publish title opens
     * the add screen directly, and more titles show a popup.
     */
    private void showPublishPopup() {
        if(this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = (TopMenuPopupWindow)null;
        }

        ArrayList<String> titles = new ArrayList<>();
        titles.add(this.getString(R.string.string_publish_moment));
        int i;
        for(i = 0; i < MomentsConfig.getInstance().menus.size(); ++i) {
            titles.add(MomentsConfig.getInstance().menus.get(i).name);
        }

        if(titles.size() == 1) {
            this.startAddMoment();
        }
        else {
            this.popupWindow = new TopMenuPopupWindow(this.getActivity(), titles, this.getResources().getColor(R.color.colorPrimary));
            this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public final void onDismiss() {
                    MomentsFragment.this.popupWindow = (TopMenuPopupWindow)null;
                }
            });
            this.popupWindow.listener = new TopMenuPopupWindow.ItemClickListener() {
                @Override
                public final void onItemClick(int index) {
                    MomentsFragment.this.popupWindow.dismiss();
                    MomentsFragment.this.popupWindow = (TopMenuPopupWindow)null;
                    if(index == 0) {
                        MomentsFragment.this.startAddMoment();
                    }
                    else {
                        String url = MomentsConfig.getInstance().menus.get(index - 1).url;
                        if(MomentsFragment.this.momentTag != null) {
                            if(url.contains("?")) {
                                StringBuilder builder = new StringBuilder();
                                builder.append(url);
                                builder.append("&");
                                url = builder.toString();
                            }
                            else {
                                StringBuilder builder = new StringBuilder();
                                builder.append(url);
                                builder.append("?");
                                url = builder.toString();
                            }

                            StringBuilder builder = new StringBuilder();
                            builder.append(url);
                            builder.append("tagId=");
                            builder.append(MomentsFragment.this.momentTag.id);
                            url = builder.toString();
                        }

                        MomentWebViewActivity.open(MomentsFragment.this.getActivity(), url);
                    }
                }
            };
            this.popupWindow.setAnimationStyle(R.style.Animation_AppCompat_DropDownUp);
            this.popupWindow.setWidth(DensityUtils.dpToPx(this.getActivity(), 158));
            this.popupWindow.setFocusable(true);
            this.popupWindow.showAtLocation(this.rootLayout, Gravity.TOP | Gravity.RIGHT, DensityUtils.dpToPx(this.getActivity(), 3), DensityUtils.dpToPx(this.getActivity(), 68));
        }
    }

    /**
     * Opens the add screen, passing the current tag id as momentsTagId when a tag is set, the same
     * extra this fragment reads in onCreateView.
     */
    public final void startAddMoment() {
        Intent intent = new Intent(this.getActivity(), MomentAddActivity.class);
        if(this.momentTag != null) {
            intent.putExtra("momentsTagId", this.momentTag.id);
        }

        this.getActivity().startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Calls setHasOptionsMenu(true) first; detail mode turns it off again further down.
        this.setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_moments, container, false);
        this.listView = (ListView)view.findViewById(R.id.list_view);
        this.commentBackLayout = (FrameLayout)view.findViewById(R.id.layout_comment_back);
        this.rootLayout = (FrameLayout)view.findViewById(R.id.layout_root);
        this.listAreaLayout = (FrameLayout)view.findViewById(R.id.layout_list_area);
        this.swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.id_swipe);
        this.topImageView = (ImageView)view.findViewById(R.id.image_view_top);
        this.swipeRefreshLayout.setOnRefreshListener(this);
        this.swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_orange_light, android.R.color.holo_green_light, android.R.color.holo_red_light);
        this.swipeRefreshLayout.setProgressViewEndTarget(true, DensityUtils.dpToPx(this.getActivity(), 100));
        // Detects the soft keyboard from root height changes while the comment box is open, and
        // shows the emoji panel in the space the keyboard frees.
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                if(MomentsFragment.this.commentFragment != null) {
                    // The first height seen after the box opens serves as the keyboard-free
                    // baseline.
                    if(MomentsFragment.this.rootHeight == 0) {
                        MomentsFragment.this.rootHeight = MomentsFragment.this.rootLayout.getHeight();
                    }

                    // Example: a 1920 px baseline that drops to 1100 px is an 820 px shrink, about
                    // 273 dp at density 3, so it counts as a keyboard above the 200 dp threshold.
                    int heightDiff = MomentsFragment.this.rootHeight - MomentsFragment.this.rootLayout.getHeight();
                    int heightDiffDp = DensityUtils.pxToDp(MomentsFragment.this.getActivity(), heightDiff);
                    String tag = MomentsFragment.TAG;
                    StringBuilder logBuilder = new StringBuilder();
                    logBuilder.append("layoutRoot height = ");
                    logBuilder.append(heightDiffDp);
                    logBuilder.append("db");
                    // A large shrink of the root layout means the soft keyboard is shown
                    if(heightDiffDp < 200) {
                        MomentsFragment.this.layoutHeightDb = 0;
                        MomentsFragment.this.commentFragment.setFacesVisible(false, 0);
                        // Returns the list area to the full root height.
                        MomentsFragment.this.listAreaLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    }
                    else {
                        // The emoji panel gets the keyboard's pixel height, so switching between
                        // the two keeps the input at the same place.
                        MomentsFragment.this.commentFragment.setFacesVisible(true, heightDiff);
                        // Re-scrolling happens only when the keyboard height in dp changes, not on
                        // every layout pass.
                        if(MomentsFragment.this.layoutHeightDb != heightDiffDp) {
                            MomentsFragment.this.layoutHeightDb = heightDiffDp;
                            MomentsFragment.this.scrollToCurrentMoment();
                        }
                    }
                }
            }
        });
        // With momentOpenId the list is scoped to that id and the options menu stays hidden.
        // Without it openId is null.
        if(this.getActivity().getIntent().hasExtra("momentOpenId")) {
            this.openId = this.getActivity().getIntent().getStringExtra("momentOpenId");
        }
        else {
            this.openId = ((String)null);
        }

        // momentUUID switches the fragment to detail mode. The looked-up moment has its status
        // synced as a one-item list. This must run before the adapter is created, because its
        // constructor reads detailMoment.
        if(this.getActivity().getIntent().hasExtra("momentUUID")) {
            this.detailMoment = MomentsManager.getInstance().getMomentByUuid(this.openId, this.getActivity().getIntent().getStringExtra("momentUUID"));
            ArrayList<Moment> moments = new ArrayList<>();
            moments.add(this.detailMoment);
            MomentsManager.getInstance().syncStatuses(this.openId, moments, null);
        }

        if(this.getActivity().getIntent().hasExtra("momentsTagId")) {
            // -1 is the fallback id when the extra is missing its long value. The tag is whatever
            // MomentsConfig.getTag returns for that id.
            this.momentTag = MomentsConfig.getInstance().getTag(this.getActivity().getIntent().getLongExtra("momentsTagId", -1));
        }
        else {
            this.momentTag = ((Tag)null);
        }
        
        // A presenter attached before the view exists gets the tag read above. accept covers the
        // opposite order.
        if(this.presenter != null) {
            this.presenter.setTag(this.momentTag);
        }

        // List mode adds the cover header as list position 0, which is why moment indexes are
        // shifted by one elsewhere.
        if(this.detailMoment == null) {
            this.coverView = new MomentsHeader(this.getActivity());
            this.coverView.setOpenId(this.openId);
            this.coverView.setHideCover(this.hideCover);
            this.coverView.setOnClickCoverListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    MomentsFragment.this.showCoverMenu();
                }
            });
            this.listView.addHeaderView(this.coverView);
            // Touches on the backdrop go to onTouch, which closes the comment box.
            this.commentBackLayout.setOnTouchListener(this);
            if(!this.hideCover) {
                // Only installed when the cover is shown. It forwards to the listener set via
                // setScrollListener and records scroll timing.
                this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public final void onScrollStateChanged(AbsListView view, int scrollState) {
                        if(MomentsFragment.this.scrollListener != null) {
                            MomentsFragment.this.scrollListener.onScrollStateChanged(view, scrollState);
                        }
                    }

                    @Override
                    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        if(MomentsFragment.this.scrollListener != null) {
                            MomentsFragment.this.scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                        }

                        VideoFrameLoader.touchAll();
                        // This timestamp drives isCommentsEnabled's 50 ms test.
                        MomentsFragment.this.lastScrollTime = System.nanoTime();
                    }
                });
            }
            else {
                this.topImageView.setVisibility(View.GONE);
            }
        }
        else {
            // Detail mode has no menu, no pull-to-refresh and no top image.
            this.setHasOptionsMenu(false);
            this.swipeRefreshLayout.setEnabled(false);
            this.topImageView.setVisibility(View.GONE);
        }
        
        // The adapter is kept across view recreation because it lives in a field, so moments
        // loaded earlier stay in place. Only a new ListView gets attached to it.
        if(this.adapter == null) {
            this.adapter = new MomentsAdapter();
        }
        this.listView.setAdapter(this.adapter);
        
        return view;
    }

    /**
     * Scrolls the current moment so the bottom of its reply area, or of the tapped comment, sits
     * just above the input box and emoji panel. This needs currentMoment to be non-null whenever
     * the box is open.
     */
    public final void scrollToCurrentMoment() {
        if(this.commentFragment != null) {
            String className = this.getClass().getName();
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("listView Height = ");
            logBuilder.append(this.listView.getHeight());
            Logger2.shutdown();
            int replyBottom = 0;
            // A top-level comment aligns to the moment's reply area plus 2 dp. A reply aligns to
            // the bottom of the tapped comment view inside the reply area, below the praise area,
            // plus 12 dp.
            if(this.replyView == null) {
                replyBottom = this.currentMoment.getReplyAreaPosition() + DensityUtils.dpToPx(this.getActivity(), 2);
            }
            else {
                replyBottom = this.currentMoment.getReplyAreaTop() + this.currentMoment.getPraiseAreaHeight() + this.replyView.getTop() + this.replyView.getHeight() + DensityUtils.dpToPx(this.getActivity(), 12);
            }

            // The moment's list position is index+1 because of the header. Example: a 1800 px
            // list, a 0 px panel, a 150 px input and a replyBottom of 400 put the row's top at
            // 1250, so its reply area ends at 1650, where the input begins.
            this.listView.setSelectionFromTop(this.currentMoment.getIndex() + 1, this.listView.getHeight() - this.commentFragment.getFacesHeight() - replyBottom - this.commentFragment.inputArea.getHeight());
        }
    }

    /**
     * Sets the listener that the onCreateView scroll listener forwards every scroll event to. A
     * null listener turns off forwarding.
     */
    private void setScrollListener(AbsListView.OnScrollListener listener) {
        this.scrollListener = listener;
    }

    /**
     * Sheet items are 0 gallery, 1 camera and 2 delete custom cover. The request codes set here
     * (10002, 10001, 10000) are the ones onActivityResult dispatches on.
     */
    private void showCoverMenu() {
        ActionSheet.Builder builder = ActionSheet.createBuilder(this.getActivity(), this.getChildFragmentManager());
        builder.mCancelButtonTitle = this.getString(R.string.string_cancel);
        builder.mOtherButtonTitles = new String[]{this.getString(R.string.string_add_image_from_lib), this.getString(R.string.string_add_image_from_camera), this.getString(R.string.string_delete_custom_cover)};
        builder.mCancelableOnTouchOutside = true;
        builder.mListener = new ActionSheet.ActionSheetListener() {
            @Override
            public final void onDismiss() {
                MomentsFragment.this.actionSheet = ((ActionSheet)null);
            }

            @Override
            public final void onOtherButtonClick(int which) {
                MomentsFragment.this.actionSheet = ((ActionSheet)null);
                if(which == 0) {
                    try {
                        // The system picker is tried first. If no app handles ACTION_PICK, the
                        // built-in picker runs with one pick allowed and returns a path list under
                        // request 10001.
                        MomentsFragment.this.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 10002);
                    }
                    catch(ActivityNotFoundException e) {
                        Intent pickerIntent = new Intent(MomentsFragment.this.getActivity(), PhotoPickerActivity.class);
                        pickerIntent.putExtra("maxCount", 1);
                        pickerIntent.putExtra("disableUseSource", true);
                        MomentsFragment.this.startActivityForResult(pickerIntent, 10001);
                    }
                }
                else if(which == 1) {
                    // The capture writes into a timestamp-named temp jpg. Its Uri is kept in
                    // cameraUri, because onActivityResult falls back to it when the result carries
                    // no data Uri.
                    File photoFile = ContextHolder.getInstance().createTempFile(new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()), ".jpg");
                    MomentsFragment.this.cameraUri = Uri.fromFile(photoFile);
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, MomentsFragment.this.cameraUri);
                    captureIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    MomentsFragment.this.startActivityForResult(captureIntent, 10000);
                }
                else if(which == 2) {
                    // Passes an empty string as the cover file and refreshes the header.
                    MomentsConfig.getInstance().updateCoverFile("");
                    MomentsFragment.this.coverView.updateCover();
                }
            }
        };
        this.actionSheet = builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result is ignored. 10001 comes from the built-in picker, which returns a list
        // of paths. An empty list matches no later branch.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == 10001) {
                List pickedPaths = (List)data.getSerializableExtra("photoPickerList");
                if(pickedPaths.size() > 0) {
                    this.startCrop(Uri.fromFile(new File(((String)pickedPaths.get(0)))));
                    return;
                }
            }

            // Picker and camera results both go to cropping. A data Uri that cannot be resolved to
            // a file path shows a toast and stops.
            if(requestCode == 10000 || requestCode == 10002) {
                Uri sourceUri = null;
                if(data != null && data.getData() != null) {
                    sourceUri = data.getData();
                    if(FileUtils.getFilePathFromUri(this.getActivity(), sourceUri) == null) {
                        Toast.makeText(this.getActivity(), this.getActivity().getString(R.string.string_cannot_open_file), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                else {
                    // No data Uri means the camera wrote to cameraUri. It is cleared here because
                    // startCrop sets it again to the crop output.
                    sourceUri = this.cameraUri;
                    this.cameraUri = null;
                }

                this.startCrop(sourceUri);
            }

            // The image at cameraUri, which startCrop set as the crop output, is loaded and
            // rotated by its EXIF angle before being saved as the cover.
            if(requestCode == 6709 && this.cameraUri != null) {
                String path = FileUtils.getFilePathFromUri(this.getActivity().getApplicationContext(), this.cameraUri);
                Bitmap bitmap = BitmapUtils.loadBitmap(path, this.getActivity().getApplicationContext());
                // A 90-degree EXIF tag makes createBitmap return a copy rotated by 90, with width
                // and height swapped.
                int rotation = BitmapUtils.getExifRotation(path);
                if(rotation != 0 && bitmap != null) {
                    Matrix matrix = new Matrix();
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    matrix.setRotate(((float)rotation));
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                }

                if(bitmap != null) {
                    // The save runs on a background thread. applyCover then runs on the UI thread
                    // in onPostExecute, where the header can be updated.
                    final Bitmap coverBitmap = bitmap;
                    new AsyncTask() {
                        private String fileHash;
                        private String coverPath;

                        @Override
                        protected final Object doInBackground(Object[] params) {
                            return this.saveCover();
                        }

                        @Override
                        protected final void onPostExecute(Object result) {
                            this.applyCover();
                        }

                        // Writes the bitmap as a JPEG at quality 90 to a temp file, names a cache
                        // file by the MD5 of the file's contents, and copies it there. Identical
                        // images map to the same cache file.
                        private Integer saveCover() {
                            File tempFile = ContextHolder.getInstance().createTempFile();
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(tempFile);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                return null;
                            }

                            // The compress result is not checked, and the hash is taken after the
                            // stream is closed.
                            coverBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            try {
                                fos.flush();
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            this.fileHash = Md5Util.md5File(tempFile.getPath());
                            File cachedFile = ContextHolder.getInstance().getCachedFile(this.fileHash);

                            try {
                                // coverPath is set only when the copy succeeds. The temp file is
                                // deleted only then, and only if it is not a directory.
                                if(FileUtils.copyFile(tempFile, cachedFile)) {
                                    if(!tempFile.isDirectory()) {
                                        tempFile.delete();
                                    }
                                    this.coverPath = cachedFile.getAbsolutePath();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                        private void applyCover() {
                            // The cover changes only when both hash and path were set. An early
                            // FileNotFoundException or a failed copy leaves one of them null
                            // and shows the failure toast.
                            if(this.fileHash != null && this.coverPath != null) {
                                MomentsConfig.getInstance().updateCoverFile(this.fileHash);
                                MomentsFragment.this.coverView.updateCover();
                            }
                            else {
                                Toast.makeText(MomentsFragment.this.getActivity(), MomentsFragment.this.getActivity().getString(R.string.string_change_cover_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }.execute(new Void[0]);
                }
            }
        }
    }

    /**
     * Loads the image behind uri, applies its EXIF rotation, then saves it as the cover through
     * the same temp-file, MD5 and cache-copy steps as the crop result. A null uri does nothing.
     */
    private void uploadCoverFromUri(Uri uri) {
        if(uri != null) {
            String bmp = FileUtils.getFilePathFromUri(this.getActivity().getApplicationContext(), uri);
            Bitmap bitmap = BitmapUtils.loadBitmap(bmp, this.getActivity().getApplicationContext());
            int rotation = BitmapUtils.getExifRotation(bmp);
            // The rotation runs before the null check on bitmap below, so a decode failure that
            // still has a non-zero EXIF angle reaches getWidth on null.
            if(rotation != 0) {
                Matrix matrix = new Matrix();
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                matrix.setRotate(((float)rotation));
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            }

            if(bitmap != null) {
                final Bitmap coverBitmap = bitmap;
                new AsyncTask() {
                    private String fileHash;
                    private String coverPath;

                    @Override
                    protected final Object doInBackground(Object[] params) {
                        return this.saveCover();
                    }

                    @Override
                    protected final void onPostExecute(Object result) {
                        this.applyCover();
                    }

                    private Integer saveCover() {
                        File tempFile = ContextHolder.getInstance().createTempFile();
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(tempFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            return null;
                        }

                        coverBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        this.fileHash = Md5Util.md5File(tempFile.getPath());
                        File cachedFile = ContextHolder.getInstance().getCachedFile(this.fileHash);

                        try {
                            if(FileUtils.copyFile(tempFile, cachedFile)) {
                                if(!tempFile.isDirectory()) {
                                    tempFile.delete();
                                }
                            }
                            // Here coverPath is set after the copy attempt whether or not copyFile
                            // returned true. Only an exception skips it.
                            this.coverPath = cachedFile.getAbsolutePath();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                    private void applyCover() {
                        if(this.fileHash != null && this.coverPath != null) {
                            MomentsConfig.getInstance().updateCoverFile(this.fileHash);
                            MomentsFragment.this.coverView.updateCover();
                        }
                        else {
                            Toast.makeText(MomentsFragment.this.getActivity(), MomentsFragment.this.getActivity().getString(R.string.string_change_cover_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute(new Void[0]);
            }
        }
    }

    /**
     * Bakes any EXIF rotation into a new MediaStore image, then starts cropping into a fresh
     * MediaStore entry whose Uri is stored in cameraUri for the result handler.
     */
    private void startCrop(Uri uri) {
        // Rotate
        String path = FileUtils.getFilePathFromUri(this.getActivity().getApplicationContext(), uri);
        // A rotated image is inserted into MediaStore and the crop reads from that new Uri, so the
        // cropper sees it upright.
        int rotation = BitmapUtils.getExifRotation(path);
        if(rotation != 0) {
            Bitmap bitmap = BitmapUtils.loadBitmap(path, this.getActivity().getApplicationContext());
            Matrix matrix = new Matrix();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            matrix.setRotate(((float)rotation));
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            uri = Uri.parse(MediaStore.Images.Media.insertImage(this.getActivity().getContentResolver(), bitmap,  null, ((String)null)));
        }
        
        // Crop
        String filename = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
        ContentValues cv = new ContentValues();
        StringBuilder titleBuilder = new StringBuilder();
        titleBuilder.append(filename);
        titleBuilder.append("_crop");
        cv.put("title", titleBuilder.toString());
        // The crop output goes to an entry titled with a timestamp plus "_crop". Example: a title
        // like 2024_01_31_09_05_00_crop.
        this.cameraUri = this.getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        // The later withAspect call sets the same aspect extras as asSquare, so the ratio used is
        // 1080:810, which is 4:3. The output is capped at 1080x810, and the result goes to this
        // fragment.
        Crop.of(uri, this.cameraUri).asSquare().withAspect(1080, 810).withMaxSize(1080, 810).start(this.getActivity(), this);
    }

    /**
     * Only ACTION_DOWN with the box open is handled. Other touches and touches with no box return
     * false and pass through.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        // A non-blank draft asks for confirmation before closing. The touch is consumed either way
        // while the box is open.
        if(this.commentFragment != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            String text = this.commentFragment.editText.getText().toString();
            if(text != null && text.trim().length() > 0) {
                AlertDialog dialog = new AlertDialog.Builder(this.getActivity()).create();
                dialog.setTitle(((String)null));
                dialog.setMessage(this.getString(R.string.string_confirm_cancel_add_moment));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        MomentsFragment.this.hideComment();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                    }
                });
                dialog.setIcon(android.R.drawable.ic_dialog_info);
                dialog.show();
            }
            else {
                this.hideComment();
            }
            
            handled = true;
        }

        return handled;
    }

    /**
     * Returns whether the back key was consumed. Any other key code returns false.
     */
    private boolean onBackKey(int KeyCode) {
        boolean handled = false;
        // The comment box is closed first, and only without it does the open action sheet get the
        // key.
        if(this.commentFragment != null && KeyEvent.KEYCODE_BACK == KeyCode) {
            this.hideComment();
            handled = true;
        }
        else if(this.actionSheet != null && KeyEvent.KEYCODE_BACK == KeyCode) {
            this.actionSheet.dismiss();
            handled = true;
        }

        return handled;
    }

    /**
     * Needs the presenter to be attached, since it calls the presenter directly.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The newest moments are fetched once, and only in list mode. Detail mode already has its
        // moment from onCreateView.
        if(this.firstLoad) {
            if(this.detailMoment == null) {
                this.presenter.loadNewestMoments(this.openId);
            }
            this.firstLoad = false;
        }

        // Every start also queues a cached reload, 500 ms later, keyed on the first moment's
        // shareType.
        if(this.adapter != null) {
            this.adapter.reloadMoments();
        }

        this.presenter.setTitle(this.openId);
        VideoFrameLoader.purgeDeadRefs();
        if(this.coverView != null) {
            this.coverView.updateAlerts();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        VideoFrameLoader.purgeAndEvict();
    }

    @Override
    public void onResume() {
        super.onResume();
        VideoFrameLoader.markAllActive();
    }

    @Override
    public void onPause() {
        // The comment box and keyboard are closed before the fragment pauses, so no half-open box
        // is kept after returning.
        this.hideComment();
        super.onPause();
        VideoFrameLoader.markAllInactive();
    }

    /**
     * The presenter is detached after super.onDestroy(), and all video frame loaders are released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.presenter.detach();
        VideoFrameLoader.releaseAll();
    }

    /**
     * Merges presenter results into the adapter, skipping items already present by cursorId or
     * uniqueId, then re-sorts. Ignored in detail mode and for a null list.
     */
    @Override
    public final void onMomentsLoaded(List<Moment> moments) {
        if(moments != null && this.detailMoment == null) {
            if(this.adapter == null) {
                this.adapter = new MomentsAdapter();
            }

            MomentsAdapter momentsAdapter = this.adapter;
            if(moments.size() != 0) {
                int i;
                for(i = 0; i < moments.size(); ++i) {
                    Moment newMoment = moments.get(i);
                    boolean contains = false;
                    
                    // Two moments match when both have a non-zero, equal cursorId, or both have an
                    // equal non-null uniqueId. Example: old cursor 0 with uniqueId "a" matches new
                    // cursor 0 with uniqueId "a". Two zero cursors never match by cursor.
                    for(int j = 0; j < momentsAdapter.moments.size(); ++j) {
                        Moment oldMoment = momentsAdapter.moments.get(j);
                        if(oldMoment.cursorId != 0 && newMoment.cursorId != 0 && oldMoment.cursorId == newMoment.cursorId) {
                            contains = true;
                            break;
                        }

                        if(oldMoment.uniqueId != null && newMoment.uniqueId != null && oldMoment.uniqueId.equals(newMoment.uniqueId)) {
                            contains = true;
                            break;
                        }
                    }

                    if(contains == false) {
                        momentsAdapter.moments.add(newMoment);
                    }
                }
                // Descending by cursorId when both are positive, otherwise descending by
                // shareType. Example: cursors 12 and 9 put 12 first. Two moments with cursor 0 and
                // shareTypes 3 and 8 put 8 first.
                Collections.sort(momentsAdapter.moments, new Comparator<Moment>() {
                    @Override
                    public int compare(Moment m2, Moment m1) {
                        int res = 0;
                        if(m2.cursorId > 0 && m1.cursorId > 0) {
                            if(m2.cursorId > m1.cursorId) {
                                res = -1;
                            }
                            else if(m1.cursorId > m2.cursorId) {
                                res = 1;
                            }
                        }
                        else if(m2.shareType > m1.shareType) {
                            res = -1;
                        }
                        else if(m1.shareType > m2.shareType) {
                            res = 1;
                        }

                        return res;
                    }
                });
            }

            // The refresh only runs once the view exists. Before that the merged list waits for
            // the adapter to be attached in onCreateView.
            if(this.listView != null) {
                this.adapter.notifyDataSetChanged();
                this.adapter.markLoaded();
            }

            if(this.coverView != null) {
                this.coverView.updateAlerts();
            }
        }
    }

    /**
     * A true argument flags refreshing for the footer and schedules the spinner to stop after 5
     * seconds. That timer replaces any stop already pending.
     */
    @Override
    public final void setRefreshing(boolean refresh) {
        if(refresh) {
            this.refreshing = true;
            this.refreshTask.cancel();
            this.refreshTask.schedule(5000);
        }
        else {
            this.loadingMore = true;
            if(this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A true argument clears refreshing, stops the spinner after 500 ms and queues a cached
     * reload. A false argument clears loadingMore so the footer can page again.
     */
    @Override
    public final void setLoadingMore(boolean loading) {
        if(loading) {
            this.refreshing = false;
            if(this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }

            this.refreshTask.cancel();
            this.refreshTask.schedule(500);
            if(this.adapter != null) {
                this.adapter.reloadMoments();
            }
        }
        else {
            this.loadingMore = false;
            if(this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces the matching moment in place, or removes it when flagged removed. An update that
     * matches nothing still triggers a refresh.
     */
    @Override
    public final void onMomentUpdated(Moment moment) {
        if(this.adapter != null) {
            MomentsAdapter momentsAdapter = this.adapter;
            if(!moment.removed) {
                int i = 0;
                for(i = 0; i < momentsAdapter.moments.size(); ++i) {
                    Moment oldMoment = momentsAdapter.moments.get(i);
                    if(oldMoment.cursorId != 0 && moment.cursorId != 0 && oldMoment.cursorId == moment.cursorId) {
                        // A shareType of 0 or less in the update keeps the old value. Example: old
                        // 5 and new 0 leave 5, which keeps its sort order and the footer's minimum
                        // the same.
                        if(moment.shareType <= 0) {
                            moment.shareType = oldMoment.shareType;
                        }
                        momentsAdapter.moments.set(i, moment);
                        break;
                    }

                    if(oldMoment.uniqueId != null && moment.uniqueId != null && oldMoment.uniqueId.equals(moment.uniqueId)) {
                        if(moment.shareType <= 0) {
                            moment.shareType = oldMoment.shareType;
                        }
                        momentsAdapter.moments.set(i, moment);
                        break;
                    }
                }

                momentsAdapter.notifyDataSetChanged();
            }
            else {
                momentsAdapter.removeMoment(moment);
            }
        }
    }

    /**
     * Detail mode has no header view, so the height is 0 there.
     */
    @Override
    public final int getHeaderHeight() {
        return this.coverView == null ? 0 : this.coverView.getCoverHeight();
    }

    /**
     * When the presenter reports that it started no load (false), the spinner is stopped after 500
     * ms instead of waiting for a result.
     */
    @Override
    public void onRefresh() {
        if(!this.presenter.loadMoments(this.openId, this.adapter == null ? null : this.adapter.moments)) {
            this.refreshTask.cancel();
            this.refreshTask.schedule(500);
        }
    }

    // Bind the presenter to fragment
    private void bindPresenter(MomentsContract.MomentsPresenter presenter) {
        this.presenter = presenter;
        this.presenter.setTag(this.momentTag);
    }

    /**
     * An open box only gets its keyboard shown again and keeps its original hint. Otherwise a new
     * CommentFragment with this hint is added.
     */
    public final void showComment(String hint) {
        if(MomentsSdk.getInstance().stateListener != null) {
            MomentsSdk.getInstance();
        }

        if(this.commentFragment != null) {
            this.commentFragment.showKeyboard();
            this.commentBackLayout.setVisibility(View.VISIBLE);
        }
        else {
            this.commentFragment = new CommentFragment(hint);
            this.commentFragment.listener = this.commentListener;

            FragmentManager fragmentManager = this.getChildFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.layout_comment, this.commentFragment).commit();
            this.commentBackLayout.setVisibility(View.VISIBLE);
            // Running pending transactions right away attaches the child fragment now, so its
            // views and callbacks exist before the keyboard and layout events that follow.
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Safe to call with no box open. It always hides the backdrop and otherwise removes the child
     * fragment after hiding its keyboard.
     */
    public final void hideComment() {
        if(MomentsSdk.getInstance().stateListener != null) {
            MomentsSdk.getInstance();
        }

        this.commentBackLayout.setVisibility(View.GONE);
        if(this.commentFragment != null) {
            FragmentManager fragmentManager = this.getChildFragmentManager();
            this.commentFragment.hideKeyboard();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(this.commentFragment);
            transaction.commit();
            // Clearing the field is what stops the layout listener, onTouch and onBackKey from
            // acting on a closed box.
            this.commentFragment = null;
        }
    }

    /**
     * Rows are the moments in list order plus, outside detail mode, one footer row at the end. The
     * footer shows loading or end state and starts fetching older moments.
     */
    final class MomentsAdapter extends BaseAdapter {
        /**
         * The footer view last bound in getView. emptyTask updates it later.
         */
        MomentsFooter headerView;
        /**
         * Pending paging request. It is null when none is queued and is cleared by its own run.
         */
        DebouncedTask loadMoreTask;
        /**
         * Tracks which divider is applied: 1 is transparent and 2 is the split line. getCount sets
         * the divider only when this changes.
         */
        private int dividerRes = R.color.colorSplitLine;
        private boolean loaded = false;
        /**
         * Kept sorted by the comparators in onMomentsLoaded and addMoments. Both merge paths
         * de-duplicate by cursorId or uniqueId before adding.
         */
        List<Moment> moments = new ArrayList<>();

        /**
         * After 500 ms without a cancel, the footer switches to the no-more text. It skips this if
         * the footer was never bound or the fragment is detached.
         */
        DebouncedTask emptyTask = new DebouncedTask() {
            @Override
            protected final void run() {
                if(MomentsAdapter.this.headerView != null && MomentsFragment.this.getActivity() != null) {
                    MomentsAdapter.this.headerView.setProgressBarVisible(false);
                    MomentsAdapter.this.headerView.setTitle(MomentsFragment.this.getResources().getString(R.string.no_more_moments));
                }
            }
        };

        /**
         * In detail mode the list starts with the single detail moment. This is why onCreateView
         * must read detailMoment before building the adapter.
         */
        public MomentsAdapter() {
            this.markLoaded();
            if(MomentsFragment.this.detailMoment != null) {
                this.moments.add(MomentsFragment.this.detailMoment);
            }
        }

        /**
         * Sets loaded to true once. Later calls change nothing.
         */
        public final void markLoaded() {
            if(!this.loaded) {
                this.loaded = true;
            }
        }

        /**
         * Same replace-or-remove logic as onMomentUpdated. A removed moment is deleted, and
         * otherwise the first match is replaced, keeping the old shareType when the new one is 0
         * or less.
         */
        private void updateMoment(Moment moment) {
            if(!moment.removed) {
                int i = 0;
                for(i = 0; i < this.moments.size(); ++i) {
                    Moment oldMoment = this.moments.get(i);
                    if(oldMoment.cursorId != 0 && moment.cursorId != 0 && oldMoment.cursorId == moment.cursorId) {
                        if(moment.shareType <= 0) {
                            moment.shareType = oldMoment.shareType;
                        }

                        this.moments.set(i, moment);
                        break;
                    }

                    if(oldMoment.uniqueId != null && moment.uniqueId != null && oldMoment.uniqueId.equals(moment.uniqueId)) {
                        if(moment.shareType <= 0) {
                            moment.shareType = oldMoment.shareType;
                        }
                        this.moments.set(i, moment);
                        break;
                    }
                }

                this.notifyDataSetChanged();
            }
            else {
                this.removeMoment(moment);
            }
        }

        /**
         * Removes the first entry matching by cursorId or uniqueId and refreshes. With no match
         * the list is unchanged but still refreshed.
         */
        public final void removeMoment(Moment moment) {
            for(int i = 0; i < this.moments.size(); ++i) {
                Moment oldMoment = this.moments.get(i);
                if(oldMoment.cursorId != 0 && moment.cursorId != 0 && oldMoment.cursorId == moment.cursorId) {
                    this.moments.remove(i);
                    break;
                }

                if(oldMoment.uniqueId != null && moment.uniqueId != null && oldMoment.uniqueId.equals(moment.uniqueId)) {
                    this.moments.remove(i);
                    break;
                }
            }

            this.notifyDataSetChanged();
        }

        /**
         * Appends moments not already present and re-sorts. An empty input leaves the list and its
         * order unchanged, and no refresh is triggered here.
         */
        private void addMoments(List<Moment> moments) {
            if(moments.size() != 0) {
                int  i;
                for(i = 0; i < moments.size(); ++i) {
                    Moment newMoment = moments.get(i);
                    boolean contains = false;
                    for(int j = 0; j < this.moments.size(); ++j) {
                        Moment oldMoment = this.moments.get(j);
                        if(oldMoment.cursorId != 0 && newMoment.cursorId != 0 && oldMoment.cursorId == newMoment.cursorId) {
                            contains = true;
                            break;
                        }

                        if(oldMoment.uniqueId != null && newMoment.uniqueId != null && oldMoment.uniqueId.equals(newMoment.uniqueId)) {
                            contains = true;
                            break;
                        }
                    }

                    if(contains == false) {
                        this.moments.add(newMoment);
                    }
                }
                // Descending by cursorId when both are positive, otherwise descending by
                // shareType, the same order as in onMomentsLoaded.
                Collections.sort(this.moments, new Comparator<Moment>() {
                    @Override
                    public int compare(Moment m1, Moment m2) {
                        int res = 0;
                        if(m1.cursorId > 0 && m2.cursorId > 0) {
                            if(m1.cursorId > m2.cursorId) {
                                res = -1;
                            }
                            else if(m2.cursorId > m1.cursorId) {
                                res = 1;
                            }
                        }
                        else if(m1.shareType > m2.shareType) {
                            res = -1;
                        }
                        else if(m2.shareType > m1.shareType) {
                            res = 1;
                        }

                        return res;
                    }
                });
            }
        }

        /**
         * Type 0 is the footer. Types 1 to 5 are moment layouts, so ListView recycles each kind
         * only into its own kind.
         */
        @Override
        public final int getViewTypeCount() {
            return 6;
        }

        @Override
        public final int getItemViewType(int position) {
            int viewType = 0;
            // Outside detail mode the last position is the footer and keeps type 0. Every other
            // position maps by attachment type.
            if(MomentsFragment.this.detailMoment != null || position != this.getCount() - 1) {
                Moment moment = this.moments.get(position);
                switch(moment.attachmentType) {
                    case NONE: {
                        viewType = 1;
                        break;
                    }

                    case IMAGE: {
                        // One image uses type 2 and several images use type 3. Example: a moment
                        // with 4 images gets type 3.
                        viewType = moment.getAttachments().size() == 1 ? 2 : 3;
                        break;
                    }

                    case VIDEO: {
                        viewType = 4;
                        break;
                    }

                    case LINK: {
                        viewType = 5;
                        break;
                    }

                    default: {
                        viewType = 1;
                        break;
                    }
                }
            }

            return viewType;
        }

        /**
         * List mode counts one extra footer row, and detail mode does not. Example: 3 moments give
         * 4 rows in list mode and 3 in detail mode.
         */
        @Override
        public final int getCount() {
            int res = this.moments.size() + 1;
            if(MomentsFragment.this.detailMoment != null) {
                --res;
                // Detail mode, or a list showing only the footer, uses a transparent divider. Real
                // rows use the split-line color.
                if(this.dividerRes != 1) {
                    MomentsFragment.this.listView.setDivider(MomentsFragment.this.getResources().getDrawable(R.color.transparent));
                    MomentsFragment.this.listView.setDividerHeight(MomentsFragment.this.getResources().getDimensionPixelSize(R.dimen.view_split_line_size));
                    this.dividerRes = 1;
                }
            }
            else if(res == 1) {
                if(this.dividerRes != 1) {
                    MomentsFragment.this.listView.setDivider(MomentsFragment.this.getResources().getDrawable(R.color.transparent));
                    MomentsFragment.this.listView.setDividerHeight(MomentsFragment.this.getResources().getDimensionPixelSize(R.dimen.view_split_line_size));
                    this.dividerRes = 1;
                }
            }
            else if(this.dividerRes != 2) {
                MomentsFragment.this.listView.setDivider(MomentsFragment.this.getResources().getDrawable(R.color.colorSplitLine));
                MomentsFragment.this.listView.setDividerHeight(MomentsFragment.this.getResources().getDimensionPixelSize(R.dimen.view_split_line_size));
                this.dividerRes = 2;
            }

            return res;
        }

        @Override
        public final Object getItem(int position) {
            return this.moments.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return 0;
        }

        /**
         * Called for every visible row, so the footer branch re-evaluates paging each time the
         * footer is rebound.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if(this.getItemViewType(position) == 0) {
                // Last row: loading / no-more footer that also triggers paging
                if(convertView == null) {
                    convertView = new MomentsFooter(MomentsFragment.this.getActivity());
                }

                this.headerView = (MomentsFooter)convertView;
                // The smallest shareType across all moments is the paging cursor. Example: values
                // 300, 200 and 500 give 200. An empty list leaves Long.MAX_VALUE.
                long oldestTime = Long.MAX_VALUE;
                for(int i = 0; i < this.moments.size(); ++i) {
                    Moment moment = this.moments.get(i);
                    if(moment.shareType < oldestTime) {
                        oldestTime = moment.shareType;
                    }
                }

                // The order of checks matters: an initial refresh with nothing loaded and a load
                // already running both just show progress. Only then is the presenter asked
                // whether older moments exist.
                if(MomentsFragment.this.refreshing && this.moments.size() == 0) {
                    this.emptyTask.cancel();
                    this.headerView.setProgressBarVisible(true);
                    this.headerView.setTitle(MomentsFragment.this.getResources().getString(R.string.loading_moments));
                }
                else if(MomentsFragment.this.loadingMore) {
                    this.emptyTask.cancel();
                    this.headerView.setProgressBarVisible(true);
                    this.headerView.setTitle(MomentsFragment.this.getResources().getString(R.string.loading_moments));
                }
                else if(MomentsFragment.this.presenter.hasMoreMoments(MomentsFragment.this.openId, oldestTime)) {
                    this.emptyTask.cancel();
                    this.headerView.setProgressBarVisible(true);
                    this.headerView.setTitle(MomentsFragment.this.getResources().getString(R.string.loading_moments));
                    // Setting loadingMore here keeps further rebinds from queueing more loads
                    // until setLoadingMore(false) clears it.
                    MomentsFragment.this.loadingMore = true;
                    this.scheduleLoadMore(oldestTime);
                }
                else {
                    // Nothing more to load. The no-more text is shown after 500 ms unless a later
                    // rebind cancels it.
                    this.emptyTask.schedule(500);
                }
            }
            else {
                if(convertView == null) {
                    convertView = new MomentView(MomentsFragment.this.getActivity());
                }

                Moment moment = this.moments.get(position);
                MomentView momentView = (MomentView)convertView;
                // Recycled views get the listener and mode bound again, then the moment and its
                // adapter position, which the scroll and visibility math treat as list position
                // minus one.
                momentView.setOnMomentViewEvent(MomentsFragment.this.momentEventListener);
                momentView.setDetailMode(MomentsFragment.this.detailMoment != null);
                momentView.setMoment(moment);
                momentView.setIndex(position);
                // Each displayed moment with a positive cursor is reported to the config as a
                // candidate maximum cursor.
                if(moment.cursorId > 0) {
                    MomentsConfig.getInstance().setMaxMomentCursor(moment.cursorId);
                }
            }

            return convertView;
        }

        /**
         * Queues a cached reload after 500 ms, using the first moment's shareType, or 0 when the
         * list is empty. Each call creates its own task.
         */
        public final void reloadMoments() {
            // Sorted order puts the highest cursor first, so this reads the shareType of the head
            // of the list.
            final long oldest = this.moments.size() == 0 ? 0 : this.moments.get(0).shareType;
            new DebouncedTask() {
                @Override
                protected final void run() {
                    MomentsFragment.this.presenter.loadCachedMoments(MomentsFragment.this.openId, oldest);
                }
            }.schedule(500);
        }

        /**
         * Debounces paging: repeated footer binds within 500 ms collapse into one
         * loadMomentsBefore call.
         */
        private void scheduleLoadMore(final long cursor) {
            // The cursor is captured when the task is created. Calls before it runs reuse the
            // first cursor, and a new task with a fresh cursor is built only after the task clears
            // itself.
            if(this.loadMoreTask == null) {
                this.loadMoreTask = new DebouncedTask() {
                    @Override
                    protected final void run() {
                        MomentsFragment.this.presenter.loadMomentsBefore(MomentsFragment.this.openId, cursor);
                        // Clearing the field lets the next footer bind create a task with the new
                        // oldest cursor.
                        MomentsAdapter.this.loadMoreTask = null;
                    }
                };
            }

            // Cancel then schedule pushes the run back 500 ms after each call.
            this.loadMoreTask.cancel();
            this.loadMoreTask.schedule(500);
        }
    }
}
