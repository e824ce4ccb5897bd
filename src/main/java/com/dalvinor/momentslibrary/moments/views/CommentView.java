/*
 * Renders one comment row: the avatar, the writer name line, the collapsible content and the
 * formatted time. setComment builds the name line through appendName, which records each name's
 * character range so that a clickable UserTagView span can be laid over it. A second name follows
 * a reply label when the comment has a parent user. Touches on the name line toggle a pressed
 * background through a DebouncedTask. That highlight is skipped for 300 ms after any span reports
 * a press change. Avatar and name-span clicks go to the SDK delegate's onShowUser.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.User;
import com.dalvinor.momentslibrary.utils.DebouncedTask;
import com.dalvinor.momentslibrary.utils.DensityUtils;
import com.dalvinor.momentslibrary.utils.TimeFormatUtil;
import com.dalvinor.momentslibrary.utils.views.PressableSpan;
import com.dalvinor.momentslibrary.utils.views.SpanLinkMovementMethod;

import java.util.ArrayList;
import java.util.List;

public class CommentView extends RelativeLayout {

    /*
    * Load Image
    * */
    private UserImageView avatarView;
    private Comment comment;


    /*
    * Load Names
    * */
    private LinkTextView writerNameView;
    /**
     * Position of the last down touch, used to decide whether a later move has left the press.
     */
    private float downX;
    private float downY;

    /** Highlights the writer name while pressed, ignoring touches shortly after a span selection */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // Work is deferred through DebouncedTask, so the event fields are read now.
            final int action = event.getAction();
            final float x = event.getX();
            final float y = event.getY();
            new DebouncedTask() {
                @Override
                protected void run() {
                    LinkTextView view = (LinkTextView) v;
                    // nanoTime is in nanoseconds, and dividing by 1e6 gives milliseconds. For
                    // example, a span press 150 ms earlier gives 150 < 300, so the background is
                    // left alone.
                    if ((System.nanoTime()-lastSelectTime)/1e6f < 300)
                        return;
                    if (action == MotionEvent.ACTION_DOWN){
                        downX = x;
                        downY = y;
                        view.setBackgroundResource(R.color.colorClickableCommentBackgroundPressed);
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE
                            ||action == MotionEvent.ACTION_MOVE &&( Math.abs(x-downX)>=DensityUtils.dpToPx(getContext(),2.0F) || Math.abs(y-downY)>=DensityUtils.dpToPx(getContext(),2.0F) ) ){
                        view.setBackgroundResource(R.color.transparent);
                    }
                }
            }.schedule(10);
            // Returns false so the movement method and the spans still receive the touch.
            return false;
        }
    };

    private long lastSelectTime = 0;
    /**
     * Attached to every UserTagView span and to writerNameView. Each press change stamps the time
     * that the touch listener checks.
     */
    PressableSpan.PressStateListener selectListener = new PressableSpan.PressStateListener() {
        @Override
        public void onPressChanged() {
            lastSelectTime = System.nanoTime();
        }
    };

    //用户标签点击事件处理
    private long lastClickTime = 0;
    /**
     * Passes the context to the delegate only when it is an Activity, and null otherwise.
     */
    private UserTagView.UserTagListener spanClickListener = new UserTagView.UserTagListener() {
        @Override
        public void onUserTagClick(User user) {
            lastClickTime = System.nanoTime();
            if (MomentsSdk.getInstance().delegate != null) {
                MomentsSdk.getInstance().delegate.onShowUser(getContext() instanceof Activity ? (Activity) getContext() : null, user);
            }
        }
    };

    StringTagView.StringTagListener textSpanListener = new StringTagView.StringTagListener() {
        @Override
        public void onStringTagClick(String tagId) {
            lastClickTime = System.nanoTime();
            if (MomentsSdk.getInstance().delegate != null) {
                MomentsSdk.getInstance().delegate.onTagClick(getContext() instanceof Activity ? (Activity) getContext() : null, tagId);
            }
        }
    };

    /**
     * Load description view
     * */
    private CollapsibleTextLabel descriptionView;

    /*
     * Load time view
     * */
    private TextView timeView;

    public Comment getComment() {
        return comment;
    }

    /**
     * comment and comment.user must not be null. The child views are looked up in the constructor,
     * so they are ready before this method runs.
     */
    public void setComment(Comment comment) {
        this.comment = comment;

        StringBuilder builder = new StringBuilder();
        User user = comment.user;
        // users, starts and ends are parallel lists: entry i holds one name and its [start, end)
        // range in builder.
        List<User> users = new ArrayList<>(2);
        List<Integer> starts = new ArrayList<>(2);
        List<Integer> ends = new ArrayList<>(2);
        appendName(user, builder, users, starts, ends);
        if (comment.parentUser != null) {
            // The localized reply label is padded with spaces so that it stays outside both name
            // ranges. For example, if it read "reply to", "Ann" would span 0..3 and "Bob" 13..16.
            builder.append(" " + getContext().getString(R.string.string_reply_to) + " ");
            user = comment.parentUser;
            appendName(user, builder, users, starts, ends);
        }
        SpannableString result = new SpannableString(builder.toString());
        for (int i = 0; i < users.size(); i++) {
            User u = users.get(i);
            PressableSpan span = new UserTagView(getContext(), u, spanClickListener, getResources().getColor(R.color.colorClickableText), getResources().getColor(R.color.colorClickableText), getResources().getColor(R.color.colorClickableCommentBackgroundPressed));
            span.listener = selectListener;
            // INCLUSIVE_EXCLUSIVE spans the recorded name range exactly, and the three colors come
            // from the clickable-text resources.
            result.setSpan(span, starts.get(i), ends.get(i), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        writerNameView.setContent(result);

        //Load image
        if (MomentsSdk.getInstance().delegate != null) {
            // The default image is set first. A URL load happens only when both imageKey and url
            // are non-empty; otherwise the avatar is taken from the comment field as it stands
            // when the callback runs.
            MomentsSdk.getInstance().delegate.onRequestUserInfo(comment.user, new MomentsSdk.ShareCallback() {
                @Override
                public void onShare(String userId, String name, String imageKey, String url) {
                    avatarView.setDefaultImageResId(kxh.vstyle.cn.R.drawable.headimage_male);
                    if (imageKey != null && imageKey.length() > 0 && url != null && url.length() > 0)
                        avatarView.loadImage(url, imageKey);
                    else {
                        avatarView.setUserImage(CommentView.this.comment.user);
                    }
                }
            });
        } else {
            avatarView.setUserImage(comment.user);
        }


        //Load description view
        //set text
        descriptionView.setText(comment.content);
        //set visibility
        descriptionView.setVisibility(comment.content != null && comment.content.length() != 0 ? VISIBLE : GONE);

        //load time
        timeView.setText(TimeFormatUtil.formatTime(getContext(), comment.createTime));
    }

    public CommentView(Context context) {
        this(context, null);
    }

    public CommentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with attachToRoot set to true, so its views become children of
        // this RelativeLayout and findViewById can locate them.
        li.inflate(R.layout.view_comment, this, true);

        //Header
        avatarView = (UserImageView) findViewById(R.id.image_view_header);

        //Description
        descriptionView = (CollapsibleTextLabel) findViewById(R.id.text_view_description);


        //Writer name and post time view
        this.writerNameView = (LinkTextView) findViewById(R.id.text_view_writer_name);
        timeView = (TextView) findViewById(R.id.text_view_time);

        // add a click listener
        avatarView.setOnClickListener(avatarClickListener);
        writerNameView.setOnTouchListener(touchListener);
        writerNameView.setOnTouchableSpanSelect(selectListener);
        writerNameView.setOnTouchableSpanLinkClick(textSpanListener);
        // The span movement method lets the name spans receive their clicks.
        writerNameView.setMovementMethod(SpanLinkMovementMethod.getInstance());
    }

    /**
     * Appends the display name of the user to the builder and records its range.
     */
    private void appendName(final User user, final StringBuilder builder, final List<User> users, final List<Integer> starts, final List<Integer> ends) {
        if (MomentsSdk.getInstance().delegate != null) {

            MomentsSdk.getInstance().delegate.onRequestUserInfo(user, new MomentsSdk.ShareCallback() {
                @Override
                public void onShare(String userId, String name, String imageKey, String url) {
                    if (name != null && name.length() > 0) {
                        starts.add(builder.length());
                        builder.append(name);
                        ends.add(builder.length());
                        users.add(user);
                    } else {
                        starts.add(builder.length());
                        builder.append(user.getName());
                        ends.add(builder.length());
                        users.add(user);
                    }
                }
            });
        } else {
            starts.add(builder.length());
            builder.append(user.getName());
            ends.add(builder.length());
            users.add(user);
        }
    }

    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks made before a comment is bound do nothing.
            if (comment != null) {
                if (MomentsSdk.getInstance().delegate != null) {
                    MomentsSdk.getInstance().delegate.onShowUser(getContext() instanceof Activity ? (Activity) getContext() : null, comment.user);
                }
            }
        }

    };

}
