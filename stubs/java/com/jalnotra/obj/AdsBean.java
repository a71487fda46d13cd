// Stand-in for the ad data bean of the AdView ad SDK that the app carries renamed under
// com.jalnotra (com.jalnotra.obj.AdsBean): the texts and link of one ad.
package com.jalnotra.obj;

public class AdsBean {
    private String adTitle;
    private String adSubTitle;
    private String adText;
    private String adLink;
    private int adAct;

    public String getAdTitle() {
        return adTitle;
    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public String getAdSubTitle() {
        return adSubTitle;
    }

    public void setAdSubTitle(String adSubTitle) {
        this.adSubTitle = adSubTitle;
    }

    public String getAdText() {
        return adText;
    }

    public void setAdText(String adText) {
        this.adText = adText;
    }

    public String getAdLink() {
        return adLink;
    }

    /** What a click does: 2 downloads an app, anything else opens the link. */
    public int getAdAct() {
        return adAct;
    }

    public void setAdAct(int adAct) {
        this.adAct = adAct;
    }
}
