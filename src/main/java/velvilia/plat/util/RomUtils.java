/*
 * Identifies the vendor ROM by running the getprop shell command for vendor-specific keys in a
 * fixed order. When none of those keys is set, it falls back to the build display string and then
 * the manufacturer. The result is worked out on the first request and kept in a static field, so
 * later calls start no process.
 */
package velvilia.plat.util;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import velvilia.plat.lib.LogUtil;

/**
 * Which vendor ROM the device runs, from the system properties each vendor sets.
 */
public final class RomUtils {
	private static final String TAG = LogUtil.makeLogTag(RomUtils.class);

	public static final String ROM_MIUI = "MIUI";
	public static final String ROM_EMUI = "EMUI";
	public static final String ROM_FLYME = "FLYME";
	public static final String ROM_OPPO = "OPPO";
	public static final String ROM_VIVO = "VIVO";
	public static final String ROM_SMARTISAN = "SMARTISAN";

	/**
	 * Null until getName first runs check. Check always assigns it, to an empty string when no
	 * property matches and the manufacturer is null, so that result is cached too.
	 */
	private static String name;

	private RomUtils() {
	}

	public static String getName() {
		if (name == null) {
			check();
		}
		return name;
	}

	public static boolean isOppo() {
		return ROM_OPPO.equals(getName());
	}

	/**
	 * The first non-empty property wins, so a device reporting both a MIUI and an EMUI property is
	 * named MIUI.
	 */
	private static void check() {
		if (!TextUtils.isEmpty(getProp("ro.miui.ui.version.name"))) {
			name = ROM_MIUI;
		} else if (!TextUtils.isEmpty(getProp("ro.build.version.emui"))) {
			name = ROM_EMUI;
		} else if (!TextUtils.isEmpty(getProp("ro.build.version.opporom"))) {
			name = ROM_OPPO;
		} else if (!TextUtils.isEmpty(getProp("ro.vivo.os.version"))) {
			name = ROM_VIVO;
		} else if (!TextUtils.isEmpty(getProp("ro.smartisan.version"))) {
			name = ROM_SMARTISAN;
		} else if (Build.DISPLAY != null && Build.DISPLAY.toUpperCase().contains(ROM_FLYME)) {
			name = ROM_FLYME;
		} else {
			// Unmatched devices are named by their upper-cased manufacturer, unless it contains
			// OPPO. For example, a manufacturer "oppo" yields ROM_OPPO.
			String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toUpperCase();
			name = manufacturer.contains(ROM_OPPO) ? ROM_OPPO : manufacturer;
		}
	}

	/**
	 * Returns the first line of output, trimmed, or null when there is none. Failures are logged
	 * as warnings and also read as null, which check treats like an absent property.
	 */
	private static String getProp(String key) {
		BufferedReader reader = null;
		Process p = null;
		try {
			p = Runtime.getRuntime().exec("getprop " + key);
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
			String line = reader.readLine();
			return line == null ? null : line.trim();
		} catch (Exception e) {
			LogUtil.LOGW(TAG, "getprop " + key + ": " + e.getMessage());
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
			// The process is destroyed in finally whether or not reading succeeded, so no getprop
			// child outlives the call.
			if (p != null) {
				p.destroy();
			}
		}
	}
}
