/*
 * Hides and shows the status and navigation bars through a view's system UI visibility flags, and
 * tracks their visibility from the system's change notifications. setup must be called first,
 * because systemUiVisible changes only inside the listener it registers.
 */
package com.beltatra.immersive;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class SystemUiImmersive extends WindowFlagImmersive {

    private boolean systemUiVisible = true;

    private View.OnSystemUiVisibilityChangeListener visibilityListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // If any fullscreenMask bit is in the reported state, the bars are hidden. Otherwise
            // the bars have come back, so the layout-only flags are reapplied to keep content laid
            // out as in full screen.
            if ((fullscreenMask & visibility) != 0) {
                systemUiVisible = false;
            }
            else {
                view.setSystemUiVisibility(hiddenFlags);
                systemUiVisible = true;
            }
        }
    };

    private int hiddenFlags = 0;
    private int visibleFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    private int fullscreenMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;

    /**
     * Example: flags FLAG_HIDE_NAVIGATION (6) passes both checks. hide then sets low profile,
     * fullscreen, hidden navigation and both layout flags, while show keeps only the two layout
     * flags. Field initializers run before this body, so the |= steps build on their starting
     * values.
     */
    protected SystemUiImmersive(Activity activity, View view, int flags) {
        super(activity, view, flags);
        if ((flags & FLAG_FULLSCREEN) != 0) {
            hiddenFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            visibleFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if ((flags & FLAG_HIDE_NAVIGATION) != 0) {
            hiddenFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            visibleFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            fullscreenMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
    }

    /**
     * Overrides without calling the window-flag version, so the window layout flags are not set
     * for this subclass.
     */
    @Override
    public final void setup() {
        view.setOnSystemUiVisibilityChangeListener(visibilityListener);
    }

    @Override
    public final void hide() {
        view.setSystemUiVisibility(visibleFlags);
    }

    @Override
    public final void show() {
        view.setSystemUiVisibility(hiddenFlags);
    }

    @Override
    public final boolean isVisible() {
        return systemUiVisible;
    }
}
