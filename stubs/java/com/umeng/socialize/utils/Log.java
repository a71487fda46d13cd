// Stand-in for the Umeng social share SDK 6.x (com.umeng.socialize.utils): its log switch.
package com.umeng.socialize.utils;

public class Log {
    public static boolean LOG = true;
}
