/*
 * Hosts a WebView that loads the URL stored in its arguments. setUserVisibleHint calls
 * onPageSelected when the page is both visible and resumed. onPageSelected adds a tt timestamp to
 * the URL and either starts a WebPageTask or, when offline, shows an inline error page.
 * PageWebViewClient routes each link: in-domain pages go through WebPageTask, and everything else
 * goes to an external app. It also swaps the progress bar and the WebView while pages load and
 * sets pageLoaded, which stops a page from being loaded twice. Script on the page reaches the app
 * through JsBridge, registered as "Methods", for exchanges, clipboard, posting, ads and opening
 * fragments. The current loadTask is kept so onDestroyView can cancel it.
 */
package me.ixroza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.MobclickAgentJSInterface;

import me.ixroza.task.WebPageTask;
import me.ixroza.util.AdManager;
import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import static velvilia.plat.lib.LogUtil.LOGE;
import static velvilia.plat.lib.LogUtil.LOGI;
import static velvilia.plat.lib.LogUtil.LOGW;

public class WebPageFragment extends Fragment {
    private static final String LOG_TAG = LogUtil.makeLogTag(WebPageFragment.class);
    /**
     * Lives as long as the fragment rather than its view: onCreateView replaces it, and onDestroy
     * destroys it.
     */
    private WebView webView;
    private Activity activity;
    /**
     * Set true only by onPageFinished. onPageStarted, onCreateView and onDestroyView reset it, so
     * onPageSelected loads the page again only after a new view or an unfinished load.
     */
    private boolean pageLoaded;
    private ProgressBar progressBar;
    private Handler handler;
    private WebPageTask loadTask;
    private WebViewClient webViewClient;
    private boolean clearHistoryPending;
    /**
     * Holds the upload callback between openFileChooser and onActivityResult, and is cleared once
     * an answer has been delivered.
     */
    private ValueCallback<Uri> fileCallback;

    /**
     * Stores the URL under "url", which onPageSelected reads back; it may already contain a query
     * string.
     */
    public static WebPageFragment newInstance(String url) {
        WebPageFragment myFragment = new WebPageFragment();

        Bundle args = new Bundle();
        args.putString("url", url);

        myFragment.setArguments(args);

        return myFragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.html_frame, container, false);

        progressBar = (ProgressBar) root.findViewById(R.id.pbweb);

        // The fragment can outlive its view, for example inside a pager, so a WebView left over
        // from an earlier view is destroyed before the new one is taken.
        if (webView != null) {
            webView.destroy();
        }
        webView = (WebView) root.findViewById(R.id.web);
        pageLoaded = false;
        webViewClient = new PageWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = webView.getSettings();

        // Script on the page sees the JsBridge methods under the global name "Methods".
        webView.addJavascriptInterface(new JsBridge(), "Methods");

        webSettings.setJavaScriptEnabled(true);

        WebChromeClient client = new WebChromeClient(){
            // Keeps the WebView's upload callback and opens a chooser for images only, with
            // request code 1, which onActivityResult matches.
            public final void openFileChooser(ValueCallback<Uri> uploadMsg,
                                              String acceptType) {
                LOGI(LOG_TAG, "file open");
                fileCallback = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                WebPageFragment.this.startActivityForResult(
                        Intent.createChooser(i, "File Chooser"), 1);
            }

            // For Android < 3.0
            public final void openFileChooser(ValueCallback<Uri> uploadMsg) {
                LOGI(LOG_TAG, "For Android < 3.0 file open");
                openFileChooser(uploadMsg, "");
            }

            // For Android > 4.1.1
            public final void openFileChooser(ValueCallback<Uri> uploadMsg,
                                              String acceptType,
                                              String capture) {
                LOGI(LOG_TAG, "For Android  > 4.1.1 file open");
                openFileChooser(uploadMsg, acceptType);
            }
        };

        // The chrome client and its file chooser handlers are given, together with the WebView, to
        // the analytics JavaScript interface.
        new MobclickAgentJSInterface(getActivity(), webView, client);

