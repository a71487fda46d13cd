// Stand-in for the banner sizes of the Yumi mediation SDK that the app carries renamed
// (com.zenrimex.android.sdk.ads.publish.enumbean).
package com.zenrimex.android.sdk.ads.publish.enumbean;

public enum AdSize {
    BANNER_SIZE_AUTO
}
