/*
 * Runs each start command as one pass over the queue on a single background thread, so passes
 * never overlap. Because stopSelf(startId) only stops the service for the latest start, the
 * service stays alive while a later pass is still queued. A pass first purges rows flagged
 * deleted, then snapshots the runnable rows and downloads them in id order. Progress and status
 * are written through DownloadDao, so observed cursors update as it goes. Each row's notification
 * uses the row id as its notification id, which lets the receiver and the purge cancel it.
 */
package velvilia.plat.downloads;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import velvilia.plat.LocalService;
import velvilia.plat.OpenService;
import velvilia.plat.lib.LogUtil;
import velvilia.plat.util.HttpClients;
import velvilia.plat.util.ResourceUtils;

/**
 * Works through the download queue one file at a time: removes rows marked deleted with their
 * files, downloads pending rows over HTTP with progress in the row and a notification, and on
 * success tells LocalService (DOWNLOAD_COMPLETE with the row URI). Started by PlatUtils.download,
 * DownloadDao.markRowDeleted, boot and connectivity changes; stops when the queue is done.
 */
public class DownloadService extends Service {
	private static final String TAG = LogUtil.makeLogTag(DownloadService.class);
	public static final String ACTION_DOWNLOAD_COMPLETE = "velvilia.plat.intent.action.DOWNLOAD_COMPLETE";

