/*
 * Shows the detail screen for one task record (Dps) and drives its apply, download, install,
 * verify and upload actions. The record arrives in the fragment arguments; when dps.isLoader() is
 * false, DeepDetailTask fetches it from the server, and bindDps then fills the header and guide
 * page and picks the button states. Button clicks are routed through actionClickListener by
 * integer tag and start DeepReqTask, SinstallTask or VerifyInstallTask, or open links and apps.
 * asyncTask holds the last detail, apply or verify task so lifecycle callbacks can cancel it, and
 * loadStarted keeps detail loads from overlapping. Runtime verification first takes
 * LocalService.instance.busy, which the verify task or onDestroyView releases.
 */
package velvilia.plat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.NumberFormat;

import velvilia.plat.downloads.DownloadContract;
import velvilia.plat.downloads.DownloadDao;
import velvilia.plat.downloads.DownloadInfo;
import velvilia.plat.downloads.DownloadReceiver;
import velvilia.plat.util.AdNotifications;
import velvilia.plat.util.ApiResponse;
import velvilia.plat.util.DeviceUtil;
import velvilia.plat.util.FileUtil;
import velvilia.plat.lib.LogUtil;
import velvilia.plat.util.PlatUtils;
import velvilia.plat.util.PrefUtil;
import velvilia.plat.util.ResourceUtils;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Also acts as the AdNotifications.HostActivity, so AdNotifications.showFailedDialog can be given
 * this fragment directly.
 */
public class DpsDetailFragment extends Fragment implements AdNotifications.HostActivity {
	private static final String TAG = LogUtil.makeLogTag(DpsDetailFragment.class);

	/**
	 * Created in onCreateView; looks up the download row for an ad id on the verify, install and
	 * click paths.
	 */
	private DownloadDao downloadHelper;
	private NotificationManager notificationManager;
	/**
	 * Holds the preference key for the recorded install time. It stays empty until bindDps reaches
	 * an applied app task that has an Ads object.
	 */
	private String installTimeKey = "";//安装时间戳

	/**
	 * Refreshed from LocalService in bindDps only when the service instance exists; otherwise it
	 * keeps its last value, starting at false, and runtime verification is then not started.
	 */
	private boolean isForeground = false;
	/**
	 * The visible countdown. It is cancelled before setupActionButtons creates a new one, and
	 * again in onPause and onDestroyView, so at most one ticks at a time.
	 */
	private LeftTimeCounter myCount;

	/**
	 * Seconds left on the countdown: set from server time in setupActionButtons, then lowered by
	 * each tick.
	 */
	private long leftSecond = 0;

	private ImageView ivIcon;
	private TextView tvName;
	private HtmlTextView tvDoneCount;
	private HtmlTextView tvPoint;
	private Button tvUpload;
	private Button action_button_one;
	private Button action_button_two;
	private ScrollView mVELVILIA_body;
	private LinearLayout mLinearLayoutBottom;

	private LinearLayout mEmpty;
	private ProgressBar mEmptyProgress;
	private TextView mEmptyText;
	/**
	 * True while a DeepDetailTask is queued or running. Every exit of its onPostExecute resets it,
	 * and so do the cancel paths in onResume and onDestroyView, so a later load can start.
	 */
	private boolean loadStarted;
	/**
	 * The last detail, apply or verify task started. A new task overwrites it, and lifecycle
	 * callbacks cancel whatever it holds.
	 */
	private AsyncTask<String, Void, ApiResponse> asyncTask;

	private WebView webView;
	/**
	 * Spinner shown in place of the WebView while an http page loads.
	 */
	ProgressBar webload;
	/**true：加载完成。false：加载中*/
	private boolean pageEnd;
	/**
	 * Receives back, HTML-link, upload and today-done events. It is either set through
	 * setAdsCallbackListener or resolved in onActivityCreated.
	 */
	private AdsCallback adsCallback;

	/**
	 * Set this before onActivityCreated runs; otherwise the fallback there may pick the activity
	 * or this fragment instead.
	 */
	public void setAdsCallbackListener(AdsCallback adsCallback) {
		this.adsCallback = adsCallback;
	}

	/**
	 * Assigned in onAttach. onCreate and every later callback read it, so they depend on attach
	 * having run first.
	 */
	private Activity mActivity;
	/**
	 * The task record. Tasks and the receiver change it in place, and onResume, the receiver and
	 * onSaveInstanceState write it back so a recreated fragment sees the latest copy.
	 */
	protected Dps dps;

	/**
	 * Creates a new instance showing the given dps.
	 */
	public static DpsDetailFragment newInstance(Dps dps) {
		// The record is stored under the "dps" key, which onActivityCreated reads and onResume and
		// finishReceiver overwrite.
		DpsDetailFragment f = new DpsDetailFragment();

		Bundle args = new Bundle();
		args.putParcelable("dps", dps);
		f.setArguments(args);

		return f;
	}

