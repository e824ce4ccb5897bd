/*
 * A navigation-bar button built from an inflated layout holding a ColorImageView icon and a
 * TextView title, both hidden until content is set. updateContent shows or hides the title, then
 * chooses the icon source in priority order: a positive resource id, a data:image URI decoded in
 * place, or any other link loaded asynchronously with Picasso. getContentWidth adds up the visible
 * parts plus padding, and the color setters pass straight through to the icon's tint and the
 * title's text color.
 */
package com.dalvinor.jinweexlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvinor.jinweexlib.R;
import com.dalvinor.jinweexlib.ui.BitmapUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class WeexNavigatorButton extends LinearLayout {

    TextView titleView;
    ColorImageView iconView;
    private int iconColor;
    /**
     * -1 marks "no resource". showIconResource acts on any value of 0 or more, while updateContent
     * treats only values above 0 as a resource.
     */
    int iconResource = -1;

    private void updateContent(String title, String iconLink, int iconResource) {
        this.iconResource = iconResource;
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }

        // A positive resource id takes precedence, so iconLink is ignored whenever one is given.
        if (iconResource > 0) {
            showIconResource();
        } else if (TextUtils.isEmpty(iconLink)) {
            iconView.setVisibility(View.GONE);
        } else if (iconLink.startsWith("data:image")) {
            // The data URI is decoded on the calling thread; if decoding returns null, the icon is
            // hidden rather than left showing an old image.
            Bitmap bitmap = BitmapUtils.decodeDataUri(iconLink);
            if (bitmap != null) {
                iconView.setImageBitmap(bitmap);
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
        } else {
            // Drops the cached tinted copy so the downloaded image is tinted afresh on the next
            // draw.
            iconView.tintedBitmap = null;
            Picasso picasso = Picasso.with(getContext());
            RequestCreator requestCreator;
            if (iconLink == null) {
                requestCreator = picasso.load((Uri) null);
            } else {
                // A link made only of whitespace passes the isEmpty check above but throws here
                // instead of hiding the icon.
                if (iconLink.trim().length() == 0) {
                    throw new IllegalArgumentException("Path must not be empty.");
                }
                requestCreator = picasso.load(Uri.parse(iconLink));
            }
            // Both callbacks call showIconResource, which replaces the downloaded result only when
            // iconResource is 0 or more; on error the icon stays hidden unless that happens.
            requestCreator.into(iconView, new Callback() {
                @Override
                public void onSuccess() {
                    iconView.setVisibility(View.VISIBLE);
                    showIconResource();
                }

                @Override
                public void onError() {
                    iconView.setVisibility(View.GONE);
                    showIconResource();
                }
            });

        }
    }

    @SuppressWarnings("unused")
    public WeexNavigatorButton(@NonNull Context context) {
        this(context, null);
    }

    @SuppressWarnings("unused")
    public WeexNavigatorButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors delegate here with null attributes and style 0, so inflation
     * happens only in this constructor.
     */
    public WeexNavigatorButton(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true the layout is added to this button, and the lookups below
        // search the inflated children.
        View view = layoutInflater.inflate(R.layout.jin_button_navigator_weex, this, true);
        ColorImageView iconView = (ColorImageView) view.findViewById(R.id.image_button);
        TextView titleView = (TextView) view.findViewById(R.id.text_view);
        this.iconView = iconView;
        this.titleView = titleView;

        // Both parts start hidden, so getContentWidth returns 0 until content is set.
        titleView.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);
    }

    final void showIconResource() {
        if (iconResource >= 0) {
            iconView.setImageResource(iconResource);
            iconView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the icon's laid-out width, which is 0 before layout, and at least the minimum text
     * width. For example, a 48 px icon and text measuring 30 px with a 40 px minimum gives 88,
     * plus twice the padding dimension.
     */
    public int getContentWidth() {
        int width = 0;
        if (iconView.getVisibility() == View.VISIBLE) {
            width += iconView.getWidth();
        }
        if (titleView.getVisibility() == View.VISIBLE) {
            float size = titleView.getPaint().measureText(titleView.getText().toString());
            if (size > getResources().getDimensionPixelOffset(R.dimen.weex_navigator_button_text_min_width)) {
                width = width + (int)size;
            } else {
                width += getResources().getDimensionPixelOffset(R.dimen.weex_navigator_button_text_min_width);
            }
        }
        // Padding is added only when something is visible, so an empty button reports 0.
        if (width > 0) {
            width += getResources().getDimensionPixelOffset(R.dimen.weex_navigator_button_padding) * 2;
        }
        return width;
    }

    public void setEnableIconColor(boolean enabled) {
        iconView.setEnableTinColor(enabled);
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
        // setTinColor clears the tinted cache only when the color actually changes;
        // showIconResource then re-sets the resource image when one is stored.
        iconView.setTinColor(iconColor);
        showIconResource();
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

}
