package me.ixroza.util;

import org.json.JSONObject;

import velvilia.plat.lib.LogUtil;

/**
 * A page fetched for a WebView, in the JSON form Client.webviewGet/webviewPost write:
 * {"data":body,"mimeType":...,"encoding":...,"code":httpCode}. On an HTTP failure only code is
 * there; on an exception data is the error text and code is -2 (unknown host), -8 (timeout) or -1.
 */
public class HttpResponse {
    private static final String TAG = LogUtil.makeLogTag(HttpResponse.class);

    private String data;
    private String mimeType;
    private String encoding;
    private int code;

    public HttpResponse(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            data = jo.optString("data", null);
            mimeType = jo.optString("mimeType", null);
            encoding = jo.optString("encoding", null);
            code = jo.optInt("code", 0);
        } catch (Exception e) {
            LogUtil.LOGE(TAG, e.getMessage(), e);
            code = -1;
        }
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public String getData() {
        return data;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public int getCode() {
        return code;
    }
}
