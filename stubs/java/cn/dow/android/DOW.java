// Stand-in for the Domob offer-wall SDK (cn.dow.android.DOW). The offer server can't be reached:
// init succeeds, the lists hold only what a test puts in `offers` and `reopenOffers` (empty: "no
// ad") as one last page, without their screenshots; an ad's detail is the whole offer (unknown: an
// error); a download fetches nothing, and a test reports the user's finished mission with
// `completeMission`. Callbacks are posted to the main thread, as the SDK does.
package cn.dow.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.dow.android.listener.DLoadListener;
import cn.dow.android.listener.DataListener;
import cn.dow.android.listener.DownloadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DOW {

    /** The offers of the normal list and of the reopen (check-in) list. */
    public static final List<HashMap<String, Object>> offers = new ArrayList<HashMap<String, Object>>();
    public static final List<HashMap<String, Object>> reopenOffers = new ArrayList<HashMap<String, Object>>();

    private static DOW instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DataListener> missionListeners = new ArrayList<DataListener>();
    private final List<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();
    private final List<String> downloading = new ArrayList<String>();
    private String userId;

    private DOW() {
    }

    public static synchronized DOW getInstance(Context context) {
        if (instance == null) {
            instance = new DOW();
        }
        return instance;
    }

    public void init(final DLoadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                listener.onSuccess();
            }
        });
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void addMissionListener(Context context, DataListener listener) {
        missionListeners.add(listener);
    }

    public void onAOWLaunch() {
    }

    public void getNormalAdList(Context context, int page, DataListener listener) {
        postList(offers, listener);
    }

    public void getReopenAdList(Context context, int page, DataListener listener) {
        postList(reopenOffers, listener);
    }

    public void getAdDetail(Context context, int adId, final DataListener listener) {
        final Map<String, Object> offer = find(adId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (offer == null) {
                    listener.onError("ad detail unavailable");
                } else {
                    listener.onResponse(offer);
                }
            }
        });
    }

    public void download(Context context, int adId, String packageName) {
        if (find(adId) != null) {
            downloading.add(packageName);
        }
    }

    /** The SDK's server rewards the mission of a downloaded offer: the mission listeners hear of it. */
    public void completeMission(final String packageName) {
        if (!downloading.remove(packageName)) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DataListener listener : missionListeners) {
                    listener.onResponse(packageName);
                }
            }
        });
    }

    public void registerDownLoadListener(DownloadListener listener) {
        downloadListeners.add(listener);
    }

    public void unRegisterDownloadListener(DownloadListener listener) {
        downloadListeners.remove(listener);
    }

    private static Map<String, Object> find(int adId) {
        for (List<HashMap<String, Object>> list : java.util.Arrays.asList(offers, reopenOffers)) {
            for (HashMap<String, Object> offer : list) {
                if (String.valueOf(adId).equals(String.valueOf(offer.get("id")))) {
                    return offer;
                }
            }
        }
        return null;
    }

    private void postList(List<HashMap<String, Object>> list, final DataListener listener) {
        final List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
        for (HashMap<String, Object> offer : list) {
            HashMap<String, Object> entry = new HashMap<String, Object>(offer);
            entry.remove("thumbnail");
            page.add(entry);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(page, Boolean.TRUE);
            }
        });
    }
}
