/*
 * Shows a check-in task as a WebView page plus one or two action buttons whose state follows the
 * task's JSON. onCreateView restores the Task, parses its second field into taskJson and wires the
 * WebView. onActivityCreated then loads the page, sets the buttons and fills the footer banner. A
 * button click runs CheckinTask, either directly or after a successful QZone share. Its reply
 * replaces the Task, re-parses taskJson, refreshes the buttons, updates the page by script and
 * broadcasts the raw reply. Running tasks are cancelled when the view goes, and the WebView is
 * torn down when the fragment is destroyed.
 */
package me.ixroza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import me.ixroza.task.WebPageTask;
import me.ixroza.util.AdManager;
import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Locale;

import static velvilia.plat.lib.LogUtil.LOGE;
import static velvilia.plat.lib.LogUtil.LOGI;
import static velvilia.plat.lib.LogUtil.LOGW;

/**
 * Keeps its own Activity reference from onAttach, and every SDK, dialog and broadcast call below
 * goes through it, so none of them can run before attach.
 */
public class TaskDetailCheckinFragment extends Fragment {

	static final String LOG_TAG = LogUtil.makeLogTag(TaskDetailCheckinFragment.class);

    private static String SHARE_PIC_NAME = "share_pic.jpg";

	/**
	 * Action of the broadcast sent after each accepted check-in. The intent is limited to this
	 * app's package and carries the raw reply under json_data.
	 */
	public static String NOTIFY_CHECKIN_STATUS = "me.ixroza.intent.action.notify.checkin.status";
	public static String SHARE_IMAGE;

	Activity activity;

	protected Task task;
	private WebView webView;
    private ProgressBar progressBar;
	private LinearLayout bottomLayout;
	private Button actionOneButton;
	private Button actionTwoButton;
	private LinearLayout bannerLayout;

	/**
	 * Null after any parse failure. onActivityCreated then returns early, and updateButtons must
	 * not run while it is null because it reads fields without a check.
	 */
	private JSONObject taskJson = null;
	private WebViewClient webViewClient;
	protected Handler handler;

	/**
	 * Held so onDestroyView can cancel a check-in that is still running. Each click overwrites it,
	 * so only the latest one is tracked.
	 */
	AsyncTask<String, Void, ApiResult> checkinTask;
	/**
	 * Replaced on every in-domain link click, so onDestroyView cancels only the most recent page
	 * load.
	 */
	private WebPageTask pageLoadTask;

    public static TaskDetailCheckinFragment newInstance(Task task) {
        TaskDetailCheckinFragment f = new TaskDetailCheckinFragment();
        Bundle args = new Bundle();
        args.putParcelable("task", task);
        f.setArguments(args);
        return f;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LOGI(LOG_TAG, "onCreateView");
		RelativeLayout root = (RelativeLayout) inflater.inflate(
				R.layout.task_detail_checkin, container, false);

        progressBar = (ProgressBar) root.findViewById(R.id.pbweb);

		// When the view is rebuilt on the same fragment instance, the old WebView is still held
		// here and is destroyed before the field points at the new one.
		if (webView != null) {
            webView.destroy();
        }

        webView = (WebView) root.findViewById(R.id.web);
        webViewClient = new DetailWebViewClient();
		webView.setWebViewClient(webViewClient);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings settings = webView.getSettings();
		// Page scripts see JsMethods as a global object named Methods, and JavaScript is enabled
		// next so they can call it.
		webView.addJavascriptInterface(new JsMethods(), "Methods");
		settings.setJavaScriptEnabled(true);

        new com.umeng.analytics.MobclickAgentJSInterface(activity, webView);

		bottomLayout = (LinearLayout) root
				.findViewById(R.id.linearLayoutBottom);
		actionOneButton = (Button) root.findViewById(R.id.btnaction_one);
		actionTwoButton = (Button) root.findViewById(R.id.btnaction_two);

		bannerLayout = (LinearLayout) root.findViewById(R.id.banner_layout);

		// State from a recreation wins over the arguments. Both hold the Task under the key task,
		// which onSaveInstanceState writes back.
		if (savedInstanceState != null) { // saved Instance state
			LOGW(LOG_TAG, "recover savedInstanceState ok");
			task = savedInstanceState.getParcelable("task");
		} else {
			task = getArguments().getParcelable("task");
		}

		handler = new Handler();

		// Malformed text, or JSON whose top value is not an object (the cast fails), is logged and
		// leaves taskJson null.
		try {
			taskJson = (JSONObject) new JSONTokener(task.getField2())
					.nextValue();
			LOGI(LOG_TAG, "onCreateView" + taskJson.toString());
		} catch (Exception e) {
			LOGE(LOG_TAG, e.getMessage(), e);
			taskJson = null;
		}

        // The share API is set up only when task data exists. Without task data the buttons are
        // never wired, so no share can start.
        if (taskJson != null) {
            UMShareAPI.get(activity);
        }
		return root;
	}

