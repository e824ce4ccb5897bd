/*
 * Provides a general list row with an icon, main text, optional right-hand text, a badge, a
 * forward arrow and a bottom divider, each set through its own setter after inflation. The badge
 * starts hidden and shows only for non-empty text, and the right-hand text shows only when
 * non-empty. Icon setters forward to CircleImageView, and either switch off its circle drawing for
 * URL icons or set it explicitly.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.model.AppInfo;
import com.beltatra.utils.DisplayUtils;

import kxh.vstyle.cn.R;

public class ListSimpleItem extends RelativeLayout {

    private CircleImageView icon;
    private TextView appNameText;
    private TextView rightText;
    private BadgeView badge;
    private ImageView forwardIcon;
    private View bottomLine;

    public ListSimpleItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.list_simple_item, this, true);
        icon = (CircleImageView) findViewById(R.id.icon);
        appNameText = (TextView) findViewById(R.id.text_app_name);
        rightText = (TextView) findViewById(R.id.text_view_right);
        badge = (BadgeView) findViewById(R.id.badge);
        forwardIcon = (ImageView) findViewById(R.id.image_forward);
        bottomLine = findViewById(R.id.bottom_line);
        // The badge stays hidden until setBadge receives non-empty text.
        badge.setVisibility(GONE);
    }

    public ListSimpleItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListSimpleItem(Context context) {
        this(context, null);
    }

    private void expandBottomLine() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomLine.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        bottomLine.setLayoutParams(lp);
        bottomLine.setVisibility(VISIBLE);
    }

    public void setLeftBottomLinePaddingVisible(boolean leftPadding) {
        // true hides the line but keeps its space (INVISIBLE), while false shows it.
        bottomLine.setVisibility(leftPadding ? INVISIBLE : VISIBLE);
    }

    public void setBadge(String badgeText) {
        // null or empty text hides the badge; the old text stays set but cannot be seen.
        if (badgeText != null && badgeText.length() > 0) {
            badge.setText(badgeText);
            badge.setVisibility(VISIBLE);
        } else {
            badge.setVisibility(GONE);
        }
    }

    public void setText(String text) {
        appNameText.setText(text);
    }

    public void setTextRight(String text) {
        rightText.setText(text);
        // text must be non-null because its length is read, and empty text removes the view from
        // the layout with GONE.
        rightText.setVisibility(text.length() > 0 ? VISIBLE : GONE);
    }

    public void setIconVisible(boolean show) {
        if (show) {
            icon.setVisibility(VISIBLE);
        } else {
            icon.setVisibility(GONE);
        }
    }

    public void setIconResId(int resId) {
        icon.setImageResource(resId);
    }

    public void setIcon(String iconUrl, int diaultRes){
        // Both circle flags are cleared before loading, so icons set this way are not drawn as
        // circles unless setIconCircleAble(true) is called afterwards.
        icon.setShowCircle(false);
        icon.setShowCircleBySelf(false);
        icon.setIconImage(iconUrl, diaultRes);
    }

    public void setApp(AppInfo appInfo) {
        icon.setAppImage(appInfo);
    }

    public void setBigIcon() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        // 35 dp converted to pixels is used for both sides; the cast assumes the icon's parent is
        // this RelativeLayout.
        lp.width = DisplayUtils.dip2px(getContext(), 35.0F);
        lp.height = DisplayUtils.dip2px(getContext(), 35.0F);
        icon.setLayoutParams(lp);
    }

    public void setIconCircleAble(boolean able) {
        // Both flags are always set together, so the icon's two circle settings never disagree
        // after this call.
        icon.setShowCircle(able);
        icon.setShowCircleBySelf(able);
    }


    public void setForwardIcon(boolean visible) {
        if (visible)
            forwardIcon.setVisibility(VISIBLE);
        else
            forwardIcon.setVisibility(GONE);
    }

}
