// Stand-in for the Dianru offer-wall SDK (com.yql.dr.sdk), which no registry serves. No wall can
// load, so these calls do nothing.
package com.yql.dr.sdk;

import android.content.Context;

public class DRSdk {
    public static void initialize(Context context, boolean debug, String userInfo) {
    }

    public static void showOfferWall(Context context, int type) {
    }
}
