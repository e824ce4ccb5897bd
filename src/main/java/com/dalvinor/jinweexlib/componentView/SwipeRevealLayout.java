/*
 * Swipe-to-reveal row where an item view slides left over a hidden view, exposing up to
 * hiddenViewWidth pixels, driven by ViewDragHelper. The caller must set the item view, hidden view
 * and hidden width through the setters; until both views are set, layout places nothing. The drag
 * callback clamps movement and, on release, picks open or close. open and close set status at
 * once, then either animate through smoothSlideViewTo, advanced frame by frame in computeScroll,
 * or lay out directly, and tell the listener. While open, touches on the exposed hidden area go to
 * normal child handling.
 */
package com.dalvinor.jinweexlib.componentView;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dalvinor.momentslibrary.utils.DensityUtils;

public class SwipeRevealLayout extends FrameLayout {

	public SwipeRevealLayout(Context context) {
		this(context, null);
	}

	public SwipeRevealLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// dragCallback is a field initializer, so it is already set when this constructor body
		// runs.
		dragHelper = ViewDragHelper.create(this, dragCallback);
	}

	public enum SwipeStatus {

		Open, Close
	}

	/**
	 * Changes as soon as open or close starts, before any slide animation ends.
	 */
	public SwipeStatus status = SwipeStatus.Close;

	private void setStatus(SwipeStatus status) {
		this.status = status;
		if (this.status == SwipeStatus.Open) {
			this.open(true);
		} else {
			this.close(true);
		}
	}

	private View itemView, hiddenView;

	/**
	 * width and height come from onSizeChanged and are zero before the first size change.
	 */
	private int width, height, hiddenViewWidth;

	private int lastHeight;

	ViewDragHelper.Callback dragCallback = new ViewDragHelper.Callback() {
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Only the item view can be dragged; the hidden view never moves with a drag.
			return child == itemView;
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return hiddenViewWidth;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			// Leftward positions at least 2dp past zero follow the finger down to
			// -hiddenViewWidth; anything else snaps to 0, e.g. width 200 turns left -250 into
			// -200.
			if (child == itemView
					&& left <= 0
					&& left <= -DensityUtils.dp2px(getContext(), 2.0F)) {
				return Math.max(left, -hiddenViewWidth);
			}
			return 0;
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top,
				int dx, int dy) {
			// Redraws on every drag step.
			invalidate();
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			if (releasedChild == itemView) {
				// A still release past half opens, any leftward fling opens, all else closes: with
				// width 200, left -120 at zero velocity opens, left -80 closes, and a rightward
				// fling closes even past half.
				if (xvel == 0 && Math.abs(itemView.getLeft()) > hiddenViewWidth / 2.0f) {
					open(smooth);
				} else if (xvel < 0) {
					open(smooth);
				} else {
					close(smooth);
				}
			}
		}
	};

	private ViewDragHelper dragHelper;

	@Override
	public void computeScroll() {
		super.computeScroll();

		// Each frame advances the settle animation one step and asks for another frame until it
		// ends.
		if (dragHelper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Resets the helper's drag state so a cancelled gesture leaves no drag in progress.
			dragHelper.cancel();
			return false;
		}

		// When open, x inside the rightmost hiddenViewWidth pixels is the exposed hidden view,
		// e.g. width 1080 and hidden 200 means x above 880, so those touches skip dragging.
		if (this.status == SwipeStatus.Open
				&& event.getX() > getWidth() - hiddenViewWidth) {
			return super.onInterceptTouchEvent(event);
		}

		// 交给ViewDragHelper处理
		return dragHelper.shouldInterceptTouchEvent(event);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.status == SwipeStatus.Open
				&& event.getX() > getWidth() - hiddenViewWidth) {
			return super.onTouchEvent(event);
		}

		// 交给ViewDragHelper处理
		dragHelper.processTouchEvent(event);
		// Returning true keeps the rest of the gesture coming to this view.
		return true;

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Ignores the given bounds and the base layout; children are placed from status alone, so
		// any relayout snaps the item to the status position.
		layoutViews(this.status);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;

		lastHeight = h;
	}

	public void layoutViews(SwipeStatus status) {
		if (itemView != null && hiddenView != null) {
			if (status == SwipeStatus.Close) {
				// Closed, both views fill the layout; open moves only the item view, leaving the
				// hidden view at its earlier bounds.
				itemView.layout(0, 0, width, height);
				hiddenView.layout(0, 0, width, height);
			} else {
				itemView.layout(-hiddenViewWidth, 0,
						width - hiddenViewWidth, height);
			}
		}
	}

	public void close(boolean animation) {
		// previousStatus lets the listener hear onStatusChanged only on a real change; closing an
		// already closed row sends nothing.
		previousStatus = status;
		status = SwipeStatus.Close;
		if (animation) {
			// smoothSlideViewTo returns false when nothing needs to move, so no start callback or
			// frame request follows, though status is still set.
			if (dragHelper.smoothSlideViewTo(itemView, 0, 0)) {
				if (swipeListener != null) {
					swipeListener.onStartCloseAnimation();
				}
				ViewCompat.postInvalidateOnAnimation(SwipeRevealLayout.this);
			}
		} else {
			layoutViews(status);
		}
		if (swipeListener != null && previousStatus == SwipeStatus.Open) {
			swipeListener.onStatusChanged(status);
		}
	}

	public int getHiddenViewWidth() {
		return hiddenViewWidth;
	}

	public void open(boolean animation) {
		previousStatus = status;
		status = SwipeStatus.Open;
		if (animation) {
			// Slides the item left by exactly the hidden width.
			if (dragHelper.smoothSlideViewTo(itemView, -hiddenViewWidth, 0)) {
				if (swipeListener != null) {
					swipeListener.onStartOpenAnimation();
				}
				ViewCompat.postInvalidateOnAnimation(SwipeRevealLayout.this);
			}
		} else {
			layoutViews(status);
		}
		if (swipeListener != null && previousStatus == SwipeStatus.Close) {
			swipeListener.onStatusChanged(status);
		}
	}

	public void setHiddenView(View hiddenView) {
		this.hiddenView = hiddenView;
	}

	public void setHiddenViewWidth(int hiddenViewWidth) {
		// A pixel value used as drag range, clamp limit, open offset and the open-state touch
		// band.
		this.hiddenViewWidth = hiddenViewWidth;
	}

	public void setItemView(View itemView) {
		this.itemView = itemView;
	}

	/**
	 * Affects only the open or close chosen on drag release; open and close called directly take
	 * their own flag.
	 */
	private boolean smooth = true;

	public void setSmooth(boolean smooth) {
		this.smooth = smooth;
	}

	private SwipeStatusListener swipeListener;

	private SwipeStatus previousStatus = SwipeStatus.Close;

	public void setOnSwipeStatusListener(SwipeStatusListener swipeListener) {
		this.swipeListener = swipeListener;
	}

	public interface SwipeStatusListener {
		void onStartCloseAnimation();

		void onStartOpenAnimation();

		void onStatusChanged(SwipeStatus status);

	}
}
