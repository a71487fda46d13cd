// Stand-in for the banner callback of the Yumi mediation SDK that the app carries renamed
// (com.zenrimex.android.sdk.ads.publish.listener).
package com.zenrimex.android.sdk.ads.publish.listener;

import com.zenrimex.android.sdk.ads.publish.enumbean.LayerErrorCode;

public interface IYumiBannerListener {
    void onBannerPrepared();

    void onBannerPreparedFailed(LayerErrorCode code);

    void onBannerExposure();

    void onBannerClicked();

    void onBannerClosed();
}
