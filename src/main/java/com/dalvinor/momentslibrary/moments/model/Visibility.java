/*
 * Maps a moment's visibility between the integer codes 0 to 4 and enum constants, and turns each
 * constant into a localized label through Android string resources.
 */
package com.dalvinor.momentslibrary.moments.model;

import android.content.Context;

import com.dalvinor.momentslibrary.R;

/**
 * Moment可视范围
 * .0：所有人可见
 * .1：只有被@的人可见
 * .2：只有组织里面的人可见
 * .3：只有公司里面的人可见
 * .4：只有自己可见
 */
public enum Visibility {
    PUBLIC(0), USERS(1), STRUCTURE(2), COMPANY(3), PRIVACY(4);
    private int value = 0;
    private Visibility(int _value) {
        value = _value;
    }
    /**
     * Overloads the generated valueOf(String); any code outside 0 to 4, such as -1 or 7, falls
     * back to PUBLIC instead of throwing.
     */
    public static Visibility valueOf(int _value) {
        switch (_value) {
            case 0:
                return PUBLIC;
            case 1:
                return USERS;
            case 2:
                return STRUCTURE;
            case 3:
                return COMPANY;
            case 4:
                return PRIVACY;
            default:
                return PUBLIC;
        }
    }
    /**
     * The inverse of valueOf(int): for every constant c, valueOf(c.value()) returns c.
     */
    public final int value(){
        return this.value;
    }

    /**
     * Each constant reads its own string resource through the given Context, so the label follows
     * the app's current locale.
     */
    public final String getFormattedString(Context context) {
        String valueStr = "";
        switch (this) {
            case PUBLIC:
                valueStr = context.getString(R.string.string_visibility_public);
                break;
            case USERS:
                valueStr = context.getString(R.string.string_visibility_users);
                break;
            case STRUCTURE:
                valueStr = context.getString(R.string.string_visibility_structure);
                break;
            case COMPANY:
                valueStr = context.getString(R.string.string_visibility_company);
                break;
            case PRIVACY:
                valueStr = context.getString(R.string.string_visibility_privacy);
                break;
        }

        return valueStr;
    }
}
