package velvilia.plat.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import velvilia.plat.Ads;
import velvilia.plat.Cks;
import velvilia.plat.Dps;
import velvilia.plat.LocalService;
import velvilia.plat.ServerParams;
import velvilia.plat.VelviliaConfig;
import velvilia.plat.VelviliaPlat;
import velvilia.plat.downloads.DownloadContract;
import velvilia.plat.downloads.DownloadDao;
import velvilia.plat.downloads.DownloadInfo;
import velvilia.plat.downloads.DownloadService;
import velvilia.plat.lib.LogUtil;
import velvilia.plat.localapp.AppInfo;
import velvilia.plat.localapp.LocalAppStore;

/**
 * The platform's general helpers: its request object, the anti-cheat check state, task filters,
 * the download queue, apps, timing, dialogs and tracking.
 */
public class PlatUtils {
	private static final String TAG = LogUtil.makeLogTag(PlatUtils.class);

	/** Bounds of an uploaded screenshot; larger images are decoded down to them. */
	public static final int IMAGE_MAX_WIDTH = 720;
	public static final int IMAGE_MAX_HEIGHT = 1280;

	/** Trial length of a task in seconds, the one LocalService falls back to as well. */
	public static final int DEFAULT_EXP_TIME = 180;

	private static final long DOUBLE_CLICK_INTERVAL = 800;
	private static final String KEY_LAST_UPDATE = "last_update_time_";

	private static VelviliaPlat velviliaPlat;

	/** Check state: set by check(); 0 means the device was refused. */
	private static volatile boolean init = false;
	private static volatile int checkValue = 1;
	private static volatile String checkMsg = "";

	private static long lastClickTime;

	protected PlatUtils() {
	}

	// ---------------------------------------------------------------- request object

	/**
	 * The platform request object, one per process, built on the application context.
	 */
	public static synchronized VelviliaPlat getVelviliaConnect(Context context) {
		if (velviliaPlat == null) {
			Context app = context.getApplicationContext();
			ServerParams.init(app);
			velviliaPlat = new VelviliaPlat(app);
		}
		return velviliaPlat;
	}

	// ---------------------------------------------------------------- check state

