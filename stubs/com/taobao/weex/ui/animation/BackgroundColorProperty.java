/*
 * Stand-in for the Weex SDK's com.taobao.weex.ui.animation.BackgroundColorProperty (plain stand-in
 * of the engine): a view's background colour as an animatable property.
 */
package com.taobao.weex.ui.animation;

import android.graphics.drawable.ColorDrawable;
import android.util.Property;
import android.view.View;

public class BackgroundColorProperty extends Property<View, Integer> {

    public BackgroundColorProperty() {
        super(Integer.class, "backgroundColor");
    }

    @Override
    public Integer get(View view) {
        return view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
    }

    @Override
    public void set(View view, Integer color) {
        view.setBackgroundColor(color);
    }
}
