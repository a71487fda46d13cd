// Stand-in for the banner of the Yumi mediation SDK that the app carries renamed
// (com.zenrimex.android.sdk.ads.publish.YumiBanner). No ad can be fetched, so requestYumiBanner
// reports ERROR_NO_FILL on the main thread and the container stays empty.
package com.zenrimex.android.sdk.ads.publish;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.zenrimex.android.sdk.ads.publish.enumbean.AdSize;
import com.zenrimex.android.sdk.ads.publish.enumbean.LayerErrorCode;
import com.zenrimex.android.sdk.ads.publish.listener.IYumiBannerListener;

public class YumiBanner {

    private final String slotId;
    private FrameLayout container;
    private IYumiBannerListener listener;

    public YumiBanner(Activity activity, String slotId, boolean autoRefresh) {
        this.slotId = slotId;
    }

    public void setBannerContainer(FrameLayout container, AdSize size, boolean matchWindowWidth) {
        this.container = container;
    }

    public void setBannerEventListener(IYumiBannerListener listener) {
        this.listener = listener;
    }

    public void requestYumiBanner() {
        final IYumiBannerListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onBannerPreparedFailed(LayerErrorCode.ERROR_NO_FILL);
            }
        });
    }

    public void onDestroy() {
        listener = null;
        container = null;
    }
}
