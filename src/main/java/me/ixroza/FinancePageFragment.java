/*
 * Shows one list page of Dps items fetched from a remote call, parsed from JSON and sorted by a
 * comparator chosen from the page index. LoadDataTask does the fetch off the main thread and then
 * updates the views. A load is started either by loadIfNeeded, once the page is both resumed and
 * visible to the user, or by a pull-to-refresh gesture. The shared flags loading, refreshing and
 * forceReload coordinate these paths, so a new load starts only while no load is marked in
 * progress. A broadcast receiver either updates one item in place or marks the page for a full
 * reload the next time it is shown.
 */
package me.ixroza;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import velvilia.plat.lib.LogUtil;

import velvilia.plat.Dps;
import velvilia.plat.FinanceLdComparator;
import velvilia.plat.FinanceSyComparator;
import velvilia.plat.FinanceZhComparator;
import velvilia.plat.util.PlatUtils;
import velvilia.plat.lib.RefreshHeaderView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FinancePageFragment extends Fragment {
	private static String logTag = LogUtil.makeLogTag(FinancePageFragment.class);
	private Activity activity;
	private ListView listView;
	private TextView emptyText;
	private ProgressBar progressBar;
	
	private PtrFrameLayout refreshLayout;
	private RefreshHeaderView headerView;
	/**
	 * Stays -1 until a response carries next_refresh, and is passed to PlatUtils.nextRefresh to
	 * decide whether cached rows are stale.
	 */
	private long nextRefreshTime = -1;
	private FinanceAdapter adapter;
	
	private LoadDataTask loadTask;
	private DataUpdateReceiver receiver;
	
	/**
	 * True from the start of a load until its task finishes or is cancelled; refreshing is true
	 * only for loads started by pulling; forceReload is set by upload broadcasts.
	 */
	private boolean loading;
	private boolean refreshing;
	private boolean forceReload;
	
	private Comparator<Dps> comparator;
	private int position;
	private View headerSpacer;
	private View footerView;

	/**
	 * The index is kept in the arguments bundle, so it is still there when the framework recreates
	 * the fragment.
	 */
	public static FinancePageFragment instance(int position) {
		FinancePageFragment f = new FinancePageFragment();
		Bundle args = new Bundle();
		args.putInt("position", position);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtil.LOGI(logTag, "onCreate");
		super.onCreate(savedInstanceState);
		position = getArguments().getInt("position");
		// An index outside 0 to 2 leaves comparator null.
		switch (position) {
		case 0:
			comparator = new FinanceZhComparator();
			break;
		case 1:
			comparator = new FinanceSyComparator();
			break;
		case 2:
			comparator = new FinanceLdComparator();
			break;
		default:
			break;
		}

		// The receiver is registered here and unregistered in onDestroy, so it outlives any single
		// view of this fragment.
		receiver = new DataUpdateReceiver();
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("velvilia.plat.intent.action.DPS.UPLOAD.DONE");
		iFilter.addAction("velvilia.plat.intent.action.ADS.UPLOAD.DONE");
		iFilter.addAction("velvilia.plat.intent.action.DPS.LOAD.DONE");
		PlatUtils.registerAppReceiver(activity, receiver, iFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.LOGI(logTag, "onCreateView");
		final View v = inflater.inflate(R.layout.finance_page, container, false);
		emptyText = (TextView) v.findViewById(R.id.empty_text);
		progressBar = (ProgressBar) v.findViewById(R.id.pb);
		listView = (ListView) v.findViewById(R.id.list);
		listView.setDividerHeight(0);
		refreshLayout = (PtrFrameLayout) v.findViewById(R.id.refresh);
		headerView = new RefreshHeaderView(activity, 10, 5);
		refreshLayout.setHeaderView(headerView);
		refreshLayout.addPtrUIHandler(headerView);
		refreshLayout.setPtrHandler(new PullRefreshHandler());
		
		// A zero-sized view used as the list header.
		headerSpacer = new View(activity);
		AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(0, 0);
		headerSpacer.setLayoutParams(headerParams);
		// The progress bar is the first state shown, until onViewCreated reuses kept data or a
		// load finishes.
		showPb();
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		LogUtil.LOGI(logTag, "onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		// When the view is recreated, kept rows are reattached unless a reload is pending; if one
		// is pending, the rows are cleared so that loadIfNeeded sees an empty adapter and fetches
		// again.
		if (adapter != null && adapter.getCount() > 0 && !forceReload) {
			setListAdapter();
			showContent();
		}else if(forceReload && adapter != null){
			adapter.clearList();
		}
	}

	/**
	 * Existing header, adapter and footer are removed first, so repeated calls do not stack them.
	 * The header is added before setAdapter because older ListView versions reject headers added
	 * after an adapter is set.
	 */
	public void setListAdapter() {
		LogUtil.LOGD(logTag, "setListAdapter");
		removeListAdapter();
		footerView = LayoutInflater.from(activity).inflate(R.layout.finance_foot, listView, false);
		listView.addHeaderView(headerSpacer);
		listView.setAdapter(adapter);
		listView.addFooterView(footerView);
	}

	public void removeListAdapter() {
		listView.removeFooterView(footerView);
		listView.removeHeaderView(headerSpacer);
		listView.setAdapter(null);
		footerView = null;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		LogUtil.LOGI(logTag, "setUesrVisibleHint " + position + " " + isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
		
		// The hint can arrive before the fragment is resumed; in that case onResume performs the
		// load. When the page is hidden, its running task is cancelled, any pull animation is
		// closed and the flags are reset, so the next showing can load again.
		if (isVisibleToUser) {
			if(this.isResumed()){
				loadIfNeeded();
			}
		} else {
			if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
				loadTask.cancel(true);
			if(refreshing)
				refreshLayout.refreshComplete();
			loading = false;
			refreshing = false;
		}
	}

	private void loadIfNeeded(){
		LogUtil.LOGI(logTag,"onPageSelected" + position);
		// Example: same day, refresh not yet due, 5 rows, forceReload false, giving no load. With
		// forceReload true, or with 0 rows, a load starts. A new day or a due refresh reloads a
		// filled list only while no load runs.
		boolean clear = false;
		if(PlatUtils.areSameDay(activity,FinancePageFragment.class) && !PlatUtils.nextRefresh(nextRefreshTime)){
			
		}else{
			
			LogUtil.LOGI(logTag,"onPageSelected clear 1");
			clear = (adapter != null && adapter.getCount() != 0 && !loading);
			if(clear)
				LogUtil.LOGI(logTag,"onPageSelected clear 2");
		}
		if(!loading && (adapter == null || adapter.getCount() == 0 || forceReload)){
			clear = true;
		}
		if(clear){
			loading = true;
			forceReload = false;
			// A new task is needed each time, because an AsyncTask can execute only once.
			loadTask = new LoadDataTask();
			loadTask.execute();
		}
	}

	@Override
	public void onResume() {
		LogUtil.LOGI(logTag,"onResume " + position);
		super.onResume();
		if(getUserVisibleHint()){
			loadIfNeeded();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.LOGI(logTag,"onDestroy");
		activity.unregisterReceiver(receiver);
	}

	@Override
	public void onDestroyView() {
		// With loadTask cleared, the cancelled task's onCancelled still resets the flags, because
		// it returns early only when a different task has replaced it.
		if(loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
			loadTask.cancel(true);
		loading = false;
		loadTask = null;
		refreshing = false;
		super.onDestroyView();
		LogUtil.LOGI(logTag, "onDestroyView");
	}

	/**
	 * Both the empty and progress states hide refreshLayout, so pulling to refresh is possible
	 * only while content is shown.
	 */
	public void showEmpty(CharSequence text) {
		emptyText.setText(text);
		emptyText.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.GONE);
	}

	public void showPb() {
		emptyText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.GONE);
	}

	public void showContent() {
		emptyText.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		refreshLayout.setVisibility(View.VISIBLE);
	}

	private final class LoadDataTask extends AsyncTask {
		/**
		 * Filled in the background by loadData and read in onPostExecute. busyState holds the
		 * response's busy flag.
		 */
		ArrayList<Dps> dpsList = new ArrayList<Dps>();
		private int busyState;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A pull refresh shows its own header animation, so the progress bar is shown only for
			// other loads.
			if(!refreshing)
				showPb();
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			return loadData();
		}
		
		@Override protected void onCancelled(Object result) {
			// A task that has been replaced by a newer one must not reset the newer task's flags.
			if (loadTask != null && loadTask != this) {
				return;
			}
			loading = false;
			if(refreshing){
				refreshLayout.refreshComplete();
				LogUtil.LOGI(logTag,"complete refresh1");
				refreshing = false;
			}
		};

		@Override
		protected void onPostExecute(Object o) {
			final ApiResult br = (ApiResult) o;
			// A busy response reaches here as a null result with busyState 1. During a pull, only
			// the animation is closed and the current list is kept. Otherwise it falls to the null
			// branch below.
			if(refreshing && busyState == 1){
				loading = false;
				refreshLayout.refreshComplete();
				LogUtil.LOGI(logTag,"complete refresh2");
				refreshing = false;
			}else if (br == null) {
				LogUtil.LOGI(logTag, "br is null");
				loading = false;
				if(refreshing){
					refreshLayout.refreshComplete();
					LogUtil.LOGI(logTag,"complete refresh2");
					refreshing = false;
				}else if (listView.getAdapter() != null && adapter != null && adapter.getCount() > 0) {
					showContent();
				}else{
					showEmpty(getString(R.string.no_data));
				}
			} else {
				if (br.handleResult(activity,"licai",false)) {
					
					if (dpsList.size() > 0) {
						// The adapter is reused when it is attached, and otherwise created and
						// attached.
						if (listView.getAdapter() != null && adapter != null) {
							adapter.setList(dpsList);
						} else {
							adapter = new FinanceAdapter(activity);
							adapter.setList(dpsList);
							setListAdapter();
						}
						// Stored under this class, the same key loadIfNeeded passes to areSameDay.
						PlatUtils.saveLastUpdateTime(activity,FinancePageFragment.class);
						showContent();
					} else {
						if (listView.getAdapter() != null && adapter != null) {
							adapter.clearList();
						}
						removeListAdapter();
						showEmpty(getString(R.string.no_data));
					}
				} else {
					if (listView.getAdapter() != null && adapter != null) {
						adapter.clearList();
					}
					removeListAdapter();
					// If PlatUtils is initialised and its check is 0, its HTML message is shown;
					// every other case shows the no-results text.
					if (PlatUtils.isInit()) {
						if (PlatUtils.getCheck() == 0)
							showEmpty(Html.fromHtml(PlatUtils.getCheckMsg()));
						else
							showEmpty(getString(R.string.no_search_results));
					} else {
						showEmpty(getString(R.string.no_search_results));
					}
				}
				// Every non-null result ends here, so the pull animation is closed even when this
				// load did not start from a pull.
				loading = false;
				refreshLayout.refreshComplete();
				LogUtil.LOGI(logTag,"complete refresh3");
				refreshing = false;
			}
		}

		private ApiResult loadData() {
			LogUtil.LOGI(logTag, "doInBackground " + position);
			// A null check result means the fetch may go ahead; a non-null result is returned
			// unchanged, without a fetch.
			ApiResult br = AppUtils.check(activity);
			if (br == null) {
				boolean exloading = refreshing;
				String json = null;
				json = PlatUtils.getVelviliaConnect(activity).licaiHot();

				br = new ApiResult(json);

				// A task cancelled during the network call drops its result.
				if (isCancelled()) {
					LogUtil.LOGI(logTag, "isCancelled " + position);
					br = null;
				} else if (br.isIsok()) {
					try {
						JSONObject root = (JSONObject) new JSONTokener(br.getData()).nextValue();
						busyState = root.optInt("busy");
						if(busyState == 1){
							// A busy response returns null and leaves the list untouched.
							br = null;
						}else{
							JSONArray array = root.optJSONArray("ptdps");
							// A missing ptdps array leaves the list empty, which leads to the
							// empty state. Each element's nested deep object becomes one Dps.
							for (int k = 0; array != null && k < array.length(); k++) {
								JSONObject dpsJson = array.getJSONObject(k);
								dpsJson = dpsJson.getJSONObject("deep");
								Dps dps = new Dps(dpsJson);
								dpsList.add(dps);
							}
							Collections.sort(dpsList, comparator);
							// Without next_refresh, the previous time is kept.
							if (root.has("next_refresh")) {
								nextRefreshTime = root.optLong("next_refresh");
							}
						}
					} catch (JSONException e) {
						// A JSONException discards the rows parsed so far, and null is returned.
						e.printStackTrace();
						br = null;
					}
				}
			}
			return br;
		}
	}

	private final class PullRefreshHandler implements PtrHandler {
		@Override
		public void onRefreshBegin(PtrFrameLayout frame) {
			// Pulls made while a load is running start nothing.
			if(!loading){
				refreshing = true;
				loading = true;
				loadTask = new LoadDataTask();
				loadTask.execute();
			}
		}

		@Override
		public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
			// A refresh is allowed only when the content cannot scroll further up, that is, when
			// it is at its top.
			return !canChildScrollUp(content);
		}
		
		public boolean canChildScrollUp(View mTarget) {
			// Below API 14 canScrollVertically is unavailable, so a list counts as scrollable up
			// when its first visible row is past 0 or that row's top lies above the padding. For
			// example, position 0 with top -12 and padding 0 gives true, which blocks the pull.
			if (android.os.Build.VERSION.SDK_INT < 14) {
				if (mTarget instanceof AbsListView) {
					final AbsListView absListView = (AbsListView) mTarget;
					return absListView.getChildCount() > 0
							&& (absListView.getFirstVisiblePosition() > 0 || absListView
									.getChildAt(0).getTop() < absListView.getPaddingTop());
				} else {
					return mTarget.getScrollY() > 0;
				}
			} else {
				return mTarget.canScrollVertically(-1);
			}
		}
	}

	private final class DataUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.LOGI(logTag, "action:" + intent.getAction() + " package:" + intent.getPackage());
			// Only intents addressed to this app's own package are acted on.
			if (context.getPackageName().equals(intent.getPackage())) {
				// A load-done broadcast patches one item in place. The upload broadcasts only set
				// forceReload, which takes effect at the next loadIfNeeded or onViewCreated.
				if ("velvilia.plat.intent.action.DPS.LOAD.DONE".equals(intent.getAction())) {
					Dps dps = (Dps) intent.getParcelableExtra("dps");
					if (listView.getAdapter() != null && adapter != null) {
						adapter.updateItem(dps);
					}
				} else {
					forceReload = true;
				}
			} else {
				LogUtil.LOGE(logTag, "not equals");
			}
		}

	}
}
