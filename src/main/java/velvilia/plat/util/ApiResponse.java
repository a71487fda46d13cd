package velvilia.plat.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONObject;
import org.json.JSONTokener;

import velvilia.plat.lib.LogUtil;

/**
 * One reply of the platform server: {"isok":true,"data":"<json text>"} on success and
 * {"isok":false,"err":"c101","etype":"error","msg":"..."} on failure (the shape VelviliaPlat.http
 * writes for its own errors). A null or unparsable reply gives isok false.
 */
public class ApiResponse {
	private static final String TAG = LogUtil.makeLogTag(ApiResponse.class);

	public static final String ETYPE_ERROR = "error";
	public static final String ETYPE_WARNING = "warning";

	private boolean isok;
	private String data;
	private String err;
	private String etype;
	private String msg;

	public ApiResponse(String json) {
		if (TextUtils.isEmpty(json)) {
			err = "c100";
			etype = ETYPE_ERROR;
			msg = "服务器无响应,请稍后重试";
			return;
		}
		try {
			JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();
			isok = jo.optBoolean("isok", false);
			// data is JSON text; an object or array sent as is is kept as its text.
			Object d = jo.opt("data");
			data = d == null || d == JSONObject.NULL ? "" : d.toString();
			err = jo.optString("err", "");
			etype = jo.optString("etype", ETYPE_ERROR);
			msg = jo.optString("msg", "");
		} catch (Exception e) {
			LogUtil.LOGE(TAG, "bad reply: " + json, e);
			isok = false;
			data = "";
			err = "c100";
			etype = ETYPE_ERROR;
			msg = "服务器数据错误,请稍后重试";
		}
	}

	/**
	 * Returns isok. When the reply is a failure and an activity is given, its msg is shown: a
	 * dialog for "error", a toast for "warning" and anything else.
	 */
	public boolean handleResult(Activity activity, String tag) {
		if (isok) {
			return true;
		}
		LogUtil.LOGW(TAG, tag + " err:" + err + ", etype:" + etype + ", msg:" + msg);
		if (activity != null && !activity.isFinishing() && !TextUtils.isEmpty(msg)) {
			if (ETYPE_ERROR.equals(etype)) {
				new AlertDialog.Builder(activity).setTitle("温馨提示").setMessage(msg)
						.setPositiveButton("确定", null).show();
			} else {
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			}
		}
		return false;
	}

	public boolean isIsok() {
		return isok;
	}

	public String getData() {
		return data;
	}

	public String getErr() {
		return err;
	}

	public String getEtype() {
		return etype;
	}

	public String getMsg() {
		return msg;
	}
}
