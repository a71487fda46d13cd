package velvilia.plat.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Typed access to the platform's own preferences file.
 */
public final class PrefUtil {
	private static final String PREF_NAME = "velvilia_plat";

	private PrefUtil() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static int getInt(Context context, String key) {
		return prefs(context).getInt(key, 0);
	}

	public static long getLong(Context context, String key) {
		return prefs(context).getLong(key, 0L);
	}

	public static String getString(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void remove(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}

	/**
	 * Finds the "<pkg>:<aid>:md5" key written when the installer was launched and returns
	 * {md5, aid}, or null when there is none for this package.
	 */
	public static String[] getPackageNameMD5(Context context, String packageName) {
		String prefix = packageName + ":";
		for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
			String key = e.getKey();
			if (key.startsWith(prefix) && key.endsWith(":md5")) {
				String aid = key.substring(prefix.length(), key.length() - ":md5".length());
				Object value = e.getValue();
				return new String[] { value == null ? null : value.toString(), aid };
			}
		}
		return null;
	}

	/**
	 * The ad id of the pending install of a package (the "<pkg>:<aid>" marker set to "doing",
	 * else the "<pkg>:<aid>:md5" key of the last installer launch), or -1 when none is stored.
	 */
	public static long getPackageNameAid(Context context, String packageName) {
		String prefix = packageName + ":";
		long found = -1;
		for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
			String key = e.getKey();
			if (!key.startsWith(prefix)) {
				continue;
			}
			String rest = key.substring(prefix.length());
			boolean md5 = rest.endsWith(":md5");
			if (md5) {
				rest = rest.substring(0, rest.length() - ":md5".length());
			}
			long aid;
			try {
				aid = Long.parseLong(rest);
			} catch (NumberFormatException ex) {
				continue;
			}
			if (!md5 && "doing".equals(e.getValue())) {
				return aid;
			}
			found = aid;
		}
		return found;
	}
}
