/*
 * Keeps the download queue in one SQLite table behind a helper shared across the process. Each
 * write goes through insert, update or delete, and a successful write calls notifyChange on
 * ALL_DOWNLOADS_CONTENT_URI. The screen-facing queries register their cursors on that same URI
 * through observed, so an open cursor learns of every change; queryRunnable and queryDeleted,
 * which only the service reads, are not registered. Deletion takes two steps: markRowDeleted flags
 * the row and starts DownloadService, which later removes the file and calls deleteRow.
 */
package velvilia.plat.downloads;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import velvilia.plat.Ads;

/**
 * The download queue, kept in SQLite. Every change is announced on
 * DownloadContract.ALL_DOWNLOADS_CONTENT_URI, under which the cursors returned here are
 * registered, so screens holding one see progress and status changes.
 */
public class DownloadDao {
	private static final String DB_NAME = "velvilia_downloads.db";
	private static final int DB_VERSION = 1;

	/**
	 * Shared by every DownloadDao in the process. The constructor replaces it only when a
	 * different application context arrives.
	 */
	private static DbHelper helper;
	/** The application the helper was opened for (a new process has a new one). */
	private static Context helperContext;

	private final Context context;
	private final String packageName;

	public DownloadDao(Context context, String packageName) {
		// Uses the application context, so the helper cached in the static field holds the
		// application rather than the caller's activity or service.
		this.context = context.getApplicationContext();
		this.packageName = packageName;
		// The lock guards the check-and-replace of the two static fields, so two constructors
		// cannot each create a helper.
		synchronized (DownloadDao.class) {
			if (helper == null || helperContext != this.context) {
				helper = new DbHelper(this.context);
				helperContext = this.context;
			}
		}
	}

	private static final class DbHelper extends SQLiteOpenHelper {
		DbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The defaults describe a fresh pending row: visibility 1 (notify when completed),
			// status 190 (pending), total -1 (size unknown), current 0, and not deleted.
			db.execSQL("CREATE TABLE " + DownloadContract.TABLE + "("
					+ DownloadContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ DownloadContract.COLUMN_URI + " TEXT, "
					+ DownloadContract.COLUMN_DATA + " TEXT, "
					+ DownloadContract.COLUMN_MIME_TYPE + " TEXT, "
					+ DownloadContract.COLUMN_TITLE + " TEXT, "
					+ DownloadContract.COLUMN_VISIBILITY + " INTEGER NOT NULL DEFAULT 1, "
					+ DownloadContract.COLUMN_STATUS + " INTEGER NOT NULL DEFAULT 190, "
					+ DownloadContract.COLUMN_TOTAL_BYTES + " INTEGER NOT NULL DEFAULT -1, "
					+ DownloadContract.COLUMN_CURRENT_BYTES + " INTEGER NOT NULL DEFAULT 0, "
					+ DownloadContract.COLUMN_DELETED + " INTEGER NOT NULL DEFAULT 0, "
					+ DownloadContract.COLUMN_LAST_MODIFICATION + " INTEGER, "
					+ DownloadContract.COLUMN_APP_ID + " INTEGER, "
					+ DownloadContract.COLUMN_APP_NAME + " TEXT, "
					+ DownloadContract.COLUMN_APP_PACK + " TEXT, "
					+ DownloadContract.COLUMN_APP_STATUS + " INTEGER, "
					+ DownloadContract.COLUMN_APP_EXPTIME + " INTEGER, "
					+ DownloadContract.COLUMN_APP_CKS_NUM + " INTEGER, "
					+ DownloadContract.COLUMN_APP_DID + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and every queued row instead of migrating them.
			db.execSQL("DROP TABLE IF EXISTS " + DownloadContract.TABLE);
			onCreate(db);
		}
	}

	private void notifyChange() {
		context.getContentResolver().notifyChange(DownloadContract.ALL_DOWNLOADS_CONTENT_URI, null);
	}

	/**
	 * Registering the cursor means a notifyChange on the shared URI marks it for requery. The
	 * cursor is returned so callers can chain the call.
	 */
	private Cursor observed(Cursor cursor) {
		cursor.setNotificationUri(context.getContentResolver(), DownloadContract.ALL_DOWNLOADS_CONTENT_URI);
		return cursor;
	}

