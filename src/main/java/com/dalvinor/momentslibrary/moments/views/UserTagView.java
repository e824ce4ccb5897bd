/*
 * A clickable text span that holds one User. It is built as a PressableSpan with normal, pressed
 * and pressed-background colors, and when tapped it passes that user to the listener given at
 * construction.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.view.View;

import com.dalvinor.momentslibrary.moments.model.User;
import com.dalvinor.momentslibrary.utils.views.PressableSpan;

public final class UserTagView extends PressableSpan {

    public interface UserTagListener{
        void onUserTagClick(User name);
    }

    UserTagListener listener;
    private User tag;


    public UserTagView(Context appContext, User user, UserTagListener listener, int normalColor, int pressedColor, int pressedBackgroundColor){
        super(appContext, normalColor, pressedColor, pressedBackgroundColor);
        this.tag = user;
        this.listener = listener;

    }

    @Override
    public final void onClick(View widget) {
        if (listener!=null) listener.onUserTagClick(tag);
    }
}
