/*
 * Draws a vertical strip of index labels centered in the view and turns touches on it into label
 * selections. onDraw recomputes the per-label height, the total strip height and the top offset on
 * every draw. dispatchTouchEvent reuses those fields to map a touch's Y position to a label, so
 * the mapping follows the last drawn layout. While a finger is down, the view gets a translucent
 * background, the selected label is drawn blue and bold, an optional caption TextView shows the
 * label, and the listener hears of each change of label. Lifting the finger or a cancel clears all
 * of this.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.beltatra.utils.DisplayUtils;

import kxh.vstyle.cn.R;

public class IndexSliderBar extends View {
    /**
     * Default labels until setIndexes replaces them; their count sets how many equal slots the
     * strip is split into.
     */
    public String[] indexes = {"A", "B", "C", "D", "E", "F", "#"};
    /**
     * Optional labels for the caption view, matched position for position; they are used only when
     * their length equals that of indexes, otherwise the index label itself is shown.
     */
    public String[] captionIndexes = null;

    public String[] getIndexes() {
        return indexes;
    }

    public void setIndexes(String[] indexes) {
        this.indexes = indexes;
        invalidate();
    }

    public String[] getCaptionIndexes() {
        return captionIndexes;
    }

    public void setCaptionIndexes(String[] captionIndexes) {
        // No redraw here, since captions appear only in the caption view during a touch.
        this.captionIndexes = captionIndexes;
    }

    // 触摸事件
    private OnTouchingLetterChangedListener touchListener;
    // 提示字母的TextView
    private TextView captionView;
    // 每个字母的高度
    private int itemHeight;
    // 索引所有字母的高度
    private int indexesHeight;
    // 索引top偏移
    private int topOffset;
    // 选中索引
    private int selectedIndex = -1;

    private Paint paint = new Paint();

    public IndexSliderBar(Context context) {
        super(context);
    }

    public IndexSliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IndexSliderBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextView(TextView view) {
        captionView = view;
        // Kept hidden until a touch selects a label.
        captionView.setVisibility(INVISIBLE);
    }

    /**
     * 绘制索引和滑动过程中选中的效果
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each label starts with a 17dp slot; if all slots don't fit, the strip is clamped to the
        // view height and the slot shrinks. Example: if a slot is 51px, 7 labels need 357px; in a
        // 300px view the strip becomes 300px and each slot 300 / 7 = 42px by integer division.
        itemHeight = DisplayUtils.dip2px(getContext(), 17);
        indexesHeight = indexes.length * itemHeight;
        if (indexesHeight > getHeight()) {
            indexesHeight = getHeight();
            itemHeight = indexesHeight / indexes.length;
        }
        // Centers the strip vertically: a 500px view with a 357px strip leaves (500 - 357) / 2 =
        // 71px above it.
        topOffset = (getHeight() - indexesHeight) / 2;
        // 获取控件宽度
        int width = getWidth();

        for (int i = 0, num = indexes.length; i < num; i++) {
            // The paint is set up in full on each pass because the reset at the end of the loop
            // clears color, size and the bold flag, which stops the selected style from carrying
            // over to later labels.
            paint.setColor(this.getResources().getColor(R.color.list_section_text_color));
            paint.setTypeface(Typeface.DEFAULT);
            paint.setAntiAlias(true);
            paint.setTextSize(DisplayUtils.dip2px(getContext(), 11));
            // 选中效果
            if (i == selectedIndex) {
                paint.setColor(Color.parseColor("#3399ff"));
                paint.setFakeBoldText(true);
            }
            float textLeft = width / 2 - paint.measureText(indexes[i]) / 2;
            // drawText takes the baseline, placed at the bottom of slot i, that is topOffset plus
            // (i + 1) slot heights.
            float textTop = topOffset + itemHeight * i + itemHeight;
            canvas.drawText(indexes[i], textLeft, textTop, paint);
            // 重置画笔
            paint.reset();
        }
    }

    /**
     * 滑动控件触发touchListener、改变captionView、重绘滑动控件
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float relativeY = event.getY() - topOffset;
        final int oldSelected = selectedIndex;
        final OnTouchingLetterChangedListener listener = touchListener;
        // Maps the touch to a slot. Example: with topOffset 71, a 357px strip and 7 labels, a
        // touch at y 200 gives 129 / 357 * 7 ≈ 2.53, which becomes slot 2 ("C"). The int cast
        // truncates toward zero, so a touch less than one slot above the strip also yields 0.
        final int selectedIndex = (int) (relativeY / indexesHeight * indexes.length);

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(Color.TRANSPARENT);
                // -1 means nothing is selected, so the next touch fires the listener again even on
                // the same label.
                this.selectedIndex = -1;
                invalidate();
                if (captionView != null) {
                    captionView.setVisibility(INVISIBLE);
                }
                break;
            default:
                // Down and move events both land here; the translucent gray background marks the
                // strip as active.
                setBackgroundColor(0x33333333);
                // Only a change of slot does anything; a slot outside the array keeps the previous
                // selection and caption.
                if (oldSelected != selectedIndex) {
                    // 判断超出索引数组边界
                    if (selectedIndex >= 0 && selectedIndex < indexes.length) {
                        // 回调滑动字母
                        if (listener != null) {
                            listener.onTouchingLetterChanged(indexes[selectedIndex]);
                        }
                        // 滑动字母提示框
                        if (captionView != null) {
                            if (captionIndexes != null && captionIndexes.length == indexes.length) {
                                captionView.setText(captionIndexes[selectedIndex]);
                            } else {
                                captionView.setText(indexes[selectedIndex]);
                            }
                            captionView.setVisibility(VISIBLE);
                        }
                        this.selectedIndex = selectedIndex;
                        invalidate();
                    }
                }
                break;
        }
        // Consumes every event so the view keeps receiving the move and up events of the gesture.
        return true;
    }

    /**
     * 索引改变监听
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public void setOnTouchingLetterChangedListener(
            OnTouchingLetterChangedListener listener) {
        touchListener = listener;
    }
}