	/**
	 * Registers finishReceiver for the UI-update action. onDestroy unregisters it, so the
	 * registration spans the whole fragment life and not just the view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlatUtils.registerAppReceiver(mActivity, finishReceiver,
				new IntentFilter("velvilia.plat.intent.action.UPDATE.UI"));
		LogUtil.LOGI(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Layout and view ids are resolved by name through ResourceUtils rather than through
		// generated R constants, so each name must exist in the host app's resources.
		View view = inflater.inflate(
				ResourceUtils.getLayoutIdentifier(mActivity, "velvilia_detail_deep"),
				container, false);
		mVELVILIA_body = (ScrollView) view.findViewById(ResourceUtils.getIdIdentifier(
				mActivity, "velvilia_body"));
		mLinearLayoutBottom = (LinearLayout) view.findViewById(ResourceUtils
				.getIdIdentifier(mActivity, "velvilia_linearLayoutBottom"));
		mEmpty = (LinearLayout) view.findViewById(ResourceUtils.getIdIdentifier(
				mActivity, "velvilia_empty"));
		mEmptyProgress = (ProgressBar) view.findViewById(ResourceUtils
				.getIdIdentifier(mActivity, "velvilia_emptyProgress"));
		mEmptyText = (TextView) view.findViewById(ResourceUtils.getIdIdentifier(
				mActivity, "velvilia_emptyText"));
		ivIcon = (ImageView) view.findViewById(ResourceUtils.getIdIdentifier(
				mActivity, "velvilia_ivIcon"));
		tvName = (TextView) view.findViewById(ResourceUtils.getIdIdentifier(
				mActivity, "velvilia_tvTitle"));
		tvPoint = (HtmlTextView) view.findViewById(ResourceUtils.getIdIdentifier(
						mActivity, "velvilia_tvPoint"));
		tvDoneCount = (HtmlTextView) view.findViewById(ResourceUtils.getIdIdentifier(mActivity,
				"velvilia_donecount"));
		tvUpload = (Button) view.findViewById(ResourceUtils.getIdIdentifier(mActivity,
				"velvilia_upload"));
		// If the fragment instance outlives its view, the field still points at the old WebView,
		// which is destroyed here before the new one is taken.
		if (webView != null) {
			webView.destroy();
		}
		webView = (WebView) view
				.findViewById(ResourceUtils.getIdIdentifier(mActivity, "velvilia_webview"));
		// Resetting the flag makes the next bindDps load the guide into this new WebView.
		pageEnd = false;
		webView.getSettings().setJavaScriptEnabled(true);
		// Every link the page tries to open is handled here, and the method always returns true,
		// so the WebView itself never navigates.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView web, String url) {
				LogUtil.LOGI(TAG, "shouldOverrideUrlLoading:" + url);
				if (dps.getViewOut() == 0 && !url.contains(".apk")) {
					CustomCallback customCallback = AdChannel.getCustomCallback();
					if (customCallback != null) {
						customCallback.onDetailHtml(url, 18);
					} else {
						LogUtil.LOGW(TAG, "customCallback is null");
						if (adsCallback != null) {
							adsCallback.onDetailHtml(url, 18);
						}
					}
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// resolveActivity is checked first because startActivity would throw
					// ActivityNotFoundException when no app handles the url; a toast is shown
					// instead.
					if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
						mActivity.startActivity(intent);
					} else {
						PlatUtils.showToast(mActivity, "手机没有应用支持此类型操作!");
					}
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				LogUtil.LOGI(TAG, "onPageStarted:" + url);
				// Only urls that PlatUtils.isHttpUrl accepts swap the WebView for the spinner, so
				// inline HTML loaded by loadDataWithBaseURL does not do this swap.
				if (PlatUtils.isHttpUrl(url)) {
					webload.setVisibility(View.VISIBLE);
					if (webView != null) {
						webView.setVisibility(View.GONE);
					}
				}
				pageEnd = false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				// Handle the error
				LogUtil.LOGI(TAG, "onReceivedError");
				LogUtil.LOGI(
						TAG,
						String.format(
								"errorCode:%s description:%s failingUrl:%s",
								errorCode, description, failingUrl));
				// Builds a small centred page that shows the error code. Loading is stopped first
				// so the failed request doesn't go on filling the view before this page replaces
				// it.
				String errordata = "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
						+ "<head>\n"
						+ "<meta http-equiv=\"Content-Type\" content=\"application/xhtml+xml; charset=utf-8\" />\n"
						+ "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>\n"
						+ "</head>\n"
						+ "<body><table width='100%' height='100%'  align='center'><tr> <td align='center'><p style='font-size:14px;'>数据加载失败,请检查网络("
						+ errorCode + ")</p></td></tr></table></body>\n" + "</html>";
				view.stopLoading();
				view.loadDataWithBaseURL(null, errordata, "text/html", "utf-8", null);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				LogUtil.LOGI(TAG, "onPageFinished " + url);
				// The 500 ms sleep runs on the thread that delivers this callback before the
				// spinner is hidden. pageEnd then stays true, so later binds don't reload the
				// guide.
				if (PlatUtils.isHttpUrl(url)) {
					SystemClock.sleep(500);
					webload.setVisibility(View.GONE);
					if (webView != null) {
						webView.setVisibility(View.VISIBLE);
					}
				}
				pageEnd = true;
			}

			@Override
			public void onReceivedSslError(WebView view,
										   SslErrorHandler sslErrorHandler, SslError sslError) {
				// 证书无效时不继续加载
				sslErrorHandler.cancel();
			}
		});
		webload = (ProgressBar) view.findViewById(ResourceUtils.getIdIdentifier(
				mActivity, "velvilia_webview_load"));
		action_button_one = (Button) view.findViewById(ResourceUtils
				.getIdIdentifier(mActivity, "velvilia_btnaction_one"));
		action_button_two = (Button) view.findViewById(ResourceUtils
				.getIdIdentifier(mActivity, "velvilia_btnaction_two"));
		// The back button has no effect of its own; it only forwards to adsCallback when one is
		// set.
		view.findViewById(ResourceUtils.getIdIdentifier(mActivity,
				"velvilia_btnBack")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adsCallback != null) {
					adsCallback.onBack();
				}
			}
		});
		// Both helpers are created together with the view, so the paths that use them run only
		// after onCreateView.
		downloadHelper = new DownloadDao(mActivity, mActivity.getPackageName());
		notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// DeviceUtil.getDeviceInfo is called with the activity before the record is read.
		DeviceUtil.getDeviceInfo(mActivity);
		// Fallback order: an explicitly set listener wins, then the host activity, then this
		// fragment if it implements AdsCallback.
		if (null == adsCallback) {
			if (mActivity instanceof AdsCallback) {
				setAdsCallbackListener((AdsCallback) mActivity);
			} else if (this instanceof AdsCallback) {
				setAdsCallbackListener((AdsCallback) this);
			}
		}

		dps = (Dps) getArguments().getParcelable("dps");
		// 本地缓存数据的倒计时已过期时需强制刷新
		int reqed = dps.getReqed();
		long leftTime = dps.getLeftTime();
		// realtime is the elapsedRealtime captured when the data arrived. Example: leftTime 120 s
		// and 130 s since then gives 130 > 120, so the detail flag is cleared and the isLoader
		// check at the end of this method decides whether to fetch.
		if (dps.isLoader() && reqed == 1 && leftTime != 0) {
			long realtime = dps.getRealtime();
			long secondsDiff = (SystemClock.elapsedRealtime() - realtime) / 1000;
			LogUtil.LOGI(TAG, "数据从服务器下发已经过了" + secondsDiff
					+ "秒 服务器倒计时时间是:" + leftTime + "秒");
			if (secondsDiff > leftTime) {
				LogUtil.LOGI(TAG, "数据从服务器下发已超过 倒计时时间 需要强制刷新数据");
				dps.setDetail(0);
			}
		}
		// A restored state replaces the argument record and is always flagged for reload. If no
		// record was saved, the screen backs out and returns before any load starts.
		if (savedInstanceState != null) {
			LogUtil.LOGE(TAG, "recover savedInstanceState ok");
			dps = savedInstanceState.getParcelable("dps");
			if (dps != null) {
				LogUtil.LOGW(TAG, "recover savedInstanceState ok dps is not null");
				dps.setDetail(0);
			} else {
				LogUtil.LOGW(TAG, "recover savedInstanceState ok dps is null");
				//还是返回吧
				if (adsCallback != null) {
					adsCallback.onBack();
				}
				return;
			}
		}
		// loadStarted keeps onResume, which runs next, from starting a second DeepDetailTask for
		// the same record.
		if (!loadStarted && !dps.isLoader()) {
			loadStarted = true;
			asyncTask = new DeepDetailTask();
			asyncTask.execute(String.valueOf(dps.getId()));
		}

	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
		LogUtil.LOGI(TAG, "onAttach");
	}



	/**
	 * Binds a loaded record: foreground state, header, reward, guide page and buttons. Unloaded
	 * records are only logged. It is called from onResume and after successful detail, apply and
	 * awarded-verify results, so each call must reset every view it touches.
	 */
	private void bindDps() {

		if (!dps.isLoader()) {
			LogUtil.LOGI(TAG, "init is not isLoader");
		} else {
			// LocalService.instance is null when the service is not running, and the foreground
			// query and counter call are then skipped.
			if (LocalService.instance != null) {
				isForeground = LocalService.instance
						.isForeground(dps.getPackageName());
				LocalService.instance.cannelCounttimer(isForeground);
			}

			LogUtil.LOGI(TAG, "mBoundService isForeground:" + isForeground
					+ " LocalService.serviceSignal:"
					+ LocalService.instance);
			// 初始化界面
			mVELVILIA_body.setVisibility(View.VISIBLE);
			mLinearLayoutBottom.setVisibility(View.VISIBLE);
			// 图片显示
			if (!TextUtils.isEmpty(dps.getIcon())) {
				// Picasso shows the same placeholder drawable while loading and on error. An empty
				// icon url sets that drawable directly.
				Picasso.with(mActivity)
						.load(dps.getIcon())
						.placeholder(
								ResourceUtils.getDrawableIdentifier(mActivity,
										"velvilia_ic_vm_thumbnail_big_apps"))
						.error(ResourceUtils.getDrawableIdentifier(mActivity,
								"velvilia_ic_vm_thumbnail_big_apps")).into(ivIcon);

			} else {
				ivIcon.setImageResource(ResourceUtils.getDrawableIdentifier(
						mActivity, "velvilia_ic_vm_thumbnail_big_apps"));
			}

			tvName.setText(dps.getName());
			if (!TextUtils.isEmpty(dps.getDoneCount())) {
				// Done-count text is HTML, and HtmlHttpImageGetter fetches any http images it
				// references.
				tvDoneCount.setHtml(dps.getDoneCount(),
						new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(tvDoneCount));
				tvDoneCount.setVisibility(View.VISIBLE);
			} else {
				tvDoneCount.setVisibility(View.GONE);
			}
			double award = dps.getAward();
			// Only a positive award is shown, with the value from PlatUtils.miText2 in a
			// highlighted font; zero or less hides the line.
			if (award > 0) {
				tvPoint.setHtml("最高奖励 <font color=\"" + "#FF6a36" + "\">"
						+ PlatUtils.miText2(award) + "</font>",
						new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(tvPoint));
				tvPoint.setVisibility(View.VISIBLE);
			} else {
				tvPoint.setVisibility(View.GONE);
			}

			//网页加载控制
			if (!pageEnd) {
				String guide = dps.getGuide_url();
				if (!TextUtils.isEmpty(guide)) {
					// Non-http guide values are passed to the custom callback to get a loadable
					// url; with no callback, or an empty result, nothing loads.
					if (PlatUtils.isHttpUrl(guide)) {
						webView.loadUrl(guide);
					} else {
						CustomCallback customCallback = AdChannel
								.getCustomCallback();
						if (customCallback != null) {
							guide = customCallback.customURL(guide);
							if (!TextUtils.isEmpty(guide)) {
								webView.loadUrl(guide);
							}
						}
					}
					LogUtil.LOGI(TAG, guide);
				} else {
					// With no guide url, the inline guide HTML is shown with a null base url.
					webView.loadDataWithBaseURL(null, dps.getGuide(),
							"text/html", "utf-8", null);
				}
			}

			// Clears the install-origin marker on each bind, as onDestroy does; VerifyInstallTask
			// mode 1 sets it to 3.
			PrefUtil.putInt(mActivity,
					"from_package", -1);
			AdChannel.setFrom(mActivity, -1);
			// 已申请的应用类任务需检测安装状态
			if (dps.getDtype() == 2 && dps.getReqed() == 1) {
				LogUtil.LOGI(TAG, "check");
				//检测状态
				Ads ads = dps.getAds();
				if (null == ads) {
					LogUtil.LOGE(TAG, "dps ads is null");
					setupActionButtons();
				} else {
					// Same key that VerifyInstallTask writes with elapsedRealtime when it launches
					// the installer.
					installTimeKey = ads.getPackageName()+ "package_installed_time";
					if (PlatUtils.checkApkExist(mActivity,
							ads.getPackageName())) {
						// Both values are in seconds, and ut adds 10 s of slack. Example: stored
						// 1,000,000 ms gives time 1000; now 1,200,000 ms gives ut 1210, a gap of
						// 210. With expTime 180 and the app in the foreground verification runs;
						// with expTime 300 the continue button shows.
						long time = PrefUtil.getLong(mActivity, installTimeKey) / 1000;
						long ut = SystemClock.elapsedRealtime() / 1000 + 10;
						int expTime = PlatUtils.getExpTime(ads);
						//主动安装
						String action = PrefUtil.getString(mActivity,
								ads.getPackageName() + ":" + ads.getId());
						// The "doing" marker is written by VerifyInstallTask mode 1 only when ads
						// status is 0, so only installs started from this screen are checked.
						if ("doing".equals(action)
								&& ads.getStatus() == 0) {
							LogUtil.LOGW(TAG,
									" time:" + time + " ut:" + ut
											+ " expTime:" + expTime
											+ " isForeground:"
											+ isForeground);
							LogUtil.LOGW(TAG,
									" ut>time:" + (ut > time) + " ut-time:"
											+ (ut - time));
							// 体验时间已满且应用在前台时进行运行时验证
							if (time != 0
									&& (ut > time && (ut - time) > expTime && isForeground)) {
								// 查询下载 状态
								if (LocalService.instance.busy.compareAndSet(
										false, true)) {
									DownloadInfo mDownloadInfo = downloadHelper
											.isDownload(ads.getId());
									// from and did come from the saved download row. With no row,
									// the defaults 1 and 0 are sent.
									int from;
									long did;
									if (null != mDownloadInfo) {
										from = mDownloadInfo.mAppCksNum;
										did = mDownloadInfo.mAppDid;
									} else {
										from = 1;
										did = 0;
									}
									// Mode 9 is runtime verification; it needs no file uri.
									asyncTask = new VerifyInstallTask(
											mActivity,
											9,
											null, from, did);
									asyncTask.execute();

								} else {
									// Another verification holds the lock, so the button only
									// opens the app (tag 3).
									LogUtil.LOGW(TAG, "checkLock ignored");
									action_button_two.setText("打开App");
									action_button_two
											.setBackgroundResource(ResourceUtils
													.getDrawableIdentifier(
															mActivity,
															"velvilia_main_action"));
									action_button_two
											.setTag(3);
									action_button_two
											.setOnClickListener(actionClickListener);
								}
							} else {
								// Experience time is not yet met: tag 6 opens the app again. A
								// remaining time equal to the full expTime, including when the
								// service is absent, shows the ad's own text; otherwise the
								// formatted remaining time is shown.
								action_button_two.setText("继续体验");
								action_button_two
										.setBackgroundResource(ResourceUtils
												.getDrawableIdentifier(
														mActivity,
														"velvilia_main_action"));
								action_button_two
										.setTag(6);
								int he;
								if (LocalService.instance != null) {
									he = LocalService.instance.getMillisLeft(ads.getId(),expTime);
								} else {
									he = expTime;
								}
								if (he == expTime) {
									LogUtil.LOGW(TAG, "WARN WARN WARN !!!");
									if (!TextUtils.isEmpty(ads
											.getExpTimeText())) {
										PlatUtils.showToast(mActivity,
												ads.getExpTimeText());
									}
								} else {
									PlatUtils.showToast(
											mActivity,
											AdNotifications
													.getExptimeformatElapsedTime(
															mActivity, he));
								}
								action_button_two
										.setOnClickListener(actionClickListener);
								// 发送安装统计
								PlatUtils.sendTrackEventInstall(mActivity,
										ads.getId(), ads.getFrom(),
										ads.getDid());
							}
						} else {
							setupActionButtons();
						}
						// Resets the mark to -1. Since -1 / 1000 is 0 in Java integer division,
						// the next bind reads time 0 and takes the continue-button branch until
						// mode 1 writes the mark again.
						PrefUtil.putLong(mActivity, installTimeKey,
								-1L);
					} else {
						setupActionButtons();
					}
				}
			} else {
				setupActionButtons();
			}
		}
	}

