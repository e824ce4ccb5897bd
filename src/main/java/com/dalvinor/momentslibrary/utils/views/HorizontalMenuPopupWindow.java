/*
 * Shows a horizontal strip of label-and-icon buttons in a popup, with one cell per label, and
 * reports which cell was tapped. The constructor inflates the popup layout, sizes the window from
 * the label count and wires a horizontal RecyclerView to the inner adapter. The adapter inflates
 * each cell and binds its text and optional icon. Each holder keeps the position it was last bound
 * to, so its click handler, created once, reports the current index to the public listener if one
 * is set and then dismisses the popup. labels must be non-null, while icons may be null or shorter
 * than labels.
 */
package com.dalvinor.momentslibrary.utils.views;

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

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.utils.DensityUtils;
import com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration;

import java.util.List;

public final class HorizontalMenuPopupWindow extends PopupWindow {

    private Context context;
    /**
     * One cell per entry, read on every bind and click; its size at construction also fixes the
     * popup width.
     */
    List<String> labels;
    /**
     * Icon resource ids matched to labels by index; a null or shorter list leaves the remaining
     * cells with the icon hidden.
     */
    List<Integer> icons;
    private int itemBackgroundRes;
    private int textColor;
    private RecyclerView recyclerView;
    private LinearLayout rootLayout;
    /**
     * 子项点击事件监听
     */
    public HorizontalItemClickListener listener;

    public interface HorizontalItemClickListener {
        void onItemClick(int index);
    }

    private void setListener(HorizontalItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * 初始化
     *
     * @param labels    按钮标题列表
     * @param rootBackgroundRes 顶层背景
     * @param itemBackgroundRes 单项背景资源
     * @param icons     图标列表
     * @param textColor 字体颜色
     */
    public HorizontalMenuPopupWindow(Context context, int rootBackgroundRes, int itemBackgroundRes, List<String> labels, List<Integer> icons, int textColor, int cellSplitColor) {
        super(context);
        this.context = context;
        this.itemBackgroundRes = itemBackgroundRes;
        this.labels = labels;
        this.icons = icons;
        this.textColor = textColor;

        setFocusable(false);
        setTouchable(true);
        setOutsideTouchable(true);
        // Touchable but not focusable, with outside touches enabled; the empty BitmapDrawable
        // gives the window a background, which PopupWindow needs on older API levels for an
        // outside touch to dismiss it.
        setBackgroundDrawable(new BitmapDrawable());

        setContentView(LayoutInflater.from(context).inflate(R.layout.layout_moments_horizontal_menu_popup_view, null));
        rootLayout = (LinearLayout) getContentView().findViewById(R.id.layout_root);
        recyclerView = (RecyclerView) getContentView().findViewById(R.id.recycler_view);

        rootLayout.setBackgroundResource(rootBackgroundRes);
        // Width is one button width per label, e.g. three labels with a 60px dimension give 180px;
        // an empty labels list gives width 0.
        setWidth(context.getResources().getDimensionPixelSize(R.dimen.action_button_width) * labels.size());
        setHeight(context.getResources().getDimensionPixelSize(R.dimen.action_button_height));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(new IconTextAdapter());
        VerticalDividerItemDecoration.Builder lineDecoration = new VerticalDividerItemDecoration.Builder(context)
                .color(cellSplitColor);
        // 5dp in pixels, used as the top and bottom inset of each vertical divider so the lines
        // between cells stop short of the popup edges.
        int margin = DensityUtils.dp2px(context, 5);
        recyclerView.addItemDecoration(lineDecoration.margin(margin, margin).build());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Caches a cell's views; position is rewritten on each bind so the click handler, attached
     * once at creation, always refers to the item the cell currently shows.
     */
    final class IconTextHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private TextView textView;
        private ColorImageView iconView;
        int position;

        public IconTextHolder(View rowView) {
            super(rowView);
            this.itemView = rowView;
            textView = (TextView) rowView.findViewById(R.id.text_view);
            iconView = (ColorImageView) rowView.findViewById(R.id.icon_view);
        }
    }

    final class IconTextAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindHolder((IconTextHolder) viewHolder, i);
        }

        @Override
        public int getItemCount() {
            return labels.size();
        }

        private IconTextHolder createHolder(ViewGroup parent) {
            // Inflated against the parent without attaching, so the RecyclerView supplies layout
            // params; background and colours are the same for every cell, so they are set once
            // here rather than on each bind.
            final IconTextHolder holder = new IconTextHolder(LayoutInflater.from(context).inflate(R.layout.view_moments_icon_text_button, parent, false));
            holder.itemView.setBackgroundResource(itemBackgroundRes);
            holder.textView.setTextColor(textColor);
            // Icons are tinted with the text colour so the glyph matches its label.
            holder.iconView.setTinColor(textColor);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        HorizontalItemClickListener clickListener = listener;
                        int index = holder.position;
                        String label = labels.get(holder.position);
                        int icon = icons != null && holder.position < icons.size() ? icons.get(holder.position) : -1;
                        clickListener.onItemClick(index);
                    }
                    // Dismissal happens whether or not a listener is set.
                    HorizontalMenuPopupWindow.this.dismiss();
                }
            });
            return holder;
        }

        private void bindHolder(IconTextHolder holder, int position) {
            holder.position = position;
            holder.textView.setText(labels.get(position));
            // Shows the icon only when one exists at this index; otherwise GONE removes its space
            // so the label fills the cell.
            if (icons != null && position < icons.size()) {
                holder.iconView.setImageResource(icons.get(position));
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.GONE);
            }
        }
    }
}
