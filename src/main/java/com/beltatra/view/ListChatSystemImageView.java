/*
 * Chat list row holding a round image and a text view, both exposed through getters so the caller
 * fills them in. The text starts empty and GONE, so it takes no space until a caller sets content
 * and makes it visible.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kxh.vstyle.cn.R;

public class ListChatSystemImageView extends RelativeLayout {
    private CircleImageView imageView;
    private TextView textView;

    public TextView getTextView() {
        return textView;
    }

    public CircleImageView getImageView() {
        return imageView;
    }

    public ListChatSystemImageView(Context context) {
        this(context, null);
    }

    /**
     * Only this constructor inflates the layout; the one-argument form delegates here with null
     * attributes, so the default style attribute is never passed.
     */
    public ListChatSystemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_system_image, this, true);

        imageView = (CircleImageView)findViewById(R.id.image);
        textView = (TextView)findViewById(R.id.text);
        textView.setText("");
        textView.setVisibility(GONE);
    }
}
