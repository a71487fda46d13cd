/*
 * Copies every column of the cursor's current row into public fields. It adds mTranslateStatus
 * from DownloadContract.translateStatus so callers can switch on the five coarse states. No
 * reference to the cursor is kept, so the object stays valid after the cursor moves or closes.
 * logVerboseInfo writes a subset of the fields into a JSON object.
 */
package velvilia.plat.downloads;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the download queue, read from a cursor positioned on it.
 */
public class DownloadInfo {
	public long mId;
	public String mUri;
	public String mFileName;
	public int mVisibility;
	public int mStatus;
	/**
	 * Computed from mStatus only at construction; assigning mStatus later does not update it.
	 */
	public int mTranslateStatus;
	/**
	 * -1 while the size is unknown, which is the table's default.
	 */
	public long mTotalBytes;
	public long mCurrentBytes;
	public long mLastMod;
	public long mAppId;
	public String mAppName;
	public String mAppPack;
	public int mAppStatus;
	public int mAppExptime;
	/** The ad's "from" when it was queued. */
	public int mAppCksNum;
	public long mAppDid;

	/**
	 * The cursor must be positioned on a row and must carry every column. getColumnIndexOrThrow
	 * throws IllegalArgumentException for any missing column, so a query feeding this constructor
	 * must not narrow its projection.
	 */
	public DownloadInfo(Cursor cursor) {
		mId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadContract._ID));
		mUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_URI));
		mFileName = cursor.getString(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_DATA));
		mVisibility = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_VISIBILITY));
		mStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_STATUS));
		mTranslateStatus = DownloadContract.translateStatus(mStatus);
		mTotalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_TOTAL_BYTES));
		mCurrentBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_CURRENT_BYTES));
		mLastMod = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_LAST_MODIFICATION));
		mAppId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_APP_ID));
		mAppName = cursor.getString(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_APP_NAME));
		mAppPack = cursor.getString(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_APP_PACK));
		mAppStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_APP_STATUS));
		mAppExptime = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_APP_EXPTIME));
		mAppCksNum = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_APP_CKS_NUM));
		mAppDid = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadContract.COLUMN_APP_DID));
	}

	/**
	 * Puts the row's fields into the tracking data.
	 */
	public void logVerboseInfo(JSONObject jo) {
		try {
			// Visibility, the translated status, lastmod and exptime are not written here.
			jo.put("id", mId);
			jo.put("uri", mUri);
			jo.put("file", mFileName);
			jo.put("status", mStatus);
			jo.put("total", mTotalBytes);
			jo.put("current", mCurrentBytes);
			jo.put("aid", mAppId);
			jo.put("name", mAppName);
			jo.put("package_name", mAppPack);
			jo.put("app_status", mAppStatus);
			jo.put("from", mAppCksNum);
			jo.put("did", mAppDid);
		} catch (JSONException e) {
			// only non-finite numbers fail, and there are none here
		}
	}
}
