package velvilia.plat;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import velvilia.plat.util.PrefUtil;

/**
 * Process-wide source of the current install ("from") and the last known location.
 */
public final class AdChannel {
	private static final String KEY_FROM = "ad_channel_from";

	private static JSONObject location;
	private static CustomCallback customCallback;

	private AdChannel() {
	}

	/**
	 * Stores where the install being started comes from (-1 clears it). Kept in preferences,
	 * because package receivers read it in another moment of the process or after a restart.
	 */
	public static void setFrom(Context context, int from) {
		PrefUtil.putInt(context, KEY_FROM, from);
	}

	public static int getFrom(Context context) {
		return PrefUtil.getInt(context, KEY_FROM);
	}

	/**
	 * {"lat":..,"lon":..} of the last fix, or null while none is known.
	 */
	public static synchronized JSONObject getLocation() {
		return location;
	}

	public static synchronized void setLocation(double lat, double lon) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("lat", lat);
			jo.put("lon", lon);
			location = jo;
		} catch (JSONException e) {
			// put only throws for NaN or infinite numbers, which are no location
		}
	}

	public static CustomCallback getCustomCallback() {
		return customCallback;
	}

	/**
	 * Lets a host page handle deep-task links itself (null to drop it).
	 */
	public static void setCustomCallback(CustomCallback callback) {
		customCallback = callback;
	}
}
