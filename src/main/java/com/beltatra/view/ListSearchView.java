/*
 * Provides a tappable search bar that acts as its own click listener. On a click, an empty
 * search_url string resource opens SearchActivity's user picker with the two flags stored by the
 * setters. A non-empty resource instead opens WeexActivity full screen with that URL. The setters
 * only store values, so they must be called before the click to affect it.
 */
package com.beltatra.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.beltatra.activity.SearchActivity;
import com.dalvinor.jinweexlib.container.activity.WeexActivity;

import kxh.vstyle.cn.R;

public class ListSearchView extends RelativeLayout implements View.OnClickListener {

    /**
     * Kept from the constructor and used only for the SearchActivity launch; the Weex branch uses
     * getContext().
     */
    private Context context;
    private boolean userPickerMode;
    private boolean allowPickTeam;

    public ListSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.list_search_view, this, true);


        setOnClickListener(this);
    }

    public ListSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListSearchView(Context context) {
        this(context, null);
    }

    public void setUserPickerMode(boolean userPickerMode) {
        this.userPickerMode = userPickerMode;
    }

    public void setAllowPickTeam(boolean allowPickTeam) {
        this.allowPickTeam = allowPickTeam;
    }

    @Override
    public void onClick(View v) {
        // The branch is chosen from the resource's content on every click, not once at
        // construction.
        if(TextUtils.isEmpty(getContext().getString(R.string.search_url))){
            SearchActivity.startUserPicker(this.context, userPickerMode, allowPickTeam);
        } else {
            Intent in = new Intent(getContext(), WeexActivity.class);
            Bundle b = new Bundle();
            // The same resource value that chose this branch is passed as the extra, together with
            // a full-screen flag.
            b.putString("bundleUrl", getContext().getString(R.string.search_url));
            b.putBoolean("fullScreen", true);
            in.putExtras(b);
            getContext().startActivity(in);
        }


    }
}
