/*
 * Sends the check-in request off the main thread. Back on the main thread, it shows the reply's
 * message and, for a check-in whose reply sets open to 1, starts LocalService with a timer intent.
 * That intent carries the ad id, package, trial length, status and an elapsed-realtime start.
 * Without an APK URI the installed app is launched and a count timer starts with a fresh identity
 * token. With one, the installer is opened, install-source values are saved for later package
 * events, and a pending timer starts instead.
 */
package velvilia.plat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.util.UUID;

import velvilia.plat.lib.LogUtil;
import velvilia.plat.util.ApiResponse;
import velvilia.plat.util.FileUtil;
import velvilia.plat.util.PlatUtils;
import velvilia.plat.util.PrefUtil;
import velvilia.plat.util.ResourceUtils;

/**
 * Check-in of an installed task from a list row (type 2): asks the server, then opens the app and
 * starts the trial timer, or with an APK launches the installer and a pending timer. The same
 * flow as VelviliaPlat's own check-in, without a progress dialog.
 */
public class CheckinTask extends AsyncTask<String, String, ApiResponse> {
	private static final String TAG = LogUtil.makeLogTag(CheckinTask.class);
	public static final int CHECKIN = 2;

	private final Activity activity;
	private final Ads ads;
	private final int type;
	private final Uri apkUri;

	public CheckinTask(Activity activity, Ads ads, int type, Uri apkUri) {
		this.activity = activity;
		this.ads = ads;
		this.type = type;
		this.apkUri = apkUri;
	}

	@Override
	protected ApiResponse doInBackground(String... params) {
		return new ApiResponse(PlatUtils.getVelviliaConnect(activity).cinstall(ads.getId(), type));
	}

	@Override
	protected void onPostExecute(ApiResponse result) {
		// Skips all UI and service starts once the activity is closing.
		if (activity.isFinishing()) {
			LogUtil.LOGD(TAG, "activity isFinishing");
			return;
		}
		if (result == null || !result.handleResult(activity, "CheckIn")) {
			return;
		}
		try {
			// If the data is not a JSON object, the cast throws and the catch below logs it.
			JSONObject jo = (JSONObject) new JSONTokener(result.getData()).nextValue();
			String msg = jo.optString("msg");
			int dlg = jo.optInt("dlg");
			// A dlg of 1 shows a modal dialog, 2 shows a toast, and any other value shows nothing.
			if (dlg == 1) {
				PlatUtils.showErrorDlg(activity, "温馨提示", msg, false);
			} else if (dlg == 2) {
				PlatUtils.showToast(activity, msg);
			}
			// Any other type, or a reply without open 1, stops here after the message.
			if (type != CHECKIN || jo.optInt("open") != 1) {
				LogUtil.LOGW(TAG, "not open");
				return;
			}
			// The start-time preference key is per package, for example
			// "pkgpackage_installed_time".
			String installedTime = ads.getPackageName() + "package_installed_time";
			Intent timer = new Intent(activity, LocalService.class);
			timer.putExtra("aid", ads.getId());
			timer.putExtra("packageName", ads.getPackageName());
			timer.putExtra("millisInFuture", PlatUtils.getExpTime(ads));
			timer.putExtra("status", ads.getStatus());
			// elapsedRealtime is not affected by wall-clock changes, so the trial can be measured
			// from it.
			timer.putExtra("elapsedRealtime", SystemClock.elapsedRealtime());
			if (apkUri == null) {
				// If the app cannot be opened, no start time is saved and no timer starts.
				if (!PlatUtils.openApp(activity, ads.getPackageName())) {
					PlatUtils.showToast(activity, ResourceUtils.getString(activity, "velvilia_appinstalled_not"));
					return;
				}
				PrefUtil.putLong(activity, installedTime, SystemClock.elapsedRealtime());
				timer.setAction(LocalService.ACTION_MP_COUNTTIMER);
				timer.putExtra("identityToken", UUID.randomUUID().toString());
			} else {
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				install.setDataAndType(apkUri, "application/vnd.android.package-archive");
				activity.startActivity(install);
				// The value 3 is stored in both places as the source of this install.
				PrefUtil.putInt(activity, "from_package", 3);
				AdChannel.setFrom(activity, 3);
				PrefUtil.putString(activity, "install_package_name", ads.getPackageName());
				// Stores the APK's MD5 under "<package>:<ad id>:md5", for example "pkg:42:md5".
				// The URI's path is read as a local file path.
				PrefUtil.putString(activity, String.format("%s:%s:md5", ads.getPackageName(), ads.getId()),
						FileUtil.getFileMD5(new File(apkUri.getPath())));
				PrefUtil.putLong(activity, "click_time", System.currentTimeMillis());
				PrefUtil.putLong(activity, installedTime, SystemClock.elapsedRealtime());
				timer.setAction(LocalService.ACTION_MP_PENDING_COUNTTIMER);
			}
			// Starts the service for either timer action set above.
			activity.startService(timer);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
	}
}
