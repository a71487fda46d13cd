/*
 * Turns the POINT_NOTIFY.EVENT broadcast into a call to AdNotifications.pointNotify with its msg
 * string and Ads parcelable; other actions are only logged.
 */
package velvilia.plat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velvilia.plat.Ads;
import velvilia.plat.util.AdNotifications;
import velvilia.plat.lib.LogUtil;

public class PointNotifyReceiver extends BroadcastReceiver {

	private static final String logTag = LogUtil.makeLogTag(PointNotifyReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		String eventAction = intent.getAction();
		LogUtil.LOGV(logTag, "action:" + eventAction);

		if("velvilia.plat.intent.action.POINT_NOTIFY.EVENT".equals(eventAction)){
			// getParcelableExtra and getStringExtra return null for missing extras, which then
			// reach pointNotify as null.
			Ads ads = intent.getParcelableExtra("ads");
			AdNotifications.pointNotify(context, intent.getStringExtra("msg"), ads);
		}
	}
}
