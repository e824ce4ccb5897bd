/*
 * Common base for hiding and showing the system bars around an activity's view. Subclasses
 * implement setup, hide, show and isVisible, and toggle chooses hide or show from isVisible. The
 * flags are a bit set that the subclasses read.
 */
package com.beltatra.immersive;

import android.app.Activity;
import android.view.View;

public abstract class ImmersiveMode {

    public static final int FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES = 1;
    public static final int FLAG_FULLSCREEN = 1 << 1;
    /**
     * Equals 6, so requesting hidden navigation also sets the FLAG_FULLSCREEN bit (2), and the
     * subclasses treat it as full screen too.
     */
    public static final int FLAG_HIDE_NAVIGATION = 1 << 2 | FLAG_FULLSCREEN;

    private static VisibilityCallback noOpCallback = new VisibilityCallback() {
        @Override
        public void onVisibilityChanged() {

        }
    };
    protected VisibilityCallback callback = noOpCallback;

    protected Activity activity;

    protected View view;

    protected int flags;

    public interface VisibilityCallback {
        public void onVisibilityChanged();
    }

    protected ImmersiveMode(Activity activity, View view, int flags) {
        this.activity = activity;
        this.view = view;
        this.flags = flags;
    }

    private static ImmersiveMode create(Activity activity, View view, int flags) {
        return new SystemUiImmersive(activity, view, flags);
    }

    public abstract void setup();

    private void toggle() {
        if (isVisible()) {
            hide();
        }
        else {
            show();
        }
    }

    public abstract boolean isVisible();

    public abstract void hide();

    public abstract void show();

    private void setCallback(VisibilityCallback callback) {
        // A null argument falls back to the no-op instance, so callback never becomes null through
        // this method.
        this.callback = callback == null ? noOpCallback : callback;
    }

}
