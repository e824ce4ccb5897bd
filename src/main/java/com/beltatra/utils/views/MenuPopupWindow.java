/*
 * A popup holding a vertical ListView of text items whose rows are built in code. The first
 * constructor takes custom colors and chooses a top, rounded-top or bottom layout; the second uses
 * a dropdown layout with white text. Both share setupList, which sets the height from the item
 * count and attaches ItemAdapter. Pressing a row paints it in the pressed colors, then a Handler
 * restores the normal look after 100ms and reports the row index to the listener.
 */
package com.beltatra.utils.views;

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

import com.beltatra.utils.DisplayUtils;

import java.util.List;

import kxh.vstyle.cn.R;

public final class MenuPopupWindow extends PopupWindow {

    public MenuPopupWindow(Context context, boolean isTop, boolean withRoundBackground, List<String> items, int itemTextColor, int itemTextColorHighlight, int itemBackgroundColorHighlight) {
        super(context);
        this.context = context;
        this.items = items;
        this.textColor = itemTextColor;
        this.pressedTextColor = itemTextColorHighlight;
        this.pressedBackgroundColor = itemBackgroundColorHighlight;

        setFocusable(false);
        setTouchable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new BitmapDrawable());
        // The rounded layout is used only when isTop is also true. With isTop false the bottom
        // layout is chosen whatever withRoundBackground is.
        if(withRoundBackground && isTop)
            this.setContentView(LayoutInflater.from(context).inflate(R.layout.pop_menu_top_light, null));
        else
            this.setContentView(LayoutInflater.from(context).inflate(isTop?R.layout.pop_menu_top:R.layout.pop_menu_bottom, null));
        setupList();
    }

    public MenuPopupWindow(Context context, List<String> items) {
        super(context);
        this.context = context;
        this.items = items;
        // These are ARGB values: opaque white text in both states and a mostly transparent white
        // pressed background.
        this.textColor = 0xFFFFFFFF;
        this.pressedTextColor = 0xFFFFFFFF;
        this.pressedBackgroundColor = 0x22FFFFFF;

        setFocusable(false);
        setTouchable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setContentView(LayoutInflater.from(context).inflate(R.layout.pop_menu_dropdown, null));
        setupList();
    }

    private Context context;
    private List<String> items;
    private int pressedBackgroundColor;
    private int pressedTextColor;
    private int textColor;
    /**
     * Public and otherwise unused here, so callers can attach their own data to the popup.
     */
    public Object tag;
    /**
     * Receives the index into items of the row that was pressed, 100ms after the press.
     */
    public OnItemSelectedListener listener;

    private ListView listView;

    private Object getTag() {
        return tag;
    }

    private void setTag(Object tag) {
        this.tag = tag;
    }

    private OnItemSelectedListener getListener() {
        return listener;
    }

    private void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private void setupList() {
        // The height is 14dp plus 42dp per item, matching the fixed row height in getView. For
        // example, 3 items give 14 + 126 = 140dp, converted to pixels. The context and items must
        // already be set, which both constructors do before calling this.
        this.setHeight(DisplayUtils.dip2px(context,14+items.size()*42));
        listView = (ListView) getContentView().findViewById(R.id.listView);
        listView.setAdapter(new ItemAdapter());
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public final class ItemAdapter extends BaseAdapter {

        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public final long getItemId(int i) {
            // Rows have no ids of their own, so the position serves as the id.
            return i;
        }

        @Override
        public final View getView(final int position, View view, ViewGroup viewGroup) {
            // A row is built only when the ListView offers no recycled view. The holder is stored
            // in the view's tag so later binds can reach the title and divider without searching.
            if (view == null) {
                LinearLayout layout = new LinearLayout(context);
                view = layout;
                layout.setOrientation(LinearLayout.VERTICAL);
                final ItemHolder holder = new ItemHolder();
                view.setTag(holder);
                {
                    final TextView title = new TextView(context);
                    holder.title = title;
                    title.setTextColor(textColor);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    title.setGravity(Gravity.CENTER);
                    int pd = DisplayUtils.dip2px(context,10);
                    title.setPadding(0, pd, 0, pd);
                    title.setSingleLine(true);
                    // 42dp a row, as setupList sizes the popup
                    layout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(context,42)));

                    title.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public final boolean onTouch(View view, MotionEvent motionEvent) {
                            if(motionEvent.getAction()==MotionEvent.ACTION_DOWN) {
                                // The position is captured at press time. If the row is rebound
                                // during the 100ms delay, the listener still gets the row that was
                                // pressed.
                                final int selected = holder.position;
                                title.setTextColor(pressedTextColor);
                                title.setBackgroundColor(pressedBackgroundColor);
                                title.invalidate();
                                // A Handler created with no looper argument posts to the thread
                                // that built it, here the thread delivering the touch, so the
                                // delayed runnable can update the view.
                                android.os.Handler handler = new android.os.Handler();
                                // restore the normal look shortly after the press, then report the selection
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        title.setTextColor(textColor);
                                        title.setBackgroundColor(0);
                                        title.invalidate();
                                        if(listener!=null)
                                            listener.onItemSelected(selected);
                                    }
                                },100);
                            }
                            if(motionEvent.getAction()==MotionEvent.ACTION_UP) {

                            }
                            // Returning false leaves the touch unconsumed, so other touch handling
                            // still sees it.
                            return false;
                        }
                    });
                }
                {
                    // A 1px-high strip in the split color, inset 5dp on each side, sits below the
                    // title as a separator.
                    ImageView icon = new ImageView(context);
                    holder.icon = icon;
                    icon.setBackgroundColor(context.getResources().getColor(R.color.pop_menu_split_color));

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    layoutParams.setMargins(DisplayUtils.dip2px(context,5), 0, DisplayUtils.dip2px(context,5), 0);
                    layout.addView(icon, layoutParams);
                }
            }
            ItemHolder holder = (ItemHolder) view.getTag();
            holder.title.setText(items.get(position));
            // The position is reassigned on every bind because a recycled row may now show a
            // different item.
            holder.position = position;
            // The separator is hidden on every bind, so no row shows it.
            holder.icon.setVisibility(View.GONE);
            return view;
        }
    }

    public final class ItemHolder {
        TextView title;
        ImageView icon;
        int position;
    }
}
