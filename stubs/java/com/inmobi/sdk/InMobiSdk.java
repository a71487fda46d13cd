// Stand-in for the InMobi SDK 6.x (com.inmobi.sdk.InMobiSdk), which no registry serves. It keeps
// the account and the targeting values; no ad server is contacted.
package com.inmobi.sdk;

import android.content.Context;
import android.location.Location;

public class InMobiSdk {

    public enum Gender { MALE, FEMALE }

    private static String accountId;
    private static Location location;
    private static Gender gender;
    private static int age;

    public static void init(Context context, String accountId) {
        InMobiSdk.accountId = accountId;
    }

    public static void setLocation(Location location) {
        InMobiSdk.location = location;
    }

    public static void setGender(Gender gender) {
        InMobiSdk.gender = gender;
    }

    public static void setAge(int age) {
        InMobiSdk.age = age;
    }
}
