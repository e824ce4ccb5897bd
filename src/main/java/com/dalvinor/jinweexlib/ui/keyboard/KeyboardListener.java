package com.dalvinor.jinweexlib.ui.keyboard;

/**
 * The listener that listen the changes of soft input panel, it will be trigger after visible area changes
 */
public interface KeyboardListener {
    /**
     * height is 0 when the keyboard is hidden. orientation is a Configuration.ORIENTATION_* value.
     */
    void onKeyboardHeightChanged(int height, int orientation);
}
