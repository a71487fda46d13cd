/*
 * Shows a task's detail screen built from the JSON config in the task's field2: guide HTML, an
 * optional seconds countdown, and boxed groups of ad banners described by a nested config array.
 * Each banner gets a listener for its ad network; some listeners set the shared adReceived flag
 * when an ad is shown, and when the config's kankan_clicked value is 1 a click starts a type-2
 * KankanTask. When the countdown ends after an ad was received, a type-1 KankanTask runs instead.
 * Every launch site first checks that kankanTask is null, so a new request starts only when none
 * is pending. The request's result can award points, show a message and broadcast an updated task
 * config, and onDestroyView cancels the timer and request and releases each banner box.
 */
package me.ixroza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alldk.juhe_sdk.interfaces.AdViewBannerListener;
import com.iflytek.voiceads.AdError;
import com.iflytek.voiceads.IFLYAdListener;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.jalnotra.interfaces.OnAdViewListener;
import com.qq.e.ads.banner.BannerADListener;
import com.umeng.analytics.MobclickAgent;
import com.zenrimex.android.sdk.ads.publish.enumbean.LayerErrorCode;
import com.zenrimex.android.sdk.ads.publish.listener.IYumiBannerListener;

import java.util.HashMap;
import java.util.Map;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class KankanFragment extends Fragment {

	private static final String TAG = LogUtil.makeLogTag(KankanFragment.class);

	/**
	 * The task travels as a Parcelable argument so it survives fragment recreation;
	 * onActivityCreated reads it back under the same "task" key.
	 */
	public static KankanFragment newInstance(Task task) {
		KankanFragment f = new KankanFragment();
		Bundle args = new Bundle();
		args.putParcelable("task", task);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This activity is the context used later for ad setup, dialogs, toasts, the background
		// request and the broadcast.
		this.activity = activity;
		LogUtil.LOGI(TAG, "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.LOGI(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.LOGI(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.task_detail_kankan, container,
				false);
		// These views are cached for bindContent and the countdown timer, which rely on
		// onCreateView having run before onActivityCreated.
		guideView = (HtmlTextView) rootView.findViewById(R.id.kankan_guide);
		secView = (TextView) rootView.findViewById(R.id.kankan_sec);
		adContainer = (LinearLayout) rootView
				.findViewById(R.id.kankan_adcontainer);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.task = getArguments().getParcelable("task");
		try {
			// field2 carries the JSON config that bindContent reads; a parse failure is logged
			// and leaves an empty config.
			config = new JSONObject(this.task.getField2());
		} catch (JSONException e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
			config = new JSONObject();
		}
		bindContent();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}

	private void bindContent() {
		TabFragmentActivity.setNick(R.drawable.ic_ab_back_holo_dark, null,
				TabFragmentActivity.popBack, task.getName(), true);
		guideView
				.setHtml(config.optString("kankan_detail_guide"),
						new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(guideView));
		// optInt yields 0 for a missing or non-numeric key, so an absent kankan_sec hides the
		// counter and starts no timer; KankanTask also reads this 0 to decide which request type
		// triggers the broadcast.
		kankanSec = config.optInt("kankan_sec");
		// Passed to every listener as its clickType; only the value 1 makes a click start a
		// request.
		int clicked = config.optInt("kankan_clicked");
		// These tips are shown as a toast only if the countdown ends before any ad was received.
		String tips = config.optString("kankan_tips");
		if (kankanSec == 0) {
			secView.setVisibility(View.GONE);
		} else {
			secView.setVisibility(View.VISIBLE);
			// For example, kankan_sec 30 gives a 30000 ms timer that ticks every 1000 ms.
			countDownTimer = new KankanCountDownTimer(
					(long) (kankanSec * 1000), 1000, tips);
			countDownTimer.start();
		}
		// kankan_adarray is an array of arrays: each inner array becomes one bordered vertical box
		// holding its banners, so [[a,b],[c]] yields two boxes, the first with two banners. An
		// empty inner array leaves l null, so no box is added for it.
		if (config.has("kankan_adarray")) {
			try {
				JSONArray adarray = config.getJSONArray("kankan_adarray");
				for (int i = 0; i < adarray.length(); i++) {
					JSONArray ads = adarray.getJSONArray(i);
					LinearLayout l = null;
					for (int j = 0; j < ads.length(); j++) {
						JSONObject ad = ads.getJSONObject(j);
						// getInt throws if kankan_adtype is missing; the catch below then ends the
						// whole loop, keeping boxes already added and dropping the current and
						// later ones.
						int type = ad.getInt("kankan_adtype");
						if (l == null) {
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							// The 13 dp margin and 10 dp padding are converted to pixels for the
							// screen density.
							int margin = AppUtils.dipToPixels(activity, 13);
							int pad = AppUtils.dipToPixels(activity, 10);
							params.setMargins(margin, margin, margin, margin);

							l = new LinearLayout(activity);
							l.setGravity(Gravity.CENTER_HORIZONTAL);
							l.setOrientation(LinearLayout.VERTICAL);
							l.setPadding(pad, pad, pad, pad);
							l.setBackgroundResource(R.drawable.kankan_banner_stroke_gray);

							l.setLayoutParams(params);
						}

						// listener type depends on the ad network of this entry
						Object listener = null;
						// Types 1 to 6 each choose a listener class for that network; any other
						// value passes a null listener on to initBanner.
						if (type == 1) {
							listener = new KankanAdViewListener(clicked);
						} else if (type == 2) {
							listener = new KankanIflyListener(clicked);
						} else if (type == 3) {
							listener = new KankanAdViewBannerListener(clicked);
						} else if (type == 4) {
							listener = new KankanYumiListener(clicked);
						} else if (type == 5) {
							listener = new KankanInMobiListener(clicked);
						} else if (type == 6){
							listener = new KankanBannerAdListener(clicked);
						}
						// Every ad of the same inner array is set up against the same box l,
						// together with its own JSON entry.
						AppUtils.initBanner(activity, ad, l, listener);
					}

					// The box is attached to the container only after all its ads are set up.
					if (l != null) {
						adContainer.addView(l);
					}
				}
			} catch (JSONException e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	public void onDestroyView() {
		LogUtil.LOGI(TAG, "onDestroyView");
		// Cancelling stops onTick and onFinish from touching secView or starting a request after
		// the view is gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}

		if (kankanTask != null) {
			// cancel(true) also interrupts the running request; the AsyncTask then calls
			// onCancelled, which clears the field and dismisses the progress dialog.
			if (kankanTask.getStatus() != AsyncTask.Status.FINISHED) {
				LogUtil.LOGI(TAG,
						"mKankanTask cancel:" + kankanTask.cancel(true));
			} else {
				LogUtil.LOGI(TAG, "AsyncTask.Status.FINISHED");
			}
			kankanTask = null;
		}

		// Each direct child that is a ViewGroup is one of the boxes built in bindContent, and each
		// is passed to unInitBanner so its banners are released.
		int count = adContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = adContainer.getChildAt(i);
			if (view != null && view instanceof ViewGroup) {
				AppUtils.unInitBanner((ViewGroup) view);
			}
		}

		super.onDestroyView();
	}

	/**
	 * Counts down kankan_sec seconds on secView and, at the end, either starts the type-1 request
	 * or shows the tips message.
	 */
	final class KankanCountDownTimer extends CountDownTimer {
		private String message;

		public KankanCountDownTimer(long millisInFuture, long countDownInterval,
				String message) {
			super(millisInFuture, countDownInterval);
			this.message = message;
			LogUtil.LOGI(TAG, "MyCount");
		}

		@Override
		public final void onTick(long millisUntilFinished) {
			// Integer division shows whole seconds left, so 29999 ms displays 29.
			KankanFragment.this.secView.setText(millisUntilFinished / 1000 + "");
		}

		@Override
		public final void onFinish() {
			LogUtil.LOGI(TAG, "onFinish");
			KankanFragment.this.secView.setVisibility(View.GONE);
			// adReceived is set only by the listeners for types 1, 2 and 3; with types 4 to 6
			// alone it stays false and the end of the countdown can only show the tips.
			if (adReceived) {
				if (kankanTask == null) {
					kankanTask = new KankanTask(1);
					kankanTask.execute();
				}
			} else if (!TextUtils.isEmpty(message)) {
				AppUtils.showToast(activity, message);
			}
		}
	}

	/**
	 * Listener for ad type 1; it records each event with the analytics agent and marks adReceived
	 * when ad data arrives.
	 */
	class KankanAdViewListener implements OnAdViewListener {
		private final String logTag = LogUtil
				.makeLogTag(KankanAdViewListener.class);
		private int clickType = 0;

		public KankanAdViewListener(int clickType) {
			this.clickType = clickType;
		}

		@Override
		public void onAdClicked(View adView) { // 广告被用户点击后的行为跟踪
			LogUtil.LOGI(logTag, "onAdClicked");
			MobclickAgent.onEvent(activity, "adview_banner_onAdClicked");
			// With clickType 1 a click starts a type-2 request; the null check keeps a second
			// click from starting another while one is pending.
			if (clickType == 1) {
				if (kankanTask == null) {
					kankanTask = new KankanTask(2);
					kankanTask.execute();
				}
			}
		}

		@Override
		public void onAdDisplayed(View adView) { // 广告曝光后的行为跟踪
			LogUtil.LOGI(logTag, "onAdDisplayed");
			MobclickAgent.onEvent(activity, "adview_banner_onAdDisplayed");
		}

		@Override
		public void onAdRecieved(View adView) { // 广告数据收到后回调
			LogUtil.LOGI(logTag, "onAdRecieved");
			// Read by the countdown timer's onFinish to decide whether the type-1 request runs.
			adReceived = true;
			MobclickAgent.onEvent(activity, "adview_banner_onAdRecieved");
		}

		@Override
		public void onAdRecieveFailed(View adView, String reason) { // 广告请求失败回调
			LogUtil.LOGI(logTag, "onAdRecieveFailed:" + reason);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("errorCode", reason);
			MobclickAgent.onEvent(activity, "adview_banner_onAdRecieveFailed", map);
		}

		@Override
		public void onAdClosedAd(View adView) { // 广告关闭按钮被按下的回调
			LogUtil.LOGI(logTag, "onAdClosedAd");
			MobclickAgent.onEvent(activity, "adview_banner_onAdClosedAd");
		}

		@Override
		public void onAdSpreadPrepareClosed() {
			LogUtil.LOGI(logTag, "onAdSpreadPrepareClosed");
			MobclickAgent.onEvent(activity, "adview_banner_onAdSpreadPrepareClosed");
		}

		@Override
		public void onAdClosedByUser() {
			LogUtil.LOGI(logTag, "onAdClosedByUser");
		}

		@Override
		public void onAdNotifyCustomCallback(ViewGroup v, int eventid,
				int extra) {
			LogUtil.LOGI(logTag, "onAdNotifyCustomCallback");
		}
	}

	/**
	 * Listener for ad type 3; it marks adReceived on display and starts a type-2 request on click
	 * when clickType is 1.
	 */
	class KankanAdViewBannerListener implements AdViewBannerListener {
		private final String logTag = LogUtil
				.makeLogTag(KankanAdViewBannerListener.class);
		private int clickType = 0;

		public KankanAdViewBannerListener(int clickType) {
			this.clickType = clickType;
		}

		/**
		 * @param placeId
		 *            广告被用户点击后的行为跟踪
		 */
		@Override
		public void onAdClick(String placeId) {
			LogUtil.LOGI(logTag, "onAdClick");

			if (clickType == 1) {
				if (kankanTask == null) {
					kankanTask = new KankanTask(2);
					kankanTask.execute();
				}
			}
		}

		/**
		 * @param placeId
		 *            广告曝光后的行为跟踪
		 */
		@Override
		public void onAdDisplay(String placeId) {
			LogUtil.LOGI(logTag, "onAdDisplay");
			// Display rather than readiness is what marks the ad as received for this network.
			adReceived = true;
		}

		/**
		 * @param placeId
		 *            广告关闭按钮被按下的回调
		 */
		@Override
		public void onAdClose(String placeId) {
			LogUtil.LOGI(logTag, "onAdClose");
		}

		/**
		 * @param reason
		 *            广告请求失败回调
		 */
		@Override
		public void onAdFailed(String reason) {
			LogUtil.LOGI(logTag, "onAdFailed:" + reason);
		}

		/**
		 * @param placeId
		 *            广告数据收到后回调
		 */
		@Override
		public void onAdReady(String placeId) {
			LogUtil.LOGI(logTag, "onAdClose");
		}
	}

	/**
	 * Listener for ad type 2; exposure marks adReceived and a click starts a type-2 request when
	 * clickType is 1.
	 */
	class KankanIflyListener implements IFLYAdListener {
		private final String logTag = LogUtil
				.makeLogTag(KankanIflyListener.class);
		private int clickType = 0;

		public KankanIflyListener(int clickType) {
			this.clickType = clickType;
		}

		@Override
		public void onAdReceive() {
			LogUtil.LOGI(logTag, "onAdReceive");
		}

		@Override
		public void onAdFailed(AdError error) {
			LogUtil.LOGI(logTag,
					"onAdFailed:" + error.getErrorCode() + ","
							+ error.getErrorDescription());
		} // 广告请求失败回调

		@Override
		public void onAdClick() {
			LogUtil.LOGI(logTag, "onAdClick");
			if (clickType == 1) {
				if (kankanTask == null) {
					kankanTask = new KankanTask(2);
					kankanTask.execute();
				}
			}
		}

		@Override
		public void onAdClose() {
			LogUtil.LOGI(logTag, "onAdClose");
		}

		@Override
		public void onAdExposure() {
			LogUtil.LOGI(logTag, "onAdExposure");
			adReceived = true;
		}

		@Override
		public void onConfirm() {
			LogUtil.LOGI(logTag, "onConfirm");
		}

		@Override
		public void onCancel() {
			LogUtil.LOGI(logTag, "onCancel");
		}
	}

	/**
	 * Listener for ad type 4; it never sets adReceived, so only its click path can start a
	 * request.
	 */
	class KankanYumiListener implements IYumiBannerListener {
		private final String logTag = LogUtil
				.makeLogTag(KankanYumiListener.class);
		private int clickType = 0;

		public KankanYumiListener(int clickType) {
			this.clickType = clickType;
		}

		@Override
		public void onBannerPrepared() {
			LogUtil.LOGI(logTag, "onBannerPrepared");
		}

		@Override
		public void onBannerPreparedFailed(LayerErrorCode arg0) {
			LogUtil.LOGI(logTag, "onBannerPreparedFailed");
		}

		@Override
		public void onBannerExposure() {
			LogUtil.LOGI(logTag, "onBannerExposure");
		}

		@Override
		public void onBannerClicked() {
			LogUtil.LOGI(logTag, "onBannerClicked");
			if (clickType == 1) {
				if (kankanTask == null) {
					kankanTask = new KankanTask(2);
					kankanTask.execute();
				}
			}
		}

		@Override
		public void onBannerClosed() {
			LogUtil.LOGI(logTag, "onBannerClosed");
		}

	}

	/**
	 * Listener for ad type 5; with clickType 1 a type-2 request starts both when the banner is
	 * displayed and when the user leaves the app, not on an interaction callback, and it never
	 * sets adReceived.
	 */
	class KankanInMobiListener implements InMobiBanner.BannerAdListener {
		private final String logTag = LogUtil
				.makeLogTag(KankanInMobiListener.class);
		private int clickType = 0;

		public KankanInMobiListener(int clickType) {
			this.clickType = clickType;
		}

		@Override
		public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
			LogUtil.LOGI(logTag, "onAdLoadSucceeded");
		}

		@Override
		public void onAdLoadFailed(InMobiBanner inMobiBanner,
				InMobiAdRequestStatus inMobiAdRequestStatus) {
			LogUtil.LOGI(logTag,
					"onAdLoadFailed: " + inMobiAdRequestStatus.getMessage()
							+ "  " + inMobiAdRequestStatus.getStatusCode());
		}

		@Override
		public void onAdDisplayed(InMobiBanner inMobiBanner) {
			LogUtil.LOGI(logTag, "onAdDisplayed");
			if (clickType == 1) {
				if (kankanTask == null) {
					kankanTask = new KankanTask(2);
					kankanTask.execute();
				}
			}
		}

		@Override
		public void onAdDismissed(InMobiBanner inMobiBanner) {
			LogUtil.LOGI(logTag, "onAdDismissed");
		}

		@Override
		public void onAdInteraction(InMobiBanner inMobiBanner,
				Map<Object, Object> map) {
			LogUtil.LOGI(logTag, "onAdInteraction");
		}

		@Override
		public void onUserLeftApplication(InMobiBanner inMobiBanner) {
			LogUtil.LOGI(logTag, "onUserLeftApplication");
			if (clickType == 1) {
				if (kankanTask == null) {
					kankanTask = new KankanTask(2);
					kankanTask.execute();
				}
			}
		}

		@Override
		public void onAdRewardActionCompleted(InMobiBanner inMobiBanner,
				Map<Object, Object> map) {
			LogUtil.LOGI(logTag, "onAdRewardActionCompleted");
		}
	}
	
	/**
	 * Listener for ad type 6; only a click with clickType 1 starts a request, and adReceived is
	 * never set.
	 */
	class KankanBannerAdListener implements BannerADListener {
		private final String logTag = LogUtil
				.makeLogTag(KankanBannerAdListener.class);
		private int clickType = 0;

		public KankanBannerAdListener(int clickType) {
			this.clickType = clickType;
		}

		@Override
		public void onNoAD(int errorCode) {
			LogUtil.LOGI(logTag, "onNoAD "+errorCode);
		}

		@Override
		public void onADReceiv() {
			LogUtil.LOGI(logTag, "onADReceiv");
		}

		@Override
		public void onADExposure() {
			LogUtil.LOGI(logTag, "onADExposure");
		}

		@Override
		public void onADClosed() {
			LogUtil.LOGI(logTag, "onADClosed");
		}

		@Override
		public void onADClicked() {
			LogUtil.LOGI(logTag, "onADClicked");
			if (clickType == 1) {
				if (kankanTask == null) {
					kankanTask = new KankanTask(2);
					kankanTask.execute();
				}
			}
		}

		@Override
		public void onADLeftApplication() {
			LogUtil.LOGI(logTag, "onADLeftApplication");
		}

		@Override
		public void onADOpenOverlay() {
			LogUtil.LOGI(logTag, "onADOpenOverlay");
		}

		@Override
		public void onADCloseOverlay() {
			LogUtil.LOGI(logTag, "onADCloseOverlay");
		}
	}

	/**
	 * Background request for this task: type 1 follows a finished countdown and type 2 follows an
	 * ad click. The result is parsed on the main thread and may award points, show a message and
	 * broadcast the updated task.
	 */
	public final class KankanTask extends AsyncTask {
		private int taskType;
		private AlertDialog progressDialog = null;

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			try {
				// A failure creating the dialog is logged and leaves progressDialog null, so the
				// later dismiss calls are skipped.
				progressDialog = AppUtils.dialogProgress(activity);
			} catch (Exception e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}
		}

		@Override
		protected final Object doInBackground(Object[] arg0) {
			// Runs off the main thread; the returned ApiResult reaches onPostExecute as a plain
			// Object.
			return Client.kankan(activity, taskType, task.getId());
		}

		@Override
		protected final void onCancelled() {
			// Clearing the field lets a later countdown end or click start a new request.
			kankanTask = null;
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}
		}

		@Override
		protected final void onPostExecute(Object result) {
			ApiResult apiResult = (ApiResult) result;
			// A null root means the view was destroyed while the request ran, so the method
			// returns before touching any UI.
			View root = KankanFragment.this.getView();
			if (root == null) {
				LogUtil.LOGI(TAG, "root = null onDestroyView");
				return;
			}

			// The data is parsed only when a result exists and handleResult returns true.
			if (apiResult != null
					&& apiResult.handleResult(activity, "kankan", false)) {
				try {
					JSONTokener jsonTokener = new JSONTokener(
							apiResult.getData());
					// If the data is not a JSON object the cast throws, and the outer catch logs
					// it, skipping dialogs, points and the broadcast.
					JSONObject value = (JSONObject) jsonTokener.nextValue();
					String msg = value.optString("msg");
					// dlg 1 shows a dialog with msg, 2 shows a toast, and any other value,
					// including a missing one, shows nothing; a positive mawarded is added through
					// TabFragmentActivity.
					int dlg = value.optInt("dlg");
					int mawarded = value.optInt("mawarded");
					if (dlg == 1) {
						AppUtils.showErrorDlg(activity, "温馨提示", msg, false);
					} else if (dlg == 2) {
						AppUtils.showToast(activity, msg);
					}
					if (mawarded > 0) {
						TabFragmentActivity.addDami(mawarded);
					}

					// The broadcast follows the request that completes the task: with a countdown
					// only type 1 counts, without one only type 2. For example, kankanSec 30 with
					// taskType 2 sends nothing.
					if ((kankanSec != 0 && taskType == 1)
							|| (kankanSec == 0 && taskType == 2)) {
						try {
							// field2 is parsed again rather than reusing the fragment's config;
							// kankan_open_sec takes count_down_time if present or 600, kankan_open
							// is set to 0, and the result is stored back into the task before it
							// is broadcast.
							JSONObject config = (JSONObject) new JSONTokener(
									task.getField2()).nextValue();
							if (config.has("count_down_time")) {
								config.put("kankan_open_sec",
										config.optInt("count_down_time"));
							} else {
								config.put("kankan_open_sec", 600);
							}
							config.put("kankan_open", 0);

							task.setField2(config.toString());

							Intent intent = new Intent();
							intent.setAction("me.ixroza.intent.action.kankancount.down");
							// Setting the package limits delivery to receivers in this app.
							intent.setPackage(activity.getPackageName());
							intent.putExtra("task", task);
							activity.sendBroadcast(intent);

						} catch (JSONException e) {
							LogUtil.LOGE(TAG, e.getMessage(), e);
						}
					}
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
			// Cleared after every completed request, successful or not, so another can start.
			kankanTask = null;
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}
		}

		KankanTask(int taskType) {
			this.taskType = taskType;
		}
	}

	/**
	 * The context captured in onAttach and used by the ad listeners and the request.
	 */
	Activity activity;
	private Task task;
	/**
	 * Parsed from field2 in onActivityCreated, or an empty object if that fails, and read only by
	 * bindContent.
	 */
	private JSONObject config = null;
	private HtmlTextView guideView = null;
	private TextView secView = null;
	private LinearLayout adContainer;

	/**
	 * Shared by the timer, every listener and KankanTask itself; null means no request is pending.
	 */
	private KankanTask kankanTask = null;
	private KankanCountDownTimer countDownTimer;
	/**
	 * Seconds from kankan_sec; 0 means no countdown ran, which changes which request type triggers
	 * the broadcast.
	 */
	private int kankanSec;
	/**
	 * Starts false and is set by the type 1, 2 and 3 listeners; only onFinish reads it.
	 */
	private boolean adReceived;
}
