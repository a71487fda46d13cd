/*
 * Hosts a WebView that shows a page whose URL and numeric category come from the fragment
 * arguments. When the device is online the page is loaded through WebPageTask; otherwise an inline
 * failure page is shown. PageClient keeps links to the app's domain (and, for category 70, to the
 * start page's host) inside the WebView by running new WebPageTasks, and hands other links or .apk
 * URLs to an external app. JsBridge, exposed to page scripts as "Methods", lets the page submit
 * exchanges, set the title bar, copy text, post forms, show ads and open other fragments. The
 * mLoaded flag, cleared when a page starts and set when it finishes, decides whether
 * onPageSelected reloads; mNeedClearHistory lets a back-triggered reload wipe history once the
 * reload completes.
 */
package me.ixroza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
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
import android.view.KeyEvent;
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

public class WebPageFragment2 extends Fragment implements TabFragmentActivity.KeyEventCallback {

	private final static String logTag = LogUtil.makeLogTag(WebPageFragment2.class);

	/**
	 * Most recent page-loading task, replaced on each load, post or in-app link, and cancelled in
	 * onDestroyView if still unfinished.
	 */
	private WebPageTask mAsyncTask;

	private WebView wv;

	private Activity mActivity;
	
	/**
	 * While false, each page start of a category-70 page puts a close button in the title bar.
	 */
	private boolean closeButtonShown;

	private Handler mHandler;

	/**
	 * True once onPageFinished has run with a live WebView; cleared at page start, in onCreateView
	 * and in onDestroyView, so onPageSelected reloads only when no page is fully shown.
	 */
	private boolean mLoaded;
	
	/**
	 * Set after a back-triggered reload so that onPageFinished clears history a second time once
	 * the reloaded page arrives; consumed there.
	 */
	private boolean mNeedClearHistory;

	private ProgressBar pb_webPage;

	private WebViewClient mWebViewClient;
	
	/**
	 * Pending file-chooser callback, set by openFileChooser and consumed once in onActivityResult
	 * with request code 1.
	 */
	private ValueCallback<Uri> mUploadMessage;

	/**
	 * Stores the URL with the default category 18 in the arguments, which survive fragment
	 * re-creation, so every later read goes through getArguments.
	 */
	public static WebPageFragment2 newInstance(final String url) {

		LogUtil.LOGI(logTag, "newInstance");
		
        WebPageFragment2 fragment = new WebPageFragment2();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("cat", 18);
        fragment.setArguments(args);
        return fragment;
	}	
	

	/**
	 * Same as the one-argument factory but with a caller-chosen category, which later selects link
	 * handling in PageClient and the back behaviour.
	 */
	public static WebPageFragment2 newInstance(final String url,final int cat) {

		LogUtil.LOGI(logTag, "newInstance");
		
        WebPageFragment2 fragment = new WebPageFragment2();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putInt("cat", cat);
        fragment.setArguments(args);
        return fragment;
	}
	
