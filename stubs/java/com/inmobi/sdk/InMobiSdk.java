// Stand-in for the InMobi SDK 6.x (com.inmobi.sdk.InMobiSdk), which no registry serves. No ad
// server is contacted, so the account and the targeting values go nowhere.
package com.inmobi.sdk;

import android.content.Context;
import android.location.Location;

public class InMobiSdk {

    public enum Gender { MALE, FEMALE }

    public static void init(Context context, String accountId) {
    }

    public static void setLocation(Location location) {
    }

    public static void setGender(Gender gender) {
    }

    public static void setAge(int age) {
    }
}
