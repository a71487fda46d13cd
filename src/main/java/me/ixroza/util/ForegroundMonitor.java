package me.ixroza.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells when the app as a whole goes to the background (no activity started any more) and comes
 * back. Keeps the activities it saw start through the lifecycle callbacks, so that one started
 * before the callbacks were registered is not counted when it stops; the callbacks run on the
 * main thread, so the listener is called there too.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ForegroundMonitor implements Application.ActivityLifecycleCallbacks {

    public interface TaskSwitchListener {
        void onTaskSwitchToForeground();

        void onTaskSwitchToBackground();
    }

    private static ForegroundMonitor instance;

    private final Set<Activity> started = new HashSet<Activity>();
    private TaskSwitchListener listener;

    private ForegroundMonitor() {
    }

    /**
     * May be called from any thread; registration is done on the main thread.
     */
    public static synchronized ForegroundMonitor init(final Application app) {
        if (instance == null) {
            instance = new ForegroundMonitor();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    app.registerActivityLifecycleCallbacks(instance);
                }
            });
        }
        return instance;
    }

    public void setOnTaskSwitchListener(TaskSwitchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started.add(activity) && started.size() == 1 && listener != null) {
            listener.onTaskSwitchToForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started.remove(activity) && started.isEmpty() && listener != null) {
            listener.onTaskSwitchToBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