	/**
	 * Runs the device check once per process (blocking): fetches the list of banned packages,
	 * reports those installed with /sp/check.json and keeps the verdict and the reply's install_jc
	 * setting (1: an installed APK's MD5 is checked against the platform's). Returns the refusal
	 * message, or "" when the device may use the platform or the check could not be made (then
	 * it is tried again on the next call).
	 */
	public static String check(Activity activity) {
		if (init) {
			return checkValue == 0 ? checkMsg : "";
		}
		synchronized (PlatUtils.class) {
			if (init) {
				return checkValue == 0 ? checkMsg : "";
			}
			VelviliaPlat plat = getVelviliaConnect(activity);
			String rnd = UUID.randomUUID().toString();
			JSONArray badApps = new JSONArray();
			ApiResponse pkgs = new ApiResponse(plat.badpkgs(rnd));
			if (pkgs.isIsok()) {
				try {
					JSONObject jo = (JSONObject) new JSONTokener(pkgs.getData()).nextValue();
					JSONArray list = jo.optJSONArray("pkgs");
					for (int i = 0; list != null && i < list.length(); i++) {
						String pkg = list.optString(i);
						if (checkApkExist(activity, pkg)) {
							badApps.put(pkg);
						}
					}
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
			ApiResponse result = new ApiResponse(plat.check(rnd, badApps));
			if (!result.isIsok()) {
				LogUtil.LOGW(TAG, "check failed: " + result.getErr() + " " + result.getMsg());
				return "";
			}
			try {
				JSONObject jo = (JSONObject) new JSONTokener(result.getData()).nextValue();
				checkValue = jo.optInt("check", 1);
				checkMsg = jo.optString("msg", "");
				ServerParams.getInstance().setOffersClassname(jo.optString("offers", null));
				PrefUtil.putInt(activity, "install_jc", jo.optInt("install_jc"));
				init = true;
			} catch (Exception e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
				return "";
			}
			return checkValue == 0 ? checkMsg : "";
		}
	}

	public static boolean isInit() {
		return init;
	}

	public static int getCheck() {
		return checkValue;
	}

	public static String getCheckMsg() {
		return checkMsg;
	}

	/**
	 * Why the platform cannot be used now, in the reply shape (isok true when it can).
	 */
	public static ApiResponse checkBaseResult(Context context) {
		try {
			JSONObject jo = new JSONObject();
			if (!init) {
				jo.put("isok", false).put("err", "c105").put("etype", "error").put("msg", "平台未初始化,请稍后重试");
			} else if (checkValue == 0) {
				jo.put("isok", false).put("err", "c106").put("etype", "warning").put("msg", checkMsg);
			} else {
				jo.put("isok", true).put("data", "{}");
			}
			return new ApiResponse(jo.toString());
		} catch (Exception e) {
			return new ApiResponse(null);
		}
	}

	// ---------------------------------------------------------------- tasks

	/**
	 * Whether a task may be listed: this app's own package, a package not installed, an install
	 * the platform started and still waits for, or a task past its first step.
	 */
	public static boolean validTask(Context context, Ads ads) {
		String pkg = ads.getPackageName();
		return context.getPackageName().equals(pkg) || !checkInstalled(context, pkg)
				|| beingInstalled(context, pkg, ads.getId()) || ads.getStatus() != 0;
	}

	public static boolean checkApkExist(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean checkInstalled(Context context, String packageName) {
		return checkApkExist(context, packageName);
	}

	/**
	 * An install of this ad, launched from the platform, is still pending (the "<pkg>:<aid>"
	 * marker is "doing").
	 */
	public static boolean beingInstalled(Context context, String packageName, long aid) {
		return "doing".equals(PrefUtil.getString(context, packageName + ":" + aid));
	}

	/** Trial length in seconds. */
	public static int getExpTime(Ads ads) {
		return DEFAULT_EXP_TIME;
	}

	public static double getCksAward(Ads ads) {
		double sum = 0;
		List<Cks> cks = ads.getCksList();
		if (cks != null) {
			for (Cks c : cks) {
				sum += c.getAward();
			}
		}
		return sum;
	}

	/** The ad has deep steps. */
	public static boolean isDeepTrack(Ads ads) {
		return ads.getDpsList() != null && !ads.getDpsList().isEmpty();
	}

	/** The ad's screenshot-upload step, or null. */
	public static Dps isDeepUp(Ads ads) {
		if (ads.getDpsList() != null) {
			for (Dps dps : ads.getDpsList()) {
				if (dps.getUpic() == 1) {
					return dps;
				}
			}
		}
		return null;
	}

	public static String miText2(double amount) {
		return new DecimalFormat("0.##").format(amount) + "大米";
	}

	// ---------------------------------------------------------------- downloads

	/**
	 * Queues the ad's APK for download and starts the download service.
	 */
	public static void download(Activity activity, Ads ads) {
		String url = ads.getUrl();
		if (TextUtils.isEmpty(url)) {
			showToast(activity, ResourceUtils.getString(activity, "velvilia_download_no_application_title"));
			return;
		}
		if (!url.startsWith("http")) {
			url = VelviliaConfig.MP_SERVICE_URL + url;
		}
		long id = new DownloadDao(activity, activity.getPackageName()).enqueue(ads, url, getExpTime(ads));
		LogUtil.LOGI(TAG, "download enqueued id:" + id + " aid:" + ads.getId());
		activity.startService(new Intent(activity, DownloadService.class));
		showToast(activity, ResourceUtils.getString(activity, "velvilia_download_start_title"));
	}

	public static Cursor getAppCursor(Context context, long aid) {
		return new DownloadDao(context, context.getPackageName()).queryApp(aid);
	}

	public static Cursor getAppListCursor(Context context) {
		return new DownloadDao(context, context.getPackageName()).queryAll();
	}

	public static Cursor getCompleteAndVisibleCursor(Context context) {
		return new DownloadDao(context, context.getPackageName()).queryCompleteAndVisible();
	}

	/**
	 * The user text for a failed download, by its reason.
	 */
	public static String getErrorMessage(Context context, DownloadInfo info) {
		switch (info.mStatus) {
		case DownloadContract.STATUS_FILE_ALREADY_EXISTS_ERROR:
			return ResourceUtils.getString(context, "velvilia_dialog_file_already_exists");
		case DownloadContract.STATUS_INSUFFICIENT_SPACE_ERROR:
			return ResourceUtils.getString(context, "velvilia_dialog_insufficient_space_on_external");
		case DownloadContract.STATUS_DEVICE_NOT_FOUND_ERROR:
			return ResourceUtils.getString(context, "velvilia_dialog_media_not_found");
		case DownloadContract.STATUS_CANNOT_RESUME:
			return ResourceUtils.getString(context, "velvilia_dialog_cannot_resume");
		default:
			if (info.mTranslateStatus == DownloadContract.TRANSLATED_SUCCESSFUL) {
				return ResourceUtils.getString(context, "velvilia_dialog_file_missing_body");
			}
			return ResourceUtils.getString(context, "velvilia_dialog_failed_body");
		}
	}

	/**
	 * External storage is there and has room for a file of the given size text ("12.5M",
	 * "800K", plain bytes); tells the user otherwise.
	 */
	public static boolean checkSDCard(Activity activity, String sizeText) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			showToast(activity, ResourceUtils.getString(activity, "velvilia_dialog_media_not_found"));
			return false;
		}
		File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			showToast(activity, ResourceUtils.getString(activity, "velvilia_dialog_media_not_found"));
			return false;
		}
		StatFs stat = new StatFs(dir.getPath());
		long free = stat.getAvailableBytes();
		if (free < parseSize(sizeText)) {
			showToast(activity, ResourceUtils.getString(activity, "velvilia_dialog_insufficient_space_on_external"));
			return false;
		}
		return true;
	}

