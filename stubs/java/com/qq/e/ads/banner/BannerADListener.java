// Stand-in for the Tencent GDT ad SDK (com.qq.e.ads.banner.BannerADListener), which no registry
// serves: banner callbacks.
package com.qq.e.ads.banner;

public interface BannerADListener {
    void onNoAD(int errorCode);

    void onADReceiv();

    void onADExposure();

    void onADClosed();

    void onADClicked();

    void onADLeftApplication();

    void onADOpenOverlay();

    void onADCloseOverlay();
}
