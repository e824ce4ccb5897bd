/*
 * Chat list row that inflates a map-message layout and shows the bound message's map region as the
 * title and its display address as the subtitle. Both text sizes are read once from the
 * application's shared size setting in the constructor, so a later change to that setting leaves
 * existing rows at their old size.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.Message2;

import kxh.vstyle.cn.R;

public class ListChatMapView  extends RelativeLayout {
    private Message2 message;
    private TextView titleView;
    private TextView subTitleView;

    public ListChatMapView(Context context) {
        this(context, null);
    }

    public ListChatMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The title uses textSize.size() directly, while the subtitle uses textSize.value() plus 13
     * dip; for example, a value of 2 gives a 15 dip subtitle.
     */
    public ListChatMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_map, this, true);

        titleView = (TextView)findViewById(R.id.text_title);
        subTitleView = (TextView)findViewById(R.id.text_sub_title);

        getContext().getApplicationContext();
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication.getQManager().textSize.size());
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication.getQManager().textSize.value() + 13);
    }

    public Message2 getMessage() {
        return message;
    }

    /**
     * Both text lines read message.getMapInfo(), so the message must carry map info; a null
     * message or map info throws here after the field has already been replaced.
     */
    public void setMessage(Message2 message) {
        this.message = message;

        titleView.setText(message.getMapInfo().region);
        subTitleView.setText(message.getMapInfo().getDisplayAddress());
    }
}
