package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.beltatra.model.Contact;
import com.beltatra.model.Team;
import com.beltatra.net.OnlineUserCache;
import com.beltatra.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import kxh.vstyle.cn.R;

/**
 * Bar at the bottom of the picker screens: an avatar for each chosen user or team (a tap takes
 * it out) and a confirm button with the count. The selection and the limits are static, so the
 * picker, its list and search screens and the screen that started them share one selection.
 */
public class UserPickerToolbar extends LinearLayout {

    public interface ToolbarListener {
        /** An entry was taken out by a tap on its avatar. */
        void onSelectionChanged();

        /** The last entry was taken out. */
        void onSelectionCleared();

        void onConfirm();
    }

    /** Users are held as Long ids, teams as Team objects. */
    private static final List<Object> objects = new ArrayList<Object>();
    private static int minLimit;
    private static int maxLimit;
    private static List<Long> unSelectAbleUsers;

    private LinearLayout objectsLayout;
    private Button confirmButton;
    private ToolbarListener listener;

    public UserPickerToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_user_picker_toolbar, this, true);
        objectsLayout = (LinearLayout) findViewById(R.id.layout_objects);
        confirmButton = (Button) findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onConfirm();
            }
        });
        refresh();
    }

    public UserPickerToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserPickerToolbar(Context context) {
        this(context, null);
    }

    public static List<Object> getObjects() {
        return objects;
    }

    /** A Contact is looked up and held by its id; teams match by id. */
    private static int indexOf(Object object) {
        Object key = object instanceof Contact ? Long.valueOf(((Contact) object).userId) : object;
        for (int i = 0; i < objects.size(); i++) {
            Object o = objects.get(i);
            if (o.equals(key) || (o instanceof Team && key instanceof Team
                    && ((Team) o).getId() == ((Team) key).getId()))
                return i;
        }
        return -1;
    }

    public static void addObject(Object object) {
        if (indexOf(object) < 0)
            objects.add(object instanceof Contact ? Long.valueOf(((Contact) object).userId) : object);
    }

    public static void removeObject(Object object) {
        int i = indexOf(object);
        if (i >= 0)
            objects.remove(i);
    }

    public static boolean containsObject(Object object) {
        return indexOf(object) >= 0;
    }

    public static void clearObjects() {
        objects.clear();
    }

    public void setMinLimit(int limit) {
        minLimit = limit;
    }

    /** 0 or less means no limit. */
    public void setMaxLimit(int limit) {
        maxLimit = limit;
    }

    public int getMaxLimit() {
        return maxLimit;
    }

    public void setUnSelectAbleUsers(List<Long> users) {
        unSelectAbleUsers = users;
    }

    public List<Long> getUnSelectAbleUsers() {
        return unSelectAbleUsers;
    }

    public void setOnUserListChange(ToolbarListener listener) {
        this.listener = listener;
    }

    /** Rebuilds the avatars from the selection; confirm needs at least one and minLimit. */
    public void refresh() {
        objectsLayout.removeAllViews();
        int size = DisplayUtils.dip2px(getContext(), 36);
        for (final Object object : objects) {
            CircleImageView image = new CircleImageView(getContext());
            LayoutParams lp = new LayoutParams(size, size);
            lp.rightMargin = DisplayUtils.dip2px(getContext(), 5);
            objectsLayout.addView(image, lp);
            if (object instanceof Team)
                image.setTeamImage((Team) object);
            else
                image.setUserImage(OnlineUserCache.loadUser((Long) object, true, true));
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeObject(object);
                    refresh();
                    if (listener != null) {
                        if (objects.isEmpty())
                            listener.onSelectionCleared();
                        else
                            listener.onSelectionChanged();
                    }
                }
            });
        }
        confirmButton.setText(getContext().getString(R.string.user_picker_confirm, objects.size()));
        confirmButton.setEnabled(objects.size() > 0 && objects.size() >= minLimit);
    }
}
