package me.ixroza.util;

import android.app.Activity;

/**
 * The app's activities: each one is noted when created and finished (if it still runs) when
 * destroyed.
 */
public class AppManager {
    private static final AppManager instance = new AppManager();

    private AppManager() {
    }

    public static AppManager getAppManager() {
        return instance;
    }

    /** Nothing reads a list of activities, so none is kept. */
    public synchronized void addActivity(Activity activity) {
    }

    public synchronized void finishActivity(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
