/*
 * Defines the download queue's table and column names, the visibility and raw status codes stored
 * in its rows, and two readings of a raw status. DownloadDao builds its table and queries from
 * these names, DownloadInfo reads rows by them, and DownloadService writes the raw codes.
 * isStatusCompleted answers whether a status is final, and translateStatus reduces it to one of
 * five coarse states.
 */
package velvilia.plat.downloads;

import android.net.Uri;

/**
 * The platform's download queue: its table, columns, status codes (those of Android's download
 * provider) and the content URI its cursors are observed under.
 */
public final class DownloadContract {
	public static final String AUTHORITY = "velvilia.plat.downloads";

	/** Observed by the screens; ContentUris.withAppendedId(..., id) names one row. */
	public static final Uri ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/all_downloads");

	public static final String TABLE = "downloads";

	public static final String _ID = "_id";
	public static final String COLUMN_URI = "uri";
	/** Local path of the file. */
	public static final String COLUMN_DATA = "_data";
	public static final String COLUMN_MIME_TYPE = "mimetype";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_VISIBILITY = "visibility";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_TOTAL_BYTES = "total_bytes";
	public static final String COLUMN_CURRENT_BYTES = "current_bytes";
	public static final String COLUMN_DELETED = "deleted";
	public static final String COLUMN_LAST_MODIFICATION = "lastmod";
	public static final String COLUMN_APP_ID = "app_id";
	public static final String COLUMN_APP_NAME = "app_name";
	public static final String COLUMN_APP_PACK = "app_pack";
	public static final String COLUMN_APP_STATUS = "app_status";
	public static final String COLUMN_APP_EXPTIME = "app_exptime";
	public static final String COLUMN_APP_CKS_NUM = "app_cks_num";
	public static final String COLUMN_APP_DID = "app_did";

	/**
	 * The table defaults visibility to 1. DownloadReceiver moves a finished row from 1 to 0 when
	 * its notification is hidden.
	 */
	public static final int VISIBILITY_VISIBLE = 0;
	public static final int VISIBILITY_VISIBLE_NOTIFY_COMPLETED = 1;
	public static final int VISIBILITY_HIDDEN = 2;

	/**
	 * The 1xx codes are in progress, 2xx is success, and 4xx and 5xx are failures, as
	 * isStatusCompleted reads them. Because 199 lies in the 1xx range, isStatusCompleted reports
	 * it as not completed, while translateStatus maps it to failed.
	 */
	public static final int STATUS_PENDING = 190;
	public static final int STATUS_RUNNING = 192;
	public static final int STATUS_PAUSED_BY_APP = 193;
	public static final int STATUS_WAITING_TO_RETRY = 194;
	public static final int STATUS_WAITING_FOR_NETWORK = 195;
	public static final int STATUS_SUCCESS = 200;
	public static final int STATUS_UNHANDLED_HTTP_CODE = 494;
	public static final int STATUS_HTTP_DATA_ERROR = 495;
	public static final int STATUS_FILE_ERROR = 492;
	public static final int STATUS_FILE_ALREADY_EXISTS_ERROR = 488;
	public static final int STATUS_CANNOT_RESUME = 489;
	public static final int STATUS_INSUFFICIENT_SPACE_ERROR = 498;
	public static final int STATUS_DEVICE_NOT_FOUND_ERROR = 199;
	public static final int STATUS_UNKNOWN_ERROR = 491;

	/** The statuses callers switch on (DownloadInfo.mTranslateStatus). */
	public static final int TRANSLATED_PENDING = 1;
	/**
	 * Each translated value is a distinct power of two.
	 */
	public static final int TRANSLATED_RUNNING = 2;
	public static final int TRANSLATED_PAUSED = 4;
	public static final int TRANSLATED_SUCCESSFUL = 8;
	public static final int TRANSLATED_FAILED = 16;

	private DownloadContract() {
	}

	/**
	 * True for any 2xx success or any 4xx or 5xx failure. For example, 495 gives true and 194
	 * gives false.
	 */
	public static boolean isStatusCompleted(int status) {
		return (status >= 200 && status < 300) || (status >= 400 && status < 600);
	}

	/**
	 * Queue status to the one callers read: 1 pending, 2 running, 4 paused, 8 done, 16 failed.
	 */
	public static int translateStatus(int status) {
		// Any code not listed falls to failed, including every error code and unknown values such
		// as 0. For example, 498 gives 16 and 195 gives 4.
		switch (status) {
		case STATUS_PENDING:
			return TRANSLATED_PENDING;
		case STATUS_RUNNING:
			return TRANSLATED_RUNNING;
		case STATUS_PAUSED_BY_APP:
		case STATUS_WAITING_TO_RETRY:
		case STATUS_WAITING_FOR_NETWORK:
			return TRANSLATED_PAUSED;
		case STATUS_SUCCESS:
			return TRANSLATED_SUCCESSFUL;
		default:
			return TRANSLATED_FAILED;
		}
	}
}
