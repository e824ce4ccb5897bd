/*
 * Adds left-swipe reveal to ListView rows by scrolling the touched row's own content horizontally
 * up to rightViewWidth, which starts at 100 dip via dip2px. onInterceptTouchEvent records the down
 * point and the touched row while keeping the previously touched one, and hides a revealed row
 * when the next touch lands on another row or left of the revealed strip. onTouchEvent fixes the
 * gesture's direction once, drags the row with the finger, and on release shows or hides the
 * strip. ScrollHandler animates scrollX in timed steps on the message queue, while rightShown
 * tracks whether a strip is open.
 */
package com.beltatra.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.beltatra.utils.DisplayUtils;

public class SwipeListView extends ListView {
	public SwipeListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		rightViewWidth = DisplayUtils.dip2px(getContext(), 100.0F);
	}

	/**
	 * Together these set the animation: each tick moves a tenth (10/100) of the remaining
	 * distance, with 10 ms between ticks.
	 */
	private final int speedBase = 100;
	private final int scrollStep = 10;
	/**
	 * Null until decideDirection settles the axis; reset on every ACTION_DOWN so each gesture
	 * decides afresh.
	 */
	private Boolean isHorizontal;
	private View currentView;
	private View previousView;

	private float downX;
	private float downY;

	private int rightViewWidth;
	private boolean rightShown;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				isHorizontal = null;
				System.out.println("onInterceptTouchEvent----->ACTION_DOWN");
				downX = event.getX();
				downY = event.getY();
				// pointToPosition returns -1 when the touch is not over a row, leaving currentView
				// and previousView unchanged.
				int position = pointToPosition((int) downX, (int) downY);// 根据坐标映射到listview item位置
				if (position >= 0) {
					View pView = currentView;
					// getChildAt takes an index among visible children, hence the subtraction of
					// the first visible position.
					currentView = getChildAt(position - this.getFirstVisiblePosition());// 获取当前触摸view
					previousView = pView;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				System.out.println("onInterceptTouchEvent----->ACTION_UP");
				if (rightShown) {
					// Example width 1080, rightViewWidth 300: a lift at x 700 (< 780) hides the
					// open row, as does touching a different row; a lift at x 900 on the same row
					// keeps it open.
					if (previousView != currentView || isPastRightThreshold(x)) {
						System.out.println("1---> hiddenRight");
						hideRightView(previousView);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE: {
				float dx = x - downX;
				float dy = y - downY;
				// Intercepts only when the finger has moved at least 5 px on both axes; smaller
				// moves on either axis are left to ListView's own decision.
				if (Math.abs(dx) >= 5 && Math.abs(dy) >= 5) {
					return true;
				}
				break;
			}
			default:
				break;
		}
		return super.onInterceptTouchEvent(event);
	}

	private boolean isPastRightThreshold(float x) {
		return x < getWidth() - rightViewWidth;
	}

	private boolean decideDirection(float dx, float dy) {
		boolean ret = false;
		// The dominant axis must exceed 30 px and be more than twice the other. Example dx -40, dy
		// 15 is horizontal; dx 40, dy 25 stays undecided (40 < 50), so the next move tries again.
		if ((Math.abs(dx) > 30) && (Math.abs(dx) > Math.abs(dy) * 2)) {
			isHorizontal = true;
			System.out.println("mIsHorizontal---->" + isHorizontal);
			ret = true;
		} else if ((Math.abs(dy) > 30) && (Math.abs(dy) > Math.abs(dx) * 2)) {
			isHorizontal = false;
			System.out.println("mIsHorizontal---->" + isHorizontal);
			ret = true;
		}
		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				System.out.println("---->ACTION_DOWN");
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				//非滑动状态，响应listview item点击事件
				System.out.println("============ACTION_UP");
				// Clears the pressed highlight that ListView set on the row when the finger went
				// down.
				if (currentView != null) {
					currentView.setPressed(false);
				}
				setPressed(false);
				refreshDrawableState();
				if (rightShown) {
					System.out.println("4---> hiddenRight");
					hideRightView(previousView);
				}
				if (isHorizontal != null && isHorizontal) {
					//根据手指滑动的距离来决定显示还是隐藏右侧视图
					if (downX - x > rightViewWidth / 2) {
						showRightView(currentView);
					} else {
						System.out.println("5---> hiddenRight");
						hideRightView(currentView);
					}
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE: {
				float dx = x - downX;
				float dy = y - downY;
				//判断是否达到拖动条件
				if (isHorizontal == null && !decideDirection(dx, dy)) {
					break;
				}
				if (isHorizontal) {
					if (rightShown && previousView != currentView) {
						System.out.println("2---> hiddenRight");
						hideRightView(previousView);
					}
					//右侧已显示时，偏移量从展开后的位置算起
					if (rightShown && previousView == currentView) {
						// On the already open row the offset counts from the open position.
						// Example width 300: a 100 px rightward move gives dx -200, so the row
						// scrolls to 200.
						dx = dx - rightViewWidth;
						System.out.println("======dx " + dx);
					}
					//移动当前view
					if (dx < 0 && dx > -rightViewWidth) {
						currentView.scrollTo((int) -dx, 0);
					}
					return true;
				} else {
					if (rightShown) {
						System.out.println("3---> hiddenRight");
						hideRightView(previousView);
					}
					break;
				}
			}
			default:
				break;
		}
		return super.onTouchEvent(event);
	}

	//重置点击状态
	private void resetPressedState() {
		currentView.setPressed(false);
		setPressed(false);
		refreshDrawableState();
	}

	private void showRightView(View v) {
		System.out.println("=========showRight");
		// Each call builds a fresh ScrollHandler on the calling thread's looper; the message
		// carries the start scrollX and the target width.
		Message msg = new ScrollHandler().obtainMessage();
		msg.obj = v;
		msg.arg1 = v.getScrollX();
		msg.arg2 = rightViewWidth;
		msg.sendToTarget();
		// Set at once, before the animation ends, so later touches already treat the strip as
		// open.
		rightShown = true;
	}

	private void hideRightView(View v) {
		System.out.println("=========hiddenRight");
		// Acts only when some row has been touched, but scrolls the view passed in back to 0.
		if (currentView != null) {
			Message msg = new ScrollHandler().obtainMessage();
			msg.obj = v;
			msg.arg1 = v.getScrollX();
			msg.arg2 = 0;
			msg.sendToTarget();
			rightShown = false;
		}
	}

	public int getRightViewWidth() {
		return rightViewWidth;
	}

	public void setRightViewWidth(int w) {
		this.rightViewWidth = w;
	}

	@SuppressLint("HandlerLeak")
	final class ScrollHandler extends Handler {
		View v;
		int x;
		int dx;
		int step = 0;
		private boolean scrolling = false;

		private void resetScroll() {
			scrolling = false;
			step = 0;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// step 0 marks the first message of an animation: it reads view, start and target and
			// derives the step size.
			if (step == 0) {
				if (scrolling) {
					return;
				} else {
					scrolling = true;
				}
				v = (View) msg.obj;
				x = msg.arg1;
				dx = msg.arg2;
				// Example start 0, target 300: step 30; hiding from 300 gives -30. Any distance of
				// at least 10 yields a step of magnitude 1 or more, so the loop always advances.
				step = (int) ((dx - x) * scrollStep * 1.0 / speedBase);
				if (step < 0 && step >= 0) {
					step = -1;
				} else if (step > 0 && step <= 0) {
					step = 1;
				}
				//最后一步，处理误差
				if (Math.abs(dx - x) < scrollStep) {
					v.scrollTo(dx, 0);
					resetScroll();
					return;
				}
			}
			x += step;
			boolean end = false;
			// Overshoot ends the run and clamps to the target. Example 0 to 300 by 30: after ten
			// ticks x equals 300, which is not past it, so an eleventh tick reaches 330 and is
			// clamped back to 300.
			if ((step > 0 && x > dx) || (step < 0 && x < dx)) {
				end = true;
			}
			if (end) {
				x = dx;
			}
			v.scrollTo(x, 0);
			invalidate();
			if (!end) {
				// Later messages keep step nonzero, so they skip reading msg fields and reuse the
				// stored view and target.
				sendEmptyMessageDelayed(0, scrollStep);
			} else {
				resetScroll();
			}
		}
	}

}
