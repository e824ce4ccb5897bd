/*
 * Six ways to place an icon and a title, each tagged with an integer code held in a private field.
 */
package com.dalvinor.jinweexlib.view.bubble.layout;

public enum IconTitleLayout{
    ICON_TOP_TITLE_BOTTOM(0),
    ICON_BOTTOM_TITLE_TOP(3),
    ICON_LEFT_TITLE_RIGHT(1),
    ICON_RIGHT_TITLE_LEFT(4),
    ICON_ONLY(2),
    TITLE_ONLY(5);

    IconTitleLayout(int v) {
        value = v;
    }
    private int value = 0;

}
