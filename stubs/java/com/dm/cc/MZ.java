// Stand-in for the offer-wall SDK com.dm.cc, which no registry serves. No wall can load, so
// these calls do nothing.
package com.dm.cc;

import android.content.Context;

public class MZ {
    public static void setUserId(String userId) {
    }

    public static void initApp(Context context, String appId, String appSecret) {
    }

    public static void showOfferWall() {
    }
}
