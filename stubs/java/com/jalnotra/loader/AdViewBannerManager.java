// Stand-in for the banner of the AdView ad SDK that the app carries renamed under com.jalnotra
// (com.jalnotra.loader.AdViewBannerManager). The request starts when the banner is built; no ad
// can be fetched, so once a listener is set it gets onAdRecieveFailed on the main thread and the
// layout stays empty.
package com.jalnotra.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.jalnotra.interfaces.OnAdViewListener;

public class AdViewBannerManager {

    public static final int BANNER_AUTO_FILL = 0;

    private final RelativeLayout layout;
    private OnAdViewListener listener;

    public AdViewBannerManager(Context context, String appId, String posId, int adSize, boolean canClose) {
        layout = new RelativeLayout(context);
    }

    public void setOnAdViewListener(final OnAdViewListener listener) {
        this.listener = listener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (AdViewBannerManager.this.listener == listener) {
                    listener.onAdRecieveFailed(layout, "no ad");
                }
            }
        });
    }

    public View getAdViewLayout() {
        return layout;
    }

    public void destroy() {
        listener = null;
    }
}
