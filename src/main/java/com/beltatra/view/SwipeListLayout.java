/*
 * Turns a RelativeLayout with two children into a swipe-to-reveal row: the second child (content)
 * can be dragged left with ViewDragHelper to uncover the first child (hidden view) lying past its
 * right edge. Touch events reach the drag helper only while swipe is enabled; the callback clamps
 * the content between -hiddenViewWidth and 0, drags the hidden view along by the same dx, and on
 * release picks open or closed. openView and closeView update status, either settle the content by
 * animation, continued frame by frame in computeScroll, or lay both children out at once, and
 * notify the listener on a real Open/Close change. Sizes captured in onSizeChanged drive every
 * position, so they must be known before layoutViews gives sensible bounds.
 */
package com.beltatra.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.beltatra.utils.DisplayUtils;

public class SwipeListLayout extends RelativeLayout {

	public static final String TAG = "SlipListLayout";

	/**
	 * Receives the new LayoutStatus through onStatusChanged after openView or closeView switches
	 * between Open and Close.
	 */
	public interface OnSwipeStatusListener {
		void onStatusChanged(LayoutStatus status);

		void onSwipeOpen();

		void onSwipeClose();
	}

	/**
	 * 表示当前状态
	 */
	public enum LayoutStatus {
		Open, Close
	}

	/**
	 * Changed by openView/closeView before any animation finishes, so it reports the target state
	 * rather than where the content currently sits.
	 */
	private LayoutStatus status = LayoutStatus.Close;
	private ViewDragHelper dragHelper;
	private OnSwipeStatusListener statusListener;

	private View contentView;
	private View hiddenView;

	private int contentWidth;
	private int contentHeight;
	private int hiddenViewWidth;
	private int hiddenViewHeight;
	private boolean smoothEnabled = true;
	/**
	 * Off by default, so a layout inflated through the two-argument constructor ignores swipes
	 * until setEnableSwipe(true) is called; onLayout also reads this flag.
	 */
	private boolean swipeEnabled = false;

	public int getHiddenViewWidth() {
		return hiddenViewWidth;
	}

	public SwipeListLayout(Context context) {
		this(context, null);
	}

	public SwipeListLayout(Context context, AttributeSet attrs) {
		this(context, attrs, false);
	}

	public SwipeListLayout(Context context, AttributeSet attrs, boolean swipeEnabled) {
		super(context, attrs);
		this.swipeEnabled = swipeEnabled;
		// Field initializers run after super() and before this line, so dragCallback is already
		// assigned when handed to the helper.
		dragHelper = ViewDragHelper.create(this, dragCallback);
	}

	private boolean isSwipeEnabled() {
		return swipeEnabled;
	}

	public void setEnableSwipe(boolean swipeEnabled) {
		this.swipeEnabled = swipeEnabled;
	}

	public void setStatus(LayoutStatus status, boolean anim) {
		// Because status is set first, openView/closeView record previousStatus equal to the new
		// state, so this path does not fire onStatusChanged.
		this.status = status;
		if (this.status == LayoutStatus.Open) {
			openView(anim);
		} else {
			closeView(anim);
		}
	}

	public void setOnSwipeStatusListener(OnSwipeStatusListener listener) {
		this.statusListener = listener;
	}

