/*
 * Runs on the IntentService worker thread. It finds the download row from the id at the end of the
 * data URI and checks that the file exists. It checks that the archive's package matches the
 * recorded one, then opens the installer. After that it stores the install source 3, the package,
 * the file's MD5 and the click time, and sends ACTION_HIDE for the row to DownloadReceiver.
 */
package velvilia.plat;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;

import velvilia.plat.downloads.DownloadDao;
import velvilia.plat.downloads.DownloadInfo;
import velvilia.plat.downloads.DownloadReceiver;
import velvilia.plat.lib.LogUtil;
import velvilia.plat.util.FileUtil;
import velvilia.plat.util.PlatUtils;
import velvilia.plat.util.PrefUtil;

/**
 * Opens a finished download (its row URI as data) with the package installer and records the
 * install the way the detail screens do, so the package receiver can check and time it.
 */
public class OpenService extends IntentService {
	private static final String TAG = LogUtil.makeLogTag(OpenService.class);

	public OpenService() {
		super("OpenService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Uri rowUri = intent == null ? null : intent.getData();
		if (rowUri == null) {
			return;
		}
		// parseId reads the last path segment of the URI as the row id.
		DownloadInfo info = new DownloadDao(this, getPackageName()).query(ContentUris.parseId(rowUri));
		if (info == null || info.mFileName == null || !new File(info.mFileName).isFile()) {
			LogUtil.LOGW(TAG, "nothing to open for " + rowUri);
			return;
		}
		PackageInfo pi = PlatUtils.getApkArchiveInfo(this, info.mFileName);
		// Only a clear mismatch stops the install; an unreadable archive or an unknown expected
		// package does not.
		if (pi != null && info.mAppPack != null && !info.mAppPack.equals(pi.packageName)) {
			LogUtil.LOGW(TAG, "package " + pi.packageName + " is not " + info.mAppPack);
			return;
		}
		File apk = new File(info.mFileName);
		Intent install = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is needed because a service, not an activity, starts the installer.
		install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		startActivity(install);

		PrefUtil.putInt(this, "from_package", 3);
		AdChannel.setFrom(this, 3);
		PrefUtil.putString(this, "install_package_name", info.mAppPack);
		// The key joins package and app id; for example, package a.b with id 42 gives
		// "a.b:42:md5".
		PrefUtil.putString(this, String.format("%s:%s:md5", info.mAppPack, info.mAppId), FileUtil.getFileMD5(apk));
		PrefUtil.putLong(this, "click_time", System.currentTimeMillis());

		sendBroadcast(new Intent(DownloadReceiver.ACTION_HIDE, rowUri, this, DownloadReceiver.class));
	}
}
