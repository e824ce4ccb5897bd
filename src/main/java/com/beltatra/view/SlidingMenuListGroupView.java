/*
 * Renders one group row of a sliding menu list from an inflated layout: a turning indicator, a
 * name, a centred copy of the name, a left spacer for indentation and a count badge. setCenter
 * switches between a plain centred title and the normal row with indicator and badge. setExpanded
 * turns the indicator and swaps its image, setIndentation widens the spacer, and setObject
 * attaches caller data. Call setText before setCenter(true), because the centred text is copied
 * from the name at that moment.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.utils.DisplayUtils;
import com.dalvinor.momentslibrary.utils.views.ColorImageView;

import kxh.vstyle.cn.R;

public class SlidingMenuListGroupView extends RelativeLayout {
    private boolean center;
    private boolean expanded;
    private int indentation;

    private ColorImageView indicatorIcon;
    private TextView nameText;
    private TextView centerNameText;
    private TextView leftMarginView;
    private BadgeView badgeView;

    private Object tagObject;

    public SlidingMenuListGroupView(Context context) {
        this(context, null);
    }

    public SlidingMenuListGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors lead here, so the layout is inflated and its views are looked up
     * exactly once.
     */
    public SlidingMenuListGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sliding_menu_list_group_view, this, true);

        indicatorIcon = (ColorImageView) findViewById(R.id.group_indicator);
        nameText = (TextView) findViewById(R.id.group_name);
        centerNameText = (TextView) findViewById(R.id.group_name_center);
        leftMarginView = (TextView) findViewById(R.id.group_left_margin);
        badgeView = (BadgeView) findViewById(R.id.view_number);

        indicatorIcon.setTinColor(getResources().getColor(R.color.sliding_menu_group_icon_color));
    }

    /**
     * Counts of 100 or more show as 99+, so 250 shows 99+ and 42 shows 42. A count of zero or less
     * hides the badge as INVISIBLE, so it keeps its space.
     */
    public void setBadge(int count, int color) {
        if (count > 0) {
            badgeView.setBadgeBackgroundColor(color);
            badgeView.setBadgeMargin(0, 0);

            String text = null;
            if (count >= 100) {
                text = "99+";
            } else {
                text = String.valueOf(count);
            }
            badgeView.setText(text);
            badgeView.setVisibility(View.VISIBLE);
        } else {
            if (badgeView != null) {
                badgeView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private boolean isExpanded() {
        return expanded;
    }

    /**
     * Sets the expand state of the current group.
     *
     * @param expand  the new expand state
     * @param animate whether to rotate the indicator
     */
    public void setExpanded(boolean expand, boolean animate) {
        // Do not modify the expand state while the indicator is not visible
        if (indicatorIcon.getVisibility() != View.VISIBLE) {
            // In centred mode the indicator is GONE, so expand calls are dropped and expanded
            // keeps its old value.
            return;
        }
        if (expanded != expand) {
            if (animate) {
                // Cancels any running rotation and resets the image to the old state, so the new
                // rotation starts from a settled image.
                indicatorIcon.clearAnimation();
                updateIndicatorImage();
                expanded = expand;

                // The rotation pivots on the indicator's centre at its current pixel size.
                float cx = indicatorIcon.getWidth() / 2.0f;
                float cy = indicatorIcon.getHeight() / 2.0f;

                RotateAnimation animation;
                if (expanded) {
                    animation = new RotateAnimation(0.0f, 90.0f, cx, cy);
                } else {
                    animation = new RotateAnimation(0.0f, -90.0f, cx, cy);
                }

                animation.setDuration(100);
                // With fillAfter false, the rotated picture snaps back at the end, where
                // onAnimationEnd replaces it with the image for the new state. Expanding turns 90
                // degrees clockwise over 100 ms; collapsing turns 90 degrees anticlockwise.
                animation.setFillAfter(false);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        indicatorIcon.clearAnimation();
                        updateIndicatorImage();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                indicatorIcon.startAnimation(animation);
            } else {
                expanded = expand;
                updateIndicatorImage();
            }
        }
    }

    private void updateIndicatorImage() {
        if (expanded) {
            indicatorIcon.setImageResource(R.drawable.group_is_open);
        } else {
            indicatorIcon.setImageResource(R.drawable.group_is_close);
        }
    }

    public int getIndentation() {
        return indentation;
    }

    /**
     * Rebuilds only when the value changes, so the spacer keeps its layout-file params until a
     * non-zero value is set.
     */
    public void setIndentation(int value) {
        if (indentation != value) {
            indentation = value;

            // Width is indentation passed through DisplayUtils.dip2px; height is 10 raw pixels.
            // The new params carry no RelativeLayout rules or margins from the layout file.
            RelativeLayout.LayoutParams leftMarginLayout = new LayoutParams(DisplayUtils.dip2px(getContext(), indentation), 10);
            leftMarginView.setLayoutParams(leftMarginLayout);
        }
    }

    private boolean isCenter() {
        return center;
    }

    public void setCenter(boolean value) {
        center = value;

        // The badge is made GONE in centred mode but INVISIBLE otherwise, so after
        // setCenter(false) it stays hidden until setBadge gets a positive count.
        if (center) {
            centerNameText.setText(nameText.getText());
            centerNameText.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.GONE);
            indicatorIcon.setVisibility(View.GONE);
            badgeView.setVisibility(View.GONE);

            setBackgroundResource(R.drawable.slide_menu_item_background);
        } else {
            centerNameText.setVisibility(View.GONE);
            nameText.setVisibility(View.VISIBLE);
            indicatorIcon.setVisibility(View.VISIBLE);
            badgeView.setVisibility(View.INVISIBLE);

            setBackgroundResource(R.drawable.slide_menu_group_background);
        }
    }

    /**
     * Sets only the normal name; the centred copy picks it up on the next setCenter(true).
     */
    public void setText(String text) {
        nameText.setText(text);
    }

    public Object getObject() {
        return tagObject;
    }

    /**
     * Caller data carried by the row; this view never reads it.
     */
    public void setObject(Object tag) {
        tagObject = tag;
    }
}