	/**
	 * Builds the view and wires a fresh WebView to PageClient, the JS bridge and a chrome client
	 * whose file picks return through onActivityResult.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View root = inflater.inflate(R.layout.html_frame, container, false);

		pb_webPage = (ProgressBar) root.findViewById(R.id.pbweb);

		// When the view is re-created for the same instance, the old WebView is still referenced
		// here and is destroyed before the new one replaces it.
		if (wv != null) {

			wv.destroy();
		}
		
		wv = (WebView) root.findViewById(R.id.web);

		// A new view has no page yet, so the onPageSelected call in onActivityCreated will load
		// one.
		mLoaded = false;

		mWebViewClient = new PageClient();

		wv.setWebViewClient(mWebViewClient);

		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		final WebSettings settings = wv.getSettings();

		// Page scripts reach JsBridge as window.Methods; from API 17 only methods marked
		// @JavascriptInterface are callable.
		wv.addJavascriptInterface(new JsBridge(), "Methods");

		settings.setJavaScriptEnabled(true);

		WebChromeClient webChromeClient = new WebChromeClient() {
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
            {
            	LogUtil.LOGI(logTag, "file open");
            	
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult( Intent.createChooser( i, "File Chooser" ), 1 );
            }


            // For Android < 3.0
            public void openFileChooser( ValueCallback<Uri> uploadMsg )
            {
            	LogUtil.LOGI(logTag, "For Android < 3.0 file open");
                openFileChooser( uploadMsg, "" );
            }

            // For Android  > 4.1.1
            public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture)
            {
            	LogUtil.LOGI(logTag, "For Android  > 4.1.1 file open");
                openFileChooser(uploadMsg, acceptType);
            }
        };
        
        
        // The chrome client and its file chooser are passed to this analytics interface together
        // with the WebView; mActivity is already set because onAttach runs before onCreateView.
        new com.umeng.analytics.MobclickAgentJSInterface(this.mActivity, wv, webChromeClient);
		
		// Created on the main thread, so showAd can post view work to it from the JavaScript
		// thread.
		mHandler = new Handler();

		LogUtil.LOGI(logTag, "onCreateView");

		return root;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		LogUtil.LOGI(logTag, "onActivityCreated");
		

		// Starts the first load once the activity exists, since loadPage needs mActivity for the
		// connectivity check.
		onPageSelected();
	}

	@Override
	public void onAttach(final Activity activity) {

		super.onAttach(activity);
		
		this.mActivity = activity;
	}

	@Override
	public void onDestroyView() {

		LogUtil.LOGI(logTag, "onDestroyView");

		// Cancels an unfinished page task so it does not push content into a WebView that is going
		// away; the WebView itself is destroyed in onDestroy or in the next onCreateView.
		mLoaded = false;

		if (mAsyncTask != null) {

			if (mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {

				LogUtil.LOGI(logTag, "mAsyncTask cancel:" + mAsyncTask.cancel(true));
								
			} else {

				LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");

			}

			mAsyncTask = null;
		}

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {

		LogUtil.LOGI(logTag, "onDestroy");

        // Stops, clears and destroys the WebView, then nulls it so the null checks in PageClient
        // and backClickListener skip late callbacks.
        if (wv !=null) {
        	
        	wv.stopLoading();
        	
        	wv.clearCache(true);
        	
        	wv.destroyDrawingCache();
        	
        	wv.destroy();
        	
        	wv = null;
        }

        super.onDestroy();

        AppUtils.watch(this.mActivity, this);
	}

	private void loadPage() {

		LogUtil.LOGI(logTag, "setPage");

		// The url argument must be non-null here; both factories store whatever URL they were
		// given.
		final String originalUrl = getArguments().getString("url") ;
		
		String url;
		
		// Append a timestamp so the page is always fetched fresh
		if (originalUrl.indexOf("?") != -1){
			url = originalUrl + "&tt=" + System.currentTimeMillis();
		} else {
			url = originalUrl + "?tt=" + System.currentTimeMillis();
		}

		if (this.isOnline()) {

			mAsyncTask = new WebPageTask(this, wv, mWebViewClient, url);
			mAsyncTask.execute();

		} else {

			LogUtil.LOGI(logTag, "setPage:isOnline");

			// Any load in progress is stopped so it cannot replace the failure page afterwards.
			wv.stopLoading();

			final StringBuilder result = new StringBuilder();
			// The "(0)" code sets this offline case apart from onReceivedError, which puts the
			// WebView error code in the same spot.
			result.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n")
			.append("<head>\n")
			.append("<meta http-equiv=\"Content-Type\" content=\"application/xhtml+xml; charset=utf-8\" />\n")
			.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>\n")
			.append("</head>\n")
			.append("<body><table width='100%' height='100%'  align='center'><tr> <td align='center'><p style='font-size:14px;'>")
			.append("数据加载失败,请检查网络")
			.append("(0)")
			.append("</p></td></tr></table>")
			.append("</body>\n")
			.append("</html>");

			// A null base URL loads the markup as data at about:blank.
			wv.loadDataWithBaseURL(null, result.toString(), "text/html", "utf-8", null);
		}
		
	}

	@Override
	public void onResume() {

		super.onResume();
		
		// Page timing is reported under the class name between onResume and onPause.
		com.umeng.analytics.MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void onPause() {

		super.onPause();
		
		com.umeng.analytics.MobclickAgent.onPageEnd(getClass().getName());
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	/**
	 * Reloads only while mLoaded is false, so selecting an already loaded page again does nothing.
	 */
	public void onPageSelected() {

		LogUtil.LOGI(logTag, "onPageSelected");

		if (!mLoaded) {
			loadPage();
		}
	}

