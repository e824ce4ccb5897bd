package com.beltatra.view.UBBTextView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text of a system message, written in UBB markup and shown as HTML
 * (UBBTextComponent.getSystemMessageHTMLContent converts it).
 */
public class UBBTextView extends TextView {

    public UBBTextView(Context context) {
        super(context);
    }

    public UBBTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
