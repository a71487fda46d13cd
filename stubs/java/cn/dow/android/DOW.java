// Stand-in for the Domob offer-wall SDK (cn.dow.android.DOW). The offer server can't be reached:
// init succeeds, the ad lists come back empty (as the last page), an ad detail fails, and no
// mission or download ever completes. Callbacks are posted to the main thread, as the SDK does.
package cn.dow.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.dow.android.listener.DLoadListener;
import cn.dow.android.listener.DataListener;
import cn.dow.android.listener.DownloadListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DOW {

    private static DOW instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DataListener> missionListeners = new ArrayList<DataListener>();
    private final List<DownloadListener> downloadListeners = new ArrayList<DownloadListener>();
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
        postEmptyList(listener);
    }

    public void getReopenAdList(Context context, int page, DataListener listener) {
        postEmptyList(listener);
    }

    public void getAdDetail(Context context, int adId, final DataListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError("ad detail unavailable");
            }
        });
    }

    public void download(Context context, int adId, String packageName) {
    }

    public void registerDownLoadListener(DownloadListener listener) {
        downloadListeners.add(listener);
    }

    public void unRegisterDownloadListener(DownloadListener listener) {
        downloadListeners.remove(listener);
    }

    private void postEmptyList(final DataListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(new ArrayList<Map<String, Object>>(), Boolean.TRUE);
            }
        });
    }
}
