// Stand-in for the Dianjoy offer-wall SDK (com.dlnetwork.DevInit). The offer server can't be
// reached: the lists hold only what a test puts in `offers` and `taskOffers` (empty: "no ad"), a
// download fetches nothing and waits until a test reports the user's reward with `award`, and an
// unknown offer fails. Every callback is posted to the main thread, as the SDK does.
package com.dlnetwork;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevInit {

    /** The offers of the app list (`getList`) and of the check-in list (`getTaskAdList`). */
    public static final List<HashMap<String, Object>> offers = new ArrayList<HashMap<String, Object>>();
    public static final List<HashMap<String, Object>> taskOffers = new ArrayList<HashMap<String, Object>>();

    private static final Map<String, Started> started = new HashMap<String, Started>();

    /** The offer server is not reached, so the app's id, channel and user go nowhere. */
    public static void initGoogleContext(Activity activity, String appId, String channel) {
    }

    public static void setCurrentUserID(Context context, String userId) {
    }

    public static void getList(Context context, int page, int size, final GetAdListListener listener) {
        final List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(
                offers.subList(Math.min((page - 1) * size, offers.size()), Math.min(page * size, offers.size())));
        post(new Runnable() {
            @Override
            public void run() {
                listener.getAdListSucceeded(list);
            }
        });
    }

    public static void getTaskAdList(Context context, final GetAdTaskListListener listener) {
        final List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(taskOffers);
        post(new Runnable() {
            @Override
            public void run() {
                listener.getAdListSucceeded(list);
            }
        });
    }

    /** An offer of the app list is named by its name, one of the check-in list by its task id. */
    public static void download(Context context, String adName, AdType type, final OnAddPointsListener listener) {
        HashMap<String, Object> offer = find(type == AdType.ADLIST ? offers : taskOffers, type == AdType.ADLIST ? "name" : "task_id", adName);
        if (offer == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.addPointsFailed("no such offer");
                }
            });
        } else {
            started.put(adName, new Started(offer, listener));
        }
    }

    /** The SDK's server rewards the user for a started offer: its listener hears of the points. */
    public static void award(String adName, final int points) {
        final Started start = started.remove(adName);
        if (start == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                start.listener.addPointsSucceeded(String.valueOf(start.offer.get("name")),
                        String.valueOf(start.offer.get("pack_name")), points);
            }
        });
    }

    private static HashMap<String, Object> find(List<HashMap<String, Object>> list, String key, String value) {
        for (HashMap<String, Object> offer : list) {
            if (String.valueOf(offer.get(key)).equals(value)) {
                return offer;
            }
        }
        return null;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** An offer whose download was asked for, with the listener that waits for its reward. */
    private static final class Started {
        final HashMap<String, Object> offer;
        final OnAddPointsListener listener;

        Started(HashMap<String, Object> offer, OnAddPointsListener listener) {
            this.offer = offer;
            this.listener = listener;
        }
    }
}
