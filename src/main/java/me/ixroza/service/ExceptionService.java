/*
 * Reports an exception text as a tracked event on the IntentService worker thread. For
 * ACTION_MZ_EXCEPTION, it puts the "ex" extra and the ixroza_build_time string into a JSON object.
 * It then sends that object as event "appException" in category "application" via
 * PlatUtils.getVelviliaConnect.
 */
package me.ixroza.service;

import android.app.IntentService;
import android.content.Intent;

import me.ixroza.R;
import velvilia.plat.lib.LogUtil;

import velvilia.plat.util.PlatUtils;

import org.json.JSONObject;

public class ExceptionService extends IntentService {

	public static final String ACTION_MZ_EXCEPTION = "me.ixroza.intent.action.exception";
	private static final String logTag = LogUtil.makeLogTag(ExceptionService.class);

	public ExceptionService() {
		super("Exception");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LogUtil.LOGI(logTag, "onHandleIntent action:" + intent.getAction());
		if (ACTION_MZ_EXCEPTION.equals(intent.getAction())) {
			try {
				String ex = intent.getStringExtra("ex");
				JSONObject obj = new JSONObject();
				obj.put("ex", ex);
				obj.put("ixroza_build_time", getString(R.string.ixroza_build_time));
				PlatUtils.getVelviliaConnect(getApplicationContext()).trackEvent("appException", "application", obj.toString());
			} catch (Exception e) {
				// Failures are logged and not rethrown, so the worker goes on to the next queued
				// intent.
				LogUtil.LOGE(logTag, e.getMessage(), e);
			}
		}
	}
}
