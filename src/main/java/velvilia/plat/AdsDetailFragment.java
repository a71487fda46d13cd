/*
 * Shows one reward ad's detail screen and runs its install-and-try flow. It fetches the ad from
 * the server, renders its column tabs and step rows, and sets one action button whose integer tag
 * tells the shared click listener what to do. Server calls run in AsyncTasks that share the appAds
 * object and the currentTask slot: AppDetailTask loads the ad, InstallTask starts or resumes the
 * APK download, VerifyInstallTask reports an install or a finished trial, and CplGetTask claims a
 * step award. Download progress is polled by LoadCursorTask and a ContentObserver on the download
 * cursor, both guarded by the fragment's monitor. SharedPreferences keys and LocalService's busy
 * flag and timer carry state between visits, and a broadcast receiver rebinds the screen when the
 * same ad is updated elsewhere.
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
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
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
import java.util.List;
import java.util.UUID;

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
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;

/**
 * Nearly every method dereferences appAds, so it must be set from the arguments or the saved state
 * before bindDetail, any task, or a button click runs.
 */
public class AdsDetailFragment extends Fragment implements AdNotifications.HostActivity {
	final static String LOG_TAG = LogUtil.makeLogTag(AdsDetailFragment.class);
	private LinearLayout emptyLayout;
	private ProgressBar emptyProgress;
	private TextView emptyText;
	private ScrollView bodyScroll;
	private ProcessButton actionButton;
	private boolean loading;
	private Activity activity;
	/**
	 * Holds the one foreground task at a time (detail load, verify, install claim or award claim).
	 * Starting a new one overwrites the reference. onResume, when it gets a new intent, and
	 * onDestroyView cancel it.
	 */
	private AsyncTask<String, Void, ApiResponse> currentTask;
	/**
	 * Non-null while a progress query is in flight. It is read and written under the fragment's
	 * monitor, so startLoadCursorTask and the observer never start a second query at the same
	 * time.
	 */
	LoadCursorTask loadCursorTask;
	private AdsCallback adsCallback;
	protected Ads appAds;
	private TextView titleView;
	private View safeIcon1;
	private View safeIcon2;
	private HtmlTextView appView1;
	private HtmlTextView appView2;
	private HtmlTextView totalAwardView;
	private HtmlTextView cplAwardView;
	private HorizontalScrollView tabScroll;
	private LinearLayout tabContainer;
	private View taskLayoutLine;
	private LinearLayout taskLayout;
	private ImageView iconView;
	private LinearLayout hppContainer;
	private DownloadDao downloadDao;
	private NotificationManager notificationManager;
	/**
	 * The last download cursor delivered by LoadCursorTask. It stays open so the content observer
	 * registered on it keeps firing. It is closed when replaced or by cancelLoadCursorTask.
	 */
	private Cursor cursor;
	/**
	 * Set in bindDetail to "<package>package_installed_time". That preference holds an
	 * elapsedRealtime in milliseconds, written when the installer or the app is launched and reset
	 * to -1 after bindDetail reads it.
	 */
	private String installTimeKey = "";
	/**
	 * elapsedRealtime in milliseconds at the last onPause. It stays 0 until the first pause, and
	 * onResume then skips its staleness check.
	 */
	private long pausedAt;
	private LinearLayout detailLayout;
	private HtmlTextView detailText;
	private ImageButton detailArrow;
	/**
	 * LocalService's answer to whether the ad's package is in front. It is refreshed on each bind
	 * of a loaded ad and helps choose between continuing the trial and verifying it.
	 */
	private boolean foreground = false;

