/*
 * Chat list row for an app subscription message: it inflates its layout, then shows the app's
 * round image and name from the bound message. The info line shows the application manager's label
 * inside square brackets, so a label X appears as "[X]". That label and both text sizes are set
 * once in the constructor, so binding a different message changes only the image and the name.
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

public class ListChatSubscriptionView extends RelativeLayout {
    private Message2 message;
    private TextView nameView;
    private TextView infoView;
    private CircleImageView imageView;

    public ListChatSubscriptionView(Context context) {
        this(context, null);
    }

    public ListChatSubscriptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The name text uses textSize.size(), while the info text uses textSize.value() plus 13 dip,
     * matching the subtitle rule of the other list rows.
     */
    public ListChatSubscriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_chat_subscription, this, true);

        imageView = (CircleImageView)findViewById(R.id.image_app);
        nameView = (TextView)findViewById(R.id.text_app_name);
        infoView = (TextView)findViewById(R.id.text_app_info);

        getContext().getApplicationContext();
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication.getQManager().textSize.size());
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, IMClientApplication.getQManager().textSize.value() + 13);
        infoView.setText("["+IMClientApplication.getAppManager().label+"]");
    }

    public Message2 getMessage() {
        return message;
    }

    /**
     * The image and the name both come from message.getAppInfo(), so the message must carry app
     * info. The bracketed info line is never touched here.
     */
    public void setMessage(Message2 message) {
        this.message = message;

        imageView.setAppImage(message.getAppInfo());
        nameView.setText(message.getAppInfo().getName());

    }


}
