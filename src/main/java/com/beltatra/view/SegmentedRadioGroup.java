/*
 * Styles the buttons of a RadioGroup as one segmented control. The first visible child gets a
 * left-end background, the following children a middle one, and the last visible child a right-end
 * one; a lone child gets a stand-alone style. updateChildStyles applies this after inflation and
 * whenever the tint changes, calling styleButton on each child to build its text colours and
 * tinted background. Every child must be a Button and every drawable resource a GradientDrawable,
 * since both are cast.
 */
package com.beltatra.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import kxh.vstyle.cn.R;

public class SegmentedRadioGroup extends RadioGroup {

    /**
     * Text colour of a checked button that is not pressed.
     */
    private int selectedTextColor = Color.WHITE;

    private Resources r;
    private int tintColor;
    /**
     * 1 dip in pixels. It is the stroke width of unchecked segments and the overlap between
     * neighbouring segments.
     */
    private int dividerWidth;

    public SegmentedRadioGroup(Context context) {
        super(context);
        r = getResources();
        tintColor = r.getColor(R.color.radio_button_selected_color);
        dividerWidth = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                        r.getDisplayMetrics());
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        r = getResources();
        tintColor = r.getColor(R.color.radio_button_selected_color);
        dividerWidth = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                        r.getDisplayMetrics());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation, so styling happens here and not in the
        // constructors.
        updateChildStyles();
    }

    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
        // Restyles all children so the new colours show at once.
        updateChildStyles();
    }

    public void setTintColor(int tintColor, int selectedTextColor) {
        this.tintColor = tintColor;
        this.selectedTextColor = selectedTextColor;
        updateChildStyles();
    }

    /**
     * Call this again after changing a child's visibility, since that decides which children get
     * the end styles.
     */
    public final void updateChildStyles() {
        int count = super.getChildCount();
        if (count > 1) {
            // The first visible child gets the left style
            int firstItem = 0;
            // Requires at least one visible child.
            while (getChildAt(firstItem).getVisibility() != VISIBLE) {
                firstItem++;
            }

            // Change background styles for first and last view
            View firstChild = getChildAt(firstItem);
            styleButton(firstChild, R.drawable.radio_checked_left,
                    R.drawable.radio_unchecked_left);

            LayoutParams firstLayoutNoMargin = (LayoutParams) firstChild
                    .getLayoutParams();
            // The new params copy only width, height and weight, so margins from an earlier call
            // do not pile up.
            LayoutParams firstLayout = new LayoutParams(
                    firstLayoutNoMargin.width, firstLayoutNoMargin.height,
                    firstLayoutNoMargin.weight);
            // The negative right margin pulls the next segment left by one stroke width, so
            // neighbouring borders overlap into a single line.
            firstLayout.setMargins(0, 0, -dividerWidth, 0);
            firstChild.setLayoutParams(firstLayout);

            // Stays firstItem + 1, capped at the last child, if no later child is visible.
            int lastItem = Math.min(firstItem + 1, count - 1);

            // Every later child, hidden ones included, first gets the middle style, and the last
            // visible child is restyled after the loop. Example: children hidden, A, B, hidden
            // give firstItem 1 and lastItem 2, so B becomes the right end.
            for (int i = firstItem + 1; i < count; i++) {
                View middleChild = getChildAt(i);
                styleButton(middleChild, R.drawable.radio_checked_middle,
                        R.drawable.radio_unchecked_middle);
                LayoutParams layoutNoMargin = (LayoutParams) middleChild
                        .getLayoutParams();
                LayoutParams layout = new LayoutParams(
                        layoutNoMargin.width, layoutNoMargin.height,
                        layoutNoMargin.weight);
                layout.setMargins(0, 0, -dividerWidth, 0);
                middleChild.setLayoutParams(layout);

                int visibility = middleChild.getVisibility();
                if (visibility == VISIBLE) {
                    lastItem = i;
                }
            }

            View lastChild = getChildAt(lastItem);
            styleButton(lastChild, R.drawable.radio_checked_right,
                    R.drawable.radio_unchecked_right);
            LayoutParams lastLayoutNoMargin = (LayoutParams) lastChild
                    .getLayoutParams();
            LayoutParams lastLayout = new LayoutParams(
                    lastLayoutNoMargin.width, lastLayoutNoMargin.height,
                    lastLayoutNoMargin.weight);
            // The right end has no negative margin, since no segment follows it.
            lastLayout.setMargins(0, 0, 0, 0);
            lastChild.setLayoutParams(lastLayout);
        } else if (count == 1) {
            // A single child is styled but keeps its layout params.
            View onlyChild = getChildAt(0);
            styleButton(onlyChild, R.drawable.radio_checked_default,
                    R.drawable.radio_unchecked_default);
        }
    }

    @SuppressWarnings("deprecation")
    private void styleButton(View v, int checkedDrawableId,
                             int uncheckedDrawableId) {
        // ColorStateList uses the first row that matches. Pressed text is gray whatever the check
        // state; otherwise unchecked text is tintColor and checked text is selectedTextColor.
        int[][] states = new int[][]{new int[]{android.R.attr.state_pressed},
                new int[]{-android.R.attr.state_pressed,
                        -android.R.attr.state_checked},
                new int[]{-android.R.attr.state_pressed,
                        android.R.attr.state_checked},};

        int[] colors = new int[]{Color.GRAY, tintColor, selectedTextColor};

        ColorStateList csl = new ColorStateList(states, colors);
        ((Button) v).setTextColor(csl);

        // Create drawable from resource id
        Drawable checkedDrawable = r.getDrawable(checkedDrawableId);
        Drawable uncheckedDrawable = r.getDrawable(uncheckedDrawableId);

        // Tint private copies of the drawables
        checkedDrawable = checkedDrawable.mutate();
        uncheckedDrawable = uncheckedDrawable.mutate();
        ((GradientDrawable) checkedDrawable).setColor(tintColor);
        ((GradientDrawable) uncheckedDrawable).setStroke(dividerWidth, tintColor);

        // The unchecked copy has a dividerWidth outline in the tint and the checked copy a solid
        // tint fill; this list picks one of them by check state.
        StateListDrawable drawable = new StateListDrawable();

        drawable.addState(new int[]{-android.R.attr.state_checked}, uncheckedDrawable);
        drawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);

        // setBackground exists from API 16 (Jelly Bean); older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(drawable);
        } else {
            v.setBackgroundDrawable(drawable);
        }
    }
}
