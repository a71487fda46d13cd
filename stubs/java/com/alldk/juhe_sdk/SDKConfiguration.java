// Stand-in for the AdView aggregation SDK (com.alldk.juhe_sdk), which no registry serves: the
// settings the SDK is started with, a plain value holder.
package com.alldk.juhe_sdk;

import android.content.Context;

public class SDKConfiguration {

    public enum BannerSwitcher { CANOPEN }

    public enum InstlSwitcher { CANCLOSED }

    public enum AdSize { BANNER_SMART }

    private final String appKey;
    private final BannerSwitcher bannerSwitcher;
    private final InstlSwitcher instlSwitcher;
    private final AdSize adSize;

    private SDKConfiguration(Builder builder) {
        this.appKey = builder.appKey;
        this.bannerSwitcher = builder.bannerSwitcher;
        this.instlSwitcher = builder.instlSwitcher;
        this.adSize = builder.adSize;
    }

    public static class Builder {
        private String appKey;
        private BannerSwitcher bannerSwitcher = BannerSwitcher.CANOPEN;
        private InstlSwitcher instlSwitcher = InstlSwitcher.CANCLOSED;
        private AdSize adSize = AdSize.BANNER_SMART;

        public Builder(Context context) {
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setBannerSwitcher(BannerSwitcher bannerSwitcher) {
            this.bannerSwitcher = bannerSwitcher;
            return this;
        }

        public Builder setInstlCloseble(InstlSwitcher instlSwitcher) {
            this.instlSwitcher = instlSwitcher;
            return this;
        }

        public Builder setAdSize(AdSize adSize) {
            this.adSize = adSize;
            return this;
        }

        public SDKConfiguration build() {
            return new SDKConfiguration(this);
        }
    }
}