	private ExecutorService executor;
	private DownloadDao dao;
	private NotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// A single thread means two start commands queue their passes instead of downloading the
		// same row twice at once.
		executor = Executors.newSingleThreadExecutor();
		dao = new DownloadDao(this, getPackageName());
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				processQueue();
				stopSelf(startId);
			}
		});
		// Not sticky: if the process dies, queued rows wait until some caller starts the service
		// again, and rows left at running are then picked up through queryRunnable.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdown lets a pass already queued finish but accepts no new ones.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void processQueue() {
		// Purging before the queue is read means a row deleted while still pending is never
		// downloaded.
		removeDeleted();
		// The rows are copied out first so the cursor is closed before the long downloads, which
		// write to the same table.
		List<DownloadInfo> queue = new ArrayList<DownloadInfo>();
		Cursor cursor = dao.queryRunnable();
		try {
			while (cursor.moveToNext()) {
				queue.add(new DownloadInfo(cursor));
			}
		} finally {
			cursor.close();
		}
		for (DownloadInfo info : queue) {
			// Checked for each row. With no network, every remaining row is set to 195, which
			// keeps it in queryRunnable for a later start.
			if (!isNetworkConnected()) {
				dao.updateStatus(info.mId, DownloadContract.STATUS_WAITING_FOR_NETWORK);
				continue;
			}
			download(info);
		}
	}

	private void removeDeleted() {
		Cursor cursor = dao.queryDeleted();
		try {
			while (cursor.moveToNext()) {
				DownloadInfo info = new DownloadInfo(cursor);
				if (info.mFileName != null) {
					// A missing file makes delete return false, which is ignored; the row is
					// removed anyway.
					new File(info.mFileName).delete();
				}
				notificationManager.cancel((int) info.mId);
				dao.deleteRow(info.mId);
			}
		} finally {
			cursor.close();
		}
	}

	private File destination(DownloadInfo info) {
		File dir = null;
		// Uses the app's external Downloads directory when storage is mounted, and falls back to
		// files/downloads inside internal storage when it is not or when the call returns null.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		}
		if (dir == null) {
			dir = new File(getFilesDir(), "downloads");
		}
		dir.mkdirs();
		// The name is package_id.apk: row 12 of com.example.app becomes com.example.app_12.apk,
		// and a null package gives null_12.apk. The id keeps file names unique per row.
		return new File(dir, info.mAppPack + "_" + info.mId + ".apk");
	}

	private void download(DownloadInfo info) {
		File file = destination(info);
		// Marks the row running, with its path and zero progress, before the request is made, so
		// screens see it start even if the request then fails.
		dao.startRunning(info.mId, file.getAbsolutePath());
		String title = info.mAppName == null ? "" : info.mAppName;
		NotificationCompat.Builder progress = new NotificationCompat.Builder(this)
				.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(title).setOngoing(true);
		Response response = null;
		OutputStream out = null;
		int status;
		try {
			Request request = new Request.Builder().url(info.mUri).build();
			response = HttpClients.getOkHttpClient().newCall(request).execute();
			// Any non-2xx response ends the row with status 494 and writes no file.
			if (!response.isSuccessful()) {
				LogUtil.LOGW(TAG, "download " + info.mId + " http " + response.code());
				status = DownloadContract.STATUS_UNHANDLED_HTTP_CODE;
			} else {
				// contentLength is -1 when unknown. The percent then stays 0 and the notification
				// shows indeterminate progress.
				long total = response.body().contentLength();
				InputStream in = response.body().byteStream();
				out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				long current = 0;
				int lastPercent = -1;
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					current += len;
					// The row and the notification are written only when the whole percent
					// changes. A 10,000,000-byte file read in 8192-byte chunks takes about 1,221
					// reads but causes about 100 writes. With an unknown length, only the first
					// chunk triggers one.
					int percent = total > 0 ? (int) (current * 100 / total) : 0;
					if (percent != lastPercent) {
						lastPercent = percent;
						dao.updateProgress(info.mId, current, total);
						progress.setProgress(100, percent, total <= 0);
						notificationManager.notify((int) info.mId, progress.build());
					}
					// Checked after every chunk. query also finds rows that are only marked
					// deleted, so only a hard delete stops the download here. The early return
					// skips the status update, while the finally block still closes the stream and
					// the body.
					if (dao.query(info.mId) == null) {
						// the row went away meanwhile
						return;
					}
				}
				out.flush();
				// When the length was unknown, the total is set to the bytes received so the row
				// reads as complete.
				dao.updateProgress(info.mId, current, total > 0 ? total : current);
				status = DownloadContract.STATUS_SUCCESS;
			}
		} catch (IOException e) {
			LogUtil.LOGE(TAG, "download " + info.mId + ": " + e.getMessage(), e);
			// An I/O failure while offline becomes 195, so the row is retried on a later pass.
			// With the network up, it becomes 495, a final failure.
			status = isNetworkConnected() ? DownloadContract.STATUS_HTTP_DATA_ERROR
					: DownloadContract.STATUS_WAITING_FOR_NETWORK;
		} finally {
			// The stream is closed before the status is written, so the file is complete by the
			// time it is reported as a success.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
			if (response != null) {
				try {
					response.body().close();
				} catch (IOException e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
		}
		// Written after cleanup. On success, this also brings the row into queryCompleteAndVisible
		// while its visibility is still 1.
		dao.updateStatus(info.mId, status);
		Uri uri = ContentUris.withAppendedId(DownloadContract.ALL_DOWNLOADS_CONTENT_URI, info.mId);
		// Each row uses its id as the PendingIntent request code, so each download gets its own
		// intent and FLAG_UPDATE_CURRENT refreshes only that row's intent.
		if (status == DownloadContract.STATUS_SUCCESS) {
			Intent open = new Intent(this, OpenService.class);
			open.setData(uri);
			notificationManager.notify((int) info.mId, new NotificationCompat.Builder(this)
					.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(title)
					.setContentText(ResourceUtils.getString(this, "velvilia_notification_download_complete"))
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getService(this, (int) info.mId, open, PendingIntent.FLAG_UPDATE_CURRENT))
					.build());
			Intent complete = new Intent(this, LocalService.class);
			complete.setAction(ACTION_DOWNLOAD_COMPLETE);
			complete.setData(uri);
			startService(complete);
		} else if (status == DownloadContract.STATUS_WAITING_FOR_NETWORK) {
			// A waiting row loses its progress notification and shows none until it is retried.
			notificationManager.cancel((int) info.mId);
		} else {
			// A failed download deletes the partial file, while the row keeps its error status and
			// path.
			file.delete();
			notificationManager.notify((int) info.mId, new NotificationCompat.Builder(this)
					.setSmallIcon(android.R.drawable.stat_notify_error).setContentTitle(title)
					.setContentText(ResourceUtils.getString(this, "velvilia_notification_download_failed"))
					.setAutoCancel(true).build());
		}
	}

	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager and a missing active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