	/**
	 * Picks both buttons from reqed, status, dtype and whether the package is installed. The
	 * integer tag chooses the click action. The keyed tag stores the record under an id resolved
	 * by name, and that key must be a real resource id. Statuses outside the cases below leave the
	 * buttons as they were.
	 */
	private void setupActionButtons() {

		LogUtil.LOGI(TAG, "setupTask");
		tvUpload.setVisibility(View.GONE);
		if (myCount != null) {
			myCount.cancel();
		}
		// Not applied and not sold out (status 5): only the apply button (tag 1) shows.
		if (dps.getReqed() == 0 && dps.getStatus() != 5) {
			action_button_one.setText("申请任务");
			action_button_one.setBackgroundResource(ResourceUtils
					.getDrawableIdentifier(mActivity, "velvilia_blue_action"));
			action_button_one
					.setTag(1);
			action_button_one.setOnClickListener(actionClickListener);
			action_button_one.setVisibility(View.VISIBLE);
			action_button_two.setVisibility(View.GONE);
		} else {

			// 是否已安装apk
			boolean isExist = PlatUtils.checkApkExist(mActivity,
					dps.getPackageName());
			int dtype = dps.getDtype();
			switch (dps.getStatus()) {
				// Status 2: the first button is an inert label with no listener. The second button
				// is chosen by dtype, as in the other cases: 1 gives a web link (tag 2) if a url
				// exists, and otherwise installed apps get open (tag 3) and others get install
				// (tag 4).
				case 2:
					action_button_one.setText("审核中");
					action_button_one
							.setBackgroundResource(ResourceUtils
									.getDrawableIdentifier(mActivity,
											"velvilia_gray_action"));
					action_button_one.setTag(ResourceUtils.getIdIdentifier(mActivity, "VELVILIA_TAG_DPS_ID"),dps);
					action_button_one.setOnClickListener(null);
					action_button_one.setVisibility(View.VISIBLE);

					if (dtype == 1) {
						if (TextUtils.isEmpty(dps.getUrl())) {
							action_button_two.setVisibility(View.GONE);
						} else {
							action_button_two.setText("立即参与");
							action_button_two
									.setBackgroundResource(ResourceUtils
											.getDrawableIdentifier(
													mActivity,
													"velvilia_blue_action"));
							action_button_two
									.setTag(2);
							action_button_two.setTag(ResourceUtils.getIdIdentifier(mActivity, "VELVILIA_TAG_DPS_ID"),dps);
							action_button_two
									.setOnClickListener(actionClickListener);
							action_button_two.setVisibility(View.VISIBLE);
						}
					} else {
						if (isExist) {
							action_button_two.setText("打开App");
							action_button_two
									.setBackgroundResource(ResourceUtils
											.getDrawableIdentifier(
													mActivity,
													"velvilia_main_action"));
							action_button_two
									.setTag(3);
							action_button_two.setTag(ResourceUtils.getIdIdentifier(mActivity, "VELVILIA_TAG_DPS_ID"),dps);
							action_button_two
									.setOnClickListener(actionClickListener);
							action_button_two.setVisibility(View.VISIBLE);
						} else {
							action_button_two.setText("立即安装");
							action_button_two
									.setBackgroundResource(ResourceUtils
											.getDrawableIdentifier(
													mActivity,
													"velvilia_main_action"));
							action_button_two
									.setTag(4);
							action_button_two.setTag(ResourceUtils.getIdIdentifier(mActivity, "VELVILIA_TAG_DPS_ID"),dps);
							action_button_two
									.setOnClickListener(actionClickListener);
							action_button_two.setVisibility(View.VISIBLE);
						}
					}
					break;
				case 0:
				case 1:
					//翻拍 上传
					if (dps.getStatus() == 1 && dps.getUpic() == 1) {
						tvUpload.setTag(5);
						tvUpload.setOnClickListener(actionClickListener);
						tvUpload.setVisibility(View.VISIBLE);
					} else {
						tvUpload.setVisibility(View.GONE);
					}
					long leftTime = dps.getLeftTime();
					// With no countdown and, for dtype 1, no url, the whole bottom bar is hidden.
					if (leftTime == 0) {
						action_button_one.setVisibility(View.GONE);
					} else {
						// The remaining time is recomputed from server time on every bind.
						// Example: leftTime 600 and 45 s elapsed gives 555, so the timer runs
						// 555,000 ms with 1 s ticks. A negative result makes CountDownTimer call
						// onFinish at once.
						long realtime = dps.getRealtime();
						long secondsDiff = (SystemClock.elapsedRealtime() - realtime) / 1000;
						leftSecond = leftTime - secondsDiff;


						LogUtil.LOGI(TAG, "校正与服务器倒计时时间:" + leftSecond
								+ "秒");

						myCount = new LeftTimeCounter(
								leftSecond * 1000, 1000);
						myCount.start();

						String timeInfo = "倒计时:"
								+ PlatUtils.formatElapsedTime(leftSecond);
						action_button_one.setText(timeInfo);
						action_button_one
								.setBackgroundResource(ResourceUtils
										.getDrawableIdentifier(
												mActivity,
												"velvilia_gray_action"));
						action_button_one.setOnClickListener(null);
						action_button_one.setVisibility(View.VISIBLE);
					}
					if (dtype == 1) {
						if (TextUtils.isEmpty(dps.getUrl())) {
							action_button_two.setVisibility(View.GONE);
							if (leftTime == 0) {
								mLinearLayoutBottom.setVisibility(View.GONE);
							}
						} else {
							action_button_two.setText("立即参与");
							action_button_two
									.setBackgroundResource(ResourceUtils
											.getDrawableIdentifier(
													mActivity,
													"velvilia_blue_action"));
							action_button_two
									.setTag(2);
							action_button_two.setTag(ResourceUtils.getIdIdentifier(mActivity, "VELVILIA_TAG_DPS_ID"),dps);
							action_button_two
									.setOnClickListener(actionClickListener);
							action_button_two.setVisibility(View.VISIBLE);
						}
					} else {
						if (isExist) {
							action_button_two.setText("打开App");
							action_button_two
									.setBackgroundResource(ResourceUtils
											.getDrawableIdentifier(
													mActivity,
													"velvilia_main_action"));
							action_button_two
									.setTag(3);
							action_button_two.setTag(ResourceUtils.getIdIdentifier(mActivity, "VELVILIA_TAG_DPS_ID"),dps);
							action_button_two
									.setOnClickListener(actionClickListener);
							action_button_two.setVisibility(View.VISIBLE);

						} else {
							action_button_two.setText("立即安装");
							action_button_two
									.setBackgroundResource(ResourceUtils
											.getDrawableIdentifier(
													mActivity,
													"velvilia_main_action"));
							action_button_two
									.setTag(4);
							action_button_two.setTag(ResourceUtils.getIdIdentifier(mActivity, "VELVILIA_TAG_DPS_ID"),dps);
							action_button_two
									.setOnClickListener(actionClickListener);
							action_button_two.setVisibility(View.VISIBLE);
						}
					}
					break;
				// Status 5, 9 and 4 show only an inert gray first button and hide the second.
				case 5:
					action_button_one.setText("今日已抢完，明天再来");
					action_button_one
							.setBackgroundResource(ResourceUtils
									.getDrawableIdentifier(mActivity,
											"velvilia_gray_action"));
					action_button_one.setTag(ResourceUtils.getIdIdentifier(mActivity, "VELVILIA_TAG_DPS_ID"),dps);
					action_button_one.setOnClickListener(null);
					action_button_one.setVisibility(View.VISIBLE);
					action_button_two.setVisibility(View.GONE);
					break;
				case 9:
					action_button_one.setText("已完成");
					action_button_one
							.setBackgroundResource(ResourceUtils
									.getDrawableIdentifier(mActivity,
											"velvilia_gray_action"));
					action_button_one.setTag(ResourceUtils.getIdIdentifier(mActivity, "VELVILIA_TAG_DPS_ID"),dps);
					action_button_one.setOnClickListener(null);
					action_button_one.setVisibility(View.VISIBLE);
					action_button_two.setVisibility(View.GONE);
					break;
				// Status 3 offers upload again when upic is 1, and otherwise offers the same
				// second-button choice as status 2.
				case 3:
					//翻拍 上传
					if (dps.getUpic() == 1) {
						tvUpload.setTag(5);
						tvUpload.setOnClickListener(actionClickListener);
						tvUpload.setVisibility(View.VISIBLE);
					} else {
						tvUpload.setVisibility(View.GONE);
					}
					action_button_one.setText("审核不过，请重新上传");
					action_button_one
							.setBackgroundResource(ResourceUtils
									.getDrawableIdentifier(mActivity,
											"velvilia_gray_action"));
					action_button_one.setTag(ResourceUtils.getIdIdentifier(mActivity, "VELVILIA_TAG_DPS_ID"),dps);
					action_button_one.setOnClickListener(null);
					action_button_one.setVisibility(View.VISIBLE);
					if (dtype == 1) {
						if (TextUtils.isEmpty(dps.getUrl())) {
							action_button_two.setVisibility(View.GONE);
						} else {
							action_button_two.setText("立即参与");
							action_button_two
									.setBackgroundResource(ResourceUtils
											.getDrawableIdentifier(
													mActivity,
													"velvilia_blue_action"));
							action_button_two
									.setTag(2);
							action_button_two.setTag(ResourceUtils.getIdIdentifier(mActivity, "VELVILIA_TAG_DPS_ID"),dps);
							action_button_two
									.setOnClickListener(actionClickListener);
							action_button_two.setVisibility(View.VISIBLE);
						}
					} else {
						if (isExist) {
							action_button_two.setText("打开App");
							action_button_two
									.setBackgroundResource(ResourceUtils
											.getDrawableIdentifier(
													mActivity,
													"velvilia_main_action"));
							action_button_two
									.setTag(3);
							action_button_two.setTag(ResourceUtils.getIdIdentifier(mActivity, "VELVILIA_TAG_DPS_ID"),dps);
							action_button_two
									.setOnClickListener(actionClickListener);
							action_button_two.setVisibility(View.VISIBLE);
						} else {
							action_button_two.setText("立即安装");
							action_button_two
									.setBackgroundResource(ResourceUtils
											.getDrawableIdentifier(
													mActivity,
													"velvilia_main_action"));
							action_button_two
									.setTag(4);
							action_button_two.setTag(ResourceUtils.getIdIdentifier(mActivity, "VELVILIA_TAG_DPS_ID"),dps);
							action_button_two
									.setOnClickListener(actionClickListener);
							action_button_two.setVisibility(View.VISIBLE);
						}
					}
					break;

				case 4:

					action_button_one.setText("已超时");
					action_button_one
							.setBackgroundResource(ResourceUtils
									.getDrawableIdentifier(mActivity,
											"velvilia_gray_action"));
					action_button_one.setTag(ResourceUtils.getIdIdentifier(mActivity, "VELVILIA_TAG_DPS_ID"),dps);
					action_button_one.setOnClickListener(null);
					action_button_one.setVisibility(View.VISIBLE);
					action_button_two.setVisibility(View.GONE);

					break;
			}
		}
	}

