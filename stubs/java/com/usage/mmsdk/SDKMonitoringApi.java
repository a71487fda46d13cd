// Stand-in for the usage-monitoring SDK com.usage.mmsdk, which no registry serves. Nothing is
// monitored here, so Start does nothing.
package com.usage.mmsdk;

import android.content.Context;

public class SDKMonitoringApi {
    public static void Start(Context context) {
    }
}