	/**
	 * Bridge methods run on the WebView's JavaScript thread, not the main thread, which is why
	 * post and showAd hand their view work to wv or mHandler.
	 */
	public final class JsBridge {

		/**
		 * Submits an exchange request off the main thread, between a progress dialog shown in
		 * onPreExecute and dismissed in onPostExecute; a successful result also broadcasts
		 * TotalDami to local receivers.
		 */
		private final class ExchangeTask extends AsyncTask<Void, Void, ApiResult> {

			private AlertDialog pd = null;

			private Context context;

			private String exchangeCode;

			private String itemId;

			private String quantity;

			private String remark;

			@Override
			protected void onPreExecute() {

				super.onPreExecute();

				// If the dialog cannot be created, pd stays null and onPostExecute skips
				// dismissing it.
				try {

					pd = AppUtils.dialogProgress(mActivity, "提交中...");

				} catch (Exception e) {

					LogUtil.LOGE(logTag, e.getMessage(), e);
				}
			}

			@Override
			protected ApiResult doInBackground(final Void... params) {

				final ApiResult result = Client.exch(context, exchangeCode, itemId, quantity, remark);

				return result;
			}

			@Override
			protected void onPostExecute(final ApiResult result) {

				// Only a result accepted by handleResult is parsed, as a JSON object whose boolean
				// "result" picks the success or failure dialog and whose "msg" fills it; missing
				// keys give false and an empty message.
				if (result.handleResult(mActivity, "exch")) {

					try {

						final JSONTokener jsonParser = new JSONTokener(result.getData());
						
						final JSONObject task = (JSONObject) jsonParser.nextValue();

						final String msg = task.optString("msg", "");

						if (task.optBoolean("result", false)) {

							AppUtils.showErrorDlg(mActivity, "兑换成功", msg, false);
							
							LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("me.ixroza.MzReceiver.TotalDami"));

						} else {
							
							AppUtils.showErrorDlg(mActivity, "兑换失败", msg, false);
						}

					} catch (JSONException e) {

						LogUtil.LOGE(logTag, e.getMessage(), e);

					}
				}

				// The dialog is dismissed on every outcome, including a rejected result or a JSON
				// error.
				try {

					if (pd != null) {

						pd.dismiss();
					}

				} catch (Exception e) {

					LogUtil.LOGE(logTag, e.getMessage(), e);
				}
			}

			/**
			 * The four-argument form passes an empty remark.
			 */
			public ExchangeTask(final Context context, final String exchangeCode, final String itemId,
					final String quantity) {

				this(context, exchangeCode, itemId, quantity, "");
			}

			public ExchangeTask(final Context context, final String exchangeCode, final String itemId,
					final String quantity, final String remark) {

				this.context = context;

				this.exchangeCode = exchangeCode;

				this.itemId = itemId;

				this.quantity = quantity;

				this.remark = remark;
			}
		}

		/**
		 * The bridge chooses between these overloads by the number of arguments the script passes.
		 */
		@JavascriptInterface
		public void mzexch(final String exchangeCode, final String itemId, final String quantity) {

			LogUtil.LOGI(logTag, "mzexch");

			final AsyncTask<Void, Void, ApiResult> task = new ExchangeTask(mActivity, exchangeCode, itemId, quantity);

			task.execute();
		}

		@JavascriptInterface
		public void mzexch(final String exchangeCode, final String itemId, final String quantity, final String remark) {

			LogUtil.LOGI(logTag, "mzexch");

			final AsyncTask<Void, Void, ApiResult> task = new ExchangeTask(mActivity, exchangeCode, itemId, quantity,
					remark);

			task.execute();
		}

		/**
		 * Skips the update once getView is null, so a script call after onDestroyView leaves the
		 * title bar alone; a positive showback shows a back icon wired to backClickListener,
		 * otherwise the menu icon with no listener.
		 */
		@JavascriptInterface
		public void setTitle(final String nick, final int showback) {

			LogUtil.LOGI(logTag, "setTitle" + nick);

			boolean destoryed = WebPageFragment2.this.getView() == null;

			if (destoryed){LogUtil.LOGI(logTag, "root = null onDestroyView");}

			if (!destoryed) {
				
				if (showback > 0){
					TabFragmentActivity.setNick(R.drawable.ic_ab_back_holo_dark, nick, backClickListener) ;
				} else {
					TabFragmentActivity.setNick(R.drawable.left_menu, nick, null);
				}
			}
		}

