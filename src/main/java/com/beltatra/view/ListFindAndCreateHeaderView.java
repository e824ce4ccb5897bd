/*
 * Two-sided list header with an image and text on each side. Clicks on either side's container
 * layout go to the registered HeaderClickListener as onLeftClick or onRightClick. With no listener
 * set, clicks are ignored. The listener can be set or replaced at any time, because the click
 * handlers read the field when each click happens.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kxh.vstyle.cn.R;

public class ListFindAndCreateHeaderView extends LinearLayout {

    private ImageView leftImage;
    private TextView leftText;
    private ImageView rightImage;
    private TextView rightText;

    /**
     * Null until setOnClickEvent is called; both click handlers check for null before calling it.
     */
    private HeaderClickListener clickEvent;

    public HeaderClickListener getOnClickEvent() {
        return clickEvent;
    }

    public void setOnClickEvent(HeaderClickListener clickEvent) {
        this.clickEvent = clickEvent;
    }

    public ListFindAndCreateHeaderView(Context context) {
        this(context, null);
    }

    public ListFindAndCreateHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListFindAndCreateHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_find_and_create_header_view, this, true);

        leftImage = (ImageView) this.findViewById(R.id.image_view_left);
        leftText = (TextView) this.findViewById(R.id.text_view_left);
        rightImage = (ImageView) this.findViewById(R.id.image_view_right);
        rightText = (TextView) this.findViewById(R.id.text_view_right);

        LinearLayout leftLayout = (LinearLayout) this.findViewById(R.id.layout_left);
        LinearLayout rightLayout = (LinearLayout) this.findViewById(R.id.layout_right);

        // Click handlers sit on the side container layouts, not on the image or text views inside
        // them.
        leftLayout.setOnClickListener(leftClickListener);
        rightLayout.setOnClickListener(rightClickListener);
    }

    public void setLeftText(String text) {
        leftText.setText(text);
    }

    public void setRightText(String text) {
        rightText.setText(text);
    }

    /**
     * Takes a drawable resource id; the text on that side is not changed.
     */
    public void setLeftImageResource(int id) {
        leftImage.setImageResource(id);
    }

    public void setRightImageResource(int id) {
        rightImage.setImageResource(id);
    }

    private android.view.View.OnClickListener leftClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickEvent != null)
                clickEvent.onLeftClick();
        }
    };

    private android.view.View.OnClickListener rightClickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickEvent != null)
                clickEvent.onRightClick();
        }
    };

    /**
     * Callback for taps on the header's two sides. Both methods are called from a view click
     * listener, so they run on the UI thread.
     */
    public interface HeaderClickListener {
        void onLeftClick();

        void onRightClick();
    }
}
