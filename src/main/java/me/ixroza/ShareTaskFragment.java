/*
 * Shows one share task: its HTML content in a WebView and, for each platform, a share icon whose
 * visibility and state come from the task's bitmasks. onActivityCreated takes the task from the
 * arguments or saved state and, unless it is already loaded, fetches details with ShareDetailTask.
 * ShareDetailTask and ShareSubmitTask both update the same task object, call refreshViews and
 * broadcast the result. A tap on an icon disables it, checks that the app is installed and may run
 * SDK authorization first; shareTo then hands the content to the SDK, and a successful share
 * starts ShareSubmitTask to report it and collect the award.
 */
package me.ixroza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.ShareTask;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ShareTaskFragment extends Fragment {

	private static final String logTag = LogUtil.makeLogTag(ShareTaskFragment.class);

	protected ShareTask task;
	/**
	 * Icon last tapped; it is disabled during a share attempt and re-enabled by the failure and
	 * cancel paths here and in ShareAuthListener, so it must be set before any of those callbacks
	 * run.
	 */
	View clickedView;

	private LinearLayout emptyLayout;
	private ProgressBar emptyProgress;
	private TextView emptyText;
	private WebView webView;
	private LinearLayout sinaShareArea; // 分享区域
	private ImageView sinaIcon; // 新浪分享图标，通过不同图标显示不同状态
	private TextView sinaAward; // 文字提示奖励M米
	private LinearLayout qzoneShareArea; // 分享区域
	private ImageView qzoneIcon; // 腾讯分享图标，通过不同图标显示不同状态
	private TextView qzoneAward; // 文字提示奖励M米
	private LinearLayout weixinShareArea;
	private ImageView weixinIcon;
	private TextView weixinAward;

	/**
	 * Bits in the task's valid and done masks: for example valid 6 (binary 110) shows the sina and
	 * qzone areas and hides weixin, and done 4 marks only sina as shared.
	 */
	private static int sinaMask = 4; // 1<<2
	private static int qzoneMask = 2; // 1<<1
	private static int weixinMask = 1;

	/**
	 * Holds either the detail load or the submit request, so only one is tracked at a time;
	 * onDestroyView cancels it and the share callback checks it to avoid starting a second submit
	 * while one runs.
	 */
	private AsyncTask<String, Void, ApiResult> runningTask;
	/**
	 * Set in onAttach and used as the Context for views, toasts, dialogs, intents and SDK calls.
	 */
	Activity activity;
	/**
	 * Award returned while the fragment was not resumed; onResume adds it and resets it to 0 so it
	 * is counted once.
	 */
	private int pendingAward = 0;

	/**
	 * Stores the task under the "sharetask" key, the same key onActivityCreated reads and
	 * onSaveInstanceState writes.
	 */
	public static ShareTaskFragment newInstance(ShareTask task) {

		LogUtil.LOGI(logTag, "newInstance");
		ShareTaskFragment f = new ShareTaskFragment();

		Bundle args = new Bundle();
		args.putParcelable("sharetask", task);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		this.activity = act;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.task_detail_infoshare, container, false);

		emptyLayout = (LinearLayout) v.findViewById(R.id.empty);
		emptyProgress = (ProgressBar) v.findViewById(R.id.emptyProgress);
		emptyText = (TextView) v.findViewById(R.id.emptyText);

		// Fields outlive the view, so a WebView left from an earlier onCreateView is destroyed
		// before being replaced.
		if (webView != null) {
			webView.destroy();
		}

		webView = (WebView) v.findViewById(R.id.htmlContainer);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {

				// Returning true means this client handled the URL itself; false lets the WebView
				// load it.
				boolean result = true;

				// Offline, the WebView is left to try the URL itself. Links on Client.getDomain()
				// that are not .apk files load in this WebView; anything else, for example an .apk
				// on that same domain, is handed to another app through an ACTION_VIEW intent.
				if (!isOnline()) {
					LogUtil.LOGW(logTag, "shouldOverrideUrlLoading:false");
					result = false;
				} else if (url.startsWith(Client.getDomain()) && !url.contains(".apk")) {
					view.loadUrl(url);
				} else {
					LogUtil.LOGW(logTag, ".apk download");

					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(url);
					intent.setData(content_url);
					activity.startActivity(intent);
				}

				return result;
			}
		});

		sinaShareArea = (LinearLayout) v.findViewById(R.id.sina_share_area);
		sinaIcon = (ImageView) v.findViewById(R.id.sina_icon);
		sinaIcon.setOnClickListener(shareClickListener);
		sinaAward = (TextView) v.findViewById(R.id.sina_share_award);

		qzoneShareArea = (LinearLayout) v.findViewById(R.id.qzone_share_area);
		qzoneIcon = (ImageView) v.findViewById(R.id.qzone_icon);
		qzoneIcon.setOnClickListener(shareClickListener);
		qzoneAward = (TextView) v.findViewById(R.id.qzone_share_award);

		weixinShareArea = (LinearLayout) v.findViewById(R.id.weixin_share_area);
		weixinIcon = (ImageView) v.findViewById(R.id.weixin_icon);
		weixinIcon.setOnClickListener(shareClickListener);
		weixinAward = (TextView) v.findViewById(R.id.weixin_share_award);

		return v;

	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		Bundle args = this.getArguments();

		// After recreation a task in the arguments replaces the saved one, and without one the
		// saved task is kept with its URL blanked. If the saved state holds no task,
		// TabFragmentActivity.popBackStack() is called and nothing is loaded.
		if (savedInstanceState != null) {
			LogUtil.LOGE(logTag, "recover savedInstanceState ok");
			this.task = savedInstanceState.getParcelable("sharetask");
			if (task == null) {
				LogUtil.LOGW(logTag, "recover savedInstanceState ok task is null");

				TabFragmentActivity.popBackStack();

				return;
			} else {
				LogUtil.LOGW(logTag, "recover savedInstanceState ok task is not null");

				ShareTask t = args.getParcelable("sharetask");
				if (t == null) {
					LogUtil.LOGW(logTag, "getTaskbyId is null");
					this.task.setUrl("");
				} else {
					this.task = t;
				}
			}
		} else {
			this.task = args.getParcelable("sharetask");
		}

		// A task not yet loaded is fetched by id; a loaded one is drawn in onResume instead.
		if (!this.task.isLoader()) {
			runningTask = new ShareDetailTask(this.task.getId());
			runningTask.execute();
		}

	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		com.umeng.analytics.MobclickAgent.onPageStart(this.getClass().getName());

		LogUtil.LOGI(logTag, "onResume");

		// A task still loading is drawn by ShareDetailTask when it finishes, so only loaded tasks
		// are refreshed here, and any pending award is applied at the same time.
		if (this.task == null || !this.task.isLoader()) {

			LogUtil.LOGI(logTag, "onResume is not isLoader");

		} else {
			refreshViews();
			if (pendingAward > 0) {
				TabFragmentActivity.addDami(pendingAward);
				pendingAward = 0;
			}
		}

	}

	private void refreshViews() {

		webView.loadDataWithBaseURL(null, task.getContent(), "text/html", "utf-8", null);

		// When fewer awards are left than one share pays, for example 5 left and 10 per share,
		// every platform shows the share_free text; a done platform then overwrites its text with
		// been_shared.
		if (task.getMaward_left() < task.getMaward_share()) {
			sinaAward.setText(activity.getString(R.string.share_free));
			qzoneAward.setText(activity.getString(R.string.share_free));
			weixinAward.setText(activity.getString(R.string.share_free));
		} else {
			sinaAward.setText(activity.getString(R.string.share_award_value, task.getMaward_share()));
			qzoneAward.setText(activity.getString(R.string.share_award_value, task.getMaward_share()));
			weixinAward.setText(activity.getString(R.string.share_award_value, task.getMaward_share()));
		}

		if ((task.getValid() & sinaMask) == sinaMask) {
			sinaShareArea.setVisibility(View.VISIBLE);
			if ((task.getDone() & sinaMask) == sinaMask) {
				sinaIcon.setImageResource(R.drawable.sina_icon_done);
				sinaIcon.setClickable(false);
				sinaAward.setText(activity.getString(R.string.been_shared));
			} else {
				sinaIcon.setImageResource(R.drawable.sina_icon_todo);
				sinaIcon.setClickable(true);
			}
		} else {
			sinaShareArea.setVisibility(View.GONE);
		}

		if ((task.getValid() & qzoneMask) == qzoneMask) {
			qzoneShareArea.setVisibility(View.VISIBLE);
			if ((task.getDone() & qzoneMask) == qzoneMask) {
				qzoneIcon.setImageResource(R.drawable.qzone_icon_done);
				qzoneIcon.setClickable(false);
				qzoneAward.setText(activity.getString(R.string.been_shared));
			} else {
				qzoneIcon.setImageResource(R.drawable.qzone_icon_todo);
				qzoneIcon.setClickable(true);
			}
		} else {
			qzoneShareArea.setVisibility(View.GONE);
		}

		if ((task.getValid() & weixinMask) == weixinMask) {
			weixinShareArea.setVisibility(View.VISIBLE);
			if ((task.getDone() & weixinMask) == weixinMask) {
				weixinIcon.setImageResource(R.drawable.weixin_icon_done);
				weixinIcon.setClickable(false);
				weixinAward.setText(activity.getString(R.string.been_shared));
			} else {
				weixinIcon.setImageResource(R.drawable.weixin_icon_todo);
				weixinIcon.setClickable(true);
			}
		} else {
			weixinShareArea.setVisibility(View.GONE);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		com.umeng.analytics.MobclickAgent.onPageEnd(this.getClass().getName());

	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null task is not saved, so on recreation onActivityCreated finds no task and leaves
		// the screen.
		if (this.task != null) {
			outState.putParcelable("sharetask", this.task);
		}
		super.onSaveInstanceState(outState);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {

		LogUtil.LOGI(logTag, "onDestroyView");

		// A pending or running task is cancelled with interruption so its onPostExecute does not
		// touch views being destroyed; AsyncTask skips onPostExecute after cancellation.
		if (runningTask != null) {
			// cancel all task

			if (runningTask.getStatus() != AsyncTask.Status.FINISHED) {
				LogUtil.LOGI(logTag, "mAsyncTask cancel:" + runningTask.cancel(true));
			} else {
				LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");
			}
			runningTask = null;
		}

		super.onDestroyView();
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		LogUtil.LOGI(logTag, "onDestroy");

		// The WebView is stopped, its cache cleared and destroyed here rather than in
		// onDestroyView, matching the reuse check in onCreateView.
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

	// 隐藏空View
	public void setEmptyView() {
		emptyLayout.setVisibility(View.GONE);
		emptyText.setText("");
	}

	// 设置空view为错误显示
	public void setEmptyViewError(String text) {
		emptyProgress.setVisibility(View.GONE);
		emptyText.setText(text);
	}

	// 设置空view为等待加载
	public void setLoadingView() {
		emptyLayout.setVisibility(View.VISIBLE);
		emptyText.setText(R.string.loading);
	}

	/**
	 * Loads the task's details by id on a background thread and merges them into the shared task.
	 */
	private final class ShareDetailTask extends AsyncTask<String, Void, ApiResult> {

		private long shareId;

		public ShareDetailTask(long shareId) {
			this.shareId = shareId;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			setLoadingView();
		}

		@Override
		protected ApiResult doInBackground(String... params) {

			ApiResult br = Client.shareDetail(activity, String.valueOf(this.shareId));

			// A result is discarded if the task was cancelled while the request ran.
			if (isCancelled()) {
				LogUtil.LOGI(logTag, "isCancelled");
				br = null;
			}

			return br;

		}

		@Override
		protected void onPostExecute(ApiResult result) {

			// A null result is only logged; a result that fails handleResult or cannot be parsed
			// falls through to the error text, while success returns early after redrawing and
			// broadcasting the updated task.
			if (result == null) {
				LogUtil.LOGI(logTag, "br is null");
			} else {
				if (result.handleResult(activity, "shareDetail")) {

					try {
						JSONTokener jsonTokener = new JSONTokener(result.getData());
						JSONObject data = (JSONObject) jsonTokener.nextValue();
						JSONObject jleaflet = data.getJSONObject("share_task");

						task.fromJson(jleaflet);

						setEmptyView();
						refreshViews();

						// 发送加载完成广播
						Intent intent = new Intent();
						// Listeners for this action receive the updated task; setPackage limits
						// delivery to this app's package.
						intent.setAction("me.ixroza.intent.action.SHARETASK.LOAD.DONE");
						intent.setPackage(activity.getPackageName());
						intent.putExtra("sharetask", task);
						activity.sendBroadcast(intent);

						return;
					} catch (Exception e) {
						LogUtil.LOGE(logTag, e.getMessage(), e);
					}
				}

				setEmptyViewError(getString(R.string.no_search_results));
			}

		}
	}

	/**
	 * Reports a completed share to the server with params task id, platform code and the task's
	 * canAdd value, then applies the returned award and task state.
	 */
	private final class ShareSubmitTask extends AsyncTask<String, Void, ApiResult> {

		private Context context;
		private AlertDialog progressDialog;

		public ShareSubmitTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			progressDialog = AppUtils.dialogProgress(activity);
		}

		@Override
		protected ApiResult doInBackground(String... params) {

			return Client.sharepoints(this.context, params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(ApiResult result) {

			// On failure the tapped icon is made clickable again; on success refreshViews sets
			// clickability from the updated done bits instead.
			if (result != null && result.handleResult(activity, "share")) {
				try {
					JSONTokener jsonTokener = new JSONTokener(result.getData());
					JSONObject data = (JSONObject) jsonTokener.nextValue();
					int mawarded = data.optInt("mawarded");
					String msg = data.optString("msg");

					// An award that arrives while the fragment is paused is kept in pendingAward
					// for onResume, so 20 earned in the background is added once the screen
					// returns.
					if (mawarded > 0) {
						if (isResumed()) {
							TabFragmentActivity.addDami(mawarded);
						} else {
							pendingAward = mawarded;
						}
					}

					// The response nests the task object under "share_task" twice, and the inner
					// object is what fromJson reads.
					JSONObject jleaflet = data.optJSONObject("share_task");
					jleaflet = jleaflet.optJSONObject("share_task");
					task.fromJson(jleaflet);

					refreshViews();

					// 发送加载完成广播
					Intent intent = new Intent();
					intent.setAction("me.ixroza.intent.action.SHARETASK.LOAD.DONE");
					intent.setPackage(activity.getPackageName());
					intent.putExtra("sharetask", task);
					activity.sendBroadcast(intent);

					if (!AppUtils.isEmpty(msg)) {
						AppUtils.showToast(activity, msg);
					}

				} catch (Exception e) {
					LogUtil.LOGE(logTag, e.getMessage(), e);
				}
			} else {
				clickedView.setClickable(true);
			}

			// The dialog is dismissed on success and failure alike.
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		/**
		 * AsyncTask calls this instead of onPostExecute after cancellation, so the dialog still
		 * closes.
		 */
		@Override
		protected void onCancelled() {
			if (progressDialog != null)
				progressDialog.dismiss();
		}

	}

	/**
	 * Shared by all three icons and dispatched on the view id. The icon is disabled first so
	 * repeated taps cannot start overlapping shares; each early exit re-enables it.
	 */
	private View.OnClickListener shareClickListener = new View.OnClickListener() {

		public void onClick(View v) {

			clickedView = v;

			clickedView.setClickable(false);

			long left = task.getMaward_left();
			long shareAward = task.getMaward_share();

			switch (v.getId()) {
			case R.id.sina_icon:

				// getPackageInfo throws when the package is missing, so the exception simply
				// leaves sinaInstall false.
				boolean sinaInstall = false;
				try {
					PackageInfo p = activity.getPackageManager().getPackageInfo("com.sina.weibo", 0);
					if (p != null) {
						sinaInstall = true;
					}
				} catch (Exception e) {

				}
				if (!sinaInstall) {
					AppUtils.showToast(activity, getString(R.string.sina_not_install));
					clickedView.setClickable(true);
					return;
				}

				SHARE_MEDIA platform = SHARE_MEDIA.SINA;

				// An authorized account shares at once; otherwise authorization runs first and
				// ShareAuthListener calls shareTo(3) when it completes.
				if (UMShareAPI.get(activity).isAuthorize(activity, platform)) {
					shareTo(3);
				} else {
					Config.REDIRECT_URL = "http://api.shareapp.example/syncs/v1.0/sina/callback";

					Config.dialog = AppUtils.dialogProgress(activity);
					UMShareAPI.get(activity).doOauthVerify(activity, platform, new ShareAuthListener(ShareTaskFragment.this));
				}

				return;
			case R.id.qzone_icon:

				boolean qqInstall = false;
				try {
					PackageInfo p = activity.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
					if (p != null) {
						qqInstall = true;
					}
				} catch (Exception e) {

				}
				if (!qqInstall) {
					AppUtils.showToast(activity, activity.getString(R.string.qq_not_install));
					clickedView.setClickable(true);
					return;
				}

				shareTo(2);

				return;
			case R.id.weixin_icon:

				// shareTo(1) only shows a toast, so the icon is re-enabled right away.
				shareTo(1);
				clickedView.setClickable(true);
				return;

			}

		}
	};

	/**
	 * Request code matched in onActivityResult.
	 */
	private static final int CALLBACK_SHARETO = 123;

	/**
	 * Builds SDK share content for a platform code, 3 for SINA and 2 for QZONE, from the task's
	 * matching fields; code 1 only shows a toast and returns, and any other code leaves the
	 * platform null and the content empty.
	 */
	final void shareTo(int platform) {

		SHARE_MEDIA platform_s = null;
		String title = "";
		String description = "";
		String targetUrl = "";
		UMImage image_media = null;

		switch (platform) {
		case 3:
			platform_s = SHARE_MEDIA.SINA;
			title = task.getSinaTitle();
			description = task.getSinaDescription();
			targetUrl = task.getSinaUrl();
			image_media = new UMImage(activity, task.getSinaPic());
			break;
		case 2:
			platform_s = SHARE_MEDIA.QZONE;
			title = task.getQzoneTitle();
			description = task.getQzoneDescription();
			targetUrl = task.getQzoneUrl();
			image_media = new UMImage(activity, task.getQzonePic());
			break;
		case 1:
			Toast.makeText(activity, "暂时不支持的新任务, 请耐心等待升级版", Toast.LENGTH_SHORT).show();
			return;
		default:
			break;
		}

		try {

			Config.dialog = AppUtils.dialogProgress(activity);

			new ShareAction(activity)
					.setPlatform(platform_s)//传入平台
					.setCallback(new UMShareListener() {
						@Override
						public void onResult(SHARE_MEDIA platform) {
							// A success starts ShareSubmitTask only when no tracked task is
							// running, so a repeated callback cannot submit twice. The SDK
							// platform maps back to the same code, SINA to 3 and QZONE to 2, sent
							// as the share type; other platforms send 0.
							if (runningTask == null || runningTask.getStatus() != AsyncTask.Status.RUNNING) {
								int shareType = 0;
								switch (platform) {
								case SINA:
									shareType = 3;
									break;
								case QZONE:
									shareType = 2;
									break;
								}
								runningTask = new ShareSubmitTask(activity);
								runningTask.execute(String.valueOf(task.getId()), String.valueOf(shareType), String.valueOf(task.getCanAdd()));
							}
						}

						@Override
						public void onError(SHARE_MEDIA platform, Throwable t) {
							Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
							clickedView.setClickable(true);
							LogUtil.LOGI(logTag, "onComplete fail");
						}

						@Override
						public void onCancel(SHARE_MEDIA platform) {
							Toast.makeText(activity, "分享取消了", Toast.LENGTH_SHORT).show();
							clickedView.setClickable(true);
							LogUtil.LOGI(logTag, "onCancel");
						}
					})//设置回调
					.withTitle(title)
					.withText(description)
					.withTargetUrl(targetUrl)
					.withMedia(image_media)//分享内容，
					.share();

		} catch (Exception e) {
			// Exceptions while building or starting the share are logged and reported with a
			// toast.
			LogUtil.LOGE(logTag, e.getMessage(), e);
			Toast.makeText(activity, "分享失败,请稍候重试！", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded to the SDK first so its authorization and share flows can finish.
		UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case CALLBACK_SHARETO:

			// For CALLBACK_SHARETO, codes 3, 2 and 1 show a toast and re-enable the icon, -1
			// (RESULT_OK) reads the task from the extras under "share_task" and submits it with
			// share type 1, and 4 only shows a toast.
			switch (resultCode) {
			case 3:
				// "未安装微信"
				AppUtils.showToast(activity, R.string.wx_not_install);
				clickedView.setClickable(true);
				break;
			case 2:
				Toast.makeText(activity, "分享取消了", Toast.LENGTH_SHORT).show();
				clickedView.setClickable(true);
				LogUtil.LOGI(logTag, "onCancel");
				break;
			case 1:
				Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
				clickedView.setClickable(true);
				LogUtil.LOGI(logTag, "onComplete fail");
				break;
			case -1:
				Bundle resultData = data.getExtras();
				ShareTask task = resultData.getParcelable("share_task");

				runningTask = new ShareSubmitTask(activity);
				runningTask.execute(String.valueOf(task.getId()), "1", String.valueOf(task.getCanAdd()));

				break;
			case 4:
				Toast.makeText(activity, "初始化失败，请稍候重试!", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
			break;
		}
	}

	// 检查网络是否连接
	public boolean isOnline() {
		// True only when there is an active network that reports itself connected; the WebView
		// client checks this before following links.
		boolean result = false;
		ConnectivityManager cm =
				(ConnectivityManager) activity.getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			result = true;
		} else {
			LogUtil.LOGW(logTag, "Error: No connection to Internet");
		}

		return result;
	}

}
