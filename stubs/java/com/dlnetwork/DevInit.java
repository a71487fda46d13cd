// Stand-in for the Dianjoy offer-wall SDK (com.dlnetwork.DevInit). The offer server can't be
// reached: the lists come back empty and a download fails; every callback is posted to the main
// thread, as the SDK does.
package com.dlnetwork;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class DevInit {

    private static String appId;
    private static String channel;
    private static String userId;

    public static void initGoogleContext(Activity activity, String appId, String channel) {
        DevInit.appId = appId;
        DevInit.channel = channel;
    }

    public static void setCurrentUserID(Context context, String userId) {
        DevInit.userId = userId;
    }

    public static void getList(Context context, int page, int size, final GetAdListListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.getAdListSucceeded(new ArrayList<Object>());
            }
        });
    }

    public static void getTaskAdList(Context context, final GetAdTaskListListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.getAdListSucceeded(new ArrayList<Object>());
            }
        });
    }

    public static void download(Context context, String adName, AdType type, final OnAddPointsListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.addPointsFailed("download unavailable");
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
