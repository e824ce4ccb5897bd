/*
 * A ViewPager whose swiping stays off until setScanScroll(true) is called. While it is off,
 * touches neither turn pages nor get intercepted, and the parent is asked not to intercept either,
 * so child views receive the gesture. Page changes through setCurrentItem work whatever the flag.
 */
package com.beltatra.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class IndexViewPager extends ViewPager {
    private boolean scanScroll = false;

    public IndexViewPager(Context context) {
        super(context);
    }

    public IndexViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScanScroll(boolean scanScroll) {
        this.scanScroll = scanScroll;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 忽略IllegalArgumentException异常
        boolean result = false;
        try {
            if (scanScroll) {
                // With swiping off, this returns false and leaves the event unconsumed.
                result = super.onTouchEvent(event);
            }
        } catch (IllegalArgumentException e) {

        }
        return result;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    /**
     * 是否可以左右滚动
     *
     * @param event 事件
     * @return boolean 是否拦截事件
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;
        if (scanScroll) {
            result = super.onInterceptTouchEvent(event);
        } else {
            // Keeps ancestors such as scrolling containers from taking over the gesture while
            // paging is disabled.
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return result;
    }
}
