/*
 * Row of pill-shaped tag labels that rebuilds its children from the tag list after layout, once
 * the real width and height are known. Tags are placed left to right within the width minus 30 dp.
 * A tag that would not fit is shrunk to a fixed 120 dp text width. When 100 dp or less remains, it
 * is instead replaced by a final "..." marker and placement stops. The setters only store values,
 * so changes show on the next layout pass.
 */
package com.dalvinor.jinweexlib.componentView;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvinor.momentslibrary.utils.DensityUtils;

import java.util.List;

public class TagsView extends LinearLayout {

    private int textColor = 0XFFFFFFFF;
    private int textSize = 14; // 以像素为单位
    /**
     * Text color of the "..." overflow marker.
     */
    private int moreTextColor = 0XFFCCCCCC;
    private int tagColor = 0XFFCCCCCC;
    /**
     * Gap between tags in px, applied as half on each side of every tag.
     */
    private int space = 0;
    /**
     * Width cap in px for each tag; 0 means no cap.
     */
    private int maxWidth = 0;
    private Align align = Align.LEFT;

    private List<String> tags;
    private boolean rebuilt = false;

    public TagsView(Context context) {
        this(context, null);
    }

    public TagsView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    private void layoutTags(int width, int height) {

        // Children are removed first, so every rebuild starts from an empty row.
        removeAllViews();

        // Room available for tags, with 30 dp held back from the row width.
        int total = width - DensityUtils.dp2px(getContext(), 30);

        int next = 0;
        for (int i = 0; i < tags.size(); i++) {
            String tag = tags.get(i);

            TextView textView = new TextView(getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.setMargins(space / 2, 0, space / 2, 0);
            int padding = DensityUtils.dp2px(getContext(), 8);
            textView.setPadding(padding, 0, padding, 0);
            if (maxWidth > 0) {
                textView.setMaxWidth(maxWidth);
            }
            textView.setGravity(Gravity.CENTER);
            textView.setText(tag);
            textView.setTextColor(textColor);
            textView.setMaxLines(1);
            // Text that reaches maxWidth or the forced width is cut in the middle.
            textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

            // Half the row height as corner radius rounds the tag ends into a pill.
            int radius = height / 2;
            int borderColor = tagColor;
            int solidColor = tagColor;
            GradientDrawable myGrad;
            myGrad = new GradientDrawable();
            myGrad.setColor(solidColor);
            myGrad.setCornerRadius(radius);
            myGrad.setStroke(0, borderColor);
            textView.setBackground(myGrad);

            // Measures the text plus the 8 dp padding on each side.
            float w = textView.getPaint().measureText(tag) + padding * 2;

            // The check counts space on the current tag as well. With total 300, next 200 and
            // space 10, a tag of width 80 fits (290), but one of 90 does not (300 is not below
            // 300).
            if (next + w + space >= total) {
                // At density 1, total 300 and next 250 leave 50, which is at most 100, so a bare
                // "..." in moreTextColor closes the row and later tags are skipped.
                if (total - next <= DensityUtils.dp2px(getContext(), 100)) {
                    textView.setPadding(0, 0, 0, 0);
                    layoutParams.setMargins(0, 0, 0, 0);
                    textView.setBackground(null);
                    textView.setTextColor(moreTextColor);
                    textView.setText("...");
                    addView(textView, layoutParams);
                    return;
                }

                // Otherwise the tag gets a fixed width of 120 dp plus padding and is added even if
                // that overruns total. At density 1, next 150 gives width 136, and next becomes
                // 296 with space 10.
                layoutParams.width = DensityUtils.dp2px(getContext(), 120) + padding * 2;
                w = layoutParams.width;
            }

            addView(textView, layoutParams);

            // For tags that fit, w is the full measured text width rather than the maxWidth cap,
            // so a capped tag still advances next by its full text width.
            next += w + space;
        }
    }

    public Align getAlign() {
        return align;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMoreTextColor() {
        return moreTextColor;
    }

    public int getSpace() {
        return space;
    }

    public int getTagColor() {
        return tagColor;
    }

    public List<String> getTags() {
        return tags;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    /**
     * Tags are rebuilt after each layout pass, when width and height are known, except the pass
     * that a rebuild itself requests (rebuilding on it too would never stop). tags must be
     * non-null by then.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (rebuilt) {
            rebuilt = false;
            return;
        }
        post(() -> {
            layoutTags(getWidth(), getHeight());
            rebuilt = true;
        });
    }

    /**
     * Maps the enum to the layout's gravity, so the row of tags sits at the left, center or right.
     */
    public void setAlign(Align align) {
        this.align = align;
        switch (align) {
            case LEFT:
                setGravity(Gravity.LEFT);
                break;
            case CENTER:
                setGravity(Gravity.CENTER);
                break;
            case RIGHT:
                setGravity(Gravity.RIGHT);
                break;
        }
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMoreTextColor(int moreTextColor) {
        this.moreTextColor = moreTextColor;
    }

    public void setSpace(int space) {
        this.space = space;
    }

    public void setTagColor(int tagColor) {
        this.tagColor = tagColor;
    }

    /**
     * Must be non-null before the first layout runs layoutTags; the given list is kept as is.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public enum Align {LEFT, CENTER, RIGHT}
}
