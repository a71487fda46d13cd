// Stand-in for the iFlytek voice ads SDK (com.iflytek.voiceads.IFLYBannerAd): a banner view. No ad
// can be fetched, so loadAd() reports "no ad" on the main thread and the view stays empty.
package com.iflytek.voiceads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class IFLYBannerAd extends RelativeLayout {

    private final String adUnitId;

    private IFLYBannerAd(Context context, String adUnitId) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public static IFLYBannerAd createBannerAd(Context context, String adUnitId) {
        return new IFLYBannerAd(context, adUnitId);
    }

    public void loadAd(final IFLYAdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailed(new AdError(AdError.ERROR_NO_AD, "no ad"));
            }
        });
    }

    public void destroy() {
    }
}
