package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.dalvinor.momentslibrary.R;

/**
 * The last cell of the image grid in add mode: a square button that adds an image.
 */
public class AddImageView extends RelativeLayout {
    private ImageButton button;

    public AddImageView(Context context) {
        super(context);
        int size = getResources().getDimensionPixelOffset(R.dimen.attachment_add_size);
        button = new ImageButton(context);
        button.setImageResource(R.drawable.ic_add);
        addView(button, new LayoutParams(size, size));
    }

    public ImageButton getButton() {
        return button;
    }
}
