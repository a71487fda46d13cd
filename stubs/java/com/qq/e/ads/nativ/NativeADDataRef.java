// Stand-in for the Tencent GDT ad SDK (com.qq.e.ads.nativ.NativeADDataRef): one loaded native ad.
// The stand-in never loads one, so nothing implements it.
package com.qq.e.ads.nativ;

import android.view.View;

public interface NativeADDataRef {
    String getIconUrl();

    String getImgUrl();

    String getTitle();

    String getDesc();

    void onExposured(View view);

    void onClicked(View view);

    boolean isAPP();

    int getAPPStatus();

    int getProgress();
}
