/*
 * Handles the hide broadcast for one download row, looking it up by the id at the end of the
 * intent's URI. For a completed row still at visibility 1, it sets visibility to 0, which drops
 * the row from DownloadDao.queryCompleteAndVisible. The notification carrying the row id is
 * cancelled whether or not the row was changed.
 */
package velvilia.plat.downloads;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;

import velvilia.plat.lib.LogUtil;

/**
 * Handles android.intent.action.DOWNLOAD_HIDE for a row URI: a finished download whose
 * completion notification is shown becomes plain visible and its notification goes away.
 */
public class DownloadReceiver extends BroadcastReceiver {
	private static final String TAG = LogUtil.makeLogTag(DownloadReceiver.class);
	public static final String ACTION_HIDE = "android.intent.action.DOWNLOAD_HIDE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ACTION_HIDE.equals(intent.getAction()) || intent.getData() == null) {
			return;
		}
		// The last path segment is taken as the row id, which matches the URIs DownloadService
		// builds with ContentUris.withAppendedId.
		long id = ContentUris.parseId(intent.getData());
		DownloadDao dao = new DownloadDao(context, context.getPackageName());
		DownloadInfo info = dao.query(id);
		if (info == null) {
			LogUtil.LOGW(TAG, "hide: no download " + id);
			return;
		}
		// Rows that are already visible, hidden or not yet finished keep their visibility.
		if (DownloadContract.isStatusCompleted(info.mStatus)
				&& info.mVisibility == DownloadContract.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) {
			dao.updateVisibility(id, DownloadContract.VISIBILITY_VISIBLE);
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel((int) id);
	}
}
