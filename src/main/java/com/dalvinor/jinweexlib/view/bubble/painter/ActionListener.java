/*
 * Callback with a single no-argument method, run when an action fires.
 */
package com.dalvinor.jinweexlib.view.bubble.painter;

public interface ActionListener{
    void onAction();
}
