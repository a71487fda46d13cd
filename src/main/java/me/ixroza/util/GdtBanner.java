package me.ixroza.util;

import android.view.View;

import com.qq.e.ads.nativ.NativeADDataRef;

import org.json.JSONObject;

/**
 * A type 11 banner: a GDT native ad shown in the banner pager at the place (pos) of the special
 * banner entry it fills. The image comes from the ad; its exposure and click go back to the SDK.
 */
public class GdtBanner extends Ads {
    private final NativeADDataRef ref;
    private View view;

    public GdtBanner(JSONObject bannerAd, NativeADDataRef ref) {
        super(bannerAd);
        this.ref = ref;
        this.type = 11;
        this.pic = ref.getImgUrl();
    }

    public void onExposured(View v) {
        view = v;
        ref.onExposured(v);
    }

    public void onClicked() {
        ref.onClicked(view);
    }
}