	/**
	 * Registered in onCreate and unregistered in onDestroy. Only intents addressed to this app's
	 * package and carrying the displayed ad's id replace appAds. The old from value is copied onto
	 * the incoming object, and the arguments bundle is updated so a recreated view starts from the
	 * fresh data.
	 */
	private BroadcastReceiver uiReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String packageName = context.getPackageName();
			if (packageName.equals(intent.getPackage())) {
				final String action = intent.getAction();
				if (action.equals("velvilia.plat.intent.action.UPDATE.UI")) {
					try {
						final long id = intent.getLongExtra("id", 0);
						if (id == appAds.getId()) {
							int from = appAds.getFrom();
							appAds = (Ads) intent
									.getParcelableExtra("ads");
							appAds.setFrom(from);
							final int status = intent.getIntExtra("status", -1);
							getArguments().putParcelable("ads", appAds);
							bindDetail();
						} else {
							LogUtil.LOGD(LOG_TAG, "id not equals");
						}
					} catch (Exception e) {
						LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
					}
				}
			} else {
				LogUtil.LOGE(LOG_TAG, "not equals");
			}
		}
	};

	public AdsDetailFragment() {
	}

	public void setAdsCallbackListener(AdsCallback callback) {
		this.adsCallback = callback;
	}

	/**
	 * Marks the ad with from 3 before storing it. AppDetailTask broadcasts LOAD.DONE only for that
	 * value, and uiReceiver keeps it across updates.
	 */
	public static AdsDetailFragment newInstance(Ads ads) {
		AdsDetailFragment fragment = new AdsDetailFragment();
		ads.setFrom(3);
		Bundle bundle = new Bundle();
		bundle.putParcelable("ads", ads);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the activity stored by onAttach, which runs before onCreate. onDestroy unregisters
		// the same receiver, so the two calls must stay paired.
		PlatUtils.registerAppReceiver(activity, uiReceiver,
				new IntentFilter("velvilia.plat.intent.action.UPDATE.UI"));
		LogUtil.LOGI(LOG_TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Layout and view ids are resolved by name at run time through ResourceUtils. Each name
		// must exist in the app's resources, or the lookup fails for that view.
		View view = inflater.inflate(
				ResourceUtils.getLayoutIdentifier(activity, "velvilia_detail_cpl"), container, false);
		bodyScroll = (ScrollView) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_body"));
		actionButton = (ProcessButton) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_linearLayoutBottom"));
		emptyLayout = (LinearLayout) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_empty"));
		emptyProgress = (ProgressBar) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_emptyProgress"));
		emptyText = (TextView) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_emptyText"));
		titleView = (TextView) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_tvTitle"));
		safeIcon1 = view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_icon_safe1"));
		safeIcon2 = view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_icon_safe2"));
		appView1 = (HtmlTextView) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_app_view1"));
		appView2 = (HtmlTextView) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_app_view2"));
		totalAwardView = (HtmlTextView) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_total_award"));
		cplAwardView = (HtmlTextView) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_cpl_award"));
		tabScroll = (HorizontalScrollView) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_tab_layout"));
		tabContainer = (LinearLayout) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_tab_container"));
		taskLayoutLine = view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_task_layout_line"));
		taskLayout = (LinearLayout) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_task_layout"));
		hppContainer = (LinearLayout) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_cks_container"));
		detailLayout = (LinearLayout) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_relativeLayoutDetail"));
		detailText = (HtmlTextView) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_detailText"));
		detailArrow = (ImageButton) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_detailText_arrow"));
		iconView = (ImageView) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_ivIcon"));
		// Back only works through the callback; with none set, the button does nothing.
		view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_btnBack")).setOnClickListener(
		    new View.OnClickListener() {

			    @Override
			    public void onClick(View v) {
				    if (adsCallback != null) {
					    adsCallback.onBack();
				    }
			    }
		    });
		// The DAO and the notification manager are created here. bindDetail, startLoadCursorTask,
		// onResume and the tasks all use them, so those must run after onCreateView.
		downloadDao = new DownloadDao(activity, activity.getPackageName());
		notificationManager = (NotificationManager) activity.getSystemService(
		    Context.NOTIFICATION_SERVICE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DeviceUtil.getDeviceInfo(activity);
		// Callback resolution order: one set explicitly through setAdsCallbackListener wins, then
		// the hosting activity, then the fragment itself if a subclass implements AdsCallback.
		if (adsCallback == null) {
			if (activity instanceof AdsCallback) {
				setAdsCallbackListener((AdsCallback) activity);
			} else if (this instanceof AdsCallback) {
				setAdsCallbackListener((AdsCallback) this);
			}
		}
		appAds = (Ads) getArguments().getParcelable("ads");
		// Saved state, when present, replaces the argument copy, because onSaveInstanceState
		// stores the possibly updated ad. A missing ad ends the screen through onBack and skips
		// loading.
		if (savedInstanceState != null) {
			LogUtil.LOGE(LOG_TAG, "recover savedInstanceState ok");
			appAds = (Ads) savedInstanceState.getParcelable("ads");
			if (appAds == null) {
				LogUtil.LOGW(LOG_TAG, "recover savedInstanceState ok ads is null");
				if (adsCallback != null) {
					adsCallback.onBack();
				}
				return;
			} else {
				LogUtil.LOGW(LOG_TAG, "recover savedInstanceState ok ads is not null");
				// The restored ad has its detail value reset to 0 before the isLoader check below
				// decides whether to fetch it again.
				appAds.setDetail(0);

			}
		}

		// The loading flag blocks a second AppDetailTask. An ad that is already loaded skips the
		// fetch here and is bound later by onResume.
		if (!loading && !appAds.isLoader()) {
			loading = true;
			currentTask = new AppDetailTask();
			currentTask.execute(new String[] { String.valueOf(appAds.getId()), });
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		LogUtil.LOGI(LOG_TAG, "onAttach");
	}

	/**
	 * Does nothing unless the ad is loaded. It fills the header, guide, icon, tabs and step rows,
	 * then picks the button state. If the APK is installed and the "<package>:<id>" preference
	 * reads "doing" for a status-0 ad, it either keeps the trial going (tag 8) or starts
	 * verification; every other case goes to setupActionButton. onResume, uiReceiver and task
	 * results call it repeatedly, so each part of it rebuilds its views.
	 */
	private void bindDetail() {
		LogUtil.LOGI(LOG_TAG, "init");
		if (!appAds.isLoader()) {
			LogUtil.LOGI(LOG_TAG, "init is not isLoader");
		} else {
			// LocalService.instance is null when the service is not running. In that case
			// foreground keeps its previous value and the timer is left alone.
			if (LocalService.instance != null) {
				foreground = LocalService.instance.isForeground(appAds.getPackageName());
				LocalService.instance.cannelCounttimer(foreground);
			}
			LogUtil.LOGI(LOG_TAG, "mBoundService isForeground:" + foreground + " LocalService.instance:" + LocalService.instance);
			bodyScroll.setVisibility(View.VISIBLE);
			actionButton.setVisibility(View.VISIBLE);

			installTimeKey = appAds.getPackageName() + "package_installed_time";
			titleView.setText(appAds.getName());
			appView1.setHtml(appAds.getSize(), new HtmlHttpImageGetter(appView1));
			appView2.setHtml(appAds.getDoneCount(), new HtmlHttpImageGetter(appView2));
			// Award amounts are formatted by miText2 and wrapped in font tags, and HtmlTextView
			// renders the colours.
			totalAwardView.setHtml("总奖励 <font color=\"#FF6a36\">"
					+ PlatUtils.miText2(appAds.getTotalAward()) + "</font>", new HtmlHttpImageGetter(totalAwardView));
			cplAwardView.setHtml("已领取奖励 <font color=\"#4E8542\">"
					+ PlatUtils.miText2(appAds.getDaward()) + "</font>", new HtmlHttpImageGetter(cplAwardView));
			if (TextUtils.isEmpty(appAds.getGuide())) {
				detailLayout.setVisibility(View.GONE);
			} else {
				detailArrow.setImageResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_allday_expand_small_holo_light"));
				// A new listener with its own fold flag is built on every bind, so the toggle
				// starts from the folded state after each rebind. The first click raises the line
				// cap to 200 and shows the collapse arrow; the next click drops it to 3 and shows
				// the expand arrow.
				View.OnClickListener ol = new View.OnClickListener() {
					private boolean isFold = true;
					@Override
					public void onClick(View v) {
						if (isFold) {
							detailText.setMaxLines(200);
						} else {
							detailText.setMaxLines(3);
						}
						isFold = !isFold;
						detailArrow.setImageResource(isFold ? ResourceUtils.getDrawableIdentifier(activity, "velvilia_allday_expand_small_holo_light") : ResourceUtils.getDrawableIdentifier(activity, "velvilia_allday_collapse_small_holo_light"));
					}
				};
				detailLayout.setOnClickListener(ol);
				detailArrow.setOnClickListener(ol);
				detailText.setHtml(appAds.getGuide(), new HtmlHttpImageGetter(detailText));
				detailLayout.setVisibility(View.VISIBLE);
			}

			// Picasso loads the icon asynchronously and uses the same thumbnail drawable while
			// loading and on error. Without an icon URL, that thumbnail is set directly.
			if (!TextUtils.isEmpty(appAds.getIcon())) {
				Picasso.with(activity)
				    .load(appAds.getIcon())
				    .placeholder(ResourceUtils.getDrawableIdentifier(activity, "velvilia_ic_vm_thumbnail_big_apps"))
				    .error(ResourceUtils.getDrawableIdentifier(activity, "velvilia_ic_vm_thumbnail_big_apps"))
				    .into(iconView);
			} else {
				iconView.setImageResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_ic_vm_thumbnail_big_apps"));
			}

			// Clears the from-package markers. VerifyInstallTask sets them to 3 just before it
			// launches the installer, so they mark only an install begun from this screen.
			PrefUtil.putInt(activity, "from_package", -1);
			AdChannel.setFrom(activity, -1);
			LogUtil.LOGI(LOG_TAG, "check");
			boolean checkApkExist = PlatUtils.checkApkExist(activity, appAds.getPackageName());
			if (checkApkExist) {
				// The stored launch time is in milliseconds and now is in seconds. For example, a
				// stored 100000 ms gives time 100; at elapsedRealtime 150000 ms, ut is 150 + 10 =
				// 160, so ut - time is 60.
				final long time = PrefUtil.getLong(activity, installTimeKey) / 1000;
				final long offset = 10;
				final long ut = offset + (SystemClock.elapsedRealtime() / 1000);
				// getExpTime is compared here against differences in seconds, and the tag 8 click
				// path also treats it as seconds.
				int exptime = PlatUtils.getExpTime(appAds);

				// "doing" is written by VerifyInstallTask (action 1) when it launches the
				// installer for a status-0 ad, and removed after the action 9 verification.
				String string = PrefUtil.getString(activity, appAds.getPackageName() + ":" + appAds.getId());
				if ("doing".equals(string) && appAds.getStatus() == 0) {
					bindColumnsAndDps();
					LogUtil.LOGW(LOG_TAG, " time:" + time + " ut:" + ut + " expTime:" + exptime + " isForeground:" + foreground);
					LogUtil.LOGW(LOG_TAG, new StringBuilder(" ut>time:").append(ut > time).append(" ut-time:").append(ut - time).toString());
					// Keeps the trial going in any of four cases: no launch time stored (0), the
					// clock not past it, elapsed seconds within exptime, or the app not in front.
					// Otherwise it verifies. With the numbers above and exptime 120, 60 <= 120, so
					// the trial continues; with exptime 30 and the app in front, verification
					// starts.
					if (time == 0 || ut <= time || (ut - time <= exptime) || !foreground) {
						actionButton.setText("继续体验");
						actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_action"));
						// Tag 8 makes the click listener reopen the app and restart LocalService's
						// countdown.
						actionButton.setTag(Integer.valueOf(8));
						int millisLeft;
						if (LocalService.instance != null) {
							millisLeft = LocalService.instance.getMillisLeft(
							    appAds.getId(), exptime);
						} else {
							millisLeft = exptime;
						}
						// With no LocalService running, millisLeft is exptime, so this branch
						// shows the ad's own exp-time text if it has one. A different value from
						// the service is shown formatted as remaining time.
						if (millisLeft == exptime) {
							LogUtil.LOGW(LOG_TAG, "WARN WARN WARN !!!");
							if (!TextUtils.isEmpty(appAds.getExpTimeText())) {
								PlatUtils.showToast(activity, appAds.getExpTimeText());
							}
						} else {
							PlatUtils.showToast(activity, AdNotifications.getExptimeformatElapsedTime(
							    activity, millisLeft));
						}
						actionButton.setOnClickListener(actionClickListener);
						PlatUtils.sendTrackEventInstall(activity, appAds.getId(), appAds.getFrom(),
						    appAds.getDid());
					} else {
						long did = 0;
						// compareAndSet claims LocalService's busy flag so only one verification
						// runs at a time. The flag is cleared in VerifyInstallTask's onPostExecute
						// or onCancelled, or in onDestroyView for a cancelled task. When the flag
						// is already taken, the button falls back to open-app (tag 5).
						if (LocalService.instance.busy.compareAndSet(false, true)) {
							// With no download row, a count of 1 and a did of 0 are sent.
							// Otherwise the row's mAppCksNum goes into the task's from slot and
							// mAppDid into did, with action 9.
							int mAppCksNum = 1;
							DownloadInfo download = downloadDao.isDownload(appAds.getId());
							if (download != null) {
								mAppCksNum = download.mAppCksNum;
								did = download.mAppDid;
							}
							currentTask = new VerifyInstallTask(activity, 9, null, mAppCksNum,
							    did);
							currentTask.execute(new String[0]);
						} else {
							LogUtil.LOGW(LOG_TAG, "checkLock ignored");
							actionButton.setText("打开App");
							actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_gray_action"));
							actionButton.setTag(Integer.valueOf(5));
							actionButton.setOnClickListener(actionClickListener);
						}
					}
				} else {
					setupActionButton();
				}
				// Reset after every read. Since -1 / 1000 is 0 under Java integer division, later
				// binds see time 0 and take the continue branch until a new launch time is stored.
				PrefUtil.putLong(activity, installTimeKey, -1);
			} else {
				setupActionButton();
			}
		}
	}

	/**
	 * An installed APK always gets the open button (tag 5). Otherwise status 0 gets install (tag
	 * 6), 20 gets a main-coloured reinstall, and 10, 25, 30, 35 and 99 get a gray reinstall (both
	 * tag 7). Any other status leaves the button's previous text, tag and listener unchanged.
	 */
	private void setupActionButton() {
		LogUtil.LOGI(LOG_TAG, "setupTask");
		boolean checkApkExist = PlatUtils.checkApkExist(activity, appAds.getPackageName());
		bindColumnsAndDps();
		final int status = appAds.getStatus();
		if (checkApkExist) {
			actionButton.setText("打开App");
			actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_gray_action"));
			actionButton.setTag(Integer.valueOf(5));
			actionButton.setOnClickListener(actionClickListener);
		} else {
			switch (status) {
				case 0:
					actionButton.setText("立即安装");
					actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_action"));
					actionButton.setTag(Integer.valueOf(6));
					actionButton.setOnClickListener(actionClickListener);
					break;
				case 20:
					actionButton.setText("重新安装");
					actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_action"));
					actionButton.setTag(Integer.valueOf(7));
					actionButton.setOnClickListener(actionClickListener);
					break;
				case 10:
				case 25:
				case 30:
				case 35:
				case 99:
					actionButton.setText("重新安装");
					actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_gray_action"));
					actionButton.setTag(Integer.valueOf(7));
					actionButton.setOnClickListener(actionClickListener);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Clears and refills the tab strip and the step list on every call, so repeated binds never
	 * duplicate rows. It also decides whether the task section or the detail section is visible.
	 */
	private void bindColumnsAndDps() {
		tabContainer.removeAllViews();
		List<Column> list = appAds.getColumnList();
		if (list != null && list.size() > 0) {
			LinearLayout.LayoutParams params;
			// With up to four columns they share the width. For example, on a 1080 px screen with
			// the 26.6 dp margin at about 80 px and three columns, each tab is (1080 - 80) / 3 - 2
			// = 331 px.
			final int screenWidth = PlatUtils.getScreenSize(getActivity()).x;
			if (list.size() <= 4) {
				int columnsWidth = (screenWidth - PlatUtils.dipToPixels(activity, 26.6f)) / list.size();
				params = new LinearLayout.LayoutParams(columnsWidth - 2, LinearLayout.LayoutParams.MATCH_PARENT);
			} else {
				// More than four columns are sized at 1/3.5 of the usable width, about 285 px in
				// the same example, so a partial fourth tab shows at the edge of the scroll view.
				int i = (int) ((screenWidth - PlatUtils.dipToPixels(activity, 26.6f)) / 3.5f);
				params = new LinearLayout.LayoutParams(i, LinearLayout.LayoutParams.MATCH_PARENT);
			}
			for (int i = 0; i < list.size(); i++) {
				Column column = list.get(i);
				View inflate = activity.getLayoutInflater().inflate(
				    ResourceUtils.getLayoutIdentifier(activity, "velvilia_cpl_tab_layout"),
				    null);
				HtmlTextView rowTextTitle = (HtmlTextView) inflate.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_cpl_tab_title"));
				HtmlTextView rowTextContext = (HtmlTextView) inflate.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_cpl_tab_context"));
				rowTextTitle.setHtml(column.getTitle(), new HtmlHttpImageGetter(rowTextTitle));
				rowTextContext.setHtml(column.getContext(), new HtmlHttpImageGetter(rowTextContext));
				tabContainer.addView(inflate, params);
			}
			tabScroll.setVisibility(View.VISIBLE);
			taskLayoutLine.setVisibility(View.GONE);
		} else {
			tabScroll.setVisibility(View.GONE);
			taskLayoutLine.setVisibility(View.VISIBLE);
		}
		Resources resources = activity.getResources();
		final int lightGray = resources.getColor(ResourceUtils.getColorIdentifier(activity, "velvilia_track_lgray"));
		final int orange = resources.getColor(ResourceUtils.getColorIdentifier(activity, "velvilia_track_corange"));
		final int gray = resources.getColor(ResourceUtils.getColorIdentifier(activity, "velvilia_track_cgray"));
		final int white = resources.getColor(android.R.color.white);
		int ringSize = PlatUtils.dipToPixels(activity, 22.0f);
		final int ringStrokeWidth = PlatUtils.dipToPixels(activity, 4.0f);

		// The top connector drawable is one instance shared by every row, while each row builds
		// its own bottom connector below. Both ring drawables are white 22 dp ovals with a 4 dp
		// stroke, orange or gray.
		GradientDrawable looWhiteShape = new GradientDrawable();

		looWhiteShape.setShape(GradientDrawable.RECTANGLE);
		looWhiteShape.setColor(lightGray);

		GradientDrawable orangeRofShape = new GradientDrawable();
		orangeRofShape.setShape(GradientDrawable.OVAL);
		orangeRofShape.setColor(white);
		orangeRofShape.setSize(ringSize, ringSize);
		orangeRofShape.setStroke(ringStrokeWidth, orange);

		GradientDrawable grayRofShape = new GradientDrawable();
		grayRofShape.setShape(GradientDrawable.OVAL);
		grayRofShape.setColor(white);
		grayRofShape.setSize(ringSize, ringSize);
		grayRofShape.setStroke(ringStrokeWidth, gray);

		hppContainer.removeAllViews();
		List<Dps> cksList = appAds.getDpsList();
		if (cksList != null && cksList.size() > 0) {
			for (int i = 0; i < cksList.size(); i++) {
				Dps dps = cksList.get(i);
				int status = dps.getStatus();
				View view = activity.getLayoutInflater().inflate(
							ResourceUtils.getLayoutIdentifier(activity, "velvilia_cpl_cks_dps_layout"),
				    null);
				TextView rowRof = (TextView) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_rof"));
				View rowLoo = view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_loo"));
				View rowLot = view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_lot"));
				HtmlTextView rowTextOne = (HtmlTextView) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextOne"));
				HtmlTextView rowTextAward = (HtmlTextView) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextAward"));
				Button rowTextStatus = (Button) view.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextStatus"));
				rowTextOne.setHtml(dps.getDescription(), new HtmlHttpImageGetter(rowTextOne));
				// Status 0 and 5 show an orange ring and award with no button. Status 1 adds a
				// claim button with tag 4. Status 9 shows a gray ring, a green award and a plain
				// claimed label. Any other status is logged, and continue skips adding that row.
				switch (status) {
					case 0:
					case 5:
						rowTextAward.setHtml(" <font color=\"#FF6a36\">+"
								+ PlatUtils.miText2(dps.getAward()) + "</font>", new HtmlHttpImageGetter(rowTextAward));
						PlatUtils.setBackground(rowRof, orangeRofShape);
						rowTextStatus.setVisibility(View.GONE);
						break;
					case 1:
						rowTextAward.setHtml(" <font color=\"#FF6a36\">+"
								+ PlatUtils.miText2(dps.getAward()) + "</font>", new HtmlHttpImageGetter(rowTextAward));
						PlatUtils.setBackground(rowRof, orangeRofShape);
						rowTextStatus.setText("领取奖励");
						rowTextStatus.setGravity(Gravity.CENTER);
						rowTextStatus.setTextColor(Color.WHITE);
						rowTextStatus.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_blue_action"));
						rowTextStatus.setTag(Integer.valueOf(4));
						// The plain tag holds action code 4 and the keyed tag holds the Dps
						// itself; the click listener reads both to get the step id.
						rowTextStatus.setTag(ResourceUtils.getIdIdentifier(activity, "VELVILIA_TAG_DPS_ID"), dps);
						rowTextStatus.setOnClickListener(actionClickListener);
						break;
					case 9:
						rowTextAward.setHtml(" <font color=\"#4E8542\">+"
								+ PlatUtils.miText2(dps.getAward()) + "</font>", new HtmlHttpImageGetter(rowTextAward));
						PlatUtils.setBackground(rowRof, grayRofShape);
						PlatUtils.setBackground(rowTextStatus, null);
						rowTextStatus.setText("已领取");
						rowTextStatus.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						break;
					default:
						LogUtil.LOGE(LOG_TAG, "dps error status:" + status);
						continue;
				}
				GradientDrawable lotWhiteShape = new GradientDrawable();
				lotWhiteShape.setShape(GradientDrawable.RECTANGLE);
				lotWhiteShape.setColor(lightGray);
				PlatUtils.setBackground(rowLoo, looWhiteShape);
				PlatUtils.setBackground(rowLot, lotWhiteShape);
				// Only rows after the first one actually added show the upper connector, so the
				// list starts without a dangling line.
				if (hppContainer.getChildCount() > 0) {
					rowLoo.setVisibility(View.VISIBLE);
				} else {
					rowLoo.setVisibility(View.INVISIBLE);
				}
				// The last entry by list index hides its lower connector.
				if (i == cksList.size() - 1) {
					rowLot.setVisibility(View.INVISIBLE);
				}
				hppContainer.addView(view);
			}
		}
		// With no step rows, the task section is hidden and the detail section is forced visible,
		// even if bindDetail hid it for an empty guide.
		if (hppContainer.getChildCount() > 0) {
			taskLayout.setVisibility(View.VISIBLE);
		} else {
			detailLayout.setVisibility(View.VISIBLE);
			taskLayout.setVisibility(View.GONE);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.LOGI(LOG_TAG, "onResume");
		// The activity sets isNewIntent when it receives a different ad. The running task is
		// cancelled, the ad is taken from the intent and written into the arguments, and the flag
		// is cleared so later resumes do not repeat this.
		Intent intent = activity.getIntent();
		boolean newIntent = intent.getBooleanExtra("isNewIntent", false);
		if (newIntent) {
			LogUtil.LOGI(LOG_TAG, "onResume newIntent");
			if (currentTask != null) {
				if (currentTask.getStatus() != AsyncTask.Status.FINISHED) {
					loading = false;
					boolean cancel = currentTask.cancel(true);
					LogUtil.LOGI(LOG_TAG, "onResume mAsyncTask cancel:" + cancel);
				} else {
					LogUtil.LOGI(LOG_TAG, "onResume AsyncTask.Status.FINISHED");
				}
				currentTask = null;
			}
			appAds = (Ads) activity.getIntent().getParcelableExtra("ads");
			getArguments().putParcelable("ads", appAds);
			activity.getIntent().putExtra("isNewIntent", false);
		}

		if (appAds == null) {
			LogUtil.LOGW(LOG_TAG, "WARN WARN WARN !!!");
			return;
		}
		// For example, a 15 s pause gives 15000 > 10000, so the ad's detail value is reset to 0
		// before the isLoader check below.
		if (pausedAt > 0) {
			long time = SystemClock.elapsedRealtime() - pausedAt;
			if (time > 10000L) {
				LogUtil.LOGW(LOG_TAG, "time:" + time + "> millisInFuture:10000");
				appAds.setDetail(0);
			}
		}
		// An ad not yet loaded is fetched unless a fetch is already running. A loaded ad has its
		// point notification cleared, is rebound, and resumes the progress polling that onPause
		// stopped.
		if (!appAds.isLoader()) {
			LogUtil.LOGI(LOG_TAG, "onResume is not isLoader");
			if (!loading) {
				LogUtil.LOGI(LOG_TAG, "onResume LoadTask");
				loading = true;
				currentTask = new AppDetailTask();
				currentTask.execute(new String[] { String.valueOf(appAds.getId()), });
			}
		} else {
			notificationManager.cancel(ResourceUtils.getIdIdentifier(activity, "VELVILIA_TAG_POINT_NOTIFY_ID"));
			bindDetail();
			startLoadCursorTask();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The pause time feeds the 10 s check in onResume. Polling is stopped so no cursor stays
		// open while the fragment is in the background.
		pausedAt = SystemClock.elapsedRealtime();
		cancelLoadCursorTask();
	}

	/**
	 * Switches from the loading or empty state to the content: the placeholder is hidden and the
	 * body and button are shown.
	 */
	public void setEmptyView() {
		emptyLayout.setVisibility(View.GONE);
		emptyProgress.setVisibility(View.GONE);
		emptyText.setText("");
		bodyScroll.setVisibility(View.VISIBLE);
		actionButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Leaves the empty layout as setLoadingView showed it and replaces the spinner with the
	 * message, hiding the body and button.
	 */
	public void setEmptyViewError(final String str) {
		emptyProgress.setVisibility(View.GONE);
		emptyText.setText(str);
		bodyScroll.setVisibility(View.GONE);
		actionButton.setVisibility(View.GONE);
	}

	/**
	 * Called from AppDetailTask.onPreExecute, so the content stays hidden until the response is
	 * bound.
	 */
	public void setLoadingView() {
		emptyLayout.setVisibility(View.VISIBLE);
		emptyProgress.setVisibility(View.VISIBLE);
		emptyText.setText(ResourceUtils.getString(activity, "velvilia_loading"));
		bodyScroll.setVisibility(View.GONE);
		actionButton.setVisibility(View.GONE);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		LogUtil.LOGI(LOG_TAG, "onSaveInstanceState");
		// Only a non-null ad is saved. onActivityCreated treats a saved state without one as a
		// reason to go back.
		final Ads ads = appAds;
		if (ads != null) {
			outState.putParcelable("ads", ads);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		LogUtil.LOGI(LOG_TAG, "onDestroyView");
		// A task still running is cancelled with interruption, and loading is cleared so a new
		// view can fetch again.
		if (currentTask != null) {
			if (currentTask.getStatus() != AsyncTask.Status.FINISHED) {
				loading = false;
				boolean cancel = currentTask.cancel(true);
				LogUtil.LOGI(LOG_TAG, "mAsyncTask cancel:" + cancel);
			} else {
				LogUtil.LOGI(LOG_TAG, "AsyncTask.Status.FINISHED");
			}
			// A cancelled VerifyInstallTask may not reach its own release, so the busy flag taken
			// by bindDetail's compareAndSet is cleared here.
			if (currentTask.isCancelled() && currentTask instanceof VerifyInstallTask) {
				if (LocalService.instance != null) {
					LocalService.instance.busy.set(false);
				}
				LogUtil.LOGI(LOG_TAG, "mAsyncTask cancel checkLock");
			}
			currentTask = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LogUtil.LOGI(LOG_TAG, "onDestroy");
		// Clears the same from-package markers that bindDetail clears and VerifyInstallTask sets,
		// then unregisters the receiver added in onCreate.
		PrefUtil.putInt(activity, "from_package", -1);
		AdChannel.setFrom(activity, -1);
		activity.unregisterReceiver(uiReceiver);
		super.onDestroy();
		PlatUtils.watch(activity, this);
	}

	/**
	 * Fetches the ad's detail for its id, from and did. A response with open 1 is merged into
	 * appAds and bound; otherwise the callback is told the ad is done for today.
	 */
	private class AppDetailTask extends AsyncTask<String, Void, ApiResponse> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLoadingView();
		}

		@Override
		protected ApiResponse doInBackground(String... params) {
			ApiResponse brs = new ApiResponse(PlatUtils.getVelviliaConnect(activity).appDetail(
					appAds.getId(), appAds.getFrom(), appAds.getDid()));
			// A task cancelled while the network call ran returns null, so onPostExecute only
			// clears the loading flag and leaves the views alone.
			if (isCancelled()) {
				LogUtil.LOGI(LOG_TAG, "isCancelled");
				return null;
			}
			return brs;
		}

		@Override
		protected void onPostExecute(ApiResponse br) {
			if (br == null) {
				loading = false;
				LogUtil.LOGI(LOG_TAG, "br is null");
				return;
			}

			// dlg 1 shows a dialog and dlg 2 a toast with msg; open decides whether the ad is
			// shown.
			if (br.isIsok()) {
				try {
					final JSONObject j = (JSONObject) new JSONTokener(br.getData()).nextValue();
					String msg = j.optString("msg");
					int dlg = j.optInt("dlg");
					int open = j.optInt("open");
					if (dlg == 1) {
						PlatUtils.showErrorDlg(activity, "温馨提示", msg, false);
					} else if (dlg == 2) {
						PlatUtils.showToast(activity, msg);
					}
					if (open == 1) {
						// The ad data sits under ad.ad. fromJson updates the same Ads object that
						// the other tasks and the receiver use; a missing key throws and lands in
						// the error view.
						JSONObject optJSONObject = j.getJSONObject("ad");
						JSONObject optJSONObject2 = optJSONObject.getJSONObject("ad");
						appAds.fromJson(optJSONObject2);
						setEmptyView();
						bindDetail();
						// Only ads created by newInstance (from 3) announce that loading finished.
						if (appAds.getFrom() == 3) {
							final Intent intent = new Intent("velvilia.plat.intent.action.ADS.LOAD.DONE");
							intent.setPackage(activity.getPackageName());
							intent.putExtra("ads", appAds);
							activity.sendBroadcast(intent);
						}
						// Starts progress polling if a download for this ad is pending, running or
						// paused.
						startLoadCursorTask();
					} else {
						if (adsCallback != null) {
							adsCallback.onAppTodayDone(appAds);
						}
					}
				} catch (Exception e) {
					LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
					setEmptyViewError(ResourceUtils.getString(activity, "velvilia_no_search_results"));
				}
			} else {
				setEmptyViewError(ResourceUtils.getString(activity, "velvilia_no_search_results"));
			}
			// Cleared on every path that got a response, so onResume or onActivityCreated can
			// fetch again.
			loading = false;
		}
	}

	/**
	 * action 1 is used after a status-0 download is confirmed and launches the installer for
	 * apkUri on success. action 9 is sent when bindDetail finds the trial time used up. from and
	 * did are passed to verifyInstall as given.
	 */
	private class VerifyInstallTask extends AsyncTask<String, Void, ApiResponse> {
		private Uri apkUri;
		private AlertDialog progressDialog;
		private int action;
		private Context context;
		private int from;
		private long did;

		public VerifyInstallTask(Context context, int action, Uri apkUri, int from,
		    long did) {
			this.context = context;
			this.action = action;
			this.apkUri = apkUri;
			this.from = from;
			this.did = did;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = PlatUtils.dialogProgress(activity);
		}

		@Override
		protected ApiResponse doInBackground(String... params) {
			return new ApiResponse(PlatUtils.getVelviliaConnect(activity).verifyInstall(appAds.getId(), action,
			    from, did));
		}

		@Override
		protected void onPostExecute(ApiResponse br) {
			if (br != null) {
				// Continues only when handleResult accepts the response for the "install" label.
				// The busy flag and the dialog are still released below either way.
				if (br.handleResult(activity, "install")) {
					try {
						final JSONObject j = (JSONObject) new JSONTokener(br.getData()).nextValue();
						int awarded = j.optInt("awarded");
						String msg = j.optString("msg");
						int dlg = j.optInt("dlg");
						int open = j.optInt("open");
						if (dlg == 1) {
							PlatUtils.showErrorDlg(activity, "温馨提示", msg, false);
						} else if (dlg == 2) {
							PlatUtils.showToast(activity, msg);
						}
						// On open 1 the installer is started. The markers are then set to 3, the
						// target package is recorded, and the APK's MD5 is stored under
						// "<package>:<id>:md5".
						if (action == 1) {
							if (open == 1) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
								startActivity(intent);
								PrefUtil.putInt(activity, "from_package", 3);
								AdChannel.setFrom(activity, 3);
								PrefUtil.putString(activity, "install_package_name",
								    appAds.getPackageName());
								PrefUtil.putString(activity, String.format(
								    "%s:%s:md5", appAds.getPackageName(),appAds.getId()), FileUtil
								    .getFileMD5(new File(apkUri.getPath())));
								// For a status-0 ad, the "doing" marker read by bindDetail is
								// written, and LocalService gets a pending countdown with the ad
								// id, package, exp time, status and start time.
								if (appAds.getStatus() == 0) {
									PrefUtil.putString(activity, appAds.getPackageName() + ":"
											+ appAds.getId(), "doing");
									// ----------------------包名------status状态----计时时间
									final Intent serviceIntent = new Intent(activity,
									    LocalService.class);
									serviceIntent.setAction("velvilia.plat.intent.action.PENDING.COUNTTIMER");
									serviceIntent.putExtra("aid", appAds.getId());
									serviceIntent.putExtra("packageName", appAds.getPackageName());
									serviceIntent.putExtra("millisInFuture", PlatUtils.getExpTime(appAds));
									serviceIntent.putExtra("status", appAds.getStatus());
									serviceIntent.putExtra("elapsedRealtime", SystemClock.elapsedRealtime());
									activity.startService(serviceIntent);
								}
								// click_time is wall-clock time, while installTimeKey stores
								// elapsedRealtime in milliseconds. bindDetail divides that value
								// by 1000.
								PrefUtil.putLong(activity, "click_time", System.currentTimeMillis());
								PrefUtil.putLong(activity, installTimeKey, SystemClock.elapsedRealtime());
							} else {
								LogUtil.LOGW(LOG_TAG, "not open");
							}
						} else if (action == 2) {

						} else if (action == 9) {
							// After verification the service's remaining time is updated. A
							// positive award is broadcast before fromJson refreshes appAds and the
							// screen is rebound.
							if (LocalService.instance != null) {
								LocalService.instance.setMillisLeft();
							}
							if (awarded > 0) {
								Intent intent = new Intent("velvilia.plat.intent.action.ADS.UPDATE.POINT");
								intent.setPackage(activity.getPackageName());
								intent.putExtra("ads", appAds);
								activity.sendBroadcast(intent);
								JSONObject optJSONObject = j.getJSONObject("ad");
								JSONObject optJSONObject2 = optJSONObject.getJSONObject("ad");
								appAds.fromJson(optJSONObject2);
								bindDetail();
							}
							// Removes the "doing" marker and resets the launch time, so the next
							// bind goes back to setupActionButton. VERIFY.SUCCESS is sent for
							// every accepted action 9 response.
							PrefUtil.remove(activity, appAds.getPackageName() + ":"
									+ appAds.getId());
							PrefUtil.putLong(context, installTimeKey, -1);

							Intent intent = new Intent("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS");
							intent.setPackage(activity.getPackageName());
							intent.putExtra("ads", appAds);
							activity.sendBroadcast(intent);
						}
					} catch (Exception e) {
						LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
					}
				}
			}
			// Runs whatever the response was, so a failed verify never leaves the flag set and
			// blocks the next one.
			if (LocalService.instance != null) {
				LocalService.instance.busy.set(false);
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onCancelled() {
			// Releases the same flag as onPostExecute, because onPostExecute is not called for a
			// cancelled task.
			if (LocalService.instance != null) {
				LocalService.instance.busy.set(false);
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Claims the award of one step (dpsId) for this ad. It is started by tag 4 buttons in the step
	 * list.
	 */
	private class CplGetTask extends AsyncTask<String, Void, ApiResponse> {
		private AlertDialog progressDialog;
		private long dpsId;

		public CplGetTask(long dpsId) {
			this.dpsId = dpsId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = PlatUtils.dialogProgress(activity);
		}

		@Override
		protected ApiResponse doInBackground(String... params) {
			return new ApiResponse(PlatUtils.getVelviliaConnect(activity).cplget(appAds.getId(),
			    dpsId));
		}

		@Override
		protected void onPostExecute(ApiResponse br) {
			if (br != null) {
				if (br.handleResult(activity, "CPLGet")) {
					try {
						final JSONObject j = (JSONObject) new JSONTokener(br.getData()).nextValue();
						int awarded = j.optInt("awarded");
						String msg = j.optString("msg");
						int dlg = j.optInt("dlg");
						if (dlg == 1) {
							PlatUtils.showErrorDlg(activity, "温馨提示", msg, false);
						} else if (dlg == 2) {
							PlatUtils.showToast(activity, msg);
						}
						// A positive award is broadcast first, then appAds is refreshed from the
						// ad.ad data and rebound. CPLGET.SUCCESS follows for any accepted
						// response.
						if (awarded > 0) {
							Intent intent = new Intent("velvilia.plat.intent.action.ADS.UPDATE.POINT");
							intent.setPackage(activity.getPackageName());
							intent.putExtra("ads", appAds);
							activity.sendBroadcast(intent);
							JSONObject optJSONObject = j.getJSONObject("ad");
							JSONObject optJSONObject2 = optJSONObject.getJSONObject("ad");
							appAds.fromJson(optJSONObject2);
							bindDetail();
						}
						Intent intent = new Intent("velvilia.plat.intent.action.ADS.CPLGET.SUCCESS");
						intent.setPackage(activity.getPackageName());
						intent.putExtra("ads", appAds);
						activity.sendBroadcast(intent);
					} catch (Exception e) {
						LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
					}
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
					LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Asks the server to allow the install. With open 1 it either reports the state of this ad's
	 * download or starts a new download.
	 */
	private class InstallTask extends AsyncTask<String, Void, ApiResponse> {
		private Context context;
		private AlertDialog progressDialog;

		public InstallTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = PlatUtils.dialogProgress(activity);
		}

		@Override
		protected ApiResponse doInBackground(String... params) {
			String sinstall = PlatUtils.getVelviliaConnect(activity).sinstall(appAds.getId(),
			    appAds.getFrom(), appAds.getDid());
			return new ApiResponse(sinstall);
		}

		@Override
		protected void onPostExecute(ApiResponse br) {
			if (br != null) {
				if (br.handleResult(activity, "Status")) {
					try {
						final JSONObject j = (JSONObject) new JSONTokener(br.getData()).nextValue();
						String msg = j.optString("msg");
						int dlg = j.optInt("dlg");
						int open = j.optInt("open");
						if (dlg == 1) {
							PlatUtils.showErrorDlg(activity, "温馨提示", msg, false);
						} else if (dlg == 2) {
							PlatUtils.showToast(activity, msg);
						}

						if (open == 1) {
							DownloadInfo info = downloadDao.isDownload(appAds.getId());
							if (info != null) {
								Uri downloadUri;
								final Uri contentUri;
								Intent intent;
								// Pending and paused only show the queued toast; running shows
								// progress; successful installs or re-verifies; failed shows the
								// failure dialog.
								switch (info.mTranslateStatus) {
									case DownloadContract.TRANSLATED_PENDING:
									case DownloadContract.TRANSLATED_PAUSED:
										Toast.makeText(activity,
										    ResourceUtils.getString(activity, "velvilia_download_queued"),
										    Toast.LENGTH_LONG).show();
										break;
									case DownloadContract.TRANSLATED_RUNNING:
										// For example, 512 of 2048 bytes formats as "25%". An
										// unknown total shows the plain running message.
										if (info.mTotalBytes > 0) {
											NumberFormat instance = NumberFormat.getPercentInstance();
											final String percent =
											    instance.format(
											        (double) info.mCurrentBytes / info.mTotalBytes);
											String percentage = ResourceUtils.getString(activity,
											    "velvilia_download_running_percent", percent);
											Toast.makeText(activity, percentage,
											    Toast.LENGTH_LONG)
											    .show();
										} else {
											Toast.makeText(activity,
											    ResourceUtils.getString(activity,
											        "velvilia_download_running"), Toast.LENGTH_LONG)
											    .show();
										}
										break;
									case DownloadContract.TRANSLATED_SUCCESSFUL:
										try {
											// Opening and closing the file only checks that it
											// exists. A missing file raises FileNotFoundException
											// and goes to the failure dialog.
											downloadDao.openDownloadedFile(info.mId).close();
											
											PackageInfo apkInfo = PlatUtils
											    .getApkArchiveInfo(activity,
											        info.mFileName);
											if (apkInfo != null) {
												// Proceeds only when the archive's package matches
												// the package stored with the download. A mismatch
												// deletes the row and sends a tracking event with
												// the file's package name.
												if (info.mAppPack.equals(apkInfo.packageName)) {

													downloadUri = Uri.parse(info.mFileName);
													// A plain path has no scheme and is turned into a
													// file Uri; a value that already has a scheme is
													// used as-is.
													contentUri = (downloadUri.getScheme() == null) ? Uri
													    .fromFile(new File(info.mFileName))
													    : downloadUri;
													if (appAds.getStatus() == 0) {
														// The row's stored status, exp time and count are
														// brought in line with the ad before verification,
														// which then launches the installer on success.
														if(info.mAppStatus != appAds.getStatus() || info.mAppExptime != PlatUtils.getExpTime(appAds) || info.mAppCksNum != appAds.getFrom()){
															LogUtil.LOGI(LOG_TAG, "updateApp");
															downloadDao.updateApp(info.mId,PlatUtils.getExpTime(appAds),appAds.getStatus(),appAds.getFrom());
														}
														currentTask = new VerifyInstallTask(activity, 1,
														    contentUri, appAds.getFrom(), info.mAppDid);
														currentTask.execute(new String[0]);
													} else {
														// Ads whose status is not 0 skip verification and
														// open the installer directly.
														intent = new Intent(Intent.ACTION_VIEW);
														intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														intent.setDataAndType(contentUri,
														    "application/vnd.android.package-archive");
														startActivity(intent);
													}
												} else {
													PlatUtils.showToast(activity,ResourceUtils.getString(activity, "velvilia_download_pkg_net"));
													int markRowDeleted = downloadDao.markRowDeleted(info.mId);
													LogUtil.LOGV(LOG_TAG, "packageName equals markRowDeleted count:"+markRowDeleted);
													try {
														JSONObject msgJson = new JSONObject();
														msgJson.put("filepackagename",apkInfo.packageName);
														info.logVerboseInfo(msgJson);
														PlatUtils.sendTrackEvent(activity, "packagename","notequals", msgJson);
													} catch (Exception e) {
														LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
													}
												}
											} else {
												// An archive that cannot be parsed deletes its
												// download row and sends a tracking event.
												PlatUtils.showToast(activity, ResourceUtils.getString(activity,
														  "velvilia_download_pkg"));
												int markRowDeleted = downloadDao.markRowDeleted(info.mId);
												LogUtil.LOGV(LOG_TAG, "Uninatll markRowDeleted count:"+markRowDeleted);
												PlatUtils.sendTrackEvent(activity, "packagename","requiressdk", info);
											}
											
											// After any successful-status handling, the download's
											// notification is hidden through DownloadReceiver.
											downloadUri = ContentUris
													.withAppendedId(
															DownloadContract.ALL_DOWNLOADS_CONTENT_URI,info.mId);
											intent = new Intent(
														"android.intent.action.DOWNLOAD_HIDE",
														downloadUri, activity,
														DownloadReceiver.class);
											activity.sendBroadcast(intent);
										} catch (FileNotFoundException e) {
											LogUtil.LOGD(LOG_TAG, "Failed to open download "+ info.mId, e);
											Uri downloadUri1 = ContentUris.withAppendedId(
													  DownloadContract.ALL_DOWNLOADS_CONTENT_URI,info.mId);
											Intent intent1 = new Intent("android.intent.action.DOWNLOAD_HIDE",
												    downloadUri1, activity,
												    DownloadReceiver.class);
											activity.sendBroadcast(intent1);
											LogUtil.LOGE(LOG_TAG,
											    "STATUS_SUCCESSFUL:"
											        + PlatUtils.getErrorMessage(
											            activity, info));
											AdNotifications.showFailedDialog(
											    downloadDao,
											    AdsDetailFragment.this,
											    info,
											    PlatUtils.getErrorMessage(
											        activity, info),
											    appAds);
										} catch (IOException e) {
											LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
										}
										break;
									case DownloadContract.TRANSLATED_FAILED:
										Uri downloadUri2 = ContentUris
										    .withAppendedId(
										        DownloadContract.ALL_DOWNLOADS_CONTENT_URI,
										        info.mId);
										Intent intent2 = new Intent(
										    "android.intent.action.DOWNLOAD_HIDE",
										    downloadUri2, activity,
										    DownloadReceiver.class);
										activity.sendBroadcast(intent2);
										LogUtil.LOGE(
										    LOG_TAG,
										    "STATUS_FAILED:"
										        + PlatUtils.getErrorMessage(
										            activity, info));
										AdNotifications.showFailedDialog(
										    downloadDao,
										    AdsDetailFragment.this,
										    info,
										    PlatUtils.getErrorMessage(
										        activity, info),
										    appAds);
										break;
									default:
										break;
								}
							} else {
								// With no download row, a download starts only if checkSDCard
								// accepts the ad's size, and progress polling begins at once.
								if (PlatUtils.checkSDCard(activity, appAds.getSize())) {
									PlatUtils.download(activity, appAds);
									startLoadCursorTask();
								}
							}
						} else {
							LogUtil.LOGW(LOG_TAG, "not open");
						}
					} catch (Exception e) {
						LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
					}
				}
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Dispatches on the view's integer tag, so every view using this listener must carry one. Tags
	 * 3 and 5 open the app, 4 claims a step, 6 and 7 install, and 8 continues the trial.
	 */
	View.OnClickListener actionClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			int tg = ((Integer) v.getTag()).intValue();
			switch (tg) {
				case 4:
					// isFastDoubleClick screens out rapid repeats so one tap starts one claim.
					if (!PlatUtils.isFastDoubleClick()) {
						Dps dps = (Dps) v.getTag(ResourceUtils.getIdIdentifier(activity, "VELVILIA_TAG_DPS_ID"));
						currentTask = new CplGetTask(dps.getId());
						currentTask.execute();
					}
					break;
				case 6:
					DownloadInfo info = downloadDao.isDownload(appAds.getId());
					if (info != null) {
						// Only pending, paused and running downloads stop here with a toast. Other
						// states, or no row, fall through to InstallTask, which checks the
						// download again.
						switch (info.mTranslateStatus) {
							case DownloadContract.TRANSLATED_PENDING:
							case DownloadContract.TRANSLATED_PAUSED:
								Toast.makeText(activity,
								    ResourceUtils.getString(activity, "velvilia_download_queued"),
								    Toast.LENGTH_LONG).show();
								return;
							case DownloadContract.TRANSLATED_RUNNING:
								if (info.mTotalBytes > 0) {
									NumberFormat instance = NumberFormat.getPercentInstance();
									final String percent = instance.format((double) info.mCurrentBytes
											/ info.mTotalBytes);
									String percentage = ResourceUtils.getString(activity,
									    "velvilia_download_running_percent", percent);
									Toast.makeText(activity, percentage, Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(activity,
									    ResourceUtils.getString(activity, "velvilia_download_running"),
									    Toast.LENGTH_LONG).show();
								}
								return;
						}
					}
					new InstallTask(activity).execute(String.valueOf(appAds.getId()));
					break;
				// Reinstall follows the same path as install.
				case 7:
					DownloadInfo info2 = downloadDao.isDownload(appAds.getId());
					if (info2 != null) {
						switch (info2.mTranslateStatus) {
							case DownloadContract.TRANSLATED_PENDING:
							case DownloadContract.TRANSLATED_PAUSED:
								Toast.makeText(activity,
								    ResourceUtils.getString(activity, "velvilia_download_queued"),
								    Toast.LENGTH_LONG).show();
								return;
							case DownloadContract.TRANSLATED_RUNNING:
								if (info2.mTotalBytes > 0) {
									NumberFormat instance = NumberFormat.getPercentInstance();
									final String percent = instance.format((double) info2.mCurrentBytes
											/ info2.mTotalBytes);
									String percentage = ResourceUtils.getString(activity,
									    "velvilia_download_running_percent", percent);
									Toast.makeText(activity, percentage, Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(activity,
									    ResourceUtils.getString(activity, "velvilia_download_running"),
									    Toast.LENGTH_LONG).show();
								}
								return;
						}
					}
					new InstallTask(activity).execute(String.valueOf(appAds.getId()));
					break;
				case 5:
				case 3:
					// A failed openApp shows the not-installed message.
					if (!PlatUtils.openApp(activity, appAds.getPackageName())) {
						final String errorText = ResourceUtils.getString(activity,
						    "velvilia_appinstalled_not");
						PlatUtils.showToast(activity, errorText);
					}
					break;
				case 8:
					int value = PrefUtil.getInt(activity, "install_jc");
					// The per-app check flag defaults to true, so the warning dialog appears only
					// when install_jc is 1 and that flag was stored as false.
					if (value == 1 && !PrefUtil.getBoolean(activity,
					    String.format("install_%s_%s_check", appAds.getPackageName(), appAds.getId()), true)) {
						PlatUtils.showJCDlg(
						    activity,
						    "温馨提示",
						    "当前安装的\"" + appAds.getName()
						        + "\"非本平台原始安装包,无法得分,请卸载后重新安装！注意不要选择\"软件商店安装\", \"升级安装\",\"安全安装\"等可能替换原始安装包的选项。",
						    appAds);
					} else {
						if (PlatUtils.openApp(activity, appAds.getPackageName())) {
							int exptime = PlatUtils.getExpTime(appAds);
							int millisInFuture2;
							if (LocalService.instance != null) {
								millisInFuture2 = LocalService.instance.getMillisLeft(
								    appAds.getId(), exptime);
							} else {
								millisInFuture2 = 0;
							}
							// Moves the stored launch time back by the time already used. For
							// example, exptime 120 and 45 left give 75, so installTimeKey becomes
							// now - 75000 ms. With no service running, the count restarts from the
							// full exptime.
							int currentTime = exptime - millisInFuture2;
							PrefUtil.putLong(activity, installTimeKey,
							    SystemClock.elapsedRealtime() - currentTime * 1000);
							final Intent serviceIntent = new Intent(activity, LocalService.class);
							serviceIntent.setAction("velvilia.plat.intent.action.COUNTTIMER");
							serviceIntent.putExtra("aid", appAds.getId());
							serviceIntent.putExtra("packageName", appAds.getPackageName());
							serviceIntent.putExtra("millisInFuture", millisInFuture2);
							serviceIntent.putExtra("status", appAds.getStatus());
							serviceIntent.putExtra("elapsedRealtime",
							    SystemClock.elapsedRealtime());
							// Each countdown start gets a new random token.
							serviceIntent.putExtra("identityToken", UUID.randomUUID().toString());
							activity.startService(serviceIntent);
						} else {
							final String errorText = ResourceUtils.getString(activity,
							    "velvilia_appinstalled_not");
							PlatUtils.showToast(activity, errorText);
						}
					}
					break;
				default:
					break;
			}

		}

	};
	/**
	 * Registered on each new cursor in LoadCursorTask; every change starts another query unless
	 * one is already running.
	 */
	private DownloadCursorObserver cursorObserver = new DownloadCursorObserver();
	
	@Override
	public synchronized void startLoadCursorTask() {
		final Ads ads = appAds;
		// Polls only for status-0 ads not yet installed whose download is pending, running or
		// paused. The button is switched to the progress drawable before the first result arrives.
		if (ads.getStatus() == 0
		        && !PlatUtils.checkApkExist(activity, ads.getPackageName())) {
			DownloadInfo info = downloadDao.isDownload(ads.getId());
			if(info!=null){
				switch (info.mTranslateStatus) {
					case DownloadContract.TRANSLATED_PENDING:
					case DownloadContract.TRANSLATED_RUNNING:
					case DownloadContract.TRANSLATED_PAUSED:
						actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_processbutton_action"));
						if (loadCursorTask == null) {
							loadCursorTask = new LoadCursorTask();
							loadCursorTask.execute(new String[0]);
						}
						break;
				}
			}
		}
	}

	/**
	 * Cancels a running query and closes the held cursor. It is called from onPause, and the next
	 * onResume or task result restarts polling.
	 */
	public synchronized void cancelLoadCursorTask() {
		if (loadCursorTask != null) {
			if (loadCursorTask.getStatus() != AsyncTask.Status.FINISHED) {
				boolean cancel = loadCursorTask.cancel(true);
				LogUtil.LOGI(LOG_TAG, "onPause mLoadCursorTask cancel:"+cancel);
			} else {
				LogUtil.LOGI(LOG_TAG, "onPause mLoadCursorTask.Status.FINISHED");
			}
			loadCursorTask = null;
		}
		if (cursor != null && !cursor.isClosed()) {
			LogUtil.LOGI(LOG_TAG, "onPause mCursor isClosed");
			cursor.close();
			cursor = null;
		}
	}

	/**
	 * Built with a Handler on the thread that creates the fragment, so onChange runs there. It
	 * takes the fragment's monitor, the same lock as startLoadCursorTask.
	 */
	private final class DownloadCursorObserver extends ContentObserver {

		public DownloadCursorObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			synchronized (AdsDetailFragment.this) {
				if (loadCursorTask == null) {
					LogUtil.LOGV(LOG_TAG, "onContentChanged mLoadCursorTask is null");
					loadCursorTask = new LoadCursorTask();
					loadCursorTask.execute(new String[0]);
				} else {
					LogUtil.LOGV(LOG_TAG, "onContentChanged mLoadCursorTask is not null");
				}
			}
		}

	}

	/**
	 * Queries this ad's download row in the background, and on the main thread swaps in the new
	 * cursor and updates the button's progress. The info field is filled only when the cursor has
	 * a first row.
	 */
	private final class LoadCursorTask extends
			AsyncTask<Object, Void, Cursor> {
		private DownloadInfo info;

		@Override
		protected Cursor doInBackground(Object... params) {
			return queryCursor();
		}

		@Override
		protected void onPostExecute(Cursor c) {
			if (c != null) {
				// The new cursor replaces the old one, and the old one is closed unless it is the
				// same object.
				Cursor tmp = cursor;
				cursor = c;
				if (tmp != null && tmp != c && !tmp.isClosed()) {
					tmp.close();
				}
				// Registering on each new cursor means the next change to the row triggers another
				// LoadCursorTask.
				cursor.registerContentObserver(cursorObserver);
				if (c.getCount()>0 && info != null) {
					if (info != null) {
						switch (info.mTranslateStatus) {
							case DownloadContract.TRANSLATED_PENDING:
							case DownloadContract.TRANSLATED_PAUSED:
							case DownloadContract.TRANSLATED_RUNNING:
								if (info.mTotalBytes > 0) {
									// A full byte count switches the button back to install.
									if (info.mTotalBytes == info.mCurrentBytes) {
										actionButton.setProgress(0);
										actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_action"));
										actionButton.setText("立即安装");
									} else {
										// For example, 512 of 2048 bytes gives progress 25 and
										// percent "25%". percentInt reconciles the two before
										// setProgress.
										int progress = (int) (info.mCurrentBytes * 100 / info.mTotalBytes);
										NumberFormat instance = NumberFormat.getPercentInstance();
										final String percent = instance.format((double) info.mCurrentBytes
												/ info.mTotalBytes);
										int percentInt = PlatUtils.percentInt(percent, progress);
										actionButton.setLoadingText(percent);
										actionButton.setProgress(percentInt);
									}
								} else {
									actionButton.setLoadingText("0%");
									actionButton.setProgress(0);
								}
								break;
							// Any other download state resets the button to plain install.
							default:
								actionButton.setProgress(0);
								actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_action"));
								actionButton.setText("立即安装");
								break;
						}
					}
				} else {
					LogUtil.LOGV(LOG_TAG, "LoadCursorTask mAdapter is null");
					actionButton.setProgress(0);
					actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_action"));
					actionButton.setText("立即安装");
				}
			} else {
				LogUtil.LOGV(LOG_TAG, "LoadCursorTask Cursor is null");
				actionButton.setProgress(0);
				actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_action"));
				actionButton.setText("立即安装");
			}

			// Clearing the reference lets the observer or startLoadCursorTask start the next
			// query.
			loadCursorTask = null;
			LogUtil.LOGI(LOG_TAG, "onLoadCursorComplete");
		}

		@Override
		protected void onCancelled(Cursor c) {
			// A cancelled query's cursor is closed here because onPostExecute will not take
			// ownership of it.
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		private Cursor queryCursor() {
			Cursor cursor = PlatUtils.getAppCursor(activity, appAds.getId());
			if (cursor != null) {
				try {
					// getCount forces the query to run on this background thread. A
					// RuntimeException closes the cursor and returns null, and onPostExecute then
					// resets the button to install.
					cursor.getCount();
					boolean moveToFirst = cursor.moveToFirst();
					if (moveToFirst) {
						info = new DownloadInfo(cursor);
					}
				} catch (RuntimeException e) {
					cursor.close();
					cursor = null;
					LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
				}
			}
			if (isCancelled()) {
				LogUtil.LOGI(LOG_TAG, "LoadCursorTask isCancelled");
			}
			return cursor;
		}
	}
}
