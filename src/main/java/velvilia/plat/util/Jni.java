package velvilia.plat.util;

import android.content.Context;
import android.util.SparseArray;

import org.json.JSONObject;

import java.lang.reflect.Method;

import velvilia.plat.lib.LogUtil;

/**
 * Sends the platform's requests. It once sat on a native library that called back into
 * VelviliaPlat's private http/httpUpload helpers; this Java version calls the same helpers the
 * same way (by reflection) with the plain encoding: form field "data" = the request JSON text,
 * "jm" = the current time in milliseconds. Nothing is encoded or decoded here.
 */
public class Jni {
	private static final String TAG = LogUtil.makeLogTag(Jni.class);
	private static final String FAIL = "{\"isok\":false,\"err\":\"c104\",\"etype\":\"error\",\"msg\":\"出现异常,请稍后重试\"}";

	private static Jni instance;

	private Method http;
	private Method httpUpload;

	private Jni() {
		try {
			Class<?> plat = Class.forName("velvilia.plat.VelviliaPlat");
			http = plat.getDeclaredMethod("http", Context.class, String.class, String.class, String.class);
			http.setAccessible(true);
			httpUpload = plat.getDeclaredMethod("httpUpload", Context.class, String.class, String.class,
					String.class, SparseArray.class);
			httpUpload.setAccessible(true);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized Jni J() {
		if (instance == null) {
			instance = new Jni();
		}
		return instance;
	}

	public String j6(Context context, JSONObject jo, String params) {
		try {
			return (String) http.invoke(null, context, jo.toString(), jm(), params);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
			return FAIL;
		}
	}

	public String j7(Context context, JSONObject jo, String params, SparseArray<DecodedImage> images) {
		try {
			return (String) httpUpload.invoke(null, context, jo.toString(), jm(), params, images);
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
			return FAIL;
		}
	}

	private static String jm() {
		return String.valueOf(System.currentTimeMillis());
	}
}
