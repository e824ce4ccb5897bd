/*
 * Renders one item row of a sliding menu list from an inflated layout: a tinted icon, a text view
 * exposed through getFirstText, a left spacer for indentation and a count badge. The badge and
 * indentation behave as in the group row, except that the badge cap is higher.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.utils.DisplayUtils;
import com.dalvinor.momentslibrary.utils.views.ColorImageView;

import kxh.vstyle.cn.R;

public class SlidingMenuListItemView extends RelativeLayout {
    private boolean checked = false;
    private ColorImageView icon;
    private TextView firstText;
    private String label = null;
    private TextView leftMarginView;
    private BadgeView badgeView;
    private int indentation;

    /**
     * The shorter constructors chain here with null attributes and style 0, so inflation and view
     * lookup happen once.
     */
    public SlidingMenuListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sliding_menu_list_item_view, this, true);

        this.icon = (ColorImageView) findViewById(R.id.icon);
        this.firstText = (TextView) findViewById(R.id.firstText);
        this.leftMarginView = (TextView) findViewById(R.id.item_left_margin);
        this.badgeView = (BadgeView) findViewById(R.id.view_number);

        this.icon.setTinColor(this.getResources().getColor(
                R.color.sliding_menu_item_icon_color));
    }

    public SlidingMenuListItemView(Context context) {
        this(context, null);
    }

    public SlidingMenuListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextView getFirstText() {
        return this.firstText;
    }

    /**
     * Counts of 1000 or more show as 999+. A count of zero or less hides the badge as INVISIBLE,
     * so it keeps its space.
     */
    public void setBadge(int count, int color) {
        if (count > 0) {
            badgeView.setBadgeBackgroundColor(color);
            badgeView.setBadgeMargin(0, 0);

            String text = null;
            if (count >= 1000) {
                text = "999+";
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

    /**
     * Width and height are the argument passed through DisplayUtils.dip2px. The existing params
     * are changed in place, so their layout rules stay.
     */
    public void setIconImageSize(float pixels) {
        RelativeLayout.LayoutParams layout = (LayoutParams) icon.getLayoutParams();
        layout.width = DisplayUtils.dip2px(getContext(), pixels);
        layout.height = DisplayUtils.dip2px(getContext(), pixels);
        icon.setLayoutParams(layout);
    }

    public int getIndentation() {
        return indentation;
    }

    /**
     * Rebuilds the spacer params only when the value changes. The new params have no layout rules
     * from the layout file and a height of 10 pixels.
     */
    public void setIndentation(int value) {
        if (indentation != value) {
            indentation = value;
            LayoutParams leftMarginLayout = new LayoutParams(DisplayUtils.dip2px(getContext(), indentation), 10);
            leftMarginView.setLayoutParams(leftMarginLayout);
        }
    }
}
