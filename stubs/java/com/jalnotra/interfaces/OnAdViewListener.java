// Stand-in for the listener of the AdView ad SDK that the app carries renamed under com.jalnotra
// (com.jalnotra.interfaces.OnAdViewListener): banner and spread ad callbacks.
package com.jalnotra.interfaces;

import android.view.View;
import android.view.ViewGroup;

public interface OnAdViewListener {
    void onAdClicked(View view);

    void onAdDisplayed(View view);

    void onAdRecieved(View view);

    void onAdRecieveFailed(View view, String message);

    void onAdClosedAd(View view);

    void onAdSpreadPrepareClosed();

    void onAdClosedByUser();

    void onAdNotifyCustomCallback(ViewGroup view, int ruleTime, int delayTime);
}
