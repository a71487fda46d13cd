// Stand-in for the ad request bean of the AdView ad SDK that the app carries renamed under
// com.jalnotra (com.jalnotra.obj.ApplyAdBean): the size the ad was laid out at.
package com.jalnotra.obj;

public class ApplyAdBean {
    private int adWidth;

    public int getAdWidth() {
        return adWidth;
    }

    public void setAdWidth(int adWidth) {
        this.adWidth = adWidth;
    }

    /** Nothing reads the height back. */
    public void setAdHeight(int adHeight) {
    }
}