	static long parseSize(String sizeText) {
		if (TextUtils.isEmpty(sizeText)) {
			return 0;
		}
		String s = sizeText.trim().toUpperCase(Locale.US);
		long unit = 1;
		if (s.endsWith("B")) {
			s = s.substring(0, s.length() - 1);
		}
		if (s.endsWith("G")) {
			unit = 1024L * 1024 * 1024;
		} else if (s.endsWith("M")) {
			unit = 1024L * 1024;
		} else if (s.endsWith("K")) {
			unit = 1024L;
		}
		if (unit > 1) {
			s = s.substring(0, s.length() - 1);
		}
		try {
			return (long) (Double.parseDouble(s.trim()) * unit);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static PackageInfo getApkArchiveInfo(Context context, String apkFilePath) {
		if (apkFilePath == null) {
			return null;
		}
		String path = apkFilePath.startsWith("file:") ? Uri.parse(apkFilePath).getPath() : apkFilePath;
		return context.getPackageManager().getPackageArchiveInfo(path, 0);
	}

	/** "25%" gives 25; text that is no percent gives the fallback. */
	public static int percentInt(String percentText, int fallback) {
		if (percentText == null) {
			return fallback;
		}
		String s = percentText.replace("%", "").trim();
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	// ---------------------------------------------------------------- apps

	public static boolean openApp(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			return false;
		}
		try {
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
			return false;
		}
	}

	public static void openAppBackground(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	public static ArrayList<AppInfo> getAllApps(Context context) {
		ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
		PackageManager pm = context.getPackageManager();
		for (PackageInfo pi : pm.getInstalledPackages(0)) {
			ApplicationInfo ai = pi.applicationInfo;
			if (ai == null) {
				continue;
			}
			AppInfo item = new AppInfo();
			CharSequence label = ai.loadLabel(pm);
			item.setAppName(label == null ? pi.packageName : label.toString());
			item.setPackageName(pi.packageName);
			item.setVersionName(pi.versionName);
			item.setVersionCode(pi.versionCode);
			item.setFlagSystem((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 1 : 0);
			if (ai.publicSourceDir != null) {
				item.setPublicSourceDir(ai.publicSourceDir);
				item.setSize(new File(ai.publicSourceDir).length());
			}
			item.setFirstInstallTime(pi.firstInstallTime);
			item.setLastUpdateTime(pi.lastUpdateTime);
			apps.add(item);
		}
		return apps;
	}

	public static String getPublicSourceDir(Context context, String packageName) {
		try {
			return context.getPackageManager().getApplicationInfo(packageName, 0).publicSourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Whether ActivityManager tells other apps' foreground state (only before Android 5, or with
	 * the usage permission granted to the system).
	 */
	@SuppressWarnings("deprecation")
	public static boolean isGetTasksAllowed(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
		if (list == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo info : list) {
			if (!context.getPackageName().equals(info.processName)
					&& info.processName != null && !info.processName.startsWith(context.getPackageName() + ":")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether /proc shows processes other than this app's own.
	 */
	public static boolean isGetAppProcessAllowed(Context context) {
		File[] files = new File("/proc").listFiles();
		if (files == null) {
			return false;
		}
		int pids = 0;
		for (File f : files) {
			if (f.isDirectory() && TextUtils.isDigitsOnly(f.getName())) {
				pids++;
			}
		}
		return pids > 1;
	}

	/**
	 * Whether package events keep the installed-app inventory: the platform's package-change
	 * receiver is declared and the inventory has been taken. When not, the home screen starts
	 * APP.UPLOAD, which takes it.
	 */
	public static boolean isReceiver(Context context) {
		Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + context.getPackageName()));
		List<ResolveInfo> list = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		if (list != null) {
			for (ResolveInfo ri : list) {
				if (ri.activityInfo != null && context.getPackageName().equals(ri.activityInfo.packageName)) {
					return !LocalAppStore.queryIsEmpty(context);
				}
			}
		}
		return false;
	}

	public static boolean isRoot() {
		for (String dir : new String[] { "/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/", "/vendor/bin/" }) {
			if (new File(dir + "su").exists()) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	public static String getLocalMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
			return info == null ? "" : info.getMacAddress();
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
			return "";
		}
	}

	// ---------------------------------------------------------------- manifest and classes

	public static String getChannel(Context context, String defaultValue, String metaDataKey) {
		return getData(context, metaDataKey, defaultValue);
	}

	/** An application meta-data value of the manifest, or the default. */
	public static String getData(Context context, String key, String defaultValue) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.get(key) != null) {
				return String.valueOf(ai.metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		return defaultValue;
	}

	public static Class<?> getClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	public static String getApplicationName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * True on the platform's own app, false in a host that embeds the library.
	 */
	public static boolean isPlat(Context context) {
		return "me.ixroza".equals(context.getPackageName());
	}

	// ---------------------------------------------------------------- timing

	/** next_refresh is a server time in seconds; -1 or 0 means none. */
	public static boolean nextRefresh(long nextRefreshTime) {
		return nextRefreshTime > 0 && System.currentTimeMillis() / 1000 >= nextRefreshTime;
	}

	public static void saveLastUpdateTime(Context context, Class<?> screen) {
		PrefUtil.putLong(context, KEY_LAST_UPDATE + screen.getName(), System.currentTimeMillis());
	}

	public static long getLastUpdateTime(Context context, Class<?> screen) {
		return PrefUtil.getLong(context, KEY_LAST_UPDATE + screen.getName());
	}

	/** The screen's list was last loaded today. */
	public static boolean areSameDay(Context context, Class<?> screen) {
		long last = getLastUpdateTime(context, screen);
		if (last <= 0) {
			return false;
		}
		Calendar a = Calendar.getInstance();
		a.setTimeInMillis(last);
		Calendar b = Calendar.getInstance();
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** "mm:ss", or "h:mm:ss" from an hour on. */
	public static String formatElapsedTime(long seconds) {
		long h = seconds / 3600;
		long m = (seconds % 3600) / 60;
		long s = seconds % 60;
		if (h > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.US, "%02d:%02d", m, s);
	}

	/** True when called again within a short time of the previous call. */
	public static synchronized boolean isFastDoubleClick() {
		long now = SystemClock.elapsedRealtime();
		boolean fast = lastClickTime != 0 && now - lastClickTime < DOUBLE_CLICK_INTERVAL;
		lastClickTime = now;
		return fast;
	}

	public static boolean isHttpUrl(String url) {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	/**
	 * Registers a receiver of the app's own broadcasts. From API 33 it is registered as not
	 * exported, so another app can't send to it; the system's broadcasts still arrive.
	 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver,
			IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	// ---------------------------------------------------------------- UI

	public static void showToast(Context context, String text) {
		if (context != null && !TextUtils.isEmpty(text)) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}

	public static void showToastByRunnable(final Context context, final String text, final int duration) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		});
	}

	/**
	 * A message dialog with one button; finishActivity closes the activity with it.
	 */
	public static void showErrorDlg(final Activity activity, String title, String msg, final boolean finishActivity) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(!finishActivity)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (finishActivity) {
							activity.finish();
						}
					}
				}).show();
	}

	/**
	 * The "not the original package" dialog, offering to uninstall the installed app.
	 */
	public static void showJCDlg(final Activity activity, String title, String msg, final Ads ads) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setPositiveButton("卸载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + ads.getPackageName()));
						activity.startActivity(intent);
					}
				}).setNegativeButton("取消", null).show();
	}

	public static AlertDialog dialogProgress(Activity activity) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage("请稍候...");
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	public static int dipToPixels(Context context, float dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				context.getResources().getDisplayMetrics());
	}

	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable drawable) {
		view.setBackgroundDrawable(drawable);
	}

	@SuppressWarnings("deprecation")
	public static Drawable getDrawable(Context context, int resId) {
		return context.getResources().getDrawable(resId);
	}

	public static Point getScreenSize(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * Hands the object to LeakCanary's watcher when the host app has one.
	 */
	public static void watch(Activity activity, Object watchedReference) {
		Context app = activity.getApplicationContext();
		try {
			Object watcher = app.getClass().getMethod("getRefWatcher", Context.class).invoke(null, activity);
			if (watcher != null) {
				watcher.getClass().getMethod("watch", Object.class).invoke(watcher, watchedReference);
			}
		} catch (NoSuchMethodException e) {
			// the host keeps no watcher
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Decodes the image with the largest power-of-two sample size that keeps it at least
	 * reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromImagePath(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	// ---------------------------------------------------------------- tracking

	/**
	 * Reports an event to the platform (VelviliaPlat.trackEvent) from LocalService's thread.
	 */
	public static void sendTrackEvent(Context context, String category, String action, JSONObject data) {
		Intent intent = new Intent(context, LocalService.class);
		intent.setAction(LocalService.ACTION_MP_TRACK_EVENT);
		intent.putExtra("category", category);
		intent.putExtra("action", action);
		intent.putExtra("tdata", data == null ? "" : data.toString());
		context.startService(intent);
	}

	public static void sendTrackEvent(Context context, String category, String action, DownloadInfo info) {
		JSONObject data = new JSONObject();
		info.logVerboseInfo(data);
		sendTrackEvent(context, category, action, data);
	}

	public static void sendTrackEventInstall(Activity activity, long aid, int from, long did) {
		JSONObject data = new JSONObject();
		try {
			data.put("aid", aid).put("from", from).put("did", did);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		sendTrackEvent(activity, "install", "continue", data);
	}

	public static void sendTrackEventUpload(Activity activity, Dps dps) {
		JSONObject data = new JSONObject();
		try {
			data.put("did", dps.getId()).put("aid", dps.getAid()).put("dtype", dps.getDtype());
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		sendTrackEvent(activity, "upload", "open", data);
	}

	/**
	 * Reports a failed HTTP reply to the host's analytics (the UMENG_TRACK.EVENT broadcast).
	 */
	public static void addUmengHttpNetworkState(Context context, Response response) {
		Intent intent = new Intent(LocalService.ACTION_MP_UMENG_TRACK_EVENT);
		intent.setPackage(context.getPackageName());
		intent.putExtra("key", "http_network_state");
		intent.putExtra("code", String.valueOf(response.code()));
		intent.putExtra("url", response.request().urlString());
		context.sendBroadcast(intent);
	}
}
