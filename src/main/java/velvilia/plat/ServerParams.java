package velvilia.plat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import velvilia.plat.util.DeviceUtil;
import velvilia.plat.util.PlatUtils;
import velvilia.plat.util.PrefUtil;

/**
 * The fields every platform request carries, the media key put in each URL, and what the server
 * told the platform about itself (point total, offers screen).
 */
public final class ServerParams {
	private static final String KEY_PID = "velvilia_pid";

	private static final ServerParams instance = new ServerParams();

	private static String mk = "";
	/** The user's point balance as the last points reply gave it. */
	private static volatile int pointsTotal;
	private String offersClassname;

	private ServerParams() {
	}

	public static ServerParams getInstance() {
		return instance;
	}

	/**
	 * The media key of the host app: its manifest meta-data "VELVILIA_MK", else its package
	 * name. Set when the platform is first used (PlatUtils.getVelviliaConnect).
	 */
	public static void init(Context context) {
		mk = PlatUtils.getData(context, "VELVILIA_MK", context.getPackageName());
	}

	public static String getMk() {
		return mk;
	}

	public static void addValues(JSONObject jo, Context context) throws JSONException {
		if (DeviceUtil.getDevice() == null) {
			DeviceUtil.getDeviceInfo(context);
		}
		jo.put("pid", getPid(context));
		jo.put("imei", DeviceUtil.getImei());
		jo.put("imsi", DeviceUtil.getImsi());
		jo.put("mobile", DeviceUtil.getPhoneNumber());
		jo.put("device", DeviceUtil.getDevice());
		jo.put("android_id", DeviceUtil.getAndroidId());
		jo.put("mac_address", PlatUtils.getLocalMacAddress(context));
		jo.put("netType", DeviceUtil.getNetType(context));
		jo.put("oper", DeviceUtil.getOperator(context));
		jo.put("rt", PlatUtils.isRoot());
		jo.put("spam", PlatUtils.getCheck());
		jo.put("sdk_int", Build.VERSION.SDK_INT);
		jo.put("package_name", context.getPackageName());
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			jo.put("version_code", pi.versionCode);
			jo.put("version_name", pi.versionName);
		} catch (Exception e) {
			// the own package is always there
		}
		jo.put("channel", PlatUtils.getChannel(context, "", "UMENG_CHANNEL"));
		if (AdChannel.getLocation() != null) {
			jo.put("ltn", AdChannel.getLocation());
		}
		jo.put("width", DeviceUtil.getWidth());
		jo.put("height", DeviceUtil.getHeight());
		jo.put("density", DeviceUtil.getDensity());
		jo.put("isPad", DeviceUtil.isPad());
		jo.put("ct", System.currentTimeMillis());
	}

	/**
	 * The anti-cheat facts /sp/check.json judges: root, emulator signs, USB debugging and who
	 * installed the host app.
	 */
	public static void addChecks(JSONObject jo, Context context) throws JSONException {
		jo.put("root", PlatUtils.isRoot());
		String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
		jo.put("emulator", fingerprint.startsWith("generic") || fingerprint.contains("emulator")
				|| "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT));
		jo.put("adb", Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0));
		jo.put("installer", context.getPackageManager().getInstallerPackageName(context.getPackageName()));
		jo.put("fingerprint", fingerprint);
	}

	/**
	 * A random id of this installation, made once and kept, so the server can tell devices
	 * apart where IMEI and Android id are unknown.
	 */
	private static String getPid(Context context) {
		String pid = PrefUtil.getString(context, KEY_PID);
		if (pid == null) {
			pid = UUID.randomUUID().toString();
			PrefUtil.putString(context, KEY_PID, pid);
		}
		return pid;
	}

	public static void savePointsTotal(int points) {
		pointsTotal = points;
	}

	/**
	 * The offers screen class the server named in its check reply, or null.
	 */
	public String getOffersClassname() {
		return offersClassname;
	}

	public void setOffersClassname(String offersClassname) {
		this.offersClassname = offersClassname;
	}
}
