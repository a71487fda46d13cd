// Stand-in for the AdView aggregation SDK (com.alldk.juhe_sdk.manager.AdViewBannerManager): it
// hands out one banner layout per key. No ad can be fetched, so requestAd reports onAdFailed on
// the main thread and the layout stays empty.
package com.alldk.juhe_sdk.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.alldk.juhe_sdk.SDKConfiguration;
import com.alldk.juhe_sdk.interfaces.AdViewBannerListener;

import java.util.HashMap;
import java.util.Map;

public class AdViewBannerManager {

    private static AdViewBannerManager instance;

    private final Map<String, View> layouts = new HashMap<String, View>();
    private SDKConfiguration configuration;

    private AdViewBannerManager() {
    }

    public static synchronized AdViewBannerManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdViewBannerManager();
        }
        return instance;
    }

    public void init(SDKConfiguration configuration, String[] keys) {
        this.configuration = configuration;
    }

    public View getAdViewLayout(Context context, String key) {
        View layout = layouts.get(key);
        if (layout == null) {
            layout = new FrameLayout(context);
            layouts.put(key, layout);
        }
        return layout;
    }

    public void requestAd(Context context, final String key, final AdViewBannerListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailed(key);
            }
        });
    }

    public void stopAd(String key) {
        layouts.remove(key);
    }
}
