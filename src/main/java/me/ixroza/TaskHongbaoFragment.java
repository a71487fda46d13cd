/*
 * Drives one hongbao task screen: the task arrives as a Parcelable argument, its field2 JSON sets
 * the guide texts, the required count and the ad list, and bindData builds the banners. The state
 * field picks one of three panels: state 1 shows a progress bar that each Iflytek exposure
 * advances, state 2 shows a tappable finish image, and state 3 shows the no-more panel. Tapping
 * the finish image runs HongbaoTask, whose server reply resets state, needCount and clicked and
 * may award Dami. When clicked is 1, ad callbacks start KankanTask, which reports the view and may
 * award Dami. onDestroyView cancels both tasks and releases the ads in adContainer.
 */
package me.ixroza;

import static velvilia.plat.lib.LogUtil.LOGI;
import static velvilia.plat.lib.LogUtil.makeLogTag;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ClipDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class TaskHongbaoFragment extends Fragment {
	private static final String TAG = LogUtil.makeLogTag(TaskHongbaoFragment.class);
	private Task task;
	private JSONObject taskData;
	/**
	 * Server flag: 1 makes guideText visible and lets the ad callbacks start KankanTask; any other
	 * value hides the guide and blocks KankanTask.
	 */
	private int clicked = 0;
	private Activity activity;
	private LinearLayout bannerLayout;
	private LinearLayout prepareLayout;
	private LinearLayout noMoreLayout;
	private LinearLayout adContainer;
	private HtmlTextView guideText;	
	private TextView prepareText;
	private TextView noMoreText;
	
	/**
	 * 1 means collecting with the progress bar, 2 means the finish image is shown, and 3 means
	 * nothing left to collect; only bindData and HongbaoTask.onPostExecute set 1 or 3, and only
	 * updateProgress moves 1 to 2.
	 */
	private int state;
	/**
	 * Number of Iflytek exposures needed to fill the bar, read from hongbao_need_count; a value of
	 * 0 or less selects state 3.
	 */
	private int needCount;
	/**
	 * Exposures counted so far; it grows only in state 1 and returns to 0 when the bar fills.
	 */
	private int progress;
	private ImageView finishImage;
	private ImageView progressBar;
	private ClipDrawable progressDrawable;

	/**
	 * The Task travels in the arguments Bundle under "task", so it is restored with the fragment;
	 * onActivityCreated reads it back from the same key.
	 */
	public static TaskHongbaoFragment newInstance(Task task) {
		TaskHongbaoFragment taskFragment = new TaskHongbaoFragment();
        final Bundle args = new Bundle();
        args.putParcelable("task", task);
        taskFragment.setArguments(args);
        return taskFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		LogUtil.LOGI(TAG, "onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.LOGI(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The progress image must hold a ClipDrawable, because its level, from 0 to 10000, sets
        // how much of the bar is drawn.
        final View root = inflater.inflate(R.layout.task_pick_hongbao, container, false);
        progressBar=(ImageView) root. findViewById(R.id.image_progressbar);
		progressDrawable = (ClipDrawable) progressBar.getDrawable();
		progressDrawable.setLevel(0);

        guideText = (HtmlTextView) root.findViewById(R.id.hongbao_guide);
        prepareText = (TextView) root.findViewById(R.id.hongbao_prepare_text);
        adContainer = (LinearLayout) root.findViewById(R.id.hongbao_adcontainer);
        bannerLayout = (LinearLayout) root.findViewById(R.id.banner_layout);		
        finishImage =(ImageView)root.findViewById(R.id.hongbao_finish);

        prepareLayout =(LinearLayout)root.findViewById(R.id.hongbao_prepare);
        noMoreLayout =(LinearLayout)root.findViewById(R.id.hongbao_nomore);
        noMoreText =(TextView)root.findViewById(R.id.hongbao_nomore_guide);
        
        finishImage.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
                // A task already in flight keeps this field non-null until onPostExecute or
                // onCancelled clears it, so repeated taps send only one request.
                if(hongbaoTask==null)
                {
    				// The count is copied at tap time, so the request carries the needCount the
    				// screen was showing, even if it changes later.
    				hongbaoTask = new HongbaoTask(needCount); 
                    hongbaoTask.execute();
                }
			}
		});
                
        return root;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Bundle args = getArguments();
		task = args.getParcelable("task");
		try {
			// field2 holds the task's JSON settings; if parsing fails, the error is only logged
			// and bindData still runs.
			taskData = new JSONObject(task.getField2());
		} catch (JSONException e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
		bindData();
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
	
	private void bindData()
	{
		TabFragmentActivity.setNick(R.drawable.ic_ab_back_holo_dark, null, TabFragmentActivity.popBack, task.getName(), 
				true);
		
		// HtmlHttpImageGetter lets the HTML description load images from URLs into guideText.
		guideText.setHtml(taskData.optString("hongbao_desc"), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(guideText));
		
		needCount = taskData.optInt("hongbao_need_count");
		// need count <= 0: nothing left to collect
		if(needCount<=0)
		{			
			state=3;
			noMoreText.setText(taskData.optString("hongbao_guide"));
		}
		else
		{
			// needCount is at least 1 here, so the division in updateProgress cannot divide by
			// zero.
			state=1;
			prepareText.setText(taskData.optString("hongbao_guide"));
		}
		// Shows the panel that matches the new state; in state 1 with progress 0 it shows the
		// prepare panel with an empty bar.
		updateProgress(0);
		
		clicked = taskData.optInt("hongbao_clicked");
		LogUtil.LOGI(TAG, "init " + clicked);
		if (clicked == 1) {
			guideText.setVisibility(View.VISIBLE);
		} else {
			guideText.setVisibility(View.GONE);
		}

		if(taskData.has("hongbao_adarray"))
		{
			try {
				// add contained ads
				final JSONArray adsJson = taskData.optJSONArray("hongbao_adarray");
				// the first is joint ad;others are contained ads
				final JSONObject adJson = adsJson.optJSONObject(0);
				// initialize and add the joint ad into bannerLayout
				AppUtils.initBanner(activity, adJson, bannerLayout, null);

				// Created on the first contained ad and then shared by all of them, so every
				// contained ad ends up in one bordered box; with only the joint ad in the array,
				// nothing is added to adContainer.
				LinearLayout containedAdLayout = null;
				for (int i = 1; i < adsJson.length(); i++) {
					final JSONObject containedAdJson = adsJson.getJSONObject(i);
					// getInt throws when kankan_adtype is missing; the catch below then skips the
					// rest of the loop and the addView, so none of the contained ads are shown.
					final int adType = containedAdJson.getInt("kankan_adtype");

					if (containedAdLayout == null) {
						// Initialize contained ad's layout
						final LinearLayout.LayoutParams containedAdLayoutParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						
						// Margins of 13 dp and padding of 10 dp, converted to pixels for this
						// screen's density.
						final int half = AppUtils.dipToPixels(activity, 13);
						final int paddingDp = AppUtils.dipToPixels(activity, 10);
						containedAdLayoutParams.setMargins(half, half, half, half);
						containedAdLayout = new LinearLayout(activity);
						containedAdLayout.setGravity(Gravity.CENTER_HORIZONTAL);
						containedAdLayout.setOrientation(LinearLayout.VERTICAL);
						containedAdLayout.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
						containedAdLayout.setBackgroundResource(R.drawable.kankan_banner_stroke_gray);
						containedAdLayout.setLayoutParams(containedAdLayoutParams);
					}

					// Types 1 to 6 each map to one SDK listener; any other type gets a null
					// callback, so that ad reports no clicks or exposures here.
					Object adCallback = null;
					if (adType == 1) {
						adCallback = new JalnotraAdCallback();
					} else if (adType == 2) {
						adCallback = new IflytekAdCallback();
					} else if (adType == 3) {
						adCallback = new AdViewBannerCallback();
					} else if (adType == 4) {
						adCallback = new YumiBannerCallback();
					} else if (adType == 5) {
						adCallback = new InMobiAdCallback();
					} else if (adType == 6) {
						adCallback = new BannerAdCallback();
					}
					// Initialize contained ads respectively
					AppUtils.initBanner(activity, containedAdJson,
							containedAdLayout, adCallback);
				}
				if (containedAdLayout != null) {
					// Add contained ads into adContainer
					adContainer.addView(containedAdLayout);
				}
			} catch (JSONException e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	public void onDestroyView() {
		LogUtil.LOGI(TAG, "onDestroyView");
		// Cancelling with interruption and clearing the field stops a pending reply from using
		// views that are about to go away.
		if (kankanTask != null) {
			if (kankanTask.getStatus() != AsyncTask.Status.FINISHED) {
				boolean ret = kankanTask.cancel(true);
				LogUtil.LOGI(TAG, "mKankanTask cancel:" + ret);
			} else {
				LogUtil.LOGI(TAG, "AsyncTask.Status.FINISHED");
			}
			kankanTask = null;
		}
		if (hongbaoTask != null) {
			if (hongbaoTask.getStatus() != AsyncTask.Status.FINISHED) {
				boolean ret = hongbaoTask.cancel(true);
				LogUtil.LOGI(TAG, "mKankanTask cancel:" + ret);
			} else {
				LogUtil.LOGI(TAG, "AsyncTask.Status.FINISHED");
			}
			hongbaoTask = null;
		}
		// Only the children of adContainer, which means the contained-ad box, are passed to
		// unInitBanner; the joint ad in bannerLayout is not touched here.
		final int count = adContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			final View v = adContainer.getChildAt(i);
			if (v != null && v instanceof ViewGroup) {
				AppUtils.unInitBanner((ViewGroup) v);
			}
		}
		super.onDestroyView();
	}

	
	/**
	 * Applies add only in state 1, then shows the one panel that matches the state. In states 2
	 * and 3 the add is ignored, so extra exposures after the bar fills are not counted.
	 */
	private synchronized void updateProgress(int add)
	{
		if(state==1)
		{
		   progress+=add;
		   if(progress<needCount)
		   {
			   prepareLayout.setVisibility(View.VISIBLE);
			   finishImage.setVisibility(View.GONE);
			   noMoreLayout.setVisibility(View.GONE);
			   if(progressDrawable == null)
			   {
				   progressDrawable = (ClipDrawable) progressBar.getDrawable();
			   }
			   	// Scales progress to the ClipDrawable range of 0 to 10000: with progress 3 and
			   	// needCount 5 the level is 3*10000/5 = 6000, so 60% of the bar is drawn.
			   	int level = progress*10000/needCount;					
				progressDrawable.setLevel(level);
		   }
		   else if(progress>=needCount)
		   {
			   // The finish image must sit in a RelativeLayout, because its margins are cast to
			   // RelativeLayout params.
			   RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                       finishImage.getLayoutParams();
			   RelativeLayout parent = (RelativeLayout) finishImage.getParent();
			   // A random offset within the left two thirds of the parent's width and the top half
			   // of its height: for a parent 900 by 1200 px, leftMargin falls in 0 to 599 and
			   // topMargin in 0 to 599. If the parent has not been laid out yet, both margins are
			   // 0.
			   layoutParams.leftMargin = (int) (Math.random() * (parent.getWidth()*2/3 ));
			   layoutParams.topMargin = (int) (Math.random() * (parent.getHeight()/2 ));

               LogUtil.LOGI(TAG, parent.getWidth() + " " + parent.getHeight()
                       + " " + finishImage.getWidth() + " " + finishImage.getHeight());
               LogUtil.LOGI(TAG, layoutParams.leftMargin + " " + layoutParams.topMargin);
			   finishImage.setLayoutParams(layoutParams);
			   finishImage.setVisibility(View.VISIBLE);
			   noMoreLayout.setVisibility(View.GONE);
			   prepareLayout.setVisibility(View.GONE);
			   progress=0;//避免下一个advance
			   state=2;
		   }
		}
		else if(state==2)
		{
			finishImage.setVisibility(View.VISIBLE);
			prepareLayout.setVisibility(View.GONE);
			noMoreLayout.setVisibility(View.GONE);
		}
		else if(state==3)
		{
			noMoreLayout.setVisibility(View.VISIBLE);
			prepareLayout.setVisibility(View.GONE);
			finishImage.setVisibility(View.GONE);
		}		
	}

	/**
	 * Claims the hongbao for this task on a background thread and applies the reply on the UI
	 * thread, using the same JSON keys as bindData.
	 */
	public final class HongbaoTask extends AsyncTask<Void, Integer, Object> {
		private AlertDialog progressDialog = null;
		/**
		 * Shadows the fragment's needCount; the fragment's own field is reached through
		 * TaskHongbaoFragment.this.
		 */
		private int needCount;

		HongbaoTask(int needCount)
		{
            this.needCount = needCount;
		}
		
		@Override
		protected final Object doInBackground(Void... ps) {
			return Client.getHongbao(
					String.valueOf(task.getId()),
                    needCount,
					activity);
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			try {
				// The progress dialog is optional: if it cannot be created, the request still runs
				// and the later dismiss is skipped.
				progressDialog = AppUtils.dialogProgress(activity);
			} catch (Exception e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}
		}

		@Override
		protected final void onPostExecute(Object result) {
			ApiResult ret = (ApiResult) result;
			// Once the view has been destroyed, the reply is dropped so that no views are touched.
			if(TaskHongbaoFragment.this.getView() == null) {
				LogUtil.LOGI(TAG, "root = null onDestroyView");
			} else {

				// handleResult decides whether the reply is a success; only then is its data
				// parsed as a JSON object.
				if (ret != null && ret.handleResult(activity, "GetHongbao", false)) {
					try {
						final JSONObject resultObj = (JSONObject) (new JSONTokener(
								ret.getData()).nextValue());
						final String msg = resultObj.optString("msg");
						final int showDlg = resultObj.optInt("dlg");
                        final int awarded = resultObj.optInt("mawarded");

						// The server's new count replaces the old one, so the next round may need
						// a different number of exposures, or none, which shows state 3.
						TaskHongbaoFragment.this.needCount = resultObj.optInt("hongbao_need_count");
						clicked = resultObj.optInt("hongbao_clicked");


						LogUtil.LOGI(TAG, "onPostExecute " + clicked);
						if (clicked == 1) {
							guideText.setVisibility(View.VISIBLE);
						} else {
							guideText.setVisibility(View.GONE);
						}

						if(TaskHongbaoFragment.this.needCount<=0)
						{							
							noMoreText.setText(resultObj.optString("hongbao_guide"));
							state=3;
						}
						else
						{
							prepareText.setText(resultObj.optString("hongbao_guide"));
							state=1;
						}
						// Any previous round reset progress to 0 when it reached state 2, so a new
						// state 1 round starts with an empty bar.
						updateProgress(0);

						// dlg 1 shows msg in a dialog with a fixed title, dlg 2 shows it as a
						// toast, and any other value shows nothing.
						if (showDlg == 1) {
							AppUtils.showErrorDlg(activity, "温馨提示", msg, false);
						} else if (showDlg == 2) {
							AppUtils.showToast(activity, msg);
						}

						if (awarded > 0) {
							TabFragmentActivity.addDami(awarded);
						}

					} catch (Exception e) {
						LogUtil.LOGE(TAG, e.getMessage(), e);
					}
				}
				// Cleared only after a reply while the view exists, which lets the finish image
				// start a new request.
				hongbaoTask = null;

				try {
					if (progressDialog != null)
						progressDialog.dismiss();
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
		}

		@Override
		protected final void onCancelled() {
			hongbaoTask = null;

			try {
				if (progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}
		}
	}

	private HongbaoTask hongbaoTask;
	/**
	 * Reports an ad view for this task, always with adType 2, and shows any message and award the
	 * server sends back; the fields it updates on screen are guideText and the Dami total.
	 */
	public final class KankanTask extends
			AsyncTask<Void, Integer, Object> {
		private AlertDialog progressDialog = null;
        private int adType = 2;

		@Override
		protected final Object doInBackground(Void... ps) {
			return Client.kankan(activity, adType, task.getId());
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			try {
				progressDialog = AppUtils.dialogProgress(activity);
			} catch (Exception e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}
		}

		@Override
		protected final void onPostExecute(Object result) {
			ApiResult ret = (ApiResult) result;
			if(TaskHongbaoFragment.this.getView() == null) {
				LogUtil.LOGI(TAG, "root = null onDestroyView");
			} else {

				if (ret != null && ret.handleResult(activity, "kankan", false)) {
					try {
                        // A successful report hides the guide even before the reply is parsed.
                        guideText.setVisibility(View.GONE);
                        final JSONObject resultObj = (JSONObject) (new JSONTokener(
								ret.getData()).nextValue());
						final String msg = resultObj.optString("msg");
						final int showDlg = resultObj.optInt("dlg");
                        final int awarded = resultObj.optInt("mawarded");

                        if (showDlg == 1) {
							AppUtils.showErrorDlg(activity, "温馨提示", msg, false);
						} else if (showDlg == 2) {
							AppUtils.showToast(activity, msg);
						}

						if (awarded > 0) {
                            TabFragmentActivity.addDami(awarded);
						}

					} catch (Exception e) {
						LogUtil.LOGE(TAG, e.getMessage(), e);
					}
				}
				// Clearing the field lets the next qualifying ad callback start a new report.
				kankanTask = null;

				try {
					if (progressDialog != null)
						progressDialog.dismiss();
				} catch (Exception e) {
					LogUtil.LOGE(TAG, e.getMessage(), e);
				}
			}
		}

		@Override
		protected final void onCancelled() {
			kankanTask = null;

			try {
				if (progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception e) {
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}
		}
	}

	private KankanTask kankanTask;

	/**
	 * Forwards each ad event to Umeng analytics; a click starts KankanTask when clicked is 1 and
	 * none is running.
	 */
	class JalnotraAdCallback implements OnAdViewListener {
		private final String tag = makeLogTag(JalnotraAdCallback.class);

		@Override
		public void onAdClicked(View view) {
			LOGI(tag, "onAdClicked");
			MobclickAgent.onEvent(activity, "adview_banner_onAdClicked");
			if (clicked == 1) {
				if (kankanTask == null) {
					kankanTask = new KankanTask();
					kankanTask.execute();
				}
			}
		}

		@Override
		public void onAdDisplayed(View view) {
			LOGI(tag, "onAdDisplayed");
			MobclickAgent.onEvent(activity, "adview_banner_onAdDisplayed");
		}

		@Override
		public void onAdRecieved(View view) {
			LOGI(tag, "onAdRecieved");
			MobclickAgent.onEvent(activity, "adview_banner_onAdRecieved");
		}

		@Override
		public void onAdRecieveFailed(View view, String errorMsg) {
			LOGI(tag, "onAdRecieveFailed:" + errorMsg);
			final HashMap<String, String> map = new HashMap<String, String>();
			map.put("errorCode", errorMsg);
			// Failures are sent as an event whose "errorCode" parameter holds the SDK's error
			// message.
			MobclickAgent.onEvent(activity,
					"adview_banner_onAdRecieveFailed", map);

		}

		@Override
		public void onAdClosedAd(View view) {
			LOGI(tag, "onAdClosedAd");
			MobclickAgent.onEvent(activity, "adview_banner_onAdClosedAd");
		}

		@Override
		public void onAdSpreadPrepareClosed() {
			LOGI(tag, "onAdSpreadPrepareClosed");
			MobclickAgent.onEvent(activity,
					"adview_banner_onAdSpreadPrepareClosed");
		}

		@Override
		public void onAdClosedByUser() {
			LOGI(tag, "onAdClosedByUser");
		}

		@Override
		public void onAdNotifyCustomCallback(ViewGroup arg0, int arg1,
                                             int arg2) {
			LOGI(tag, "onAdNotifyCustomCallback");
		}

	}

	/**
	 * The only listener that moves the progress bar: each exposure adds 1 through updateProgress.
	 */
	class IflytekAdCallback implements IFLYAdListener {
		private final String tag = makeLogTag(IflytekAdCallback.class);

		@Override
		public void onAdClick() {
			LOGI(tag, "onAdClick");
			if (clicked == 1) {
				if (kankanTask == null) {
					kankanTask = new KankanTask();
					kankanTask.execute();
				}
			}
		}

		@Override
		public void onAdClose() {
			LOGI(tag, "onAdClose");
		}

		@Override
		public void onAdExposure() {
			LOGI(tag, "onAdExposure");
			// In state 1 this may fill the bar and show the finish image; in states 2 and 3 it
			// changes nothing.
			updateProgress(1);
		}

		@Override
		public void onAdFailed(AdError error) {
			LOGI(tag, "onAdFailed:" + error.getErrorCode() + "," + error.getErrorDescription());
		}

		@Override
		public void onAdReceive() {
			LOGI(tag, "onAdReceive");
		}

		@Override
		public void onCancel() {
			LOGI(tag, "onCancel");
		}

		@Override
		public void onConfirm() {
			LOGI(tag, "onConfirm");
		}
	}

	/**
	 * Only a click has an effect here, starting KankanTask under the same clicked and null-task
	 * checks as the other listeners; the other events are just logged.
	 */
	class AdViewBannerCallback implements AdViewBannerListener {
		private final String tag = makeLogTag(AdViewBannerCallback.class);

		@Override
		public void onAdClose(String arg0) {
			LOGI(tag, "onAdClose");
		}

		@Override
		public void onAdClick(String arg0) {
			LOGI(tag, "onAdClick");
			if (clicked == 1) {
				if (kankanTask == null) {
					kankanTask = new KankanTask();
					kankanTask.execute();
				}
			}
		}

		@Override
		public void onAdDisplay(String arg0) {
			LOGI(tag, "onAdDisplay");
		}

		@Override
		public void onAdFailed(String reason) {
			LOGI(tag, "onAdFailed:" + reason);
		}

		@Override
		public void onAdReady(String arg0) {
			LOGI(tag, "onAdClose");
		}

	}

	/**
	 * Only a click starts KankanTask; exposure does not move the progress bar for this SDK.
	 */
	class YumiBannerCallback implements IYumiBannerListener {
		private final String tag = makeLogTag(YumiBannerCallback.class);

		@Override
		public void onBannerClicked() {
			LOGI(tag, "onBannerClicked");
			if (clicked == 1) {
				if (kankanTask == null) {
					kankanTask = new KankanTask();
					kankanTask.execute();
				}
			}
		}

		@Override
		public void onBannerClosed() {
			LOGI(tag, "onBannerClosed");
		}

		@Override
		public void onBannerExposure() {
			LOGI(tag, "onBannerExposure");
		}

		@Override
		public void onBannerPrepared() {
			LOGI(tag, "onBannerPrepared");
		}

		@Override
		public void onBannerPreparedFailed(LayerErrorCode arg0) {
			LOGI(tag, "onBannerPreparedFailed");
		}

	}

	/**
	 * KankanTask starts on display and on leaving the app, not on a click, under the usual clicked
	 * and null-task checks.
	 */
	class InMobiAdCallback implements InMobiBanner.BannerAdListener {
		private final String tag = makeLogTag(InMobiAdCallback.class);

		@Override
		public void onAdDismissed(InMobiBanner banner) {
			LOGI(tag, "onAdDismissed");
		}

		@Override
		public void onAdDisplayed(InMobiBanner banner) {
			LOGI(tag, "onAdDisplayed");
			if (clicked == 1) {
				if (kankanTask == null) {
					kankanTask = new KankanTask();
					kankanTask.execute();
				}
			}
		}

		@Override
		public void onAdInteraction(InMobiBanner banner,
                                    Map<Object, Object> eventMap) {
			LOGI(tag, "onAdInteraction");
		}

		@Override
		public void onAdLoadFailed(InMobiBanner banner,
                                   InMobiAdRequestStatus status) {
			LOGI(tag, "onAdLoadFailed: " + status.getMessage() + "  " + status.getStatusCode());
		}

		@Override
		public void onAdLoadSucceeded(InMobiBanner banner) {
			LOGI(tag, "onAdLoadSucceeded");
		}

		@Override
		public void onAdRewardActionCompleted(InMobiBanner banner,
                                              Map<Object, Object> rewards) {
			LOGI(tag, "onAdRewardActionCompleted");
		}

		@Override
		public void onUserLeftApplication(InMobiBanner banner) {
			LOGI(tag, "onUserLeftApplication");
			if (clicked == 1) {
				if (kankanTask == null) {
					kankanTask = new KankanTask();
					kankanTask.execute();
				}
			}
		}

	}

	/**
	 * Only a click starts KankanTask; exposure, overlay and failure events are just logged.
	 */
	class BannerAdCallback implements BannerADListener {
		private final String tag = makeLogTag(BannerAdCallback.class);

		@Override
		public void onADClicked() {
			LOGI(tag, "onADClicked");
			if (clicked == 1) {
				if (kankanTask == null) {
					kankanTask = new KankanTask();
					kankanTask.execute();
				}
			}
		}

		@Override
		public void onADClosed() {
			LOGI(tag, "onADClosed");
		}

		@Override
		public void onADCloseOverlay() {
			LOGI(tag, "onADCloseOverlay");
		}

		@Override
		public void onADExposure() {
			LOGI(tag, "onADExposure");
		}

		@Override
		public void onADLeftApplication() {
			LOGI(tag, "onADLeftApplication");
		}

		@Override
		public void onADOpenOverlay() {
			LOGI(tag, "onADOpenOverlay");
		}

		@Override
		public void onADReceiv() {
			LOGI(tag, "onADReceiv");
		}

		@Override
		public void onNoAD(int errorCode) {
			LOGI(tag, "onNoAD " + errorCode);
		}

	}
}
