package com.beltatra.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.model.Contact;

import kxh.vstyle.cn.R;

/**
 * Caller-ID card shown over the phone's incoming call screen: the caller's avatar, name and
 * number, a button to the alert settings and one that closes the card.
 */
public class ViewIncomingCall extends LinearLayout {

    public interface Listener {
        void onSettings();

        void onDismiss();
    }

    private Listener listener;

    public ViewIncomingCall(Context context, Contact contact, String number) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_incoming_call, this, true);
        ((CircleImageView) findViewById(R.id.image_view_head)).setUserImage(contact);
        ((TextView) findViewById(R.id.text_view_name)).setText(contact.getDisplayName());
        ((TextView) findViewById(R.id.text_view_number)).setText(number);
        findViewById(R.id.button_settings).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSettings();
            }
        });
        findViewById(R.id.button_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onDismiss();
            }
        });
    }

    public void setOnEvent(Listener listener) {
        this.listener = listener;
    }
}
