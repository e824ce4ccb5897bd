/*
 * Stand-in for the flexible-divider library's VerticalDividerItemDecoration (the library is not
 * served by any registry here), used by the horizontal menu popups: its Builder's color(color),
 * margin(top, bottom margins) and build() make a decoration that draws a 1px line of that colour
 * between the items of a horizontal list.
 */
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VerticalDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint;
    private final int top;
    private final int bottom;

    private VerticalDividerItemDecoration(Paint paint, int top, int bottom) {
        this.paint = paint;
        this.top = top;
        this.bottom = bottom;
    }

    private boolean isLast(View view, RecyclerView parent) {
        return parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, isLast(view, parent) ? 0 : 1, 0);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!isLast(child, parent)) {
                int left = child.getRight();
                canvas.drawRect(left, child.getTop() + top, left + 1, child.getBottom() - bottom, paint);
            }
        }
    }

    public static class Builder {

        private int color = 0xffcccccc;
        private int marginTop;
        private int marginBottom;

        public Builder(Context context) {
        }

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        public Builder margin(int marginTop, int marginBottom) {
            this.marginTop = marginTop;
            this.marginBottom = marginBottom;
            return this;
        }

        public VerticalDividerItemDecoration build() {
            final Paint paint = new Paint();
            paint.setColor(color);
            return new VerticalDividerItemDecoration(paint, marginTop, marginBottom);
        }
    }
}
