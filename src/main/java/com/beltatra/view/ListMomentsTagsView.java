/*
 * Shows a list of tags as wrapped, clickable chips inside a flow layout inflated from a layout
 * resource. setTags removes the chips it added on the previous call, builds one styled TextView
 * per tag, adds it to the flow layout and records it in tagViews so the next call can remove it.
 * Tapping a chip passes the view's context and that chip's tag to AppListFragment.openMoments.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beltatra.fragment.AppListFragment;
import com.beltatra.utils.DisplayUtils;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import kxh.vstyle.cn.R;

public class ListMomentsTagsView extends FrameLayout {

    List<Tag> tags;
    private FlowLayout flowLayout;
    /**
     * Holds only the chips this view added, so they can be removed without touching any other
     * children of the flow layout.
     */
    private List<TextView> tagViews = new ArrayList<>();

    public ListMomentsTagsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.list_moments_tags_item, this, true);
        flowLayout = (FlowLayout) findViewById(R.id.layout_flow);
    }

    public ListMomentsTagsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListMomentsTagsView(Context context) {
        this(context, null);
    }


    private void clearTagViews() {
        for (TextView tv : tagViews) {
            flowLayout.removeView(tv);
        }
    }

    public void setTags(List<Tag> tags) {

        // Only the previous call's chips are removed; clearing tagViews right after keeps the list
        // in step with what the flow layout holds.
        for (TextView tv : tagViews) {
            flowLayout.removeView(tv);
        }
        tagViews.clear();
        this.tags = tags;
        Context context = getContext().getApplicationContext();
        // The list is iterated directly, so a null list throws here, while an empty list leaves
        // the row with no chips.
        for (final Tag tag : this.tags) {
            TextView tv = new TextView(getContext());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

            FlowLayout.LayoutParams p = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            p.gravity= Gravity.CENTER;
            // 4 dp converted to pixels is the base unit: the top margin and vertical padding use
            // one unit, while the right margin and horizontal padding use two (8 dp).
            int margin = DisplayUtils.dip2px(getContext(), 4.0F);
            p.setMargins(0, margin, margin*2, 0);
            tv.setPadding(margin*2, margin, margin*2, margin);
            // Caps each chip at 180 dp wide so a long tag name cannot take a whole row.
            tv.setMaxWidth(DisplayUtils.dip2px(getContext(), 180.0F));

            tv.setGravity(Gravity.LEFT);
            tv.setText((tag.name));
            tv.setTextColor(getResources().getColor(R.color.moment_category_text_normal_color));
            tv.setBackgroundResource(R.drawable.round_border_button_gray);
            flowLayout.addView(tv, p);
            tagViews.add(tv);

            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // tag is final, so each listener captures the tag from its own loop iteration.
                    AppListFragment.openMoments(getContext(), tag);
                }
            });
        }
    }

}
