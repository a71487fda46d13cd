// Stand-in for the Umeng social share SDK 6.x (com.umeng.socialize): platform app keys. Nothing
// here talks to the platforms, so the keys are not kept.
package com.umeng.socialize;

public class PlatformConfig {
    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setSinaWeibo(String appKey, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }
}
