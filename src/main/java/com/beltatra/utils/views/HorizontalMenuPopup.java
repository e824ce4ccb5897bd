/*
 * A popup that lays out one button per label in a horizontal RecyclerView, each with a text and an
 * optional tinted icon. The constructor inflates the popup layout, sizes the window from the label
 * count, and attaches the adapter, divider decoration and item animator. Colors and backgrounds
 * are applied once, when each item view is created. Binding fills in the label, the icon and the
 * row position. Tapping any item dismisses the popup.
 */
package com.beltatra.utils.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beltatra.utils.DisplayUtils;
import com.dalvinor.momentslibrary.utils.views.ColorImageView;
import com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration;

import java.util.List;

import kxh.vstyle.cn.R;

public final  class HorizontalMenuPopup extends PopupWindow {

    private LinearLayout rootLayout;
    private RecyclerView recyclerView;
    private int itemBackground;
    private Context context;
    private int textColor;
    /**
     * Labels decide the item count and the popup width. Icons are optional: the list may be null
     * or shorter than labels, and rows past its end show no icon.
     */
    List<String> labels;
    List<Integer> icons;
    OnActionListener listener;

    private OnActionListener getListener() {
        return listener;
    }

    private void setListener(OnActionListener actionListener) {
        this.listener = actionListener;
    }

    public interface OnActionListener {
        void onAction();
    }

    public HorizontalMenuPopup(Context context, int layoutBackground, int itemBackground, List<String> labels, List<Integer> icons, int textColor, int dividerColor) {
        super(context);
        this.context = context;
        this.itemBackground = itemBackground;
        this.labels = labels;
        this.icons = icons;
        this.textColor = textColor;

        // The popup does not take focus but accepts touches, and touches outside it are delivered
        // to it. A background drawable is set alongside these settings.
        setFocusable(false);
        setTouchable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setContentView(LayoutInflater.from(context).inflate(R.layout.layout_horizontal_menu_popup_view, null));
        rootLayout = (LinearLayout)getContentView().findViewById(R.id.layout_root);
        recyclerView = (RecyclerView)getContentView().findViewById(R.id.recycler_view);

        rootLayout.setBackgroundResource(layoutBackground);

        // The width is one button width per label. For example, a dimension of 60px with 3 labels
        // gives 180px. An empty label list gives a width of 0.
        int w = context.getResources().getDimensionPixelSize(R.dimen.action_button_width);
        int labelCount = labels.size();
        this.setWidth(w*labelCount);
        int height = context.getResources().getDimensionPixelSize(R.dimen.action_button_height);
        this.setHeight(height);


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        TextIconAdapter textIconAdapter = new TextIconAdapter();
        recyclerView.setAdapter(textIconAdapter);

        // Vertical dividers in dividerColor go between the buttons, inset by 5dp at each end.
        VerticalDividerItemDecoration.Builder dividerItemDecoration = new VerticalDividerItemDecoration.Builder(context).color(dividerColor);
        int padding = DisplayUtils.dip2px(context,5);
        recyclerView.addItemDecoration(dividerItemDecoration.margin(padding,padding).build());

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        // The adapter already reads the label list directly, so this call only forces a full
        // refresh of the freshly attached adapter.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Holds the views of one button. The position field is refreshed on every bind so the click
     * handler can look up the current row.
     */
    final class TextIconHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private TextView textView;
        private ColorImageView iconView;
        int position;

        public TextIconHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.textView = (TextView)itemView.findViewById(R.id.text_view);
            this.iconView = (ColorImageView) itemView.findViewById(R.id.icon_view);
        }
    }

    final class TextIconAdapter extends RecyclerView.Adapter {

        /**
         * Item background, text color and icon tint are the same for every row, so they are set
         * once here rather than on each bind. The click listener reads holder.position when it
         * fires, not when it is created, because a recycled holder gets new positions.
         */
        private TextIconHolder createViewHolderFor(ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.view_text_icon_button, parent, false);
            final TextIconHolder holder = new TextIconHolder(view);
            holder.rootView.setBackgroundResource(itemBackground);
            holder.textView.setTextColor(textColor);
            holder.iconView.setTinColor(textColor);
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener!=null) {
                        int pos = holder.position;
                        String label = labels.get(pos);
                        int icon = (icons != null && pos < icons.size()) ? icons.get(pos) : -1;
                    }
                    // Dismissal happens on every tap, whether or not a listener is set.
                    dismiss();
                }
            });
            return holder;
        }

        private void bindHolder(TextIconHolder holder, int position) {
            holder.position = position;
            holder.textView.setText(labels.get(position));
            // The icon is shown only when an entry exists for this index. Otherwise it is set to
            // GONE so the text takes the freed space.
            if(icons!=null && position<icons.size()) {
                holder.iconView.setImageResource(icons.get(position));
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createViewHolderFor(parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((TextIconHolder)holder, position);
        }

        @Override
        public int getItemCount() {
            return labels.size();
        }
    }
}
