/*
 * Row view for a shared link message. The constructor inflates a layout with a preview image, a
 * title and a summary, and sizes the text from the app's text size setting. setMessage copies the
 * link's title and summary and hands its image URL to the image view.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.app.IMClientApplication;
import com.beltatra.model.Message2;

import kxh.vstyle.cn.R;

public class ListChatLinkView extends RelativeLayout {
    private Message2 message;
    private URLImageView linkImage;
    private TextView titleView;
    private TextView subTitleView;

    public ListChatLinkView(Context context) {
        this(context, null);
    }

    public ListChatLinkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListChatLinkView(Context context, AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_link, this, true);
        linkImage = (URLImageView) findViewById(R.id.image_link);
        titleView = (TextView) findViewById(R.id.text_title);
        subTitleView = (TextView) findViewById(R.id.text_sub_title);
        // Center crop scales the preview to fill its bounds and cuts off whatever overflows, so
        // images of any aspect ratio take up the same space.
        linkImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        getContext().getApplicationContext();
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication.getQManager().textSize.size());
        // The summary size is 13dp plus the setting's value, while the title uses the setting's
        // size.
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13 + IMClientApplication.getQManager().textSize.value());
    }

    public Message2 getMessage() {
        return message;
    }

    public void setMessage(Message2 message) {
        this.message = message;
        this.titleView.setText(message.getLinkInfo().title);
        subTitleView.setText(message.getLinkInfo().summary);
        String imageUrl = message.getLinkInfo().imageUrl;
        // Loading the preview is left to URLImageView, with the URL exactly as stored on the link
        // info.
        linkImage.setImageUrl(imageUrl);
    }
}
