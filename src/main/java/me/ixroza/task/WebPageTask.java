/*
 * Fetches a page off the UI thread through Client and loads the body into a WebView, reporting
 * start and failure through the given WebViewClient. Constructors choose GET or POST and an
 * Activity or Fragment owner. onPreExecute signals page start, doInBackground fetches, and
 * onPostExecute either loads the data with a base URL derived from the request URL or calls
 * onReceivedError, doing neither once isDestroyView reports the owner gone.
 */
package me.ixroza.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import me.ixroza.util.HttpResponse;
import velvilia.plat.lib.LogUtil;

public class WebPageTask extends AsyncTask {

	private static final String TAG = LogUtil.makeLogTag(WebPageTask.class);
	private Activity activity;
	private WebView webView;
	private WebViewClient webViewClient;
	private String url;
	private String method = "GET";
	private String postData;
	private String userAgent;
	
	private Fragment fragment;
	
	public WebPageTask(Activity activity, WebView webView, WebViewClient wvc, String url) {
		
		this.activity = activity;
		// A URL not starting with "http" is treated as relative and gets Client.getDomain()
		// prepended, e.g. "/news/1" becomes the domain plus "/news/1"; "https" URLs also pass
		// unchanged.
		if(!url.startsWith("http")) {
			LogUtil.LOGW(TAG, "HttpTask add domain:" + url);
			url = Client.getDomain()+url;
		}
		this.url = url;
		this.webView = webView;
		this.webViewClient = wvc;
		
		// The WebView's user agent is read once here and passed to every Client request.
		userAgent = AppUtils.userAgent(webView);
	}
	
	public WebPageTask(Activity activity, WebView webView, WebViewClient wvc, String url, String postData) {
		this(activity, webView, wvc, url);
		this.method = "POST";
		this.postData = postData;
	}
	
	public WebPageTask(Fragment fragment, WebView webView, WebViewClient wvc, String url) {
		// The fragment's activity is used for Client calls, while the fragment itself decides
		// isDestroyView.
		this(fragment.getActivity(), webView, wvc, url);
		this.fragment = fragment;
	}
	
	public WebPageTask(Fragment fragment, WebView webView, WebViewClient wvc, String url, String postData) {
		this(fragment, webView, wvc, url);
		this.method = "POST";
		this.postData = postData;
	}

	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
		try {
			LogUtil.LOGI(TAG, "onPreExecute");
			webViewClient.onPageStarted(webView, url, null);
		}catch(Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		
		HttpResponse response = null;
		// method is "POST" only when built through a constructor that takes postData.
		if(method.equals("POST")) {
			response = Client.postUrl(activity, url, userAgent, postData);
		}else {
			response = Client.getUrl(activity, url, userAgent);
		}
		return response;
	}

	@Override
	protected void onPostExecute(Object result) {
		
		HttpResponse response = (HttpResponse)result;
		// A result arriving after the owner is gone is dropped.
		if (isDestroyView()) {
		    return;
		}
		
		if(response.isSuccessful()) {
			final String baseUrl = AppUtils.getBaseUrl(url);
			String mimeType = response.getMimeType();
			// A type such as "text/html; charset=utf-8" is reduced to "text/html", since the
			// encoding is passed separately.
			if(!TextUtils.isEmpty(mimeType) && mimeType.contains("text/html")) {
				LogUtil.LOGD(TAG, "response mimeType:"+mimeType);
				mimeType = "text/html";
			}
			
			String encoding = response.getEncoding();
			LogUtil.LOGI(TAG, "baseUrl:"+baseUrl+" mimeType:"+mimeType+" encoding:"+encoding);
			
			// The request URL is also given as the history URL.
			webView.loadDataWithBaseURL(baseUrl, response.getData(), mimeType, encoding, url);
		}else {
			LogUtil.LOGI(TAG, "httptask error");
			webViewClient.onReceivedError(webView, response.getCode(), response.getData(), url);
		}
	}
	
	public boolean isDestroyView() {
	    // With neither a fragment nor an activity, the result is treated as destroyed; a fragment
	    // takes priority and counts as gone once its view is null.
	    boolean isDestroyed = true;
	    if (fragment != null) {
	        isDestroyed = fragment.getView() == null;
	        if (isDestroyed)
	            LogUtil.LOGI(TAG, "root = null onDestroyView");
	    } else if (activity != null) {
	        isDestroyed = activity.isFinishing();
	        if (isDestroyed)
	            LogUtil.LOGI(TAG, "activity isFinishing");
	    }

	    return isDestroyed;
	}

}
