/*
 * Hosts an invite page: a WebView shows the task's URL and a grid of share actions sits below it.
 * Each grid cell is tagged with its icon id, and itemClickListener uses that tag as the action
 * type. Share targets need invite content from the server. The first such tap runs ShareInviteTask
 * off the UI thread, which fills shareTask and shareUrl and then shares. Later taps reuse those
 * two fields. WebView page changes go through InviteWebViewClient and WebPageTask, and share
 * results come back through onActivityResult.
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
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import me.ixroza.task.WebPageTask;
import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.ShareTask;
import me.ixroza.util.Task;
import me.ixroza.util.UserInfo;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The task arrives as a Parcelable argument and is saved again in onSaveInstanceState, so a
 * re-created fragment keeps the same page and field values.
 */
public class InviteFragment extends Fragment {
	private static final String TAG = LogUtil
			.makeLogTag(InviteFragment.class);
	/**
	 * Read back in onCreateView, which runs before onActivityCreated, populateGrid and any click
	 * that reads task.
	 */
	protected Task task;
	private Activity activity;
	private ProgressBar progressBar;
	private WebView webView;
	private WebViewClient webViewClient;
	/**
	 * Replaced by a new WebPageTask on each server-page load, both the first one and each
	 * in-domain link.
	 */
	private WebPageTask pageLoadTask;
	/**
	 * Non-null only while a ShareInviteTask is in flight. It is cleared in that task's
	 * onPostExecute and in onDestroyView, and it is checked before a new request is started.
	 */
	private AsyncTask<String, Void, ApiResult> inviteTask;
	private ShareTask shareTask;
	/**
	 * Both this and shareTask are written on the background thread in requestShareInvite and read
	 * on the UI thread once onPostExecute runs.
	 */
	private String shareUrl;
	private LinearLayout bottomLayout;

	private GridLayout inviteGrid;
	/**
	 * Parallel to labelIds: a cell at position pos gets iconIds[pos] as its image and as its view
	 * tag, and the click handlers compare that tag against these drawable ids.
	 */
	private int[] iconIds = { R.drawable.invite_new_friends,
			R.drawable.invite_new_wechat, R.drawable.invite_new_qqspace,
			R.drawable.invite_new_qqfriends, R.drawable.invite_new_qrcord,
			R.drawable.invite_new_copyurl };
	private int[] labelIds = { R.string.invite_new_friends,
			R.string.invite_new_wechat, R.string.invite_new_qqspace,
			R.string.invite_new_qqfriends, R.string.invite_new_qrcord,
			R.string.invite_new_copyurl, };

	/**
	 * Stores the task under the same "task" key that onCreateView and onSaveInstanceState use.
	 */
	public static InviteFragment newInstance(Task task) {
		InviteFragment fragment = new InviteFragment();
		Bundle args = new Bundle();
		args.putParcelable("task", task);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.task_detail_invite, container,
				false);
		progressBar = (ProgressBar) view.findViewById(R.id.pbweb);
		// If the view is created again on the same fragment instance, the WebView from the old
		// view is destroyed before the field is pointed at the new one.
		if (webView != null) {
			webView.destroy();
		}
		webView = (WebView) view.findViewById(R.id.web);
		webViewClient = new InviteWebViewClient();
		webView.setWebViewClient(webViewClient);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		final WebSettings settings = webView.getSettings();
		// Page script sees the JsBridge methods under the global name "Methods".
		webView.addJavascriptInterface(new JsBridge(), "Methods");
		settings.setJavaScriptEnabled(true);
		new com.umeng.analytics.MobclickAgentJSInterface(activity, webView);

		bottomLayout = (LinearLayout) view
				.findViewById(R.id.linearLayoutBottom);

