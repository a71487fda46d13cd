/*
 * Reacts to system broadcasts: on shutdown it clears the preference stored under the PushService
 * class name, and after boot or a clock or time-zone change it starts PushService again.
 */
package me.ixroza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.ixroza.PushService;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Prefs;

public class AlarmInitReceiver extends BroadcastReceiver {
    private final static String TAG = LogUtil.makeLogTag(AlarmInitReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.LOGV(TAG, "AlarmInitReceiver" + action);
        if (action.equals("android.intent.action.ACTION_SHUTDOWN")) {
            Prefs.putString(context, PushService.class.getName(), null);
        }

        // This test is separate from the shutdown test, so these three actions restart the service
        // regardless of that branch.
        if (action.equals("android.intent.action.BOOT_COMPLETED") ||
                action.equals("android.intent.action.TIME_SET") ||
                action.equals("android.intent.action.TIMEZONE_CHANGED")) {

            PushService.actionStart(context);
        }

    }
}
