/*
 * Shows a news page in a WebView and reports each newly reached page address to the server to
 * claim a reading award. newInstance stores the URL and task id in the arguments, onAttach reads
 * them, onCreateView configures the WebView with a JavaScript bridge, and onActivityCreated loads
 * the page or an inline offline notice. After each page finishes, the current href is fetched
 * through JsBridge; new addresses go into visitedUrls and are sent by NewsLoadTask, whose reply
 * can stop further reporting, show a notice and broadcast an award. Back handling walks the
 * WebView history before leaving, and a close button in the host bar appears once there is
 * history.
 */
package me.ixroza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewsDetailFragment extends Fragment implements TabFragmentActivity.KeyEventCallback{
	 /**
	  * Broadcast action sent after an award; the intent carries the task id under "tid" and is
	  * limited to this app's package.
	  */
	 public final static String MZ_NEWS_AWARD = "me.ixroza.news.award";
	
	private static final String TAG = LogUtil.makeLogTag(NewsDetailFragment.class);
    private static final String PARAMS_TASK_URL = "url";
    private static final String PARAMS_TASK_ID = "tid";
    
    /**
     * Both come from the arguments in onAttach, so the fragment must be created through
     * newInstance or with the same keys.
     */
    private long taskId;
    private String newsUrl;
    private Activity activity;
    /**
     * Created in onCreateView on the main thread; JsBridge posts through it so work started from
     * the bridge runs on the main thread.
     */
    private Handler handler;
    private WebView webView;
    private View progressView;
    private View noticeView;
    private TextView messageView;
    private Button closeButton;
    private int screenWidth;

    /**
     * Distinct page addresses without the part after '#', in the order first reported; its size
     * decides whether the bar's back button walks history or leaves.
     */
    private ArrayList<String> visitedUrls=new ArrayList<String>();
    /**
     * Cleared by the first usable title, so the bar title is set once per view.
     */
    private boolean needsTitle = true;
    /**
     * Set when the server replies with rerequest 0 or leaves that key out; after that, finished
     * pages are no longer reported.
     */
    private boolean hrefCaptured = false;
    private JsBridge jsBridge = null;
    

    
	public static NewsDetailFragment newInstance(String url,long tid) {
    	NewsDetailFragment newFragment = new NewsDetailFragment();
        Bundle args = new Bundle();
        args.putString(PARAMS_TASK_URL, url);
        LogUtil.LOGD(TAG, url);
        args.putLong(PARAMS_TASK_ID, tid);
        newFragment.setArguments(args);
        return newFragment;
    }

    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        Bundle bundle = getArguments();
        this.newsUrl = bundle.getString(PARAMS_TASK_URL);
        this.taskId  = bundle.getLong(PARAMS_TASK_ID);
        LogUtil.LOGI(TAG,"onAttach");
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//数据加载
		LogUtil.LOGI(TAG,"onActivityCreated");
		// Offline, the page is never requested; an inline notice with code 0 is shown instead,
		// loaded with no base URL.
		if(isOnline()){
			webView.loadUrl(newsUrl);
		}else{
			LogUtil.LOGI(TAG,"setPage:"+"isOnline");
			webView.stopLoading();
			String noNetworkHtml = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
			+"<head>\n"
			+"<meta http-equiv=\"Content-Type\" content=\"application/xhtml+xml; charset=utf-8\" />\n"
			+"<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>\n"
			+"</head>\n"
			+"<body><table width='100%' height='100%'  align='center'><tr> <td align='center'><p style='font-size:14px;'>数据加载失败,请检查网络(0)</p></td></tr></table></body>\n"
			+"</html>";
			webView.loadDataWithBaseURL(null, noNetworkHtml, "text/html", "utf-8", null);
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.LOGI(TAG,"onCreateView");
		View view = inflater.inflate(R.layout.task_detail_news,container, false);
		
		progressView =view.findViewById(R.id.news_progress);
		webView = (WebView)view.findViewById(R.id.news_read_webview);
		messageView = (TextView)view.findViewById(R.id.notice_text);
        noticeView = view.findViewById(R.id.notice);
		
        WebSettings ws=webView.getSettings();
		// LOAD_DEFAULT uses cached responses when the cache rules allow it and the network
		// otherwise.
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		
		jsBridge = new JsBridge();
		// Registered under the name "Methods", so page script reaches callHref18 as
		// window.Methods.callHref18; the same object also receives evaluateJavascript results.
		webView.addJavascriptInterface(jsBridge,JsBridge.FUNC);
		
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		
		webView.setWebViewClient(new NewsWebViewClient());
		webView.setWebChromeClient(new NewsChromeClient());
		webView.setDownloadListener(new NewsDownloadListener());

		handler=new Handler();
		screenWidth = AppUtils.getScreenSize(activity).x;
	
		// A rebuilt view of the same fragment instance starts over with a new title, href
		// reporting turned back on and an empty address list.
		needsTitle = true;
        hrefCaptured = false;
        visitedUrls.clear();
		
		return view;
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Puts a back item in the host's bar that calls backClickListener.
        TabFragmentActivity.setNick(R.drawable.ic_ab_back_holo_dark,
                "返回",backClickListener);
        
        
        closeButton = new Button(activity);
        closeButton.setText("关闭");
        closeButton.setTextColor(Color.parseColor("#ffffff"));
        closeButton.setTextSize(12);
        closeButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                TabFragmentActivity.popBackStack();
            }
        });
        
        closeButton.setVisibility(View.GONE);
        
        // -2 is WRAP_CONTENT; the button sits vertically centered, 62 dp from the bar's left edge,
        // and stays hidden until updateCloseButton sees history.
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(-2,-2);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.leftMargin=AppUtils.dipToPixels(activity, 62);
        
        TabFragmentActivity.addExtraView(closeButton, layoutParams);
        
    }
	
	@Override
    public void onDestroyView() {
        // Detaching the clients stops page callbacks from reaching this fragment's views after
        // they are gone, and the close button added in onViewCreated is removed from the host.
        super.onDestroyView();
        this.webView.setWebViewClient(null);
        this.webView.setWebChromeClient(null);
        TabFragmentActivity.removeExtraView();
    }
	
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null NetworkInfo means no active network, which counts as offline like a disconnected
		// one.
		if (info != null && info.isConnected()) {
			return true;
		} else {
			LogUtil.LOGW(TAG, "Error: No connection to Internet");
			return false;
		}
	}

	private void navigateBack(){
		// With history the WebView steps back one page; without it the whole fragment is popped.
		if(webView.canGoBack()){
			LogUtil.LOGD(TAG,"canGoBack");
			webView.goBack();
		} else {
			LogUtil.LOGD(TAG,"can not goback");
			TabFragmentActivity.popBackStack();
		}
		// Runs after either branch so the close button matches the new history state.
		updateCloseButton();
	}

	final void updateCloseButton(){
		if (webView.canGoBack()) {
			closeButton.setVisibility(View.VISIBLE);
		} else {
			closeButton.setVisibility(View.GONE);
		}
	}
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			
			// With one recorded address or none, the bar button leaves at once; with two or more
			// it acts like the hardware back key. After two distinct pages, for example, size() is
			// 2 and the WebView steps back.
			if(visitedUrls.size()>1){
				navigateBack();
			}else{
				TabFragmentActivity.popBackStack();
			}
			
		}
	};

	@Override
	public boolean onBackPressed(int keyCode, KeyEvent event) {
		LogUtil.LOGD(TAG,"onBackPressed");
		boolean consumed = false;
		// Only KEYCODE_BACK is consumed; any other key returns false so the host handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			navigateBack();
			consumed = true;
		}
		return consumed;
	}

    private final class NewsLoadTask extends AsyncTask<String, Void, ApiResult> {
    	@Override
    	protected final ApiResult doInBackground(String... params) {
    		LogUtil.LOGI(TAG,"loadTask");
    		String href = params[0];
    		// Passes the address and task id to Client.viewNews off the main thread; if the task
    		// was cancelled meanwhile, the result is dropped as null.
    		ApiResult result = Client.viewNews(activity,  href, taskId);
            if (this.isCancelled()) {
            	LogUtil.LOGI(TAG,"isCancelled");
               result = null;
            }
    		return result;
    	}
    	@Override
    	protected final void onPostExecute(final ApiResult result) {
    		// A null result or a view that is already destroyed ends here without touching the UI.
    		if (result == null) {
                return;
            }
    		final View root = getView();
    		if(root==null){
    			LogUtil.LOGI(TAG,"root = null onDestroyView");
    			return;
    		}
    		if (result.isIsok()) {
				try {
					JSONTokener tokener = new JSONTokener(result.getData());
					JSONObject json = (JSONObject) tokener.nextValue();

					// optString and optInt give "" and 0 for missing keys, so a reply without
					// rerequest also stops further reporting, and one without mawarded grants
					// nothing.
					String message = json.optString("msg");
					int award = json.optInt("mawarded");
					int finished = json.optInt("rerequest");
					if (finished == 0) {
						hrefCaptured = true;
					}
					
					messageView.setText(message);
					noticeView.setVisibility(View.VISIBLE);
					
					// A positive award is passed to TabFragmentActivity.addDami and announced by a
					// package-bound broadcast carrying this task's id.
					if(award>0){
						TabFragmentActivity.addDami(award);
						
						Intent ntSendToMine = new Intent();
						ntSendToMine.setPackage(activity.getPackageName());
						ntSendToMine.setAction(MZ_NEWS_AWARD);
						ntSendToMine.putExtra("tid", taskId);
						activity.sendBroadcast(ntSendToMine);
						
					}
					
				} catch (JSONException e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
             
            }else {
            	// A failed request closes the page and shows a retry toast.
            	TabFragmentActivity.popBackStack();
                AppUtils.showToast(activity, "出现异常，请重新尝试");
            }
    	}
    }

    private final class NewsWebViewClient extends WebViewClient {
        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        	// Returning false for every URL lets the WebView follow links itself, so each
        	// navigation stays in this view and later reaches onPageFinished.
        	if (url.startsWith("http")) {
                LogUtil.LOGI(TAG, "shouldOverrideUrlLoading " + url);
            }
            return false;
        }
        @Override
        public final void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            // Any certificate error stops that load instead of proceeding.
            handler.cancel();
        }
        
        @SuppressWarnings("deprecation")
		@Override
        public final void onReceivedError(final WebView view, final int errorCode, final String description,
                                    final String failingUrl) {
            LogUtil.LOGD(TAG,"***********description "+description+" "+failingUrl);
            AppUtils.showLongToast(activity,"******** description "+description+" "+failingUrl);
            LogUtil.LOGI(TAG, String.format("errorCode:%s description:%s failingUrl:%s", errorCode,
                    description, failingUrl));
            // Replaces the failed page with an inline notice carrying the error code; with a null
            // base its URL is about:blank, so the href check that follows finds no http address
            // and the title filter skips it.
            String noNetworkHtml = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
			+"<head>\n"
			+"<meta http-equiv=\"Content-Type\" content=\"application/xhtml+xml; charset=utf-8\" />\n"
			+"<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>\n"
			+"</head>\n"
			+"<body><table width='100%' height='100%'  align='center'><tr> <td align='center'><p style='font-size:14px;'>数据加载失败,请检查网络("+errorCode+")</p></td></tr></table></body>\n"
			+"</html>";
            view.stopLoading();
            view.loadDataWithBaseURL(null, noNetworkHtml, "text/html", "utf-8", null);
        }
        
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        	LogUtil.LOGI(TAG, "onPageStarted url" +url);
        }
        
        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtil.LOGI(TAG,"onPageFinished url"+url);
            // While reporting is on, every finished page asks for window.location.href: API 19 and
            // up evaluate it and pass the JSON-encoded result to jsBridge, and older versions run
            // script that calls back into callHref18.
            if(!hrefCaptured){
            	if (Build.VERSION.SDK_INT >= 19) {
                	webView.evaluateJavascript("window.location.href",jsBridge);
                } else {	
                	webView.loadUrl("javascript:"+JsBridge.CALL_NAME_HREF18);
                }
            }
        }
    }
    
    /**
     * Receives page addresses from both paths and decides which ones are new and get reported.
     */
    public final class JsBridge implements ValueCallback<String>{
    	public final static String CALL_NAME_HREF18="window.Methods.callHref18(window.location.href)";
        public final static String FUNC="Methods";
        @Override
        public final void onReceiveValue(String value) {
        	LogUtil.LOGI(TAG,"onReceiveValue:" +value);
        	LogUtil.LOGI(TAG,"callHref:"+value);
            if (!TextUtils.isEmpty(value)) {
                // evaluateJavascript returns a JSON string, so an address arrives in quotes; the
                // quotes are removed before the checks.
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                    LogUtil.LOGI(TAG,"substring:" +value);
                }
                if (value.startsWith("http")) {
                	// Everything from the first '#' is dropped, so an address ending in #top and
                	// the same address without it count as one entry.
                	final String href=value.split("#")[0];
                	if (!visitedUrls.contains(href)) {
                		visitedUrls.add(href);
                		handler.post(new Runnable(){
                			@Override
                			public void run() {
                				updateCloseButton();
                			}
                		});
                       
                		// The request is posted to the handler so it starts on the main thread,
                		// and only while hrefCaptured is still false.
                		if(!hrefCaptured){
                			handler.post(new Runnable(){
                				@Override
                				public void run(){
                					(new NewsLoadTask()).execute(href);
                				}
                			});
                		}
                		LogUtil.LOGI(TAG,"not containsObject href:" +value);
                	}else{
                		LogUtil.LOGI(TAG,"containsObject href:" +value);
                	}
            	} else {
                    LogUtil.LOGI(TAG,"no href:" +value);
                }
            }
        }
        
        @JavascriptInterface
        public final void callHref18(String value) {
        	LogUtil.LOGI(TAG,"callHref18:"+value);
        	LogUtil.LOGI(TAG,"callHref:"+value);
            // Page script calls this on a WebView background thread, so the comparison with
            // webView.getUrl() is posted to the main thread; a report whose address, ignoring '#'
            // parts, differs from the current URL is dropped.
            if (!TextUtils.isEmpty(value)) {
                final String reported = value;
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        String current = webView.getUrl();
                        if (current != null && current.split("#")[0].equals(reported.split("#")[0])) {
                            onReceiveValue(reported);
                        } else {
                            LogUtil.LOGI(TAG,"no href:" +reported);
                        }
                    }
                });
            }
        }
        @Override
        @JavascriptInterface
        public final String toString(){
            return FUNC;
        }
    }
    
    
    private final class NewsDownloadListener implements DownloadListener{

		@Override
		public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
        	// Downloads are not handled in the WebView; the URL is handed to whatever activity can
        	// view it.
        	Uri uri = Uri.parse(url);
        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        	LogUtil.LOGD(TAG,"****** "+mimetype);
        	try {
        		activity.startActivity(intent);
        	} catch (Exception e) {
        	}
		}
    }
    
    @SuppressWarnings("deprecation")
	private final class NewsChromeClient extends WebChromeClient {

        @Override
        public final void onProgressChanged(final WebView view, final int newProgress) {
            // 0 and 100 hide the bar; in between, its right margin shrinks as progress grows. At
            // 25 percent on a 1080-pixel-wide screen, for example, the margin is (75 * 1080) / 100
            // = 810.
            if (newProgress == 0 || newProgress == 100) {
                progressView.setVisibility(View.GONE);
                
            } else {
                progressView.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) progressView.getLayoutParams();
                l.rightMargin = ((100 - newProgress) * screenWidth) / 100;
                progressView.setLayoutParams(l);
            }
        }

        @Override
        public final void onReceivedTitle(final WebView view, final String tile) {
            // Only the first usable title is shown. Titles starting with "data:" and the inline
            // error page's "about:blank" are skipped, and later pages keep that title until the
            // view is rebuilt.
            if(needsTitle && !TextUtils.isEmpty(tile) && !tile.startsWith("data:") && !"about:blank".equals(tile)){
                needsTitle = false;
                TabFragmentActivity.setNick(R.drawable.ic_ab_back_holo_dark,
                        "返回",backClickListener , tile, true);
                
            }
        }

    }
    
    
}
