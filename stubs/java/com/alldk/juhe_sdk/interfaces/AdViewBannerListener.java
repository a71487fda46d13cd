// Stand-in for the AdView aggregation SDK (com.alldk.juhe_sdk.interfaces): banner callbacks,
// each given the banner key.
package com.alldk.juhe_sdk.interfaces;

public interface AdViewBannerListener {
    void onAdClick(String key);

    void onAdDisplay(String key);

    void onAdClose(String key);

    void onAdFailed(String key);

    void onAdReady(String key);
}
