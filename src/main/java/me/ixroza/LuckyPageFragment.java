/*
 * Shows a lucky-draw page for one package and runs the draw on a LuckyDial. PackageDetailTask
 * loads the package details and its prize items from the server, and the page shows the dial only
 * when exactly twelve items arrive. When the dial asks to start, PackageResultTask requests a draw
 * result, and stop() later turns that result into a dialog. Loading follows visibility: onResume
 * and setUserVisibleHint call onPageSelected, which starts a load only when none is running and
 * data is missing or stale, while hiding or destroying the view cancels a running load. A local
 * broadcast receiver, live between onResume and onPause, refreshes the shown dami count from
 * Prefs.
 */
package me.ixroza;

import static velvilia.plat.lib.LogUtil.LOGE;
import static velvilia.plat.lib.LogUtil.LOGI;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.PackageInfo;
import me.ixroza.util.PrizeItem;
import me.ixroza.util.Prefs;
import me.ixroza.util.UserInfo;

import velvilia.plat.util.PlatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Implements the dial's listener, so the dial calls start() and stop() below.
 */
public class LuckyPageFragment extends Fragment 
implements LuckyDial.LuckyStartListener {
	private final static String TAG = LogUtil.makeLogTag(LuckyPageFragment.class);
	private Activity activity;
	private TextView titleView, damiView, emptyTextView;
	private ImageButton backButton;
	private View bodyView, emptyView;
	private ProgressBar progressBar;
	private LuckyDial luckyDial;
	private TextView messageView;
	private HtmlTextView ruleView;
	/**
	 * Counts as loaded only with exactly 12 entries, as isDataMissing checks; built in
	 * loadPackageDetail in the server's order.
	 */
	private List<PrizeItem> prizeItems; 
	private PackageInfo packageInfo;
	private PackageDetailTask detailTask;
	private PackageResultTask resultTask;
	/**
	 * Last draw response, set in PackageResultTask.onPostExecute and read by stop(); null when the
	 * request was cancelled.
	 */
	private ApiResult packageResult;
	/**
	 * loading keeps a second detail task from starting; it is set before execute and cleared in
	 * onPostExecute or where the task is cancelled. resultLoading is set while a draw request
	 * runs.
	 */
	private boolean loading, resultLoading;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set from the server's "next_refresh" value, -1 until a response carries it; onPageSelected
	 * passes it to PlatUtils.nextRefresh to decide whether cached prizes are dropped.
	 */
	private long nextRefreshTime = -1;
	/**
	 * Static, so it outlives this fragment; stop() stores the message of an "e09" error here as it
	 * opens VerifyDialog.
	 */
	public static String verify_msg;
	
	/**
	 * Only the title and pack_id go into the arguments; the full package data is fetched again by
	 * id in loadPackageDetail.
	 */
	public static Fragment newInstance(PackageInfo p) {
		LOGI(TAG, "newInstance");
		Fragment f = new LuckyPageFragment();
		Bundle args = new Bundle();
		args.putString("title", p.title);
		args.putInt("id", p.pack_id);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LOGI(TAG, "onAttach");
		this.activity = activity;
	}
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		LOGI(TAG, "onCreate");
		// Uses the activity saved in onAttach, which runs before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(activity);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle state) {
		View v = inflater.inflate(R.layout.lucky_page, container, false);
		titleView = (TextView)v.findViewById(R.id.lucky_page_title);
		backButton = (ImageButton)v.findViewById(R.id.lucky_page_back);
		damiView = (TextView)v.findViewById(R.id.lucky_page_dami);
		luckyDial = (LuckyDial)v.findViewById(R.id.lucky_page_dial);
		ruleView = (HtmlTextView)v.findViewById(R.id.lucky_page_rule);
		messageView = (TextView)v.findViewById(R.id.lucky_page_message);
		bodyView = v.findViewById(R.id.lucky_page_body);
		emptyView = v.findViewById(R.id.lucky_page_empty);
		emptyTextView = (TextView)v.findViewById(R.id.lucky_page_emptyText);
		progressBar = (ProgressBar)v.findViewById(R.id.lucky_page_emptyProgress);
		
		String title = getArguments().getString("title");
		titleView.setText(title);
		// Registers this fragment as the dial's listener, which is how start() and stop() get
		// called.
		luckyDial.setLuckyStart(this);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TabFragmentActivity.popBackStack();
			}
		});
		
		return v;
	}
	
	/**
	 * Callers must make sure packageInfo is not null. If the dial rejects the prize list,
	 * prizeItems becomes null, so isDataMissing reports true afterwards and PackageDetailTask
	 * shows the no-data state.
	 */
	public void initView() {		
		long dami = Prefs.getLong(activity, "dami");
		damiView.setText("当前大米数：" + AppUtils.miText2(dami));
		
		try {
			luckyDial.setDate(prizeItems, packageInfo.mcost);
		} catch(Exception e) {
			prizeItems = null;
		}
		ruleView.setHtml(packageInfo.rule, new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(ruleView));
		messageView.setText(Html.fromHtml(packageInfo.msg));
	}
	
	@Override
	public void onViewCreated(View view, Bundle state) {
		super.onViewCreated(view, state);
		LOGI(TAG, "onViewCreated");
		// When the view is rebuilt, the fields may still hold earlier data, and the view is then
		// filled without a reload.
		if (!isDataMissing()) {
			initView();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		LOGI(TAG, "onActivityCreated");
		setHasOptionsMenu(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LOGI(TAG, "onResume");
		// If already visible, loads now; otherwise setting the hint true reaches onPageSelected
		// through the override below, since isResumed is true at this point.
		if (getUserVisibleHint()) {
			onPageSelected();
		} else {
			setUserVisibleHint(true);
		}
		broadcastManager.registerReceiver(resultReceiver, 
				new IntentFilter("me.ixroza.MzReceiver.Success"));
		messageView.requestFocus();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LOGI(TAG, "onPause");
		broadcastManager.unregisterReceiver(resultReceiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LOGI(TAG, "onDestroy");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the loading flag is
		// cleared here or no later load could start.
		if(detailTask != null) {
			if(detailTask.getStatus() != AsyncTask.Status.FINISHED) {
				loading = false;
				LOGI(TAG, "mAsyncTask cancel:" + detailTask.cancel(true));
			} else {
				LOGI(TAG, "AsyncTask.Status.FINISHED");
			}
			// AsyncTask只能执行一次，之后cancel或者执行都不起作用
			loading = false;
			detailTask = null;
		}
		LOGI(TAG, "onDestroyView");
	}
	
	/**
	 * 判断数据是否需要更新
	 */
	private boolean isDataMissing() {
		return prizeItems == null
				|| prizeItems.size() != 12 || packageInfo == null;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LOGI(TAG, "setUserVisibleHint " + isVisibleToUser + " isResumed " + isResumed());
		// Visible and resumed loads the page; becoming hidden cancels a running detail task so it
		// does not fill the views later.
		if (getUserVisibleHint()) {
			if (isResumed()) {
				onPageSelected();
			}
		} else {
			if(detailTask != null) {
				if(detailTask.getStatus() != AsyncTask.Status.FINISHED) {
					loading = false;
					LOGI(TAG, "mAsyncTask cancel:" + detailTask.cancel(true));
				} else {
					LOGI(TAG, "AsyncTask.Status.FINISHED");
				}
				detailTask = null;
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		LOGI(TAG, "onStop");
		// Marks the page hidden, which cancels any running detail task; onResume later marks it
		// visible again.
		setUserVisibleHint(false);
	}
	
	public void onPageSelected() {
		LOGI(TAG, "onPageSelected");
		// When the last saved update is not from today, or the server refresh time is reached, the
		// cached prizes are dropped so that the check below reloads. They are kept while a load
		// runs so that the running task's list is not discarded.
		if(!PlatUtils.areSameDay(activity, LuckyPageFragment.class)
				|| PlatUtils.nextRefresh(nextRefreshTime)) {
			LOGI(TAG, "onPageSelected clear 1");
			if(prizeItems != null && !loading) {
				prizeItems = null;
				LOGI(TAG, "onPageSelected clear 2");
			}
		}
		if(!loading && isDataMissing()) {
			// 注意只有在Data为空的时候才会去取数据
			loading = true;
			// A new task is created for every load, because an AsyncTask can run only once.
			detailTask = new PackageDetailTask();
			detailTask.execute();
		}
	}

	
	/**
	 * 加载礼包详情和奖品列表
	 */
	private final class PackageDetailTask 
	extends AsyncTask<Object, Object, ApiResult> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Shows only the spinner while loading; initState resets the dial.
			bodyView.setVisibility(View.GONE);
			messageView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			emptyTextView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			luckyDial.initState();
		}

		@Override
		protected ApiResult doInBackground(Object... params) {
			return loadPackageDetail();
		}

		@Override
		protected void onPostExecute(ApiResult br) {
			// Null means the task was cancelled in the background; only the loading flag is
			// cleared and the views are left as they are.
			if (br == null) {
				LOGI(TAG, "br is null");
				loading = false;
				return;
			}
			// When handleResult returns false, or the result is not a success, the page shows
			// no_search_results. A success whose prize count is not 12 shows no_data.
			if (br.handleResult(activity, "pack_detail", false)) {
				if (br.isSuccess()) {
					if(prizeItems == null || prizeItems.size() != 12) {
						// 清空之前的数据
						if(prizeItems != null) prizeItems.clear();
						luckyDial.initState();
						bodyView.setVisibility(View.GONE);
						messageView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						emptyTextView.setVisibility(View.VISIBLE);
						emptyTextView.setText(getString(R.string.no_data));
						progressBar.setVisibility(View.GONE);
					} else {
						// initView can set prizeItems to null when the dial rejects the data; the
						// throw then reuses the catch's no-data handling. The update time is saved
						// only on success, and onPageSelected reads it through areSameDay.
						try {
							initView();
							if(isDataMissing()) {
								throw new IllegalStateException("dial rejected prize data");
							}
							bodyView.setVisibility(View.VISIBLE);
							messageView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
							messageView.requestFocus();
							PlatUtils.saveLastUpdateTime(activity, LuckyPageFragment.class);
						} catch(Exception ex) {
							if(prizeItems != null) prizeItems.clear();
							luckyDial.initState();
							bodyView.setVisibility(View.GONE);
							messageView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
							emptyTextView.setVisibility(View.VISIBLE);
							emptyTextView.setText(getString(R.string.no_data));
							progressBar.setVisibility(View.GONE);
							if(ex.getMessage() != null) LOGE(TAG, ex.getMessage());
						}
					}
				} else {
					// 清空之前的数据
					if(prizeItems != null) prizeItems.clear();
					luckyDial.initState();
					bodyView.setVisibility(View.GONE);
					messageView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					emptyTextView.setVisibility(View.VISIBLE);
					emptyTextView.setText(getString(R.string.no_search_results));
					progressBar.setVisibility(View.GONE);
				}
			} else {
				// 清空之前的数据
				if(prizeItems != null) prizeItems.clear();
				luckyDial.initState();
				bodyView.setVisibility(View.GONE);
				messageView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				emptyTextView.setVisibility(View.VISIBLE);
				emptyTextView.setText(getString(R.string.no_search_results));
				progressBar.setVisibility(View.GONE);
			}
			// Cleared on every path that gets a non-null result, so onPageSelected can load again.
			loading = false;
		}

		private ApiResult loadPackageDetail() {
			LOGI(TAG, "doInBackgroud");
			int pack_id = getArguments().getInt("id");
			ApiResult br = Client.getPackageDetail(activity, pack_id);
			// 如果中途切页，AsyncTask还在执行
			if(isCancelled()) {
				LOGI(TAG, "isCancelled");
				br = null;
			} else {
				// Expects a data object holding "pack"."pack" and a "pack_items" array whose
				// elements each wrap a "pack_item". A parse error marks the result unsuccessful,
				// though packageInfo may already have been replaced by then.
				if(br.isIsok()) {
					try {
						JSONTokener dataTokener = new JSONTokener(br.getData());
						JSONObject data = (JSONObject) dataTokener.nextValue();
						JSONArray items = data.getJSONArray("pack_items");
						JSONObject p = data.getJSONObject("pack").getJSONObject("pack");
						packageInfo = new PackageInfo(p);
						
						prizeItems = new ArrayList<PrizeItem>();
						for(int i = 0; i < items.length(); i++) {
							p = items.getJSONObject(i).getJSONObject("pack_item");
							PrizeItem pu = new PrizeItem(p, packageInfo.pack_id);
							prizeItems.add(pu);
						}
						// Kept unchanged when the key is absent.
						if (data.has("next_refresh")) {
							nextRefreshTime = data.optLong("next_refresh");
						}
					} catch (JSONException e) {
						br.setSuccess(false);
					}
				}
			}
			return br;
		}
	}
	
	/**
	 * 开始转动轮盘，未绑定手机号时提示先绑定
	 */
	@Override
	public boolean start() {
		// Without a passing UserInfo check, the method shows the bind-phone dialog, sends no
		// request and returns false. Otherwise it starts the draw request and returns true.
		boolean status;
		if(!UserInfo.getInstance(activity).isPass()) {
			AppUtils.showDialogFragment(MessageDialog.newInstance(null, 
					"请先绑定手机号", "去完善", MessageDialog.ACCOUNT));
			status = false;
		} else {
			resultTask = new PackageResultTask();
			resultTask.execute();
			status = true;
		}
		return status;
	}

	/**
	 * 轮盘停止后根据抽奖结果弹出对应的对话框
	 */
	@Override
	public void stop() {
		// Does nothing if no draw was ever requested. A null packageResult means the request was
		// cancelled and shows a generic error.
		if(resultTask == null) return;
		if(packageResult == null) {
			AppUtils.showDialogFragment(MessageDialog.newInstance(null, 
					"出现异常，请重试", "确定"));
			return;
		}
		if(!packageResult.isIsok()) {
			// The "e09" error opens VerifyDialog with the server message; any other error shows
			// that message in a MessageDialog.
			if("e09".equals(packageResult.getErr())){ 
				AppUtils.showDialogFragment(VerifyDialog.newInstance(verify_msg = packageResult.getMsg()));
			} else {
				AppUtils.showDialogFragment(MessageDialog.newInstance(null, 
						packageResult.getMsg(), "确定"));
			}
		} else {
			try {
				JSONTokener dataTokener = new JSONTokener(packageResult.getData());
				JSONObject data = (JSONObject) dataTokener.nextValue();
				int pack_item_id = data.optInt("pack_item_id");
				int pack_log_id = data.optInt("pack_log_id");
				int awarded = data.optInt("mawarded");
				String text = data.optString("maward_text");
				String account = data.optString("account");
				// For a positive award, the page looks up the prize by pack_item_id to show its
				// icon. If no prize matches, it shows an error and leaves the page. A zero or
				// missing award shows a tip with the DAMI action.
				if(awarded > 0) {
					PrizeItem winItem = null;
					for(int i = 0; i < prizeItems.size(); i++) {
						if(prizeItems.get(i).pack_item_id == pack_item_id) {
							winItem = prizeItems.get(i);
							break;
						}
					}
					if(winItem == null) {
						AppUtils.showDialogFragment(MessageDialog.newInstance(null, 
								"出现异常，请重试", "确定"));
						TabFragmentActivity.popBackStack();
						return;
					}
					AppUtils.showDialogFragment(
							WinDialog.newInstance(winItem.icon, text, pack_log_id, account));
				} else {
					AppUtils.showDialogFragment(MessageDialog.newInstance("友情提示", 
							text, "去赚大米", MessageDialog.DAMI));
				}
			} catch (JSONException e) {
				if(e.getMessage() != null) LOGE(TAG, e.getMessage());
			}
		}
	}
	
	/**
	 * 请求抽奖结果
	 */
	private final class PackageResultTask 
	extends AsyncTask<Object, Object, ApiResult> {
		/**
		 * Parsed on the background thread and read in onPostExecute; the defaults of -1 and 0 mean
		 * no win.
		 */
		private int winningItemId = -1;
		private int awardedAmount = 0;
		
		@Override
		protected void onPreExecute() {
			resultLoading = true;
		}

		@Override
		protected ApiResult doInBackground(Object... params) {
			return loadPackageResult();
		}

		@Override
		protected void onPostExecute(ApiResult br) {
			packageResult = br;
			if (br == null) {
				LOGI(TAG, "br is null");
				luckyDial.stop();
				return;
			} else if(br.isIsok() && awardedAmount > 0) {
				luckyDial.setResult(winningItemId);
				// 通知服务器返回的大米数，更新顶部
				LocalBroadcastManager.getInstance(activity)
					.sendBroadcast(new Intent("me.ixroza.MzReceiver.TotalDami"));
			} else {
				luckyDial.stop();
			}
			resultLoading = false;
		}

		private ApiResult loadPackageResult() {
			LOGI(TAG, "getResult doInBackgroud");
			// Reads packageInfo.pack_id, so a draw needs the details to be loaded first.
			ApiResult br = Client.getPackageResult(activity, 
					packageInfo.pack_id);
			if(isCancelled()) {
				LOGI(TAG, "isCancelled");
				br = null;
			} else {
				if(br.isIsok()) {
					try {
						JSONTokener dataTokener = new JSONTokener(br.getData());
						JSONObject data = (JSONObject) dataTokener.nextValue();
						winningItemId = data.optInt("pack_item_id");
						awardedAmount = data.optInt("mawarded");
					} catch (JSONException e) {
						br.setSuccess(false);
					}
				}
			}
			return br;
		}
	}
	
	/**
	 * 收到成功广播后刷新当前大米数
	 */
	private BroadcastReceiver resultReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context ctx, Intent intent) {
			LOGI(TAG, intent.getAction());
			if (intent.getAction().equals("me.ixroza.MzReceiver.Success")
					&& activity != null) {
				long dami = Prefs.getLong(activity, "dami");
				damiView.setText("当前大米数：" + AppUtils.miText2(dami));
			}
		}
	};
}
