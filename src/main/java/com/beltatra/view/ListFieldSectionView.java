/*
 * Shows a list section header. setTitle puts the title in the name text. When the title is null or
 * empty, it hides the name and shows the blank text instead, so an untitled section still fills
 * the header's place.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import kxh.vstyle.cn.R;

public class ListFieldSectionView extends FrameLayout {

    private TextView blankText;
    private TextView sectionNameText;

    public ListFieldSectionView(Context context) {
        this(context, null);
    }

    public ListFieldSectionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListFieldSectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_field_section_view, this, true);

        blankText = (TextView) this.findViewById(R.id.text_blank);
        sectionNameText = (TextView) this.findViewById(R.id.text_section_name);
    }

    public void setTitle(String title) {
        sectionNameText.setText(title);
        // Null and "" are treated alike. Any other string, even one made only of spaces, counts as
        // a title and shows the name.
        if (title == null || title.length() == 0) {
            sectionNameText.setVisibility(GONE);
            blankText.setVisibility(VISIBLE);
        } else {
            sectionNameText.setVisibility(VISIBLE);
            blankText.setVisibility(GONE);
        }
    }

}
