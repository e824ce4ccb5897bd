package com.beltatra.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltatra.utils.DisplayUtils;

/**
 * Count or dot placed beside the view it marks. The rows pick a badge drawable, or a colour that
 * is drawn as a rounded pill.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setSingleLine(true);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BadgeView(Context context) {
        this(context, null);
    }

    /**
     * Margins in dp, horizontal on both sides and vertical on both sides. Only applies once the
     * badge sits in a parent with margin layout params.
     */
    public void setBadgeMargin(int horizontal, int vertical) {
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            int h = DisplayUtils.dip2px(getContext(), horizontal);
            int v = DisplayUtils.dip2px(getContext(), vertical);
            lp.setMargins(h, v, h, v);
            setLayoutParams(lp);
        }
    }

    public void setBadgeBackgroundColor(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(DisplayUtils.dip2px(getContext(), 9));
        setBackgroundDrawable(background);
    }
}
