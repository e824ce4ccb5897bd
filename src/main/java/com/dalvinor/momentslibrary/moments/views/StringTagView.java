/*
 * A clickable text span that holds one tag string. It is built as a PressableSpan with normal,
 * pressed and pressed-background colors, and when tapped it passes its string to the listener
 * given at construction.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.view.View;

import com.dalvinor.momentslibrary.utils.views.PressableSpan;

public final class StringTagView extends PressableSpan {

    public interface StringTagListener{
        void onStringTagClick(String name);
    }

    StringTagListener listener;
    private String tag;


    public StringTagView(Context appContext, String string, StringTagListener listener, int normalColor, int pressedColor, int pressedBackgroundColor){
        super(appContext, normalColor, pressedColor, pressedBackgroundColor);
        this.tag = string;
        this.listener = listener;

    }

    @Override
    public final void onClick(View widget) {
        if (listener!=null) listener.onStringTagClick(tag);
    }
}