	public void setSmooth(boolean enabled) {
		this.smoothEnabled = enabled;
	}

	ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Only the content view can be captured; touches on the hidden view never start a
			// drag.
			return child == contentView;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			// A left edge short of the small dip2px threshold snaps to 0; past it the edge stops
			// at -hiddenViewWidth. Example with hiddenViewWidth 200 and a 6 px threshold: -3 gives
			// 0, -120 stays -120, -250 gives -200, any positive value gives 0.
			if (child == contentView && left <= 0 && left <= -DisplayUtils.dip2px(getContext(), 2.0F)) {
				return Math.max(left, -hiddenViewWidth);
			}
			return 0;
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			// A nonzero range lets ViewDragHelper treat horizontal movement on the captured child
			// as a drag.
			return hiddenViewWidth;
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			if (contentView == changedView) {
				// Moves the hidden view by the same dx so it stays butted against the content's
				// right edge.
				hiddenView.offsetLeftAndRight(dx);
			}
			invalidate();
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			if (releasedChild == contentView) {
				// Example with hiddenViewWidth 200: released still at left -120 opens since 120 >
				// 100; any leftward fling opens; a rightward fling, or a still release at -80,
				// closes.
				if (xvel == 0 && Math.abs(contentView.getLeft()) > hiddenViewWidth / 2.0f) {
					openView(smoothEnabled);
				} else if (xvel < 0) {
					openView(smoothEnabled);
				} else {
					closeView(smoothEnabled);
				}
			}
		}
	};

	private LayoutStatus previousStatus = LayoutStatus.Close;

	private void closeView(boolean anim) {
		previousStatus = status;
		status = LayoutStatus.Close;
		if (anim) {
			// smoothSlideViewTo returns true when movement remains; the invalidate leads to
			// computeScroll, which keeps the settle going.
			if (dragHelper.smoothSlideViewTo(contentView, 0, 0)) {
				ViewCompat.postInvalidateOnAnimation(this);
			}
		} else {
			layoutViews(status);
		}
		if (statusListener != null) {
			// Notifies only for an Open to Close change, so repeated closes stay silent.
			if (previousStatus == LayoutStatus.Open) {
				statusListener.onStatusChanged(status);
			}
		}
	}

	private void layoutViews(LayoutStatus status) {
		if (status == LayoutStatus.Close) {
			// Example contentWidth 1080, hiddenViewWidth 200: closed puts the hidden view at
			// 1080..1280 and content at 0..1080; open shifts both left, hidden 880..1080 and
			// content -200..880.
			hiddenView.layout(contentWidth, 0, contentWidth + hiddenViewWidth, contentHeight);
			contentView.layout(0, 0, contentWidth, contentHeight);
		} else {
			hiddenView.layout(contentWidth - hiddenViewWidth, 0, contentWidth, contentHeight);
			contentView.layout(-hiddenViewWidth, 0, contentWidth - hiddenViewWidth, contentHeight);
		}
	}

	private void openView(boolean anim) {
		previousStatus = status;
		status = LayoutStatus.Open;
		if (anim) {
			if (dragHelper.smoothSlideViewTo(contentView, -hiddenViewWidth, 0)) {
				ViewCompat.postInvalidateOnAnimation(this);
			}
		} else {
			layoutViews(status);
		}
		if (statusListener != null) {
			if (previousStatus == LayoutStatus.Close) {
				statusListener.onStatusChanged(status);
			}
		}
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		// continueSettling advances the animation one step; reposting until it returns false keeps
		// frames coming.
		if (dragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean ret;
		// Drops any drag in progress when the parent cancels the gesture, and takes no gesture
		// while swipe is off.
		if (!swipeEnabled || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			dragHelper.cancel();
			ret = false;
		} else {
			ret = dragHelper.shouldInterceptTouchEvent(ev);
		}
		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		if (swipeEnabled) {
			// Returning true keeps the following move and up events coming to this view so the
			// helper sees the whole gesture.
			dragHelper.processTouchEvent(event);
			ret = true;
		} else {
			ret = super.onTouchEvent(event);
		}
		return ret;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child order in the layout matters: the first child must be the hidden view and the
		// second the content.
		hiddenView = getChildAt(0);
		contentView = getChildAt(1);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Widths come from measured sizes; until both children exist they stay 0 and layoutViews
		// would collapse the views.
		if (contentView != null && hiddenView != null) {
			contentWidth = contentView.getMeasuredWidth();
			contentHeight = contentView.getMeasuredHeight();
			hiddenViewWidth = hiddenView.getMeasuredWidth();
			hiddenViewHeight = hiddenView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (swipeEnabled && hiddenView != null && contentView != null) {
			// Each layout pass with swipe enabled places the children in the closed position,
			// whatever status holds.
			layoutViews(LayoutStatus.Close);
		} else {
			super.onLayout(changed, l, t, r, b);
		}
	}
}
