package com.beltatra.utils;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

/**
 * The app's activities: every created one, and the started (visible) ones in the order they were
 * last started. The application's lifecycle callbacks keep the lists.
 */
public final class ActivityStack {
    private static ActivityStack instance;

    public Context context;
    public final ArrayList<Activity> createdActivities = new ArrayList<Activity>();
    public final ArrayList<Activity> startedActivities = new ArrayList<Activity>();
    public int startedCount;

    public static synchronized ActivityStack getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityStack();
            instance.context = context;
        }
        return instance;
    }

    public void removeActivity(Activity activity) {
        createdActivities.remove(activity);
        startedActivities.remove(activity);
    }

    /**
     * The last started activity that is still started, or null when the app is in the background.
     */
    public Activity getTopActivity() {
        return startedActivities.isEmpty() ? null : startedActivities.get(startedActivities.size() - 1);
    }

    /**
     * Finishes every activity of the app.
     */
    public void clear() {
        for (Activity activity : new ArrayList<Activity>(createdActivities)) {
            activity.finish();
        }
        createdActivities.clear();
    }

    /**
     * Finishes every activity and ends the process.
     */
    public void exitApp() {
        clear();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
