package com.beltatra.util;

/**
 * Receives keyboard height changes from KeyboardHeightProvider, together with the activity's
 * orientation at that moment.
 */
public interface KeyboardHeightListener {

    /**
     * Called when the keyboard height has changed, 0 means keyboard is closed,
     * >= 1 means keyboard is opened.
     *
     * @param height the height of the keyboard in pixels
     * @param orientation the orientation either: Configuration.ORIENTATION_PORTRAIT or
     *  Configuration.ORIENTATION_LANDSCAPE
     */
    void onKeyboardHeightChanged(int height, int orientation);
}
