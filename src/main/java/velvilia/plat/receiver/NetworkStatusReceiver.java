/*
 * Listens for connectivity changes and acts only when the active network reports connected. It
 * then starts DownloadService and sends LocalService the CONNECTIVITY_CHANGE.EVENT action, while a
 * disconnect or a missing active network does nothing.
 */
package velvilia.plat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import velvilia.plat.LocalService;
import velvilia.plat.downloads.DownloadService;
import velvilia.plat.lib.LogUtil;

public class NetworkStatusReceiver extends BroadcastReceiver {

	private static final String logTag = LogUtil.makeLogTag(NetworkStatusReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		String eventAction = intent.getAction();
		LogUtil.LOGV(logTag, "action:" + eventAction);
		if (eventAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// getActiveNetworkInfo returns null when no network is active, and the check below
			// treats that the same as disconnected.
			NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();
			if (activeNetInfo != null && activeNetInfo.isConnected()) {

				final Intent downloadIntent = new Intent(context, DownloadService.class);
				// Started with no action, the same request BootReceiver sends after boot.
				context.startService(downloadIntent);

				//开启有网络可执行的任务...
				Intent localServiceIntent = new Intent(context, LocalService.class);
				localServiceIntent.setAction("velvilia.plat.intent.action.CONNECTIVITY_CHANGE.EVENT");
				context.startService(localServiceIntent);
			}
		}
	}
}
