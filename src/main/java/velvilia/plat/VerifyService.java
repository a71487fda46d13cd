package velvilia.plat;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

import org.json.JSONObject;
import org.json.JSONTokener;

import velvilia.plat.downloads.DownloadDao;
import velvilia.plat.downloads.DownloadInfo;
import velvilia.plat.lib.LogUtil;
import velvilia.plat.util.ApiResponse;
import velvilia.plat.util.PlatUtils;

/**
 * Tells the server that the platform's APK of a task is now installed (action
 * velvilia.plat.intent.action.VERIFY, extras aid, packageName, elapsedRealtime), sent as
 * verifyInstall step INSTALLED, and tells the lists that the task is in progress (DOING); the trial
 * timer later verifies the task itself (step 9).
 */
public class VerifyService extends IntentService {
	private static final String TAG = LogUtil.makeLogTag(VerifyService.class);
	public static final String ACTION_VERIFY = "velvilia.plat.intent.action.VERIFY";
	/** verifyInstall step: 1 install requested, 2 installed, 9 trial done. */
	public static final int INSTALLED = 2;

	public VerifyService() {
		super("VerifyService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_VERIFY.equals(intent.getAction())) {
			return;
		}
		long aid = intent.getLongExtra("aid", -1);
		String packageName = intent.getStringExtra("packageName");
		int from = 1;
		long did = 0;
		DownloadInfo info = new DownloadDao(this, getPackageName()).isDownload(aid);
		if (info != null) {
			from = info.mAppCksNum;
			did = info.mAppDid;
		}
		ApiResponse response = new ApiResponse(
				PlatUtils.getVelviliaConnect(this).verifyInstall(aid, INSTALLED, from, did));
		if (!response.handleResult(null, "install")) {
			return;
		}
		try {
			JSONObject data = (JSONObject) new JSONTokener(response.getData()).nextValue();
			String msg = data.optString("msg");
			if (data.optInt("dlg") != 0) {
				PlatUtils.showToastByRunnable(this, msg, Toast.LENGTH_LONG);
			}
			Intent success = new Intent(Ads.INTENT_ACTION_ADS_DOING_SUCCESS);
			success.setPackage(getPackageName());
			JSONObject ad = data.optJSONObject("ad");
			if (ad != null) {
				success.putExtra("ads", new Ads(ad.has("ad") ? ad.getJSONObject("ad") : ad));
			}
			success.putExtra("packageName", packageName);
			sendBroadcast(success);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
	}
}
