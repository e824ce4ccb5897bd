/*
 * Callbacks that report whether a list item handles a tap or a long press.
 */
package com.dalvinor.momentslibrary.moments.views;

public interface ListItemEvent {

    boolean onItemLongClick();

    boolean onItemClick();
}