	/*
	 * 这个方法在onCreateView()执行完后调用，是一个很合适的位置加些做些初始化工作的代码
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LOGI(LOG_TAG, "onActivityCreated");
		if (taskJson == null) {
			LOGW(LOG_TAG, "onActivityCreated: taskJson is null");
			return;
		}
		// A timestamp parameter makes each load a distinct URL: page becomes page?tt=<millis>, and
		// page?a=1 becomes page?a=1&tt=<millis>. A missing content_url reads as an empty string,
		// giving just ?tt=<millis>.
		String contentUrl = taskJson.optString("content_url");
		if (contentUrl.indexOf("?") != -1)
			contentUrl = contentUrl + "&tt=" + System.currentTimeMillis();
		else
			contentUrl = contentUrl + "?tt=" + System.currentTimeMillis();

		// Offline, no load task starts. An inline notice with code 0 is shown instead, using the
		// same markup onReceivedError uses with the real error code.
		if (isOnline()) {
            pageLoadTask = new WebPageTask(this, webView, webViewClient, contentUrl);
            pageLoadTask.execute();
        } else {
			LOGI(LOG_TAG, "setPage:isOnline");
            webView.stopLoading();
            webView.loadDataWithBaseURL(null, "<html><body><table width='100%' height='100%'  align='center'><tr> <td align='center'><p style='font-size:14px;'>数据加载失败,请检查网络(0)</p></td></tr></table></body></html>",
                    "text/html", "utf-8", null);
		}

		// Buttons are set even when offline. The banner step is wrapped so a bad footer_banner
		// entry cannot stop setup from finishing.
		updateButtons();
		try {
			AppUtils.initBanner(activity,
					taskJson.optJSONObject("footer_banner"), bannerLayout, null);
		} catch (Exception e) {
			LOGE(LOG_TAG, e.getMessage(), e);
		}

	}

	/**
	 * Returns true only when an active network exists and reports connected. Having no active
	 * network counts as offline.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		LOGW(LOG_TAG, "Error: No connection to Internet");
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page time is recorded under the class name between onResume and onPause.
		com.umeng.analytics.MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPageEnd(getClass().getName());
	}

	/**
	 * 为了监听当创建生命周期方法时，此Fragment在其父Activity中正在运行，以便使用
	 *
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The Task is saved only when present, so a restore after a save without one reads null.
		if (task != null)
			outState.putParcelable("task", task);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		LOGI(LOG_TAG, "onDestroyView");

		// Tasks still running are cancelled with interruption before the view they update goes
		// away. A finished task is just released, and both references are dropped either way.
		if (checkinTask != null) {
			if (checkinTask.getStatus() != AsyncTask.Status.FINISHED) {
				boolean cancel = checkinTask.cancel(true);
				LOGI(LOG_TAG, "mAsyncTask cancel:" + cancel);
			} else {
				LOGI(LOG_TAG, "AsyncTask.Status.FINISHED");
			}
			checkinTask = null;
		}

		if (pageLoadTask != null) {
			if (pageLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
				boolean cancel = pageLoadTask.cancel(true);
				LOGI(LOG_TAG, "mWebAsyncTask cancel:" + cancel);
			} else {
				LOGI(LOG_TAG, "Webview AsyncTask.Status.FINISHED");
			}
			pageLoadTask = null;
		}

		AppUtils.unInitBanner(bannerLayout);

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LOGI(LOG_TAG, "onDestroy");
		// The clients are detached first so no callback reaches this fragment during stopLoading
		// and destroy. The field is then nulled, and the client callbacks check it before touching
		// it.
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

	// button tags: 1 = check in by sharing, 5 = share to QZone, 0 = no action
	protected final void updateButtons() {
        // Missing fields read as 0 or an empty string, so an absent check_status falls to the done
        // branch.
        int checkStatus = taskJson.optInt("check_status");
        String checkOne = taskJson.optString("check_one");
        String checkTwo =taskJson.optString("check_two");
        String checkDone = taskJson.optString("check_done");

        // Status 10 is the only state with live actions. A true sqzone adds the second button
        // tagged 5, otherwise that button is hidden. Any other status shows check_done on a gray
        // button tagged 0, which the click listener ignores.
        if (checkStatus == 10) {
            if (taskJson.optBoolean("sqzone")) {
                actionOneButton.setText(checkOne);
                actionOneButton.setBackgroundResource(R.drawable.velvilia_main_action);
                actionOneButton.setOnClickListener(buttonClickListener);
                actionOneButton.setTag(Integer.valueOf(1));

                actionTwoButton.setText(checkTwo);
                actionTwoButton.setBackgroundResource(R.drawable.velvilia_blue_action);
                actionTwoButton.setOnClickListener(buttonClickListener);
                actionTwoButton.setTag(Integer.valueOf(5));
                actionTwoButton.setVisibility(View.VISIBLE);
            } else {
                actionOneButton.setText(checkOne);
                actionOneButton.setBackgroundResource(R.drawable.velvilia_main_action);
                actionOneButton.setOnClickListener(buttonClickListener);
                actionOneButton.setTag(Integer.valueOf(1));

                actionTwoButton.setVisibility(View.GONE);
            }
        } else {
            actionOneButton.setText(checkDone);
            actionOneButton.setBackgroundResource(R.drawable.velvilia_gray_action);
            actionOneButton.setOnClickListener(buttonClickListener);
            actionOneButton.setTag(Integer.valueOf(0));

            actionTwoButton.setVisibility(View.GONE);
        }
    }

    /**
     * Routes link clicks and switches between the progress bar, the page and the error notice.
     */
    private final class DetailWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Offline, returning false leaves the URL to the WebView itself. In-domain links
            // without .apk are fetched again through a new WebPageTask. Everything else, including
            // any URL containing .apk, is handed to another app via ACTION_VIEW.
            if (!isOnline()) {
                LOGW(LOG_TAG, "shouldOverrideUrlLoading:false");
                return false;
            } else if (url.startsWith(Client.getDomain())
                    && !url.contains(".apk")) {
                pageLoadTask = new WebPageTask(TaskDetailCheckinFragment.this, view, webViewClient, url);
                pageLoadTask.execute();
                return true;
            } else { // 下载文件
                LOGW(LOG_TAG, ".apk download");
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                activity.startActivity(intent);
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The bar is raised and the page hidden for each load. onPageFinished reverses this
            // and also reveals the bottom buttons.
            progressBar.bringToFront();
            progressBar.setVisibility(View.VISIBLE);

            if (webView != null) {
                webView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {

            // The error code and failing URI are reported to analytics under this screen's label.
            // The page is then replaced by the inline notice carrying that code; for example, a
            // code of -2 shows as (-2).
            String uri = AppUtils.getURI(failingUrl);
            AppUtils.addUmengNetworkState(activity, uri, String.valueOf(errorCode), "FmtTaskDetailCheckin");
            LOGI(LOG_TAG, String.format("errorCode:%s description:%s failingUrl:%s",
                    errorCode, description, failingUrl));
            final String data = "<html><body><table width='100%' height='100%'  align='center'><tr> <td align='center'><p style='font-size:14px;'>数据加载失败,请检查网络("
                    + errorCode + ")</p></td></tr></table></body></html>";
            view.stopLoading();
            view.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            try {
                // The page is shown again only after this 500 ms pause.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            progressBar.setVisibility(View.GONE);
            if (webView != null) {
                webView.bringToFront();
                webView.setVisibility(View.VISIBLE);
            }
            if (bottomLayout != null)
                bottomLayout.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Shows a progress dialog while the check-in request runs and, on an accepted reply, applies
     * that reply to the screen.
     */
    final class CheckinTask extends
			AsyncTask<String, Void, ApiResult> {
		private AlertDialog progressDialog = null;
		Context context;

		public CheckinTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			progressDialog = AppUtils.dialogProgress(activity);
		}

		@Override
		protected ApiResult doInBackground(String... params) {
			// Runs off the main thread. params[0] is the task id and params[1] the channel, either
			// share or qzone.
			return Client.checkin(params[0], context, params[1]);
		}

		@Override
		protected void onCancelled() {
			// A cancelled task skips onPostExecute, so the dialog is dismissed here instead.
			if (progressDialog != null)
				progressDialog.dismiss();
		}

		@Override
		protected void onPostExecute(ApiResult result) {
			// A null result, or one that handleResult rejects, skips every update, but the dialog
			// at the end is still dismissed.
			if (result != null
					&& result.handleResult(activity, "checkin")) {
				try {
					JSONObject json = (JSONObject) new JSONTokener(
							result.getData()).nextValue();
					// mawarded above 0 starts the award animation. jdata is passed to the page
					// script. dlg picks the notice for msg: 1 shows a dialog, 2 a toast, and any
					// other value shows nothing.
					int awarded = json.optInt("mawarded");
					String msg = json.optString("msg");
                    String page = json.optString("jdata");
                    int dlg = json.optInt("dlg");
                    if (dlg == 1)
                        AppUtils.showErrorDlg(activity, "连续签到有奖", msg, false);
                    else if (dlg == 2)
                        AppUtils.showToast(activity, msg);

					com.umeng.analytics.MobclickAgent.onEvent(getActivity().getApplication(),
							"FmtCheckin_showAd");

					if (awarded > 0) {
						TabFragmentActivity.addDami(
								awarded,
								new DamiDialogFragment.AnimEndListener() {

									@Override
									public void onAnimEnd() {
										// 把adlayout调整为Big size
										View root = getView();
										// The animation can end after this view is destroyed, so a
										// null root means there is nothing to resize.
										if (root == null) { // view已经被回收
											LOGI(LOG_TAG,
													"root = null onDestroyView");
											return;
										}
										RelativeLayout layout = (RelativeLayout) root
												.findViewById(R.id.adLayout);

										Point size = AppUtils.getScreenSize(getActivity());

										// The ad area is sized to three quarters of the screen in
										// each dimension and centered; for example, 1080x1920
										// gives 810x1440. The -1 passed to addRule is
										// RelativeLayout.TRUE.
										RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
												(int) (size.x * 0.75f),
												(int) (size.y * 0.75f));

										params.addRule(
												RelativeLayout.CENTER_IN_PARENT,
												-1);
										layout.setLayoutParams(params);

										layout.bringToFront();
										AdManager.getInstance(getActivity())
												.showAd(layout);

									}
								});
					}

					// The refreshed task sits under task.task. A missing key throws and skips
					// everything after it, including the broadcast.
					JSONObject taskDetailJson = json.getJSONObject("task");
					JSONObject jsonTaskDetail = taskDetailJson
							.getJSONObject("task");
					task.fromJson(jsonTaskDetail);
					try {
						// taskJson is rebuilt from the new Task so updateButtons reflects the new
						// check_status.
						taskJson = (JSONObject) new JSONTokener(task
								.getField2()).nextValue();
					} catch (Exception e) {
						LOGE(LOG_TAG, e.getMessage(), e);
						taskJson = null;
					}
					updateButtons();
                    // jdata is escaped into a quoted literal so its characters stay inside the
                    // script argument.
                    String funcString = "javascript:changeview(" + jsStringLiteral(page) + ")";
					webView.loadUrl(funcString);

					Intent intent = new Intent();
					// Setting the package keeps the broadcast inside this app.
					intent.setPackage(activity.getPackageName());
					intent.setAction(NOTIFY_CHECKIN_STATUS);
					intent.putExtra("json_data", result.getData());
					activity.sendBroadcast(intent);
				} catch (Exception e) {
					LOGE(LOG_TAG, e.getMessage(), e);
				}
			}

			if (progressDialog != null)
				progressDialog.dismiss();
		}
	}

    /**
     * Dispatches on the Integer tag that updateButtons sets. Tag 1 checks in directly with channel
     * share. Tag 5 shares to QZone first and checks in with channel qzone only when the share
     * reports success. Tag 0 and any other tag do nothing.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            int action = (Integer) v.getTag();
            switch (action) {
                case 1:
                    checkinTask = new CheckinTask(activity);
                    checkinTask.execute(String.valueOf(task.getId()), "share");
                    break;
                case 5:

                    // getPackageInfo throws when the package is absent, so the catch is the
                    // not-installed path.
                    boolean sq = false;
                    try {
                        PackageInfo pi = activity.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
                        if (pi != null) {
                            sq = true;
                        }
                    } catch (Exception e) {
                        sq = false;
                    }

                    try {
                        if (!sq) {
                            AppUtils.showToast(activity, activity.getString(R.string.qq_not_install));
                        } else {
                            // The share library shows this progress dialog through its Config.
                            // Title, text, target link and image all come from taskJson, and a
                            // missing key gives an empty string.
                            Config.dialog = AppUtils.dialogProgress(activity);
                            UMImage image = new UMImage(activity, taskJson.optString("imageUrl")); // 网络图片
                            new ShareAction(activity).setPlatform(SHARE_MEDIA.QZONE).setCallback(new UMShareListener() {
                                @Override
                                public void onResult(SHARE_MEDIA share_media) {
                                    checkinTask = new CheckinTask(activity);
                                    checkinTask.execute(String.valueOf(task.getId()), "qzone");

                                    Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                                    Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
                                }
                                @Override
                                public void onCancel(SHARE_MEDIA share_media) {
                                    Toast.makeText(activity, "分享取消了", Toast.LENGTH_SHORT).show();
                                }
                            }).withTitle(taskJson.optString("comment"))
                                    .withText(taskJson.optString("summary"))
                                    .withTargetUrl(taskJson.optString("siteUrl"))
                                    .withMedia(image)
                                    .share();
                        }
                    } catch (Exception e) {
                        LOGE(LOG_TAG, e.getMessage(), e);
                        Toast.makeText(activity, "分享失败,请稍候重试！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }

        }
    };

    public final class JsMethods {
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
        public final void updateDm() {
            LOGI(LOG_TAG, "updateDm");
            Intent intent = new Intent("me.ixroza.MzReceiver.TotalDami");
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
            localBroadcastManager.sendBroadcast(intent);
        }

        @JavascriptInterface
        @Override
        public final String toString() {
            return "Methods";
        }
    }

    private static String jsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return sb.append('\'').toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the share API so a QZone share can finish and call its listener.
        UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data);
    }
}
