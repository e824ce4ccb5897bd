/*
 * Stand-in for Crosswalk's XWalkActivityDelegate, which waits for the Crosswalk runtime to be
 * ready. The stand-in XWalkView uses the system WebView, which is always ready: the first
 * onResume runs the complete command.
 */
package org.xwalk.core;

import android.app.Activity;

public class XWalkActivityDelegate {

    private Runnable completeCommand;

    public XWalkActivityDelegate(Activity activity, Runnable cancelCommand, Runnable completeCommand) {
        this.completeCommand = completeCommand;
    }

    public void onResume() {
        if (completeCommand != null) {
            Runnable command = completeCommand;
            completeCommand = null;
            command.run();
        }
    }
}
