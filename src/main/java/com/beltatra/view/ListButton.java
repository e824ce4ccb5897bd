/*
 * A button that always uses the list group item background drawable.
 */
package com.beltatra.view;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import kxh.vstyle.cn.R;

public class ListButton extends AppCompatButton {

    public ListButton(Context context) {
        this(context, null);
    }

    public ListButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs after super has read attributes, so it replaces any background given in XML or a
        // style.
        this.setBackgroundResource(R.drawable.list_group_item_background);
    }
}
