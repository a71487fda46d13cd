package me.ixroza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import me.ixroza.util.UserInfo;
import velvilia.plat.lib.LogUtil;

/**
 * The authorization page of a share platform (extras "url" from Client.authurl, "id" the task,
 * "field1" "sina" or "qq"). The platform sends the browser back to the app's server, whose
 * address carries the outcome as "isok": true marks the platform authorized in UserInfo and
 * returns result code 99, which lets ShareFragment share; anything else returns "canceled".
 */
public class ActWebView extends Activity {
    private static final String TAG = LogUtil.makeLogTag(ActWebView.class);
    public static final int RESULT_AUTHORIZED = 99;

    private String platform;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        platform = getIntent().getStringExtra("field1");
        String url = getIntent().getStringExtra("url");
        LogUtil.LOGI(TAG, "auth " + platform + " for task " + getIntent().getStringExtra("id"));

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return checkReturn(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A server redirect may reach the return address without shouldOverrideUrlLoading.
                checkReturn(url);
            }
        });
        setContentView(webView);
        webView.loadUrl(url);
    }

    /**
     * True when url is the return to the app's server; the activity then ends with the outcome.
     */
    private boolean checkReturn(String url) {
        if (isFinishing() || url == null || !url.startsWith(Client.getDomain())) {
            return false;
        }
        String isok = Uri.parse(url).getQueryParameter("isok");
        if (isok == null) {
            return false;
        }
        if ("true".equals(isok)) {
            UserInfo user = UserInfo.getInstance(this);
            if ("sina".equals(platform)) {
                user.setTsina("true");
            } else if ("qq".equals(platform)) {
                user.setTqq("true");
            }
            user.save();
            setResult(RESULT_AUTHORIZED);
        } else {
            AppUtils.showToast(this, "授权失败");
            setResult(RESULT_CANCELED);
        }
        finish();
        return true;
    }
}