        // Created on the main thread here, so showAd can post UI work to it from the JavaScript
        // bridge thread.
        handler = new Handler();

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every later use of activity depends on this assignment, including isOnline, the dialogs,
        // the broadcasts and the JsBridge calls, so none of them can run before onActivityCreated.
        activity = getActivity();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LOGI(LOG_TAG, "setUserVisibleHint " + isVisibleToUser + " isResumed " + isResumed());
        // The hint can arrive before the fragment is resumed, in which case nothing is loaded
        // here.
        if (getUserVisibleHint() && isResumed()) {
            onPageSelected();
        }
    }

    @Override
    public void onDestroyView() {
        LOGI(LOG_TAG, "onDestroyView");
        // Cleared so that the next view, which gets a new WebView, loads the page again.
        pageLoaded = false;
        if (loadTask != null) {
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                // An unfinished load is cancelled with interruption, and the reference is dropped
                // whatever its state.
                boolean ok = loadTask.cancel(true);
                LOGI(LOG_TAG, "mAsyncTask cancel:" + ok);
            } else {
                LOGI(LOG_TAG, "AsyncTask.Status.FINISHED");
            }
            loadTask = null;
        }
        super.onDestroyView();
    }


    //onDestroyView -> onDestroy
    @Override
    public void onDestroy() {
        LOGI(LOG_TAG, "onDestroy");

        // The WebView is stopped and has its cache cleared before destroy, and the field is set to
        // null so the client callbacks and onCreateView skip it.
        if (webView != null) {
            webView.stopLoading();
            webView.clearCache(true);
            webView.destroyDrawingCache();
            webView.destroy();
            webView = null;
        }

        super.onDestroy();

        AppUtils.watch(activity, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics page timing is keyed by the class name, with start in onResume and end in
        // onPause.
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Does nothing once the current view has finished a load. The URL from the arguments must be
     * non-null. The timestamp is added with "&" when a query already exists:
     * "/v2/users/vip?ck=android..." becomes "...&tt=<current millis>". A bare path gets
     * "?tt=<current millis>" instead.
     */
    public void onPageSelected() {
        if (!pageLoaded) {
            String url = getArguments().getString("url");
            if (url.indexOf("?") != -1) {
                url += "&tt=" + System.currentTimeMillis();
            } else {
                url += "?tt=" + System.currentTimeMillis();
            }

            if (isOnline()) {
                loadTask = new WebPageTask(this, webView, webViewClient, url);
                loadTask.execute();
            } else {
                LOGI(LOG_TAG, "setPage:isOnline");
                webView.stopLoading();
                // The offline page uses the same markup as onReceivedError, with 0 in place of a
                // WebView error code.
                String html = new StringBuilder()
                        .append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n")
                        .append("<head>\n")
                        .append("<meta http-equiv=\"Content-Type\" content=\"application/xhtml+xml; charset=utf-8\" />\n")
                        .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>\n")
                        .append("</head>\n")
                        .append("<body>")
                        .append("<table width='100%' height='100%'  align='center'><tr> <td align='center'><p style='font-size:14px;'>数据加载失败,请检查网络(0)</p></td></tr></table></body>\n")
                        .append("</html>")
                        .toString();
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 1, the image chooser, is handled. If fileCallback is null, no callback
        // is waiting and an error dialog is shown. Otherwise, a cancelled pick or one with no data
        // passes null to the callback. The callback is then cleared so it is answered once.
        if (requestCode == 1) {
            if (null == fileCallback) {
                AppUtils.showErrorDlg(activity, "选取图片失败", "手机应用打开过多导致程序在取图片过程中被结束，请结束多余程序并清理内存后再选取图片!", false);
            } else {
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                        : intent.getData();
                fileCallback.onReceiveValue(result);
                fileCallback = null;
            }
        }
    }

    /**
     * Starts a WebPageTask that carries postData, and keeps it as loadTask so onDestroyView can
     * cancel it; JsBridge.post calls this on the WebView's thread.
     */
    public void postUrl(String url, String postData) {
        loadTask = new WebPageTask(this, webView, webViewClient, url, postData);
        loadTask.execute();
    }

    /**
     * Reports whether an active network is connected, using activity, which onActivityCreated
     * sets.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        LOGW(LOG_TAG, "Error: No connection to Internet");
        return false;
    }

    private final class PageWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // When offline it returns false, so the WebView loads the URL itself.
            if (!isOnline()) {
                LOGW(LOG_TAG, "shouldOverrideUrlLoading:false");
                return false;
            }

            // Only URLs that start with the client domain and do not contain ".apk" stay in this
            // fragment, through WebPageTask. A link such as "<domain>/a.apk", or any URL on
            // another host, is sent as ACTION_VIEW to an external app, and a toast is shown if no
            // app can handle it.
            if (url.startsWith(Client.getDomain()) && !url.contains(".apk")) {
                loadTask = new WebPageTask(WebPageFragment.this, webView, webViewClient, url);
                loadTask.execute();
            } else {
                LOGW(LOG_TAG, ".apk download");

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }else{
                    AppUtils.showToast(activity, "手机没有应用支持此类型操作!");
                }
            }
            // Returning true stops the WebView from loading the URL itself, because each URL is
            // either handed to WebPageTask or sent to another app.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // While a page loads, the WebView is hidden behind the progress bar and pageLoaded is
            // false.
            pageLoaded = false;
            progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);
            if (webView != null) {
                webView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // The failure is reported to analytics under "InviteHtml", and the content is then
            // replaced with an error page that shows the code, so error -2 displays "(-2)".
            String uri = AppUtils.getURI(failingUrl);
            AppUtils.addUmengNetworkState(activity, uri, String.valueOf(errorCode), "InviteHtml");
            LOGI(LOG_TAG, String.format("errorCode:%s description:%s failingUrl:%s", errorCode, description, failingUrl));

            String html = new StringBuilder()
                    .append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n")
                    .append("<head>\n")
                    .append("<meta http-equiv=\"Content-Type\" content=\"application/xhtml+xml; charset=utf-8\" />\n")
                    .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>\n")
                    .append("</head>\n")
                    .append("<body>")
                    .append("<table width='100%' height='100%'  align='center'><tr> <td align='center'><p style='font-size:14px;'>数据加载失败,请检查网络(").append(errorCode).append(")</p></td></tr></table></body>\n")
                    .append("</html>")
                    .toString();
            view.stopLoading();
            view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The progress bar is hidden whether or not the WebView still exists. The page is
            // shown and pageLoaded is set only while the WebView exists.
            progressBar.setVisibility(View.GONE);
            if (webView != null) {
                webView.bringToFront();
                webView.setVisibility(View.VISIBLE);
                pageLoaded = true;
                // clearHistoryPending is used once: the flag is reset and the WebView's history is
                // cleared after the load that finishes next.
                if (clearHistoryPending) {
                    clearHistoryPending = false;
                    webView.clearHistory();
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load.
            handler.cancel();
        }
    }

    /**
     * Runs an item exchange, with the item id, ticket, sign and extra, through Client.exch. It
     * shows a progress dialog while it works and a result dialog when it is done.
     */
    private final class ExchangeTask extends AsyncTask {
        private Context context;
        private String itemId;
        private String ticket;
        private String sign;
        private String extra;
        private AlertDialog dialog = null;

        public ExchangeTask(Context context, String itemId, String ticket, String sign) {
            // Without an extra argument, an empty string is sent.
            this(context, itemId, ticket, sign, "");
        }

        public ExchangeTask(Context context, String itemId, String ticket, String sign, String extra) {
            this.context = context;
            this.itemId = itemId;
            this.ticket = ticket;
            this.sign = sign;
            this.extra = extra;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            try {
                dialog = AppUtils.dialogProgress(activity, "提交中...");
            } catch (Exception e) {
                LOGE(LOG_TAG, e.getMessage(), e);
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The network call runs off the main thread, and its ApiResult reaches onPostExecute.
            return Client.exch(context, itemId, ticket, sign, extra);
        }

        @Override
        protected final void onPostExecute(Object o) {
            // When handleResult accepts the response, its data must parse to a JSON object. Its
            // "result" flag chooses the success or failure dialog, and "msg" is the dialog text.
            // So {"result":true,"msg":"ok"} shows the success dialog with "ok" and sends the
            // TotalDami broadcast. A JSON error is only logged. The progress dialog is dismissed
            // in every case.
            final ApiResult result = (ApiResult) o;
            if (result.handleResult(activity, "exch")) {
                try {
                    JSONTokener t = new JSONTokener(result.getData());
                    JSONObject json = (JSONObject) t.nextValue();
                    String msg = json.optString("msg", "");
                    boolean status = json.optBoolean("result", false);
                    if (status) {
                        AppUtils.showErrorDlg(activity, "兑换成功", msg, false);
                        // The same broadcast that JsBridge.updateDm sends.
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("me.ixroza.MzReceiver.TotalDami"));
                    } else {
                        AppUtils.showErrorDlg(activity, "兑换失败", msg, false);
                    }
                } catch (JSONException e) {
                    LOGE(LOG_TAG, e.getMessage(), e);
                }
            }

            try {
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                LOGE(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * 调用Android的接口
     * 1. 如果不标注@JavascriptInterface附加的方法是无法被javascript访问的。
     * 2. 如果不显示标记为public，那么该方法也是不能被javascript调用的。
     * 3. 添加addJavascriptInterface添加一个java对象接口的时候，可能出现后台线程的代码导致程序崩溃引发错误。
     */
    public final class JsBridge {

        @JavascriptInterface
        @Override
        public final String toString() {
            return "Methods";
        }

        /**
         * Fixed values that let the page identify the app and the bridge version.
         */
        @JavascriptInterface
        public final int versionCode() {
            return 3620;
        }

        @JavascriptInterface
        public final String versionName() {
            return "3.62";
        }

        @JavascriptInterface
        public final String packageName() {
            return "me.ixroza";
        }

        @JavascriptInterface
        public final int methodVersion() {
            return 1;
        }

        @JavascriptInterface
        public final void mzexch(final String itemId, final String ticket, final String sign) {
            LOGI(LOG_TAG, "mzexch");
            new ExchangeTask(activity, itemId, ticket, sign).execute();
        }

        @JavascriptInterface
        public final void mzexch(final String itemId, final String ticket, final String sign, String extra) {
            LOGI(LOG_TAG, "mzexch");
            new ExchangeTask(activity, itemId, ticket, sign, extra).execute();
        }

        @JavascriptInterface
        public final void setTitle(final String title, int style) {
            LOGI(LOG_TAG, "setTitle" + title);
            // Returns early when the fragment's view is gone; nothing else happens here.
            if(getView() == null){
                LOGI(LOG_TAG, "root = null onDestroyView");
                return;
            }
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public final void setClipboard(String name, String text, final String tip) {
            LOGI(LOG_TAG, "setClipboard");
            // From Honeycomb on, the text goes into a ClipData labelled with name. Older systems
            // use the text ClipboardManager, which ignores name. The tip is shown only when it is
            // non-empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(name, text);
                clipboard.setPrimaryClip(clip);
            } else {
                // For compatibility with API level 8 ("Froyo"),
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            }
            if(!TextUtils.isEmpty(tip)) {
                Toast.makeText(activity, tip, Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public final void post(final String url, final String postData) {
            LOGI(LOG_TAG, "post");
            // postUrl builds a WebPageTask around the WebView, so it is posted to run on the
            // WebView's thread.
            webView.post(new Runnable() {
                public void run() {
                    postUrl(url, postData);
                }
            });
        }

        @JavascriptInterface
        public final void showError(String msg) {
            LOGI(LOG_TAG, "showError");
            // The message from the page goes through ApiResult.handleResult under the tag
            // "showError".
            new ApiResult(msg).handleResult(activity, "showError");
        }

        @JavascriptInterface
        public final void updateDm() {
            LOGI(LOG_TAG, "updateDm");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("me.ixroza.MzReceiver.TotalDami"));
        }

        @JavascriptInterface
        public final void showAd() {
            LOGI(LOG_TAG, "showAd");
            MobclickAgent.onEvent(getActivity().getApplication(), "FmtHtml_showAd");
            // The layout change runs on the main thread through handler. The fragment's view may
            // be gone by then, which the null check covers.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    View root = getView();
                    if (root == null) {
                        LOGI(LOG_TAG, "root = null onDestroyView");
                        return;
                    }
                    RelativeLayout adLayout = (RelativeLayout) root.findViewById(R.id.adLayout);
                    Point screenSize = AppUtils.getScreenSize(getActivity());
                    // The ad area is 90% of the screen width and 40% of its height, centred, so a
                    // 1080×1920 screen gives 972×768.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (screenSize.x * 0.9), (int) (screenSize.y * 0.4));
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    adLayout.setLayoutParams(lp);
                    adLayout.bringToFront();
                    AdManager.getInstance(getActivity()).showAd(adLayout);
                }
            });
        }

        @JavascriptInterface
        public final void startFragment(String task) {
            LOGI(LOG_TAG, "startFragment");
            try {
                // The page passes a Task as a JSON string. Invalid JSON is logged and no fragment
                // is started.
                JSONObject json = new JSONObject(task);
                Task t = new Task(json);
                AppUtils.startFragment(activity, t);
            } catch (JSONException e) {
                LOGI(LOG_TAG, e.getMessage(), e);
            }
        }
    }
}
