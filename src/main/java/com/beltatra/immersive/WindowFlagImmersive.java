/*
 * Hides the status bar by toggling the window's FLAG_FULLSCREEN. The visible field records the
 * last hide or show call and does not read the window state.
 */
package com.beltatra.immersive;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class WindowFlagImmersive extends ImmersiveMode {

    private boolean visible = true;

    protected WindowFlagImmersive(Activity activity, View view, int flags) {
        super(activity, view, flags);

    }

    @Override
    public void setup() {
        // The layout flags are set only when the FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES bit is clear.
        // They let the window lay out over the whole screen, including behind the system bars.
        if ((flags & FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES) == 0) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void hide() {
        // Runs for FLAG_FULLSCREEN and for FLAG_HIDE_NAVIGATION, whose value includes that bit;
        // with neither flag set, only visible changes.
        if ((flags & FLAG_FULLSCREEN) != 0) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        visible = false;
    }

    @Override
    public void show() {
        if ((flags & FLAG_FULLSCREEN) != 0) {
            // A value of 0 with FLAG_FULLSCREEN as the mask clears just that flag and leaves the
            // other window flags untouched.
            activity.getWindow().setFlags(0,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        visible = true;
    }
}
