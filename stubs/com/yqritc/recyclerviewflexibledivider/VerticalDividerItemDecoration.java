/*
 * Stand-in for the flexible-divider library's builder of vertical dividers, called under its
 * obfuscated name by the horizontal menu popups: a(color), a(top, bottom margins), b() builds a
 * decoration that draws a 1px line of that colour between the items of a horizontal list.
 */
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VerticalDividerItemDecoration {

    private int color = 0xffcccccc;
    private int marginTop;
    private int marginBottom;

    public VerticalDividerItemDecoration(Context context) {
    }

    public VerticalDividerItemDecoration color(int color) {
        this.color = color;
        return this;
    }

    public VerticalDividerItemDecoration margin(int marginTop, int marginBottom) {
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
        return this;
    }

    public RecyclerView.ItemDecoration build() {
        final Paint paint = new Paint();
        paint.setColor(color);
        final int top = marginTop;
        final int bottom = marginBottom;
        return new RecyclerView.ItemDecoration() {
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
        };
    }
}
