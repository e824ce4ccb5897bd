/*
 * A drop-down list popup of text items that briefly highlights a touched row and then reports its
 * index. The constructor fixes black text and a light grey pressed background, inflates the layout
 * and sizes the height from the item count. The inner adapter builds each row in code as a centred
 * TextView above a one-pixel divider and hides the divider on the last row. Rows are recycled, so
 * each holder keeps its bound position and the touch listener reads it on touch-down. The listener
 * fires 100 ms after touch-down rather than on release, and nothing here dismisses the popup.
 */
package com.dalvinor.momentslibrary.utils.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.utils.DensityUtils;

import java.util.List;

public final class TopMenuPopupWindow extends PopupWindow {

    private Context context;
    private List<String> items;
    private int textColor, pressedTextColor, pressedBackgroundColor;
    private ListView listView;
    /**
     * 子项点击事件监听
     */
    public ItemClickListener listener;

    public interface ItemClickListener {
        void onItemClick(int item);
    }

    private void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public TopMenuPopupWindow(Context context, List<String> items, int pressedTextColor) {
        super(context);
        this.context = context;
        this.items = items;
        // Text is black; the pressed text colour comes from the caller and the pressed background
        // is a fixed light grey.
        this.textColor = 0xff000000;
        this.pressedTextColor = pressedTextColor;
        pressedBackgroundColor = 0xfff5f5f5;

        setFocusable(false);
        setTouchable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());

        setContentView(LayoutInflater.from(context).inflate(R.layout.pop_menu_moments_top_light, null));
        // 42dp per row plus 14dp extra, converted to pixels; for example, three items give 140dp.
        setHeight(DensityUtils.dp2px(context, items.size() * 42 + 14));
        listView = (ListView) getContentView().findViewById(R.id.listView);
        listView.setAdapter(new MenuAdapter());
    }

    /**
     * Recomputes the height and installs a new adapter so the window matches the current size of
     * items.
     */
    private void updateList() {
        setHeight(DensityUtils.dp2px(context, items.size() * 42 + 14));
        listView = (ListView) getContentView().findViewById(R.id.listView);
        listView.setAdapter(new MenuAdapter());
    }

    /**
     * Per-row view cache stored as the row's tag; position is rewritten on each getView call.
     */
    public final class MenuItemHolder {
        TextView textView;
        ImageView dividerView;
        int position;
    }

    public final class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return TopMenuPopupWindow.this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return TopMenuPopupWindow.this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are built only when no recycled view is offered, so the holder and touch
            // listener are attached once and reused.
            if (convertView == null) {
                LinearLayout layout = new LinearLayout(context);
                convertView = layout;
                layout.setOrientation(LinearLayout.VERTICAL);
                final MenuItemHolder holder = new MenuItemHolder();
                convertView.setTag(holder);

                final TextView textView = new TextView(context);
                holder.textView = textView;
                layout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                ImageView dividerView = new ImageView(context);
                holder.dividerView = dividerView;
                dividerView.setBackgroundColor(context.getResources().getColor(R.color.pop_menu_split_color));
                // Divider is 1px tall and inset 5dp on each side.
                LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                lllp.setMargins(DensityUtils.dp2px(context, 5), 0, DensityUtils.dp2px(context, 5), 0);
                layout.addView(dividerView, lllp);

                textView.setTextColor(TopMenuPopupWindow.this.textColor);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setGravity(Gravity.CENTER);
                int padding = DensityUtils.dp2px(context, 10);
                textView.setPadding(0, padding, 0, padding);
                textView.setSingleLine(true);

                textView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // The index is captured at touch-down, so the delayed callback reports
                            // this row even if the view is rebound during the 100 ms highlight.
                            final int selected = holder.position;
                            textView.setTextColor(TopMenuPopupWindow.this.pressedTextColor);
                            textView.setBackgroundColor(TopMenuPopupWindow.this.pressedBackgroundColor);
                            textView.invalidate();
                            // The Handler binds to the thread delivering the touch, so the colour
                            // reset and the callback run there.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    textView.setTextColor(TopMenuPopupWindow.this.textColor);
                                    textView.setBackgroundColor(0x00000000);
                                    textView.invalidate();
                                    if (TopMenuPopupWindow.this.listener != null) {
                                        TopMenuPopupWindow.this.listener.onItemClick(selected);
                                    }
                                }
                            }, 100);
                        }
                        if (event.getAction() != MotionEvent.ACTION_UP) {
                            event.getAction();
                        }
                        // Returning false leaves the touch to the TextView and the ListView; the
                        // item callback does not wait for release.
                        return false;
                    }
                });
            }
            // Every view reaching here carries a MenuItemHolder tag, whether it was just built or
            // recycled.
            MenuItemHolder holder = (MenuItemHolder) convertView.getTag();
            holder.textView.setText(TopMenuPopupWindow.this.items.get(position));
            holder.position = position;
            // INVISIBLE keeps the 1px divider space on the last row, so all rows have the same
            // height that the popup height formula assumes.
            holder.dividerView.setVisibility(position == getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
            return convertView;
        }
    }
}
