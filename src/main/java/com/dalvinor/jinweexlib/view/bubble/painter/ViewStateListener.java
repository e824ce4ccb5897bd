/*
 * Callback that receives four lifecycle events: start, stop, pause and resume.
 */
package com.dalvinor.jinweexlib.view.bubble.painter;

public interface ViewStateListener {
    void onStart();

    void onStop();

    void onPause();

    void onResume();
}