	/**
	 * Drives the countdown label. onTick truncates, so 554,987 ms shows 554 s. onFinish clears the
	 * detail flag and starts a reload if the record then reports not loaded and no load is
	 * running.
	 */
	final class LeftTimeCounter extends CountDownTimer {
		public LeftTimeCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			LogUtil.LOGI(TAG, "MyCount");
		}

		@Override
		public void onFinish() {
			LogUtil.LOGI(TAG, "onFinish");
			dps.setDetail(0);
			if (!dps.isLoader()) {
				LogUtil.LOGI(TAG, "onFinish is not isLoader");
				if (!loadStarted) {
					LogUtil.LOGI(TAG, "onFinish LoadTask");
					loadStarted = true;
					asyncTask = new DeepDetailTask();
					asyncTask.execute(String.valueOf(dps.getId()));
				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			long seconds = millisUntilFinished / 1000;
			leftSecond = seconds;
			String timeInfo = "倒计时:"
					+ PlatUtils.formatElapsedTime(seconds);
			action_button_one.setText(timeInfo);
		}
	}

	/**
	 * Runs after onActivityCreated. If the host got a new intent, the running task is cancelled
	 * and the intent's record replaces the current one and is written to the arguments. The flag
	 * is then cleared so later resumes don't repeat this.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LogUtil.LOGI(TAG, "onResume");

		if (mActivity.getIntent().getBooleanExtra("isNewIntent", false)) {
			LogUtil.LOGI(TAG, "onResume newIntent");
			if (asyncTask != null) {
				if (asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
					loadStarted = false;
					boolean msg = asyncTask.cancel(true);
					LogUtil.LOGI(TAG, "onResume mAsyncTask cancel:" + msg);
				} else {
					LogUtil.LOGI(TAG, "onResume AsyncTask.Status.FINISHED");
				}
				asyncTask = null;
			}
			dps = (Dps) mActivity.getIntent().getParcelableExtra("dps");
			getArguments().putParcelable("dps", dps);
			mActivity.getIntent().putExtra("isNewIntent", false);
		}
		// An unloaded record starts DeepDetailTask, unless one is already running. A loaded record
		// is bound, and the notification whose id is resolved by name is cancelled.
		if (dps == null) {
			LogUtil.LOGW(TAG, "WARN WARN WARN !!!");
		} else if (!dps.isLoader()) {
			LogUtil.LOGI(TAG, "onResume is not isLoader");
			if (!loadStarted) {
				LogUtil.LOGI(TAG, "onResume LoadTask");
				loadStarted = true;
				asyncTask = new DeepDetailTask();
				asyncTask.execute(String.valueOf(dps.getId()));
			}
		} else {
			bindDps();
			//取消提醒
			notificationManager.cancel(ResourceUtils.getIdIdentifier(mActivity, "VELVILIA_TAG_POINT_NOTIFY_ID"));
		}
	}

	/**
	 * Stops the countdown while hidden. The next bind that reaches setupActionButtons restarts it
	 * from server time, so no time is lost while paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		LogUtil.LOGI(TAG, "onPause");
		if (myCount != null) {
			myCount.cancel();
		}
	}

	/**
	 * Hides the loading panel and shows the body and bottom bar.
	 */
	public void setEmptyView() {
		mEmpty.setVisibility(View.GONE);
		mEmptyProgress.setVisibility(View.GONE);
		mEmptyText.setText("");
		mVELVILIA_body.setVisibility(View.VISIBLE);
		mLinearLayoutBottom.setVisibility(View.VISIBLE);
	}

	/**
	 * Leaves the panel's own visibility as it is, so after setLoadingView it stays visible with
	 * the spinner hidden and the message shown.
	 */
	public void setEmptyViewError(String text) {
		mEmptyProgress.setVisibility(View.GONE);
		mEmptyText.setText(text);
		mVELVILIA_body.setVisibility(View.GONE);
		mLinearLayoutBottom.setVisibility(View.GONE);
	}

	/**
	 * Shows the loading panel with the loading text and hides the body and bottom bar;
	 * DeepDetailTask calls this before it runs.
	 */
	public void setLoadingView() {
		mEmpty.setVisibility(View.VISIBLE);
		mEmptyProgress.setVisibility(View.VISIBLE);
		mEmptyText.setText(ResourceUtils.getString(mActivity, "velvilia_loading"));
		mVELVILIA_body.setVisibility(View.GONE);
		mLinearLayoutBottom.setVisibility(View.GONE);
	}

	/**
	 * Satisfies AdNotifications.HostActivity with an empty body.
	 */
	@Override
	public synchronized void startLoadCursorTask() {

	}


	/**
	 * The saved record is what onActivityCreated restores, and it is then always flagged for
	 * reload.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (dps != null) {
			outState.putParcelable("dps", dps);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Cancels any unfinished task and resets loadStarted so a later view can load again. A
	 * cancelled verify task also frees the service's busy flag here. The countdown is stopped too.
	 */
	@Override
	public void onDestroyView() {
		LogUtil.LOGI(TAG, "onDestroyView");
		pageEnd = false;
		if (asyncTask != null) {
			if (asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
				loadStarted = false;
				boolean msg = asyncTask.cancel(true);
				LogUtil.LOGI(TAG, "mAsyncTask cancel:" + msg);
			} else {
				LogUtil.LOGI(TAG, "AsyncTask.Status.FINISHED");
			}
			// isCancelled also holds for a verify task cancelled earlier, so the busy flag is
			// still released in that case.
			if (asyncTask.isCancelled() && asyncTask instanceof VerifyInstallTask) {
				if (LocalService.instance != null) {
					LocalService.instance.busy.set(false);
				}
				LogUtil.LOGI(TAG, "mAsyncTask cancel checkLock");
			}
			asyncTask = null;
		}
		if (myCount != null) {
			myCount.cancel();
		}
		super.onDestroyView();
	}

	/**
	 * Undoes onCreate's receiver registration and resets the install-origin marker. The WebView is
	 * stopped, its cache cleared and it is destroyed; PlatUtils.watch is called after
	 * super.onDestroy.
	 */
	@Override
	public void onDestroy() {
		LogUtil.LOGI(TAG, "onDestroy");

		PrefUtil.putInt(mActivity, "from_package",
				-1);
		AdChannel.setFrom(mActivity, -1);
		mActivity.unregisterReceiver(finishReceiver);

		if (webView != null) {
			webView.stopLoading();
			webView.clearCache(true);
			webView.destroyDrawingCache();
			webView.destroy();
			webView = null;
		}

		super.onDestroy();

		PlatUtils.watch(mActivity,this);
	}

	/**
	 * Fetches the record's detail by dps.getId() on a worker thread and binds it on the main
	 * thread. Every return path resets loadStarted.
	 */
	final private class DeepDetailTask extends
			AsyncTask<String, Void, ApiResponse> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoadingView();
		}

