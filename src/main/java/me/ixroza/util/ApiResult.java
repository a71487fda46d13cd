package me.ixroza.util;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONObject;
import org.json.JSONTokener;

import velvilia.plat.lib.LogUtil;

/**
 * One reply of the app server: {"isok":true,"data":...} on success and
 * {"isok":false,"err":"c01","etype":"error","msg":"..."} on failure (the shape Client.http writes
 * for its own errors). Success has three levels: isSuccess for the call and its parsing, isIsok
 * for the server accepting the request, and whatever the data itself says.
 */
public class ApiResult {
    private static final String TAG = LogUtil.makeLogTag(ApiResult.class);

    private boolean success;
    private boolean isok;
    private String data = "";
    private String err = "";
    private String etype = Client.ERROR;
    private String msg = "";

    /**
     * A failed call, until a reply replaces it.
     */
    public ApiResult() {
    }

    public ApiResult(String json) {
        if (TextUtils.isEmpty(json)) {
            err = "c00";
            msg = "服务器无响应,请稍后重试";
            return;
        }
        try {
            JSONObject jo = (JSONObject) new JSONTokener(json).nextValue();
            isok = jo.optBoolean("isok", false);
            // data is kept as JSON text; a string stays the string itself (e.g. an auth URL).
            Object d = jo.opt("data");
            data = d == null || d == JSONObject.NULL ? "" : d.toString();
            err = jo.optString("err", "");
            etype = jo.optString("etype", Client.ERROR);
            msg = jo.optString("msg", "");
            success = true;
        } catch (Exception e) {
            LogUtil.LOGE(TAG, "bad reply: " + json, e);
            err = "c00";
            msg = "服务器数据错误,请稍后重试";
        }
    }

    public boolean handleResult(Activity activity, String tag) {
        return handleResult(activity, tag, false);
    }

    /**
     * Returns isok. When the server refused the request and an activity is given, msg is shown:
     * a dialog for etype "error" (finish is passed on to it), a toast otherwise.
     */
    public boolean handleResult(Activity activity, String tag, boolean finish) {
        if (isok) {
            return true;
        }
        LogUtil.LOGW(TAG, tag + " err:" + err + ", etype:" + etype + ", msg:" + msg);
        if (activity != null && !activity.isFinishing() && !TextUtils.isEmpty(msg)) {
            if (Client.WARNING.equals(etype)) {
                AppUtils.showToast(activity, msg);
            } else {
                AppUtils.showErrorDlg(activity, "温馨提示", msg, finish);
            }
        }
        return false;
    }

    public boolean isIsok() {
        return isok;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getData() {
        return data;
    }

    public String getErr() {
        return err;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Records why a call failed; the result stays not ok.
     */
    public void setErrstr(String errstr) {
        this.msg = errstr;
    }
}
