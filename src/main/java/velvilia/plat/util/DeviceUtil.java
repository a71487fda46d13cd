/*
 * A static cache of device identifiers and screen metrics, plus two lookups that query the system
 * on every call and store nothing. getDeviceInfo writes every cached field each time it runs, so
 * calling it again refreshes the set. The fields are plain statics with no locking, and no getter
 * triggers a read.
 */
package velvilia.plat.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import velvilia.plat.lib.LogUtil;

/**
 * Device facts the requests carry. getDeviceInfo reads them once from Android's APIs; the
 * getters return what it cached (null or 0 before the first call).
 */
public final class DeviceUtil {
	private static final String TAG = LogUtil.makeLogTag(DeviceUtil.class);

	private static String imei;
	private static String imsi;
	private static String phoneNumber;
	private static String device;
	private static String androidId;
	private static int width;
	private static int height;
	private static float density;
	private static int densityDpi;
	private static float xdpi;
	private static float ydpi;
	private static boolean pad;

	private DeviceUtil() {
	}

	public static void getDeviceInfo(Context context) {
		// Set outside the try, so the model is recorded even when the telephony reads throw.
		device = Build.MODEL;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				// If one of these reads throws partway, the ids read before it keep their new
				// values and the rest keep whatever an earlier call stored.
				imei = tm.getDeviceId();
				imsi = tm.getSubscriberId();
				phoneNumber = tm.getLine1Number();
			}
		} catch (Exception e) {
			// No READ_PHONE_STATE permission: the ids stay unknown.
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The metrics come from the given context's resources, so width and height reflect the
		// configuration at the time of the call.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
		density = dm.density;
		densityDpi = dm.densityDpi;
		xdpi = dm.xdpi;
		ydpi = dm.ydpi;
		// The mask isolates the size bits: LARGE (3) and XLARGE (4) count as a pad, while SMALL
		// (1) and NORMAL (2) do not.
		pad = (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * "wifi", "2g", "3g", "4g", "mobile" for another mobile type, or "none" when offline.
	 */
	public static String getNetType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A network that is present but not yet connected reads as "none".
		if (info == null || !info.isConnected()) {
			return "none";
		}
		// This check comes before the subtype switch, because a Wi-Fi connection would otherwise
		// fall to the default and read as "mobile".
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2g";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			return "3g";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4g";
		// Any subtype not listed above, including unknown and newer ones, ends here.
		default:
			return "mobile";
		}
	}

	/**
	 * The SIM operator code (MCC+MNC), or "" without a SIM.
	 */
	public static String getOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing manager and a null operator both become "", so callers need no null check.
		String oper = tm == null ? null : tm.getSimOperator();
		return oper == null ? "" : oper;
	}

	public static String getImei() {
		return imei;
	}

	public static String getImsi() {
		return imsi;
	}

	public static String getPhoneNumber() {
		return phoneNumber;
	}

	public static String getDevice() {
		return device;
	}

	public static String getAndroidId() {
		return androidId;
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	public static float getDensity() {
		return density;
	}

	public static int getDensityDpi() {
		return densityDpi;
	}

	public static float getXdpi() {
		return xdpi;
	}

	public static float getYdpi() {
		return ydpi;
	}

	public static boolean isPad() {
		return pad;
	}
}
