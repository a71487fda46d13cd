// Stand-in for the Xiaomi push client SDK (com.xiaomi.mipush.sdk), which no registry serves. No
// push server can be reached, so registration and the alias/account calls do nothing, and no
// register result ever reaches the receiver (as with the real SDK offline).
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static void unregisterPush(Context context) {
    }

    public static void setAlias(Context context, String alias, String category) {
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
    }
}
