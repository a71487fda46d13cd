// Stand-in for the Umeng social share SDK 6.x (com.umeng.socialize): its global settings.
package com.umeng.socialize;

import android.app.Dialog;

public class Config {
    /** Progress dialog the SDK dismisses when a share or an authorization comes back. */
    public static Dialog dialog;

    /** Sina Weibo OAuth redirect address. */
    public static String REDIRECT_URL;

    static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
