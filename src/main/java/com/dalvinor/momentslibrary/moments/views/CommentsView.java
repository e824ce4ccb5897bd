/*
 * Lists a moment's comments as reusable LinkTextView rows, each with clickable user names, an
 * optional reply target and emoji-rendered content. setComments rebuilds only when the moment
 * object or its syncStatus changes. It fills rows from the commentViews pool through addComments,
 * with posted comments capped at 30 and pending ones uncapped, and then trims unused rows. Span
 * presses record lastSelectTime and span clicks record lastClickTime, and the row touch and click
 * handlers ignore events within 300 ms of those. That way tapping a name does not also highlight
 * or click the whole row. Row and "more" clicks go to CommentClickListener, while user and link
 * taps go to the MomentsSdk delegate.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.helper.EmojiHelper;
import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.CommentList;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.User;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;
import com.dalvinor.momentslibrary.utils.DebouncedTask;
import com.dalvinor.momentslibrary.utils.DensityUtils;
import com.dalvinor.momentslibrary.utils.Logger2;
import com.dalvinor.momentslibrary.utils.views.PressableSpan;
import com.dalvinor.momentslibrary.utils.views.SpanLinkMovementMethod;

import java.util.ArrayList;
import java.util.List;

public class CommentsView extends RelativeLayout {
	private LinearLayout commentsLayout;
	private LinkTextView moreView;

	private CommentClickListener clickListener;

	public CommentsView(Context context) {
		this(context, null);
	}

	public CommentsView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CommentsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_moments_comments, this, true);
		commentsLayout = (LinearLayout) findViewById(R.id.layout_comments);
		moreView = (LinkTextView) findViewById(R.id.text_view_more);
		moreView.setOnTouchListener(touchListener);
		moreView.setOnTouchableSpanSelect(selectListener);
		moreView.setOnClickListener(new OnClickListener() {

			@Override
			public final void onClick(View v) {
				if (clickListener != null) {
					clickListener.onMoreClick();
				}
			}
		});
	}

	/**
	 * The pool is kept in the same order as the children of commentsLayout, so index i is always
	 * the i-th row shown.
	 */
	private List<LinkTextView> commentViews = new ArrayList<LinkTextView>();
	private Moment moment;
	/**
	 * Holds the syncStatus seen at the last rebuild, so a changed status on the same moment object
	 * still forces a rebuild.
	 */
	private long lastMomentId = -1;
	private int shownCount = 0;

	public void setComments(final Moment newMoment) {
		// newMoment is read unconditionally, so it must not be null.
		if (moment == null || lastMomentId != newMoment.syncStatus || (moment != newMoment)) {
			lastMomentId = newMoment.syncStatus;
			moment = newMoment;

			CommentList list = newMoment.comments;
			if (list == null) {
				commentsLayout.removeAllViews();
				commentViews.clear();
				moreView.setVisibility(View.GONE);
				return;
			}

			// Rows are refilled from index 0, reusing pooled views before creating new ones.
			shownCount = 0;
			long time = System.nanoTime();

			try {
				addComments(list.comments, true);
				addComments(list.pendingComments, false);
			} finally {
				getClass().getName();
				new StringBuilder("showComments use time = ").append((System.nanoTime() - time) / 1000000f).append("ms");
				Logger2.shutdown();
			}

			// The "more" link is shown only when retryCount is above 30.
			if (newMoment.retryCount > 30) {
				moreView.setVisibility(View.VISIBLE);
			} else {
				moreView.setVisibility(View.GONE);
			}

			// Drop the recycled views left over from a longer previous list
			while (true) {
				// Rows past shownCount are removed from the end. For example, 5 pooled rows and 2
				// shown comments remove the last 3.
				if (commentViews.size() > shownCount) {
					LinkTextView textView = commentViews.get(commentViews.size() - 1);
					commentsLayout.removeView(textView);
					commentViews.remove(textView);
				} else {
					break;
				}
			}
		}
	}

	private void addComments(List<Comment> commentsList, boolean needLimit) {
		if (commentsList != null) {
			for (int i = 0; i < commentsList.size(); i++) {
				final Comment comment = commentsList.get(i);

				// Removed comments get no row and do not count toward the 30-row limit.
				if (comment.removed) {
					continue;
				}

				LinkTextView view;

				if (shownCount < commentViews.size()) {
					view = commentViews.get(shownCount);
				} else {
					view = new LinkTextView(getContext());
					commentViews.add(view);
					view.setOnTouchListener(touchListener);
					view.setOnTouchableSpanSelect(selectListener);
					view.setOnTouchableSpanLinkClick(linkListener);
					view.setMovementMethod(SpanLinkMovementMethod.getInstance());
					// The dimension is read in pixels, converted to dip and set as dip, so the
					// text ends up at that pixel size.
					view.setTextColor(getResources().getColor(R.color.colorDarkText));
					view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtils.pxToDip(getContext(), getResources().getDimension(R.dimen
							.comment_text_size)));
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT
					);
					layoutParams.setMargins(0, 0, 0, DensityUtils.dipToPx(getContext(), 1f));
					view.setGravity(Gravity.LEFT);
					commentsLayout.addView(view, layoutParams);
				}

				shownCount++;

				bindComment(view, comment);

				// Each bind sets a new listener that captures the current comment, replacing the
				// one from the row's previous comment.
				view.setOnClickListener(new OnClickListener() {

					@Override
					public final void onClick(View v) {
						// Ignore clicks that directly follow a span click
						float c = (System.nanoTime() - lastClickTime) / 1000000f;
						// A span click sets lastClickTime just before the row's own click arrives;
						// clicks within 300 ms of it are dropped.
						if (!(c < 300)) {
							if (clickListener != null) {
								clickListener.onCommentClick(comment, v);
							}
						}
					}
				});

				// The check follows the increment, and shownCount also includes earlier rows. With
				// 35 posted comments, rows stop at 30, but pending comments added afterwards pass
				// needLimit false and are all shown.
				if (needLimit && shownCount >= 30) {
					return;
				}
			}
		}
	}

	private void bindComment(LinkTextView commentView, Comment comment) {
		// The three scratch lists are shared across calls and stay parallel by index: user i spans
		// from spanStarts[i] to spanEnds[i].
		mentionedUsers.clear();
		spanStarts.clear();
		spanEnds.clear();

		StringBuilder sb = new StringBuilder();
		appendMention(comment.user, sb, mentionedUsers, spanStarts, spanEnds);
		if (comment.parentUser != null) {
			sb.append(getContext().getString(R.string.string_reply_to));
			appendMention(comment.parentUser, sb, mentionedUsers, spanStarts, spanEnds);
		}
		// Without a parent user, a commenter named Ann writing hi gives "Ann: hi", with one span
		// over [0, 3).
		sb.append(": ").append(comment.content);

		SpannableString spannableString = new SpannableString(sb.toString());

		for (int i = 0; i < mentionedUsers.size(); i++) {
			User u = mentionedUsers.get(i);
			UserTagView span = new UserTagView(
					getContext(), u, spanListener, getResources().getColor(R.color.colorClickableText),
					getResources().getColor(R.color.colorClickableText), getResources().getColor(R.color.colorClickableCommentBackgroundPressed)
			);
			((PressableSpan) span).listener = selectListener;
			// Spans are placed only for mentions that appendMention has recorded when this loop
			// runs.
			spannableString.setSpan(span, spanStarts.get(i), spanEnds.get(i), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		commentView.setContent(EmojiHelper.replaceEmoticons(getContext(), spannableString, false));
	}

	private void appendMention(final User user, final StringBuilder mentionName, final List<User> userList, final List<Integer> spanStartList, final List<Integer> spanEndList) {
		// Both paths record the start offset, append the name and record the end offset, keeping
		// the three lists aligned. The delegate's nickname is used when it is non-empty; otherwise
		// user.getName() is used.
		if (MomentsSdk.getInstance().delegate != null) {
			MomentsSdk.getInstance().delegate.onRequestUserInfo(user, new MomentsSdk.ShareCallback() {

				@Override
				public void onShare(String nickname, String avatar, String sdk_openid, String weixin_openid) {
					if (nickname != null && nickname.length() > 0) {
						spanStartList.add(mentionName.length());
						mentionName.append(nickname);
						spanEndList.add(mentionName.length());
						userList.add(user);
					} else {
						spanStartList.add(mentionName.length());
						mentionName.append(user.getName());
						spanEndList.add(mentionName.length());
						userList.add(user);
					}
				}
			});
		} else {
			spanStartList.add(mentionName.length());
			mentionName.append(user.getName());
			spanEndList.add(mentionName.length());
			userList.add(user);
		}
	}

	public interface CommentClickListener {
		void onMoreClick();

		void onCommentClick(Comment comment, View view);
	}

	public void setOnClickComment(CommentClickListener listener) {
		clickListener = listener;
	}

	private long lastClickTime = 0;
	private android.view.View.OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public final boolean onTouch(final View view, final MotionEvent event) {
			final int eventAction = event.getAction();
			final float eventX = event.getX();
			final float eventY = event.getY();
			// The action and coordinates are copied into finals first, because the task runs later
			// and the framework may reuse the MotionEvent.
			new DebouncedTask() {

				@Override
				protected final void run() {
					LinkTextView linkTextView = (LinkTextView) view;
					long time = System.nanoTime();
					// Skip the pressed highlight while a span inside the text was just selected
					float c = (time - lastSelectTime) / 1000000f;
					if (c < 300) {
						return;
					}
					if (eventAction == MotionEvent.ACTION_DOWN) {
						downX = eventX;
						downY = eventY;
						linkTextView.setBackgroundResource(R.color.colorClickableCommentBackgroundPressed);
					} else if (eventAction == MotionEvent.ACTION_UP ||
							eventAction == MotionEvent.ACTION_CANCEL ||
							eventAction == MotionEvent.ACTION_OUTSIDE ||
							eventAction == MotionEvent.ACTION_MOVE
							) {
						// The highlight is cleared on up, cancel or outside, and on a move of at
						// least 2 dp in either axis. A 1 dp jitter keeps the row pressed.
						if (eventAction != MotionEvent.ACTION_MOVE
								|| !(Math.abs(eventX - downX) < DensityUtils.dipToPx(getContext(), 2f))
								|| !(Math.abs(eventY - downY) < DensityUtils.dipToPx(getContext(), 2f))
								) {
							linkTextView.setBackgroundResource(R.color.transparent);
						}
					}
				}
			}.schedule(10);

			// Returning false lets the text view's own click and span handling still receive the
			// event.
			return false;
		}
	};

	private long lastSelectTime = 0;
	PressableSpan.PressStateListener selectListener = new PressableSpan.PressStateListener() {

		@Override
		public void onPressChanged() {
			lastSelectTime = System.nanoTime();
		}
	};

	private float downX;
	private float downY;

	StringTagView.StringTagListener linkListener = new StringTagView.StringTagListener() {

		@Override
		public void onStringTagClick(String info) {
			// Recording the time makes the row's click listener ignore the click that accompanies
			// this link tap.
			lastClickTime = System.nanoTime();
			if (MomentsSdk.getInstance().delegate != null) {
				// The delegate gets an Activity only when this view's context is one, otherwise
				// null.
				MomentsSdk.getInstance().delegate.onStringClick(getContext() instanceof Activity ? (Activity) getContext() : null, info);
			}
		}
	};

	private UserTagView.UserTagListener spanListener = new UserTagView.UserTagListener() {

		@Override
		public final void onUserTagClick(final User user) {
			lastClickTime = System.nanoTime();
			if (MomentsSdk.getInstance().delegate != null) {
				MomentsSdk.getInstance().delegate.onShowUser(getContext() instanceof Activity ? (Activity) getContext() : null, user);
			}
		}
	};

	/**
	 * These are scratch lists reused by every bindComment call to collect mentions and their
	 * offsets.
	 */
	private final List<User> mentionedUsers = new ArrayList<User>(10);
	private final List<Integer> spanStarts = new ArrayList<Integer>(10);
	private final List<Integer> spanEnds = new ArrayList<Integer>(10);
}
