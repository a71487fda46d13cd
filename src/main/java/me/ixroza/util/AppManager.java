package me.ixroza.util;

import android.app.Activity;

import java.util.Stack;

/**
 * The stack of live activities: each one adds itself when created and is taken off (and
 * finished if it still runs) when destroyed.
 */
public class AppManager {
    private static final AppManager instance = new AppManager();

    private final Stack<Activity> activities = new Stack<Activity>();

    private AppManager() {
    }

    public static AppManager getAppManager() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public synchronized void finishActivity(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