		@JavascriptInterface
		@SuppressLint("NewApi")
		public void setClipboard(final String lable, final String data, final String msg) {

			LogUtil.LOGI(logTag, "setClipboard");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				android.content.ClipboardManager ClipMan = (android.content.ClipboardManager) mActivity
						.getSystemService(Context.CLIPBOARD_SERVICE);

				ClipMan.setPrimaryClip(ClipData.newPlainText(lable, data));

			} else {

				android.text.ClipboardManager ClipMan = (android.text.ClipboardManager) mActivity
						.getSystemService(Context.CLIPBOARD_SERVICE);

				ClipMan.setText(data);    

			}
			
			if (!TextUtils.isEmpty(msg)){
				Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * wv.post moves the request onto the main thread, so postUrl and its task start there
		 * rather than on the JavaScript thread.
		 */
		@JavascriptInterface
		public void post(final String jsUrl, final String jsData) {

			LogUtil.LOGI(logTag, "post");

			wv.post(new Runnable() {
				
				@Override
				public void run() {
					
					postUrl(jsUrl, jsData);
				}
			});
		}

		/**
		 * Also callable from scripts, returning the same name under which the bridge is
		 * registered.
		 */
		@Override
		@JavascriptInterface
		public String toString() {

			return "Methods";
		}

		/**
		 * Wraps the script's message in an ApiResult so it goes through the same handleResult
		 * display path as server responses.
		 */
		@JavascriptInterface
		public void showError(String errorMessage) {

			LogUtil.LOGI(logTag, "showError");

			ApiResult result = new ApiResult(errorMessage);

			result.handleResult(mActivity, "showError");
		}

		@JavascriptInterface
		public void updateDm() {

			LogUtil.LOGI(logTag, "updateDm");

			LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("me.ixroza.MzReceiver.TotalDami"));
		}

		/**
		 * Logs an analytics event, then on the main thread sizes adLayout to 90% of the screen
		 * width and 40% of its height, centres it and brings it to the front before AdManager
		 * fills it. Example: a 1080x1920 screen gives a 972x768 box.
		 */
		@JavascriptInterface
		public void showAd() {

			LogUtil.LOGI(logTag, "showAd");

			com.umeng.analytics.MobclickAgent.onEvent(WebPageFragment2.this.getActivity().getApplication(), "FmtHtml_showAd");

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					final View root = WebPageFragment2.this.getView();

					RelativeLayout layout = (RelativeLayout) root.findViewById(R.id.adLayout);

					Point screenPoint = AppUtils.getScreenSize(WebPageFragment2.this.getActivity());

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (screenPoint.x * 0.9),
							(int) (screenPoint.y * 0.4));

					// -1 is RelativeLayout.TRUE, which turns the centring rule on.
					params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

					layout.setLayoutParams(params);

					layout.bringToFront();