		@Override
		protected ApiResponse doInBackground(String... args) {
			String json = PlatUtils.getVelviliaConnect(mActivity).deepDetail(
					dps.getId());
			ApiResponse br = new ApiResponse(json);
			// A cancelled fetch yields null, which onPostExecute treats as "do nothing except
			// reset loadStarted".
			if (isCancelled()) {
				LogUtil.LOGI(TAG, "isCancelled");
				br = null;
			}
			return br;
		}

		@Override
		protected void onPostExecute(ApiResponse br) {
			if (br == null) {
				loadStarted = false;
				LogUtil.LOGI(TAG, "br is null");
				return;
			}
			// Example reply: {"dlg":2,"msg":"...","open":1,"dp":{"deep":{...}}} shows a toast,
			// then binds. A missing "open" reads as 0 through optInt, so the screen reports
			// today-done and stops.
			if (!br.isIsok()) {
				// 没有
				setEmptyViewError(ResourceUtils.getString(mActivity,
						"velvilia_no_search_results"));
				loadStarted = false;
				return;
			}

			try {
				JSONObject json = (JSONObject) new JSONTokener(br.getData())
						.nextValue();
				String msg = json.optString("msg");
				int dlg = json.optInt("dlg");// 1出错;2提示
				int open = json.optInt("open");// 1正常执行;2异常执行(由dlg指定错误处理方式,比如提示/跳转);
				if (dlg == 1) {
					PlatUtils.showErrorDlg(mActivity, "温馨提示", msg, false);
				} else if (dlg == 2) {
					PlatUtils.showToast(mActivity, msg);
				}
				if (open != 1) {
					loadStarted = false;
					if (adsCallback != null) {
						adsCallback.onDeepTodayDone(dps);
					}
					return;
				}
				// getJSONObject throws when dp or deep is missing, and the catch below then shows
				// the no-results error.
				JSONObject json_deep = json.getJSONObject("dp")
						.getJSONObject("deep");
				dps.fromJson(json_deep);
				setEmptyView();
				pageEnd = false;
				bindDps();
				// DPS.LOAD.DONE goes out unless pdeep is 1. setPackage limits delivery to
				// receivers in this app.
				if (dps.getPdeep() != 1) {
					Intent intent = new Intent(
							"velvilia.plat.intent.action.DPS.LOAD.DONE");
					intent.setPackage(mActivity.getPackageName());
					intent.putExtra("dps", dps);
					mActivity.sendBroadcast(intent);
				}
				loadStarted = false;

			} catch (Exception e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
				setEmptyViewError(ResourceUtils
						.getString(mActivity, "velvilia_no_search_results"));
				loadStarted = false;
			}
		}
	}

	/**
	 * Calls the verify-install API. Mode 1 runs before the installer is launched from a downloaded
	 * file, and mode 9 checks at run time after the experience time. The ad is captured from dps
	 * when the task is built.
	 */
	final private class VerifyInstallTask extends
			AsyncTask<String, Void, ApiResponse> {
		private int mode;// 1首次验证 9运行时验证
		private Uri file;
		private Context context;
		private int from;
		private long did;

		private Ads ads;
		private AlertDialog progressDialog;

		public VerifyInstallTask(Context context, int mode, Uri file,
									int from, long did) {
			this.context = context;
			this.mode = mode;
			this.file = file;
			this.from = from;
			this.did = did;
			this.ads = dps.getAds();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = PlatUtils.dialogProgress(mActivity);
		}

		@Override
		protected ApiResponse doInBackground(String... params) {
			// mode, from and did are sent as given. mode 9 callers pass a null file, which only
			// the mode 1 branch reads.
			String json = PlatUtils.getVelviliaConnect(mActivity)
					.verifyInstall(ads.getId(), mode, from, did);
			return new ApiResponse(json);
		}

		@Override
		protected void onPostExecute(ApiResponse br) {
			if (br != null && br.handleResult(mActivity, "install")) {
				try {
					JSONObject json = (JSONObject) new JSONTokener(
							br.getData()).nextValue();
					int awarded = json.optInt("awarded");
					String msg = json.optString("msg");
					int dlg = json.optInt("dlg");// 1出错;2提示
					int open = json.optInt("open");// 1正常执行
					if (dlg == 1) {
						PlatUtils.showErrorDlg(mActivity, "温馨提示", msg, false);
					} else if (dlg == 2) {
						PlatUtils.showToast(mActivity, msg);
					}
					// Mode 1 with open 1 launches the package installer on the file and records
					// the origin and package name. It stores the file's MD5 under "package:id:md5"
					// and, for status 0, marks "doing" and starts the service countdown with
					// expTime and the current elapsedRealtime.
					if (mode == 1) {
						if (open == 1) {
							Intent tempIntent = new Intent(
									Intent.ACTION_VIEW);
							tempIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							tempIntent
									.setDataAndType(file,
											"application/vnd.android.package-archive");
							startActivity(tempIntent);
							PrefUtil.putInt(mActivity, "from_package",
									3);
							AdChannel.setFrom(mActivity, 3);
							PrefUtil.putString(mActivity,
									"install_package_name",
									ads.getPackageName());
							//保存md5信息
							PrefUtil.putString(mActivity,
									String.format("%s:%s:md5", ads.getPackageName(), ads.getId()),
									FileUtil.getFileMD5(new File(file.getPath())));

							if (ads.getStatus() == 0) {
								PrefUtil
										.putString(mActivity, ads.getPackageName()
														+ ":" + ads.getId(),
												"doing");

								Intent intent = new Intent(mActivity,
										LocalService.class);
								intent.setAction("velvilia.plat.intent.action.PENDING.COUNTTIMER");
								intent.putExtra("aid", ads.getId());
								intent.putExtra("packageName",
										ads.getPackageName());
								intent.putExtra("millisInFuture",
										PlatUtils.getExpTime(ads));
								intent.putExtra("status", ads.getStatus());
								intent.putExtra("elapsedRealtime", SystemClock.elapsedRealtime());
								mActivity.startService(intent);
							}
							// click_time uses wall-clock time, while the install mark uses
							// elapsedRealtime, which is what bindDps compares against.
							PrefUtil.putLong(mActivity,
									"click_time",
									System.currentTimeMillis());
							//无论是否启动Service,都标记 安装时间
							PrefUtil.putLong(mActivity,
									installTimeKey,
									SystemClock.elapsedRealtime());

						} else {
							LogUtil.LOGW(TAG, "not open");
						}

					} else if (mode == 9) {
						if (LocalService.instance != null) {
							LocalService.instance.setMillisLeft();
						}
						if (awarded > 0) {
							// 发送广播更新 金币
							Intent intent = new Intent(
									"velvilia.plat.intent.action.ADS.UPDATE.POINT");
							intent.setPackage(mActivity.getPackageName());
							intent.putExtra("ads", ads);
							mActivity.sendBroadcast(intent);
							JSONObject jsonad = json.getJSONObject("ad")
									.getJSONObject("ad");
							ads.fromJson(jsonad);
							bindDps();
						}
						PrefUtil.remove(mActivity,
								ads.getPackageName() + ":" + ads.getId());
						PrefUtil.putLong(
								context,
								installTimeKey,
								-1L);
						Intent intent = new Intent(
								"velvilia.plat.intent.action.ADS.VERIFY.SUCCESS");
						intent.setPackage(mActivity.getPackageName());
						intent.putExtra("ads", ads);
						mActivity.sendBroadcast(intent);
					}
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
			// Releases the busy flag and closes the dialog even when handleResult rejects the
			// reply or parsing throws, in mode 1 as well as mode 9.
			if (LocalService.instance != null) {
				LocalService.instance.busy.set(false);
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

		}

		@Override
		protected void onCancelled() {
			if (LocalService.instance != null) {
				LocalService.instance.busy.set(false);
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Asks the server whether the ad may be downloaded. On open 1 it acts on the existing download
	 * row's state; with no row it starts a new download if PlatUtils.checkSDCard accepts the size.
	 */
	final private class SinstallTask extends
			AsyncTask<String, Void, ApiResponse> {
		private Context context;

		private Ads ads;
		private AlertDialog progressDialog;

		public SinstallTask(Context context) {
			this.context = context;
			this.ads = dps.getAds();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = PlatUtils.dialogProgress(mActivity);
		}

		@Override
		protected ApiResponse doInBackground(String... params) {
			String json = PlatUtils.getVelviliaConnect(mActivity).sinstall(
					ads.getId(), ads.getFrom(), ads.getDid());
			return new ApiResponse(json);
		}

		@Override
		protected void onPostExecute(ApiResponse br) {
			if (br != null && br.handleResult(mActivity, "Status")) {
				try {
					JSONObject json = (JSONObject) new JSONTokener(
							br.getData()).nextValue();
					String msg = json.optString("msg");
					int dlg = json.optInt("dlg");// 1出错;2提示
					int open = json.optInt("open");// 1正常执行;2异常执行(由dlg指定错误处理方式,比如提示/跳转);
					if (dlg == 1) {
						PlatUtils.showErrorDlg(mActivity, "温馨提示", msg, false);
					} else if (dlg == 2) {
						PlatUtils.showToast(mActivity, msg);
					}

					if (open == 1) {// 执行下载操作
						Ads mAds = dps.getAds();
						DownloadInfo download = downloadHelper.isDownload(mAds
								.getId());

						// 已经在下载了
						if (null != download) {
							int mTranslateStatus = download.mTranslateStatus;
							switch (mTranslateStatus) {
								case DownloadContract.TRANSLATED_PENDING:
								case DownloadContract.TRANSLATED_PAUSED:
									Toast.makeText(
											mActivity,
											ResourceUtils
													.getString(mActivity,
															"velvilia_download_queued"),
											Toast.LENGTH_LONG).show();
									break;
								case DownloadContract.TRANSLATED_RUNNING:
									// Example: 2,500,000 of 10,000,000 bytes formats as "25%" with
									// the locale's percent format. An unknown total (0 or less)
									// shows the plain running text, which avoids dividing by zero.
									if (download.mTotalBytes > 0) {
										NumberFormat percentFormat = NumberFormat
												.getPercentInstance();
										String percentage = percentFormat
												.format((double) download.mCurrentBytes
														/ download.mTotalBytes);
										Toast.makeText(
												mActivity,
												ResourceUtils
														.getString(
																mActivity,
																"velvilia_download_running_percent",
																percentage),
												Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(
												mActivity,
												ResourceUtils
														.getString(
																mActivity,
																"velvilia_download_running"),
												Toast.LENGTH_LONG).show();
									}
									break;
								case DownloadContract.TRANSLATED_SUCCESSFUL:
									try {
										// Opening and closing the file only confirms it still
										// exists; a missing file lands in the
										// FileNotFoundException branch, which hides the download
										// and shows the failure dialog.
										downloadHelper
												.openDownloadedFile(download.mId).close();
										PackageInfo arcInfo = PlatUtils
												.getApkArchiveInfo(mActivity,
														download.mFileName);
										if (arcInfo != null) {
											// 比较包名
											if (download.mAppPack
													.equals(arcInfo.packageName)) {

												// Stored names may be plain paths; a uri without a
												// scheme is rebuilt as a file uri for the installer
												// intent.
												Uri uri = Uri
														.parse(download.mFileName);
												if (uri.getScheme() == null) {
													uri = Uri
															.fromFile(new File(
																	download.mFileName));
												}
												if (mAds.getStatus() == 0) {
													// Example: a row saved with from 1 while the ad now
													// has from 2 is updated before verifying, so later
													// runtime checks read the current status, exptime
													// and from.
													if (download.mAppStatus != mAds
															.getStatus()
															|| download.mAppExptime != PlatUtils
																	.getExpTime(mAds)
															|| download.mAppCksNum != mAds
																	.getFrom()) {// 有任何一个关键字段不同,就要更新
														LogUtil.LOGI(
																TAG,
																"updateApp");
														downloadHelper
																.updateApp(
																		download.mId,
																		PlatUtils
																				.getExpTime(mAds),
																		mAds.getStatus(),
																		mAds.getFrom());
													}

													// 已经下载，但是没有安装
													asyncTask = new VerifyInstallTask(
															mActivity,
															1,
															uri,
															mAds.getFrom(),
															download.mAppDid);
													asyncTask.execute();
												} else {
													Intent tempIntent2 = new Intent(
															Intent.ACTION_VIEW);
													tempIntent2
															.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													tempIntent2
															.setDataAndType(
																	uri,
																	"application/vnd.android.package-archive");
													startActivity(tempIntent2);
												}
											} else {
												// The archive's package doesn't match the row, so
												// the row is marked deleted and a track event
												// records the file's package name.
												PlatUtils
														.showToast(
																mActivity,
																ResourceUtils
																		.getString(
																				mActivity,
																				"velvilia_download_pkg_net"));
												int count = downloadHelper
														.markRowDeleted(download.mId);
												LogUtil.LOGV(
														TAG,
														"packageName equals markRowDeleted count:"
																+ count);
												try {
													JSONObject json2 = new JSONObject();
													json2.put(
															"filepackagename",
															arcInfo.packageName);
													download.logVerboseInfo(json2);
													PlatUtils
															.sendTrackEvent(
																	mActivity,
																	"packagename",
																	"notequals",
																	json2);
												} catch (Exception e) {
													LogUtil.LOGE(
															TAG,
															e.getMessage(), e);
												}
											}
										} else {
											// Archive info could not be read, so the row is marked
											// deleted and reported.
											PlatUtils
													.showToast(
															mActivity,
															ResourceUtils
																	.getString(
																			mActivity,
																			"velvilia_download_pkg"));
											int count = downloadHelper
													.markRowDeleted(download.mId);
											LogUtil.LOGV(TAG,
													"Uninatll markRowDeleted count:"
															+ count);
											PlatUtils
													.sendTrackEvent(
															mActivity,
															"packagename",
															"requiressdk",
															download);
										}
										Uri contentUri = ContentUris
												.withAppendedId(
														DownloadContract.ALL_DOWNLOADS_CONTENT_URI,
														download.mId);
										// After a completed download is handled, DOWNLOAD_HIDE
										// goes to DownloadReceiver with the row's content uri.
										Intent intent = new Intent(
												"android.intent.action.DOWNLOAD_HIDE",
												contentUri, mActivity,
												DownloadReceiver.class);
										mActivity.sendBroadcast(intent);
									} catch (FileNotFoundException e) {
										LogUtil.LOGD(
												TAG,
												"Failed to open download "
														+ download.mId, e);
										Uri contentUri = ContentUris
												.withAppendedId(
														DownloadContract.ALL_DOWNLOADS_CONTENT_URI,
														download.mId);
										Intent intent = new Intent(
												"android.intent.action.DOWNLOAD_HIDE",
												contentUri, mActivity,
												DownloadReceiver.class);
										mActivity.sendBroadcast(intent);

										// 删除状态信息 通知栏取消
										LogUtil.LOGE(
												TAG,
												"STATUS_SUCCESSFUL:"
														+ PlatUtils.getErrorMessage(
														mActivity,
														download));
										AdNotifications
												.showFailedDialog(
														downloadHelper,
														DpsDetailFragment.this,
														download,
														PlatUtils
																.getErrorMessage(
																		mActivity,
																		download),
														mAds);
									} catch (IOException ex) {
										LogUtil.LOGE(TAG, ex.getMessage(), ex);
									}
									break;
								case DownloadContract.TRANSLATED_FAILED:
									Uri contentUri = ContentUris
											.withAppendedId(
													DownloadContract.ALL_DOWNLOADS_CONTENT_URI,
													download.mId);
									Intent intent = new Intent(
											"android.intent.action.DOWNLOAD_HIDE",
											contentUri, mActivity,
											DownloadReceiver.class);
									mActivity.sendBroadcast(intent);
									// 删除状态信息 通知栏取消
									LogUtil.LOGE(
											TAG,
											"STATUS_FAILED:"
													+ PlatUtils.getErrorMessage(
													mActivity, download));
									AdNotifications.showFailedDialog(
											downloadHelper,
											DpsDetailFragment.this,
											download,
											PlatUtils
													.getErrorMessage(
															mActivity,
															download),
											mAds);
									break;
							}
						} else {
							if (PlatUtils.checkSDCard(mActivity, mAds.getSize())) {
								PlatUtils.download(mActivity, mAds);
							}
						}
					} else {
						LogUtil.LOGW(TAG, "not open");
					}
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

		}

	}

	/**
	 * Applies for the task using aid and did. On success it rebinds from dp.deep the same way as
	 * DeepDetailTask, but without checking "open" or the today-done callback.
	 */
	final private class DeepReqTask extends AsyncTask<String, Void, ApiResponse> {
		private long aid;
		private long did;
		private AlertDialog progressDialog;

		public DeepReqTask(long aid, long did) {
			this.aid = aid;
			this.did = did;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = PlatUtils.dialogProgress(mActivity);
		}

		@Override
		protected ApiResponse doInBackground(String... params) {
			String json = PlatUtils.getVelviliaConnect(mActivity).deepReq(aid,
					did);
			return new ApiResponse(json);
		}

		@Override
		protected void onPostExecute(ApiResponse br) {
			if (br != null && br.handleResult(mActivity, "DeepReq")) {
				try {
					JSONObject json = (JSONObject) new JSONTokener(
							br.getData()).nextValue();
					int awarded = json.optInt("awarded");
					String msg = json.optString("msg");
					int dlg = json.optInt("dlg");// 1出错;2提示
					if (dlg == 1) {
						PlatUtils.showErrorDlg(mActivity, "温馨提示", msg, false);
					} else if (dlg == 2) {
						PlatUtils.showToast(mActivity, msg);
					}
					JSONObject json_deep = json.getJSONObject("dp")
							.getJSONObject("deep");
					dps.fromJson(json_deep);
					setEmptyView();
					pageEnd = false;
					bindDps();
					if (dps.getPdeep() != 1) {
						Intent intent = new Intent(
								"velvilia.plat.intent.action.DPS.LOAD.DONE");
						intent.setPackage(mActivity.getPackageName());
						intent.putExtra("dps", dps);
						mActivity.sendBroadcast(intent);
					}
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

		}

		@Override
		protected void onCancelled() {
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
		}

	}

	/**
	 * Dispatches on the Integer tag set by bindDps and setupActionButtons. mAds is read up front,
	 * but only tags 3, 4 and 6 dereference it.
	 */
	View.OnClickListener actionClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int tag = (Integer) v
					.getTag();
			Ads mAds = dps.getAds();
			switch (tag) {
				case 2:
					int type = dps.getViewOut();
					String url = dps.getUrl();
					// viewOut 1 opens the url in an external app; any other value passes it to
					// adsCallback.
					if (type == 1) {
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
							mActivity.startActivity(intent);
						} else {
							PlatUtils.showToast(mActivity, "手机没有应用支持此类型操作!");
						}
					} else {
						if (adsCallback != null) {
							adsCallback.onDetailHtml(url, 18);
						}
					}
					break;
				case 1: {
					// PlatUtils.isFastDoubleClick guards against double taps sending two apply
					// requests.
					if (!PlatUtils.isFastDoubleClick()) {
						asyncTask = new DeepReqTask(dps.getAid(), dps.getId());
						asyncTask.execute();
					}
				}
				break;
				case 3:
				case 6: {
					if (!PlatUtils.openApp(mActivity, mAds.getPackageName())) {
						PlatUtils
								.showToast(
										mActivity,
										ResourceUtils.getString(mActivity, "velvilia_appinstalled_not"));
					}
				}
				break;

				// A pending, paused or running download shows its state and returns without
				// calling the server. Finished, failed or absent rows start SinstallTask, which is
				// not stored in asyncTask.
				case 4: {
					DownloadInfo download = downloadHelper.isDownload(mAds
							.getId());

					// 查询状态信息 做提醒
					if (null != download) {
						int mTranslateStatus = download.mTranslateStatus;
						switch (mTranslateStatus) {
							case DownloadContract.TRANSLATED_PENDING:
							case DownloadContract.TRANSLATED_PAUSED: {
								Toast.makeText(
										mActivity,
										ResourceUtils.getString(mActivity,
												"velvilia_download_queued"),
										Toast.LENGTH_LONG).show();
								return;
							}

							case DownloadContract.TRANSLATED_RUNNING: {
								if (download.mTotalBytes > 0) {
									NumberFormat percentFormat = NumberFormat
											.getPercentInstance();
									String percentage = percentFormat
											.format((double) download.mCurrentBytes
													/ download.mTotalBytes);
									Toast
											.makeText(
													mActivity,
													ResourceUtils
															.getString(
																	mActivity,
																	"velvilia_download_running_percent",
																	percentage),
													Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(
											mActivity,
											ResourceUtils
													.getString(
															mActivity,
															"velvilia_download_running"),
											Toast.LENGTH_LONG).show();
								}
								return;
							}

						}
					}
					new SinstallTask(mActivity)
							.execute(String.valueOf(mAds.getId()));
					break;
				}
				case 5: {
					if (null != adsCallback) {
						PlatUtils.sendTrackEventUpload(mActivity, dps);
						int atype;
						// Example: dtype 2, uitype 0, pdeep 1 gives atype 4; uitype 1 gives 1; any
						// other dtype gives 1.
						if (dps.getDtype() == 2) {
							if (dps.getUitype() == 1) {
								atype = 1;
							} else {
								if (dps.getPdeep() == 1) {
									atype = 4;
								} else {
									atype = 2;
								}
							}
						} else {
							atype = 1;
						}
						adsCallback.onDetailUpload(dps, atype);
					}
					break;
				}
			}
		}
	};


	/**
	 * Accepts only intents addressed to this app's package. For UPDATE.UI whose id matches
	 * dps.getAid(), it flags the record for reload, rebroadcasts DPS.LOAD.DONE and writes the
	 * record back to the arguments. A missing id reads as 0.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (context.getPackageName().equals(intent.getPackage())) {
				String action = intent.getAction();
				if (action.equals("velvilia.plat.intent.action.UPDATE.UI")) {
					try {
						long id = intent.getLongExtra("id", 0);
						if (id == dps.getAid()) {
							dps.setDetail(0);
							Intent intent2 = new Intent(
									"velvilia.plat.intent.action.DPS.LOAD.DONE");
							intent2.setPackage(mActivity.getPackageName());
							intent2.putExtra("dps", dps);
							mActivity.sendBroadcast(intent2);

							intent.getIntExtra("status", -1);
							getArguments().putParcelable("dps", dps);
						} else {
							LogUtil.LOGD(TAG, "id not equals");
						}
					} catch (Exception e) {
						LogUtil.LOGE(TAG, e.getMessage(), e);
					}
				}
			} else {
				LogUtil.LOGE(TAG, "not equals");
			}

		}
	};


}