	private int update(long id, ContentValues values) {
		// Every update stamps lastmod, so callers need not set it. Note that this modifies the
		// ContentValues passed in.
		values.put(DownloadContract.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
		int count = helper.getWritableDatabase().update(DownloadContract.TABLE, values,
				DownloadContract._ID + " = ?", new String[] { String.valueOf(id) });
		// Notifies only when a row matched, so an update on an id that no longer exists stays
		// silent.
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	/**
	 * Queues the ad's APK as a pending row and returns its id.
	 */
	public long enqueue(Ads ads, String url, int expTime) {
		ContentValues values = new ContentValues();
		values.put(DownloadContract.COLUMN_URI, url);
		values.put(DownloadContract.COLUMN_MIME_TYPE, "application/vnd.android.package-archive");
		values.put(DownloadContract.COLUMN_TITLE, ads.getName());
		values.put(DownloadContract.COLUMN_VISIBILITY, DownloadContract.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		values.put(DownloadContract.COLUMN_STATUS, DownloadContract.STATUS_PENDING);
		values.put(DownloadContract.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
		values.put(DownloadContract.COLUMN_APP_ID, ads.getId());
		values.put(DownloadContract.COLUMN_APP_NAME, ads.getName());
		values.put(DownloadContract.COLUMN_APP_PACK, ads.getPackageName());
		values.put(DownloadContract.COLUMN_APP_STATUS, ads.getStatus());
		values.put(DownloadContract.COLUMN_APP_EXPTIME, expTime);
		// The ad's "from" value is stored in the app_cks_num column and read back as
		// DownloadInfo.mAppCksNum.
		values.put(DownloadContract.COLUMN_APP_CKS_NUM, ads.getFrom());
		values.put(DownloadContract.COLUMN_APP_DID, ads.getDid());
		// insert returns -1 on failure, which is then returned as the id. notifyChange runs either
		// way.
		long id = helper.getWritableDatabase().insert(DownloadContract.TABLE, null, values);
		notifyChange();
		return id;
	}

	/**
	 * The newest row of this ad that is not marked deleted, or null.
	 */
	public DownloadInfo isDownload(long aid) {
		// queryApp sorts by id descending, so the first row is the one queued most recently for
		// this ad. The cursor is closed before returning, and the DownloadInfo keeps the values it
		// copied out.
		Cursor cursor = queryApp(aid);
		try {
			return cursor.moveToFirst() ? new DownloadInfo(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Matches on id alone, ignoring the deleted flag, so a row that is marked deleted but not yet
	 * removed is still found.
	 */
	public DownloadInfo query(long id) {
		Cursor cursor = helper.getReadableDatabase().query(DownloadContract.TABLE, null,
				DownloadContract._ID + " = ?", new String[] { String.valueOf(id) }, null, null, null);
		try {
			return cursor.moveToFirst() ? new DownloadInfo(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/** Rows of one ad, newest first, deleted ones left out. */
	public Cursor queryApp(long aid) {
		return observed(helper.getReadableDatabase().query(DownloadContract.TABLE, null,
				DownloadContract.COLUMN_APP_ID + " = ? AND " + DownloadContract.COLUMN_DELETED + " = 0",
				new String[] { String.valueOf(aid) }, null, null, DownloadContract._ID + " DESC"));
	}

	/** All rows not marked deleted, newest first. */
	public Cursor queryAll() {
		return observed(helper.getReadableDatabase().query(DownloadContract.TABLE, null,
				DownloadContract.COLUMN_DELETED + " = 0", null, null, null, DownloadContract._ID + " DESC"));
	}

	/** Finished rows whose completion notification is still shown. */
	public Cursor queryCompleteAndVisible() {
		// Uses the same ranges as DownloadContract.isStatusCompleted. AND binds tighter than OR,
		// so the parenthesised part reads as 2xx OR 4xx–5xx. Visibility must also be 1.
		return observed(helper.getReadableDatabase().query(DownloadContract.TABLE, null,
				DownloadContract.COLUMN_DELETED + " = 0 AND " + DownloadContract.COLUMN_VISIBILITY + " = ? AND ("
						+ DownloadContract.COLUMN_STATUS + " >= 200 AND " + DownloadContract.COLUMN_STATUS + " < 300 OR "
						+ DownloadContract.COLUMN_STATUS + " >= 400 AND " + DownloadContract.COLUMN_STATUS + " < 600)",
				new String[] { String.valueOf(DownloadContract.VISIBILITY_VISIBLE_NOTIFY_COMPLETED) },
				null, null, DownloadContract._ID + " DESC"));
	}

	/** Rows the service has work on: waiting, running (when it was stopped) or waiting for network. */
	public Cursor queryRunnable() {
		// Ordered by ascending id so the service handles the oldest row first. Paused-by-app (193)
		// is not in the list, so such rows are never picked up.
		return helper.getReadableDatabase().query(DownloadContract.TABLE, null,
				DownloadContract.COLUMN_DELETED + " = 0 AND " + DownloadContract.COLUMN_STATUS + " IN (?, ?, ?, ?)",
				new String[] { String.valueOf(DownloadContract.STATUS_PENDING),
						String.valueOf(DownloadContract.STATUS_RUNNING),
						String.valueOf(DownloadContract.STATUS_WAITING_TO_RETRY),
						String.valueOf(DownloadContract.STATUS_WAITING_FOR_NETWORK) },
				null, null, DownloadContract._ID);
	}

	public Cursor queryDeleted() {
		return helper.getReadableDatabase().query(DownloadContract.TABLE, null,
				DownloadContract.COLUMN_DELETED + " = 1", null, null, null, null);
	}

	/**
	 * Marks the row deleted and has the service remove its file and row. Returns the rows
	 * changed.
	 */
	public int markRowDeleted(long id) {
		ContentValues values = new ContentValues();
		// The row stays in the table until DownloadService's removeDeleted removes its file and
		// the row itself. The screen queries stop returning it at once, because they filter on
		// deleted = 0.
		values.put(DownloadContract.COLUMN_DELETED, 1);
		int count = update(id, values);
		if (count > 0) {
			// This is an explicit component intent with no action. The service treats every start
			// the same way and runs a full pass over the queue.
			Intent intent = new Intent();
			intent.setClassName(packageName, DownloadService.class.getName());
			context.startService(intent);
		}
		return count;
	}

	/** Rewrites the ad's columns of a row. */
	public void updateApp(long id, int expTime, int appStatus, int from) {
		ContentValues values = new ContentValues();
		values.put(DownloadContract.COLUMN_APP_EXPTIME, expTime);
		values.put(DownloadContract.COLUMN_APP_STATUS, appStatus);
		values.put(DownloadContract.COLUMN_APP_CKS_NUM, from);
		// The returned count is discarded, so a missing id changes nothing and reports nothing.
		update(id, values);
	}

	public int updateStatus(long id, int status) {
		ContentValues values = new ContentValues();
		values.put(DownloadContract.COLUMN_STATUS, status);
		return update(id, values);
	}

	/**
	 * totalBytes may be -1 while the length is unknown, which is the value the service passes
	 * through from the response.
	 */
	public int updateProgress(long id, long currentBytes, long totalBytes) {
		ContentValues values = new ContentValues();
		values.put(DownloadContract.COLUMN_CURRENT_BYTES, currentBytes);
		values.put(DownloadContract.COLUMN_TOTAL_BYTES, totalBytes);
		return update(id, values);
	}

	/** Sets where the row's file is stored and starts it running. */
	public int startRunning(long id, String path) {
		ContentValues values = new ContentValues();
		values.put(DownloadContract.COLUMN_DATA, path);
		values.put(DownloadContract.COLUMN_STATUS, DownloadContract.STATUS_RUNNING);
		// Resets progress to 0 because the service rewrites the file from the start on every
		// attempt.
		values.put(DownloadContract.COLUMN_CURRENT_BYTES, 0);
		return update(id, values);
	}

	public int updateVisibility(long id, int visibility) {
		ContentValues values = new ContentValues();
		values.put(DownloadContract.COLUMN_VISIBILITY, visibility);
		return update(id, values);
	}

	public int deleteRow(long id) {
		// A hard delete that leaves lastmod alone. The service uses it after a row has been marked
		// deleted.
		int count = helper.getWritableDatabase().delete(DownloadContract.TABLE,
				DownloadContract._ID + " = ?", new String[] { String.valueOf(id) });
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	/**
	 * Opens the downloaded file read-only; FileNotFoundException when the row has none or it is
	 * gone.
	 */
	public ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
		// query ignores the deleted flag, so a row waiting for removal can still be opened while
		// its file exists.
		DownloadInfo info = query(id);
		if (info == null || info.mFileName == null) {
			throw new FileNotFoundException("No file for download " + id);
		}
		File file = new File(info.mFileName);
		if (!file.isFile()) {
			throw new FileNotFoundException(info.mFileName);
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
