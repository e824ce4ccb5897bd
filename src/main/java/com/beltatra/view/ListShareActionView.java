/*
 * Renders a share action row with an action icon, a label and an optional app avatar. The
 * constructor hides the avatar. setApp shows it with the app's image for a non-null AppInfo and
 * hides it again for null, so a row can be bound either way. setResources sets the icon from a
 * drawable resource id and sets the label text.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.model.AppInfo;

import kxh.vstyle.cn.R;

public class ListShareActionView extends RelativeLayout {

    private ImageView actionIcon;
    private CircleImageView appIcon;
    private TextView actionText;

    public ListShareActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.share_action_view, this, true);

        actionIcon = (ImageView) findViewById(R.id.image_action);
        appIcon = (CircleImageView) findViewById(R.id.image_view_app);
        actionText = (TextView) findViewById(R.id.text_action);

        // GONE rather than INVISIBLE, so a row with no app keeps no empty space where the avatar
        // would be.
        appIcon.setVisibility(GONE);
    }

    public ListShareActionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListShareActionView(Context context) {
        this(context, null);
    }

    public void setResources(int res, String title) {
        actionIcon.setImageResource(res);
        actionText.setText(title);
    }

    public void setApp(AppInfo appInfo) {
        if(appInfo != null) {
            appIcon.setVisibility(VISIBLE);
            appIcon.setAppImage(appInfo);
        } else {
            appIcon.setVisibility(GONE);
        }
    }
}
