// Stand-in for the iFlytek voice ads SDK (com.iflytek.voiceads.IFLYBannerAd): a banner view. No ad
// can be fetched, so loadAd() reports "no ad" on the main thread and the view stays empty.
// showAd() stands for the SDK showing an ad after all (as a test's event): it reports the ad
// received and exposed, and a tap on the view then reports a click.
package com.iflytek.voiceads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class IFLYBannerAd extends RelativeLayout {

    private IFLYAdListener listener;

    private IFLYBannerAd(Context context) {
        super(context);
    }

    public static IFLYBannerAd createBannerAd(Context context, String adUnitId) {
        return new IFLYBannerAd(context);
    }

    public void loadAd(final IFLYAdListener listener) {
        this.listener = listener;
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

    public void showAd() {
        if (listener == null) {
            return;
        }
        listener.onAdReceive();
        listener.onAdExposure();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (listener != null) {
                    listener.onAdClick();
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