		view.findViewById(R.id.invite_reward_copy).setOnClickListener(
				new View.OnClickListener() {
					@SuppressWarnings("deprecation")
					@Override
					public final void onClick(View view) {
						UserInfo userInfo = UserInfo.getInstance(activity);
						String uid = userInfo.getUid();
						// ClipData needs API 11 (HONEYCOMB), so older releases fall back to the
						// text-only clipboard service.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							ClipboardManager clipboard = (ClipboardManager) activity
									.getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("label", uid);
							clipboard.setPrimaryClip(clip);
						} else {
							android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity
									.getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(uid);
						}
						AppUtils.showToast(activity, "邀请码已复制到剪贴板");
					}
				});
		TextView inviteCodeView = (TextView) view
				.findViewById(R.id.invite_code);
		// The invite code shown is the user's uid, the same value the copy button puts on the
		// clipboard.
		inviteCodeView.setText(UserInfo.getInstance(activity).getUid());
		inviteGrid = (GridLayout) view.findViewById(R.id.invite_gridlayout);

		// Saved state takes precedence over the arguments, so a task restored after process death
		// is used even if the arguments were rebuilt.
		if (savedInstanceState != null) {
			LogUtil.LOGW(TAG, "recover savedInstanceState ok");
			task = savedInstanceState.getParcelable("task");
		} else {
			task = getArguments().getParcelable("task");
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A timestamp parameter gives each load a distinct URL. For example, "…/invite" becomes
		// "…/invite?tt=<millis>", while "…/invite?a=1" becomes "…/invite?a=1&tt=<millis>".
		String url = task.getUrl();
		if (url.indexOf("?") != -1) {
			url += "&tt=" + System.currentTimeMillis();
		} else {
			url += "?tt=" + System.currentTimeMillis();
		}
		if (isOnline()) {
			pageLoadTask = new WebPageTask(this, webView, webViewClient, url);
			pageLoadTask.execute();
		} else {
			// Offline, the same error markup as onReceivedError is shown, with 0 in place of a
			// WebView error code.
			LogUtil.LOGI(TAG, "setPage:isOnline");
			webView.stopLoading();
			webView.loadDataWithBaseURL(null,
					"<html><body><table width='100%' height='100%'  align='center'><tr> <td align='center'><p style='font-size:14px;'>数据加载失败,请检查网络(0)</p></td></tr></table></body></html>",
					"text/html", "utf-8", null);
		}
		// The grid is filled whether or not the page could load, so copy and share work offline.
		populateGrid();
	}

	/**
	 * Fills one inflated cell per grid slot, using the row and column counts the layout declares.
	 * Their product must not exceed six, the length of iconIds and labelIds.
	 */
	@SuppressLint("NewApi")
	private void populateGrid() {
		int rows = inviteGrid.getRowCount();
		int cols = inviteGrid.getColumnCount();

		LayoutInflater inflater = LayoutInflater.from(activity);
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				GridLayout.Spec rowSpec = GridLayout.spec(i, 1,
						(float) Integer.MIN_VALUE);
				GridLayout.Spec colSpec = GridLayout.spec(j, 1,
						(float) Integer.MIN_VALUE);
				GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams(
						rowSpec, colSpec);
				View view = inflater.inflate(R.layout.invite_gridview_item,
						null);

				// Row-major index into the parallel arrays. With 3 columns, row 1 column 2 gives
				// 1*3+2 = 5, the copy-URL entry.
				int pos = i * cols + j;
				ImageView img = (ImageView) view
						.findViewById(R.id.grid_item_image);
				TextView txt = (TextView) view.findViewById(R.id.grid_item_text);
				img.setImageResource(iconIds[pos]);
				txt.setText(labelIds[pos]);
				// The tag carries the icon id, which itemClickListener casts back to Integer as
				// the action type.
				view.setTag(iconIds[pos]);
				view.setOnClickListener(itemClickListener);
				// add view to rows, cols, position informations
				inviteGrid.addView(view, gridParams);
			}
		}
	}

	/**
	 * 检查当前网络是否可用
	 * 
	 * @return
	 */
	public boolean isOnline() {
		// Returns true only when an active network exists and reports itself connected. A null
		// active network counts as offline.
		ConnectivityManager connMgr = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
		LogUtil.LOGW(TAG, "Error: No connection to Internet");
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end are reported under the fragment's class name, paired across onResume
		// and onPause.
		com.umeng.analytics.MobclickAgent.onPageStart(this.getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPageEnd(this.getClass().getName());
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// Kept because many later calls use this Activity directly, including those from
		// background-task callbacks.
		this.activity = activity;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		if (task != null) {
			outState.putParcelable("task", task);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		LogUtil.LOGI(TAG, "onDestroyView");
		// A cancelled AsyncTask does not run onPostExecute, so its progress dialog is dismissed
		// here instead. The cast holds because inviteTask is only ever assigned a ShareInviteTask.
		if (inviteTask != null) {
			AsyncTask.Status status = inviteTask.getStatus();
			if (status != AsyncTask.Status.FINISHED) {
				boolean result = inviteTask.cancel(true);
				LogUtil.LOGI(TAG, "mShareTask cancel:" + result);
				AlertDialog pd = ((ShareInviteTask) inviteTask).progressDialog;
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			} else {
				LogUtil.LOGI(TAG, "AsyncTask.Status.FINISHED");
			}
			inviteTask = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LogUtil.LOGI(TAG, "onDestroy");
		// The clients are detached and loading is stopped before destroy(), so no callback reaches
		// this fragment after its views are gone.
		if (webView != null) {
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.stopLoading();
			webView.clearCache(true);
			webView.destroyDrawingCache();
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
		AppUtils.watch(activity, this);
	}

	private final class InviteWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// When online, a URL of the app's server is loaded through WebPageTask and true stops
			// the WebView from loading it too; any other URL is handed to an external app, away
			// from the page's script bridge. When offline, false lets the WebView handle the URL.
			boolean result = false;
			if (isOnline() == false) {
				LogUtil.LOGW(TAG, "shouldOverrideUrlLoading:false");
				result = false;
			} else if (!url.startsWith(Client.getDomain())) {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				if (intent.resolveActivity(activity.getPackageManager()) != null) {
					activity.startActivity(intent);
				} else {
					AppUtils.showToast(activity, "手机没有应用支持此类型操作!");
				}
				result = true;
			} else {
				pageLoadTask = new WebPageTask(InviteFragment.this, webView,
						webViewClient, url);
				pageLoadTask.execute();
				result = true;
			}
			return result;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Shows the spinner and hides the page until onPageFinished swaps them back.
			progressBar.bringToFront();
			progressBar.setVisibility(View.VISIBLE);
			if (webView != null) {
				webView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// The failure is first reported to analytics with the value AppUtils.getURI derives
			// from failingUrl and the error code. The page is then replaced with a local message
			// showing that code.
			String dm = AppUtils.getURI(failingUrl);
			AppUtils.addUmengNetworkState(activity, dm,
					String.valueOf(errorCode), "FmtTaskDetailInvite");
			LogUtil.LOGI(
					TAG,
					String.format("errorCode:%s description:%s", errorCode,
							description));
			String url = "<html><body><table width='100%' height='100%'  align='center'>"
					+ "<tr> <td align='center'><p style='font-size:14px;'>数据加载失败,请检查网络("
					+ errorCode + ")</p></td></tr></table></body></html>";
			view.stopLoading();
			// Loading this data page also ends in onPageFinished, which makes the WebView visible
			// again, so the error text is shown.
			view.loadDataWithBaseURL(null, url, "text/html", "utf-8", null);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			try {
				// Waits 500 ms on the calling thread before the spinner is hidden and the page is
				// shown.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			progressBar.setVisibility(View.GONE);
			if (webView != null) {
				webView.bringToFront();
				webView.setVisibility(View.VISIBLE);
			}
			if (bottomLayout != null) {
				// The bottom bar stays in the layout's initial state until some page, real or
				// error, has finished loading.
				bottomLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shows a bottom-aligned, full-width dialog holding the task's QR image. Tapping the image
	 * after it loads saves it to the photo gallery.
	 */
	public void dialogQRcode(Activity activity) {
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		try {
			// The AlertDialog builds its own content when it is first shown, so the custom layout
			// is set on the window only after show(); set earlier, it would be replaced.
			dialog.show();
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.invite_dialog_qrcode);
		// 取消按钮
		View cancelTv = window.findViewById(R.id.invite_cancel);
		cancelTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
		});
		final ImageView view = (ImageView) window
				.findViewById(R.id.invite_qrcode);
		// The package-name field is used as the image URL. When it is empty, the default thumbnail
		// is shown and there is no save-on-tap.
		if (TextUtils.isEmpty(task.getPackageName())) {
			view.setImageResource(R.drawable.velvilia_ic_vm_thumbnail_big_apps);
		} else {
			Target target = new Target() {

				@Override
				public void onPrepareLoad(Drawable arg0) {

				}

				@Override
				public void onBitmapLoaded(final Bitmap bitmap,
						Picasso.LoadedFrom from) {
					// The save listener is attached only here, so a failed or pending load leaves
					// the placeholder without one.
					view.setImageBitmap(bitmap);

					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								boolean result = AppUtils
										.savePicInfoToMediaStore(InviteFragment.this.activity,
												bitmap, "米赚", "邀请二维码");
								if (result) {
									Toast.makeText(InviteFragment.this.activity,
											"米赚邀请二维码已保存到手机相册!",
											Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								LogUtil.LOGE(TAG, e.getMessage(), e);
							}
						}
					});
				}

				@Override
				public void onBitmapFailed(Drawable arg0) {

				}
			};
			// Picasso keeps only a weak reference to a Target, so holding it as the view's tag
			// stops it being collected before the bitmap arrives.
			view.setTag(target);
			Picasso.with(this.activity).load(task.getPackageName())
					.placeholder(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
					.error(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
					.into(target);
		}

	}

	/**
	 * 获取邀请分享内容后执行分享
	 */
	private final class ShareInviteTask extends
			AsyncTask<String, Void, ApiResult> {
		/**
		 * Holds the tapped cell's icon id, which onPostExecute maps to a share destination once
		 * the invite content has arrived.
		 */
		private int shareType;
		private AlertDialog progressDialog = null;

		public ShareInviteTask(int shareType) {
			this.shareType = shareType;
		}

		// 在后台运行(线程)
		@Override
		protected ApiResult doInBackground(String... params) {
			// Runs the network request and JSON parsing off the UI thread.
			return requestShareInvite();
		}

		// 在 doInBackground()之后运行（因为要显示在界面），运行在ui线程
		@Override
		protected void onPostExecute(ApiResult result) {
			// The dispatch depends on shareTask, not on the result's status. A failed request
			// leaves shareTask null, which shows the retry toast, unless an earlier call had
			// already filled it.
			if (shareTask != null) {
				if (shareType == R.drawable.invite_new_friends) {
					AppUtils.actionShare(activity, shareTask,
							SHARE_MEDIA.WEIXIN_CIRCLE, null,
							InviteFragment.this, shareUrl);
				} else if (shareType == R.drawable.invite_new_wechat) {
					AppUtils.actionShare(activity, shareTask,
							SHARE_MEDIA.WEIXIN, null, InviteFragment.this,
							shareUrl);
				} else if (shareType == R.drawable.invite_new_qqspace) {
					AppUtils.actionShare(activity, shareTask,
							SHARE_MEDIA.QZONE, null, InviteFragment.this,
							shareUrl);
				} else if (shareType == R.drawable.invite_new_qqfriends) {
					AppUtils.actionShare(activity, shareTask, SHARE_MEDIA.QQ,
							null, InviteFragment.this, shareUrl);
				} else if (shareType == R.drawable.invite_new_qrcord) {
					dialogQRcode(activity);
				} else {
					LogUtil.LOGW(TAG, "WARN WARN WARN !!!");
				}
			} else {
				AppUtils.showToast(activity, "请稍后重试");
			}

			// Clearing the field lets the next tap start a new request if shareTask is still null.
			inviteTask = null;
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}
		}

		// 在 doInBackground()之前运行，显示进度对话框，运行在UI线程
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// Shown before the background work starts, then dismissed in onPostExecute or, on
				// cancel, in onDestroyView.
				progressDialog = AppUtils.dialogProgress(activity);
			} catch (Exception e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}
		}

		private ApiResult requestShareInvite() {
			ApiResult result = Client.shareInvite(activity);
			// 主动检测是否取消,提前取消
			if (isCancelled()) {
				LogUtil.LOGI(TAG, "isCancelled");
				result = null;
			} else {
				if (result.isIsok()) {
					try {
						JSONObject jsonObject = (JSONObject) (new JSONTokener(
								result.getData()).nextValue());
						JSONObject invite = jsonObject
								.optJSONObject("share_invite");
						shareUrl = jsonObject.optString("eurl");
						// On any parse error the result is marked unsuccessful and the fields keep
						// their earlier values. shareUrl may already be set if the failure comes
						// after reading "eurl".
						shareTask = new ShareTask(invite);
					} catch (Exception e) {
						LogUtil.LOGE(TAG, e.getMessage(), e);
						result.setSuccess(false);
					}
				}
			}
			return result;
		}
	}

	/**
	 * The QR and copy-URL cells never need server data. The share cells start ShareInviteTask when
	 * there is no content yet and no request running. Otherwise they share at once with the cached
	 * shareTask and shareUrl.
	 */
	View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(final View v) {
			int type = (Integer) v.getTag();
			if (type == R.drawable.invite_new_qrcord) {
				dialogQRcode(activity);
			} else if (type == R.drawable.invite_new_copyurl) {
				// The link copied is the task's field2 value, not the share URL from the server.
				String url = task.getField2();
				if (Build.VERSION.SDK_INT >= 11) {
					ClipboardManager clipboard = (ClipboardManager) activity
							.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("label", url);
					clipboard.setPrimaryClip(clip);
				} else {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(url);
				}
				AppUtils.showToast(activity, "邀请链接，已复制到剪贴板!");
			} else if (shareTask == null && inviteTask == null) {
				inviteTask = new ShareInviteTask(type);
				inviteTask.execute();
			} else {
				if (type == R.drawable.invite_new_friends) {
					AppUtils.actionShare(activity, shareTask,
							SHARE_MEDIA.WEIXIN_CIRCLE, null,
							InviteFragment.this, shareUrl);
				} else if (type == R.drawable.invite_new_wechat) {
					AppUtils.actionShare(activity, shareTask,
							SHARE_MEDIA.WEIXIN, null, InviteFragment.this,
							shareUrl);
				} else if (type == R.drawable.invite_new_qqspace) {
					AppUtils.actionShare(activity, shareTask,
							SHARE_MEDIA.QZONE, null, InviteFragment.this,
							shareUrl);
				} else if (type == R.drawable.invite_new_qqfriends) {
					AppUtils.actionShare(activity, shareTask, SHARE_MEDIA.QQ,
							null, InviteFragment.this, shareUrl);
				} else if (type == R.drawable.invite_new_qrcord) {
					dialogQRcode(activity);
				} else {
					LogUtil.LOGW(TAG, "WARN WARN WARN !!!");
				}
			}
		}
	};

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go to the share library first, so it can complete its own callbacks for any
		// request code.
		UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data);
		LogUtil.LOGD(TAG, "reqeustCode " + requestCode);
		// Only request code 123 gets toasts. Result code -1 equals Activity.RESULT_OK and is
		// reported as success, while 1 to 4 map to failure, cancellation, app not installed and
		// initialisation failure. Other codes are ignored.
		if (requestCode == 123) {
			switch (resultCode) {
			case -1:
				Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
				LogUtil.LOGI(TAG, "onComplete successed");
				break;
			case 1:
				Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
				LogUtil.LOGI(TAG, "onComplete fail");
				break;
			case 2:
				Toast.makeText(activity, "分享取消了", Toast.LENGTH_SHORT).show();
				LogUtil.LOGI(TAG, "onCancel");
				break;
			case 3:
				AppUtils.showToast(activity, R.string.wx_not_install);
				break;
			case 4:
				Toast.makeText(activity, "初始化失败，请稍候重试!", Toast.LENGTH_LONG)
						.show();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Exposed to page script as "Methods". Every method returns a constant, so the page can read
	 * version and package values but cannot change anything in the app.
	 */
	public final class JsBridge {
		@Override
		@JavascriptInterface
		public final String toString() {
			return "Methods";
		}

		@JavascriptInterface
		public final String versionName() {
			return "3.62";
		}

		@JavascriptInterface
		public final int methodVersion() {
			// A separate version number for this bridge's method set, independent of versionName
			// and versionCode.
			return 0x00000001;
		}

		@JavascriptInterface
		public final int versionCode() {
			return 3620;
		}

		@JavascriptInterface
		public final String packageName() {
			return "me.ixroza";
		}
	}
}
