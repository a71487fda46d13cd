// Stand-in for the Xiaomi push client SDK (com.xiaomi.mipush.sdk), which no registry serves. No
// push server can be reached, so registration and the account call do nothing, and no
// register result ever reaches the receiver (as with the real SDK offline). The alias last set
// is kept, as the push server would keep it.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    /** The alias last set (the push server's record), or null. */
    public static String alias;

    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static void unregisterPush(Context context) {
    }

    public static void setAlias(Context context, String alias, String category) {
        MiPushClient.alias = alias;
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
    }
}
