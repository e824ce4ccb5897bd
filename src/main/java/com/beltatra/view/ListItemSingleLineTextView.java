/*
 * Single-line list row with a circular icon, a text and a badge. The bottom line and the badge
 * start hidden. setBadge picks a tiny dot, a small text badge or no badge from the given string,
 * and setIconImageSize resizes the icon as a square in dp. Callers style the text and icon through
 * the exposed getters.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.utils.DisplayUtils;

import kxh.vstyle.cn.R;

public class ListItemSingleLineTextView extends RelativeLayout {

    private CircleImageView iconImage;
    private TextView firstText;

    private BadgeView badgeView;
    private View bottomLine;

    public ListItemSingleLineTextView(Context context) {
        this(context, null);
    }

    public ListItemSingleLineTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListItemSingleLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_item_single_line_text_view, this, true);

        iconImage = (CircleImageView) this.findViewById(R.id.icon);
        firstText = (TextView) this.findViewById(R.id.firstText);

        badgeView = (BadgeView) this.findViewById(R.id.list_item_badge);
        bottomLine = this.findViewById(R.id.bottom_line);

        // The icon is set up to draw its circle itself.
        iconImage.setShowCircle(true);
        iconImage.setShowCircleBySelf(true);

        bottomLine.setVisibility(View.GONE);

        badgeView.setVisibility(View.GONE);
    }

    public TextView getTextView() {
        return firstText;
    }

    public CircleImageView getIconImage() {
        return iconImage;
    }

    /**
     * Sets both sides to size dp; 40 gives a 40x40 dp icon. The icon's existing params are edited,
     * so its other layout rules are kept.
     */
    public void setIconImageSize(float size) {
        android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) iconImage
                .getLayoutParams();
        layoutParams.width = DisplayUtils.dip2px(getContext(), size);
        layoutParams.height = DisplayUtils.dip2px(getContext(), size);
        iconImage.setLayoutParams(layoutParams);
    }

    /**
     * text must be non-null. "." or " " shows a dot: the tiny background with a single space at 1
     * dp and no padding. Any other non-empty text, such as "12", shows a small badge with 11 dp
     * text and horizontal padding from small_badge_padding. An empty string hides the badge.
     */
    public void setBadge(String text) {
        if (text.equals(".") || text.equals(" ")) {
            badgeView.setBackgroundResource(R.drawable.badge_tab_very_small);
            badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 1);
            badgeView.setText(" ");
            badgeView.setPadding(0, 0, 0, 0);
            badgeView.setVisibility(View.VISIBLE);
        } else {
            if (text.length() > 0) {
                badgeView.setBackgroundResource(R.drawable.badge_tab_small);
                badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                badgeView.setBadgeMargin(0, 0);

                badgeView.setText(text);

                int padding = getResources().getDimensionPixelSize(R.dimen.small_badge_padding);
                badgeView.setPadding(padding, 0, padding, 0);
                badgeView.setVisibility(View.VISIBLE);
            }
            else {
                badgeView.setVisibility(View.GONE);
            }
        }
    }
}
