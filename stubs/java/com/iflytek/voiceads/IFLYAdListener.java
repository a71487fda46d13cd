// Stand-in for the iFlytek voice ads SDK (com.iflytek.voiceads), which no registry serves: ad
// callbacks.
package com.iflytek.voiceads;

public interface IFLYAdListener {
    void onAdReceive();

    void onAdFailed(AdError error);

    void onAdClick();

    void onAdClose();

    void onAdExposure();

    void onConfirm();

    void onCancel();
}
