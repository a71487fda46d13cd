/*
 * Starts DownloadService with an intent carrying no action when BOOT_COMPLETED arrives; any other
 * action is only logged at verbose level.
 */
package velvilia.plat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import velvilia.plat.downloads.DownloadService;
import velvilia.plat.lib.LogUtil;

public class BootReceiver extends BroadcastReceiver {

	private static final String logTag = LogUtil.makeLogTag(BootReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		String eventAction = intent.getAction();
		LogUtil.LOGV(logTag, "action:" + eventAction);
		
		// This broadcast is delivered only to apps holding the RECEIVE_BOOT_COMPLETED permission.
		if (eventAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
			
			final Intent downloadServiceIntent = new Intent(context, DownloadService.class);
			context.startService(downloadServiceIntent);
		}
	}
}
