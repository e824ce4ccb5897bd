/*
 * Inflates a section header from a layout resource, and its only behaviour is putting text into
 * the header through setTitle.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import kxh.vstyle.cn.R;

public class ListSectionView extends FrameLayout {

    private TextView titleView;

    public ListSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.list_section_view, this, true);
        titleView = (TextView) findViewById(R.id.text_section_name);
    }

    public ListSectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListSectionView(Context context) {
        this(context, null);
    }

    /**
     * The string goes straight to the TextView, so passing null or an empty string leaves the
     * header blank.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }
}