					AdManager.getInstance(WebPageFragment2.this.getActivity()).showAd(layout);
				}
			});
		}

		/**
		 * These values are constants returned to scripts; they are not read from the installed
		 * package.
		 */
		@JavascriptInterface
		public int versionCode() {
			
			return 3620;
		}

		@JavascriptInterface
		public String versionName() {
			
			return "3.62";
		}

		@JavascriptInterface
		public String packageName() {
			
			return "me.ixroza";
		}

		@JavascriptInterface
		public int methodVersion() {
			
			return 1;
		}

		/**
		 * Parses the script's JSON into a Task and opens the matching fragment; malformed JSON is
		 * only logged, so the call then does nothing.
		 */
		@JavascriptInterface
		public void startFragment(String fragmentJson) {
			
			LogUtil.LOGI(logTag, "startFragment");
			
			try {
				
				JSONObject json = new JSONObject(fragmentJson);
				
				Task task = new Task(json);
				
				AppUtils.startFragment(mActivity, task);
				
			} catch (JSONException e) {
				
				LogUtil.LOGI(logTag, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Replaces mAsyncTask with a task carrying POST data, so onDestroyView cancels this one; an
	 * earlier unfinished task is not cancelled here.
	 */
	public void postUrl(String jsUrl, String jsData) {
		
		mAsyncTask = new WebPageTask(this, wv, mWebViewClient, jsUrl, jsData);

		mAsyncTask.execute();
	}

	private final class PageClient extends WebViewClient {

		/**
		 * Returning false while offline leaves the URL to the WebView itself. Otherwise every URL
		 * is handled here: in-app ones through a new WebPageTask, the rest through an ACTION_VIEW
		 * intent.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

			boolean handled = false;

			LogUtil.LOGI(logTag, "shouldOverrideUrlLoading:" + url);

			if (!isOnline()) {

				LogUtil.LOGW(logTag, "shouldOverrideUrlLoading:false");

				return handled;
			}

			// getInt gives 0 if cat is absent; both factories always store it.
			final Integer cat=getArguments().getInt("cat");

			// A page of cat 70 also keeps links to its own site in the app.
			final String linkSite = Uri.parse(url).getAuthority();
			// Example: with cat 70 and a start URL on host h, a link to host h stays in the app
			// even outside Client.getDomain(), while any URL containing ".apk" never does.
			if (url.startsWith(Client.getDomain()) || (cat==70 && linkSite != null
					&& linkSite.equals(Uri.parse(getArguments().getString("url")).getAuthority()))){
				if (!url.contains(".apk")){
					mAsyncTask = new WebPageTask(WebPageFragment2.this, wv, mWebViewClient, url);
					mAsyncTask.execute();
					handled = true;
				}
			}

			// Foreign links and .apk files are handed to an external app
			if (!handled){

				LogUtil.LOGW(logTag, ".apk download");

				final Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));

				// resolveActivity avoids starting an intent no app can take; a toast is shown
				// instead, and the URL still counts as handled so the WebView does not open it.
				if(intent.resolveActivity(mActivity.getPackageManager()) != null){
					mActivity.startActivity(intent);
				} else{
					AppUtils.showToast(mActivity, "手机没有应用支持此类型操作!");
				}
				handled = true;
			}
			
			return handled;
		}

		/**
		 * Hides the WebView behind the progress bar until onPageFinished, and marks the page as
		 * not loaded.
		 */
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {

			LogUtil.LOGI(logTag, "onPageStarted:" + url);

			mLoaded = false;

			pb_webPage.bringToFront();

			pb_webPage.setVisibility(View.VISIBLE);

			if (wv != null) {

				wv.setVisibility(View.GONE);
			}

			final Integer cat =  getArguments().getInt("cat");

			if (cat==70 && !closeButtonShown){
				
				TabFragmentActivity.setNick(R.drawable.ic_ab_back_holo_dark, "关闭", new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						TabFragmentActivity.popBackStack();	
					}
				});
			}			
		}

		/**
		 * Reports the failing URI and error code to analytics, then replaces the page with the
		 * same inline failure page as loadPage, showing the WebView error code in parentheses.
		 */
		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description,
				final String failingUrl) {

			LogUtil.LOGI(logTag, "onReceivedError");
			final String url =AppUtils.getURI(failingUrl);
			AppUtils.addUmengNetworkState(mActivity, url ,String.valueOf(errorCode), "FmtHtml");

			LogUtil.LOGI(logTag, String.format("errorCode:%s description:%s failingUrl:%s", errorCode, description, failingUrl));

			final StringBuilder result = new StringBuilder();
			result.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n").append("<head>\n")
			.append("<meta http-equiv=\"Content-Type\" content=\"application/xhtml+xml; charset=utf-8\" />\n")
			.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>\n")
			.append("</head>\n")
			.append("<body><table width='100%' height='100%'  align='center'><tr> <td align='center'><p style='font-size:14px;'>")
			.append("数据加载失败,请检查网络").append("(").append(errorCode).append(")").append("</p></td></tr></table>")
			.append("</body>\n").append("</html>");

			view.stopLoading();

			// Loading this data page runs onPageStarted and onPageFinished again, so the progress
			// bar is hidden and mLoaded becomes true for the failure page too.
			view.loadDataWithBaseURL(null, result.toString(), "text/html", "utf-8", null);
		}

		/**
		 * Waits 500 ms on the calling thread before revealing the WebView, then sets mLoaded and
		 * consumes mNeedClearHistory; if onDestroy has nulled wv it returns before setting
		 * mLoaded.
		 */
		@Override
		public void onPageFinished(final WebView view, final String url) {

			LogUtil.LOGI(logTag, "onPageFinished:" + url);

			try {

				Thread.sleep(500);

			} catch (InterruptedException e) {

				e.printStackTrace();
			}

			pb_webPage.setVisibility(View.GONE);

			if (wv != null) {

				wv.bringToFront();

				wv.setVisibility(View.VISIBLE);
			} else {

				return;
			}

			mLoaded = true;
			
			if (mNeedClearHistory){
				mNeedClearHistory = false;
				wv.clearHistory();
			}
		}

		/**
		 * Every SSL error is cancelled, so pages with certificate problems do not load, and no
		 * prompt is shown.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

			LogUtil.LOGI(logTag, "onReceivedSslError");

			handler.cancel();

		}
	}

	/**
	 * Needs mActivity, set in onAttach; having no active network counts as offline.
	 */
	public boolean isOnline() {

		boolean hasNet = false;

		final ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();

		if (info != null && info.isConnected()) {

			hasNet = true;

		} else {

			LogUtil.LOGW(logTag, "Error: No connection to Internet");
		}

		return hasNet;
	}

	/**
	 * Handles only request code 1 from openFileChooser. A null mUploadMessage means the chooser
	 * callback was lost, for example when the process was recreated while picking, and an
	 * explanatory dialog is shown. A cancelled pick or a missing intent passes null, so the
	 * pending request is still answered.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
				
	    if(requestCode==1)
	    {
	        if(null == mUploadMessage){
	        	
	        	AppUtils.showErrorDlg(mActivity,"选取图片失败","手机应用打开过多导致程序在取图片过程中被结束，请结束多余程序并清理内存后再选取图片!",false) ;
	        	
	        	return;
	        }
	        
	        Uri result = intent == null || resultCode !=Activity.RESULT_OK ? null : intent.getData();
	        
	        mUploadMessage.onReceiveValue(result);
	        
	        // Cleared so a repeated result cannot be delivered to the same callback twice.
	        mUploadMessage = null;
	    }
	}

	/**
	 * Acts only on KEYCODE_BACK, and consumes it either way. The start URL is prefixed with
	 * Client.getDomain() when relative (for example /a/b becomes domain + /a/b), and both it and
	 * the current URL go through AppUtils.getURI before being compared. Otherwise category 203 or
	 * 70 pops the back stack and any other category returns home.
	 */
	@Override
	public boolean onBackPressed(int keyCode, KeyEvent event) {
		
		boolean handled = false;

		String curTitle = wv.getTitle();
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			String curl = AppUtils.getURI(wv.getUrl()) ;

			LogUtil.LOGI(logTag, "curl:" + curl);

			String url = getArguments().getString("url");

			if (!url.startsWith("http")){
				url = Client.getDomain() + url ;	
			}
			
			url = AppUtils.getURI(url);
			
			// Away from the start page: reload it instead of leaving the fragment
			if (keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack() && !TextUtils.isEmpty(curTitle) && isOnline() && 
					!curl.equals(url)){

				// History is cleared now and flagged to be cleared again in onPageFinished once
				// the start page has reloaded, so the next back press finds no history and leaves
				// the fragment.
				loadPage();
				
				wv.clearHistory();
				
				mNeedClearHistory=true;
				
			} else {

				int cat = getArguments().getInt("cat");

				if (cat == 203 || cat==70){
					
					TabFragmentActivity.popBackStack();
					
				} else {

					TabFragmentActivity.showHome();
				}

			}

			handled = true;
		}		
		
		return handled;
	}
	
	/**
	 * Same logic as onBackPressed, for the title-bar back icon set by setTitle, except that only
	 * category 203 pops the back stack and a missing WebView is only logged.
	 */
	private final View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (wv!=null) {

				String curTitle = wv.getTitle();

				String curl = AppUtils.getURI(wv.getUrl()) ;

				LogUtil.LOGI(logTag, "curl:" + curl);

				String url = getArguments().getString("url");

				if (!url.startsWith("http")){
					url = Client.getDomain() + url ;	
				}

				url = AppUtils.getURI(url);

				if (wv.canGoBack() && !TextUtils.isEmpty(curTitle) && isOnline() && 
						!curl.equals(url)) {

					loadPage();
					wv.clearHistory();
					mNeedClearHistory=true;
				} else {
					int cat = getArguments().getInt("cat");

					if (cat == 203 ) {
						TabFragmentActivity.popBackStack();
					} else {
						TabFragmentActivity.showHome();
					}
				}
			} else {
				LogUtil.LOGW(logTag, "onHomeClick wv is null");
			}
		}
	};
}
