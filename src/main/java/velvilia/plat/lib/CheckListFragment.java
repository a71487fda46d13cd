/*
 * Shows a pull-to-refresh list of Ads check-in tasks that are loaded in the background and kept
 * current through app broadcasts. onPageSelected, called from onResume and setUserVisibleHint,
 * decides whether a full load is needed, and RefreshHandler starts a refresh load; both run a
 * LoadTask. LoadTask fetches JSON through the PlatUtils connection, parses it into Ads, and on the
 * UI thread binds, fills or detaches the AdsAdapter while switching between the list, loading and
 * error views. The flags isLoader, refreshing and clearPending are shared by the task, the refresh
 * handler and DataReceiver to prevent overlapping loads and to mark the list stale. DataReceiver
 * merges lists sent by other components, grouping them by category and package, and replaces
 * single items when a status broadcast arrives.
 */
package velvilia.plat.lib;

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
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import velvilia.plat.Ads;
import velvilia.plat.AdsComparator;
import velvilia.plat.LocalService;
import velvilia.plat.util.PlatUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fragment showing the check-in task list with pull-to-refresh.
 */
public final class CheckListFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	
	private static final String logTag = LogUtil
			.makeLogTag(CheckListFragment.class);
	private LinearLayout emptyLayout;
	private ProgressBar emptyProgress;
	private TextView emptyText;
	/**
	 * Set by DataReceiver when a verify or check success arrives while a list is loaded. The next
	 * onPageSelected then reloads and resets it, and item-status broadcasts are ignored while it
	 * is set.
	 */
	private boolean clearPending;
	private PtrFrameLayout refreshLayout;
	private RefreshHeaderView headerView;
	private View paddingHeader;
	private AdsAdapter adapter;
	/**
	 * True only during a pull-to-refresh load. LoadTask uses it to keep the list visible and to
	 * request an incremental fetch, and every completion path calls refreshComplete and resets it.
	 */
	private boolean refreshing;
	/**
	 * Stays -1 until a response carries next_refresh. onPageSelected passes it to
	 * PlatUtils.nextRefresh to decide whether the list is due for reloading.
	 */
	private long nextRefreshTime = -1;
	private DataReceiver receiver;
	/**
	 * True from the start of a LoadTask until that task finishes or is cancelled. It stops a
	 * second load from starting and makes DataReceiver skip list-done broadcasts.
	 */
	public boolean isLoader;
	private Activity activity;
	/**
	 * The task currently running, if any. onCancelled compares against it so that a replaced task
	 * cannot reset flags belonging to a newer one.
	 */
	private LoadTask loadTask;
	private ListView listView;
	private View listContainer;

	/**
	 * showTitleBar decides whether the title bar and its back button are shown. finish decides
	 * whether back calls the activity's onBackPressed or pops this fragment's back stack.
	 */
	public static CheckListFragment newInstance(boolean showTitleBar,boolean finish) {
		CheckListFragment f = new CheckListFragment();
		Bundle args = new Bundle();
		args.putBoolean("showTitleBar", showTitleBar);
		args.putBoolean("finish", finish);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LogUtil.LOGI(logTag, "onCreate");
		
		// Registered here and unregistered in onDestroy, so broadcasts still reach the adapter
		// field while the view is destroyed and recreated.
		receiver = new DataReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("velvilia.plat.intent.action.ADS.LOAD.DONE");
		filter.addAction("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS");
		filter.addAction("velvilia.plat.intent.action.ADS.CHECK.SUCCESS");
		filter.addAction("velvilia.plat.intent.action.ADS.CPLGET.SUCCESS");

		filter.addAction("velvilia.plat.intent.action.ADS.UPLOAD.DONE");

		filter.addAction("me.ixroza.intent.action.data.CHECKLISTLOAD.DONE");// 服务列表加载完成
		filter.addAction("me.ixroza.intent.action.data.VERIFY.SUCCESS");
		filter.addAction("me.ixroza.intent.action.data.CHECK.SUCCESS");
		
		// activity is already set at this point because onAttach runs before onCreate.
		PlatUtils.registerAppReceiver(activity, receiver, filter);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.velvilia_check_list, container,
				false);
		View title = root.findViewById(R.id.velvilia_checklist_relativeLayoutHeader);
		if(Boolean.valueOf(getArguments().getBoolean("showTitleBar"))){
			View backButton = title.findViewById(R.id.velvilia_checklist_btnBack);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(Boolean.valueOf(getArguments().getBoolean("finish"))){
						activity.onBackPressed();
					}else{
						getFragmentManager().popBackStack();
					}
				}
			});
		}else{
			title.setVisibility(View.GONE);
		}
		
		// The empty view of the list
		emptyLayout = (LinearLayout) root.findViewById(R.id.velvilia_empty);
		emptyProgress = (ProgressBar) root
				.findViewById(R.id.velvilia_emptyProgress);
		emptyText = (TextView) root.findViewById(R.id.velvilia_emptyText);
		
		listView = (ListView) root.findViewById(R.id.velvilia_checklist);
		listView.setOnItemClickListener(this);
		listView.setDividerHeight(0);
		listContainer = root.findViewById(R.id.listContainer);

		// 下拉刷新
		refreshLayout = (PtrFrameLayout) root
				.findViewById(R.id.app_refresh_frame);
		// The header is also added as a UI handler so that it follows the pull, release and
		// complete states of the frame.
		headerView = new RefreshHeaderView(activity);
		refreshLayout.setHeaderView(headerView);
		refreshLayout.addPtrUIHandler(headerView);
		refreshLayout.setPtrHandler(new RefreshHandler());

		listView.setCacheColorHint(0);
		LogUtil.LOGI(logTag, "onCreateView");

		return root;
	}
	

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setHasOptionsMenu(false);
		LogUtil.LOGI(logTag, "onViewCreated");

		// When the view is recreated, for example on return from the back stack, a non-empty
		// adapter is reattached instead of reloaded. A null or empty adapter is left for
		// onPageSelected to load.
		if (adapter != null && adapter.getCount() > 0) {
			bindAdapter(adapter);
			LogUtil.LOGI(logTag, "onViewCreate not null");
		} else {
			LogUtil.LOGI(logTag, "onViewCreate null");
		}
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = getActivity();

		LogUtil.LOGI(logTag, "onAttach");
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Positions include the padding header added in bindAdapter. addHeaderView(View) registers
		// that header with null data, so clicking it yields null and is ignored.
		Ads ads = (Ads) parent.getItemAtPosition(position);
		if (ads != null) {
			// 点击事件交由宿主判断
			Fragment parentFragment = getParentFragment();
			// Dispatch order: a listening parent fragment, then a listening host activity, then a
			// broadcast for categories 12 and 39, then the CPL screen, and otherwise the install
			// screen.
			if (parentFragment instanceof AdapterView.OnItemClickListener) {
				((AdapterView.OnItemClickListener) parentFragment)
						.onItemClick(parent, view, position, id);
			}else if (activity instanceof AdapterView.OnItemClickListener) {
				((AdapterView.OnItemClickListener) activity)
						.onItemClick(parent, view, position, id);
			} else if (ads.getCat() == 12
					|| ads.getCat() == 39) {
				// 这两类任务直接广播执行
				Intent service = new Intent("me.ixroza.intent.action.data.CHECKLISTLOAD.CHECK");
				// Limits the broadcast to this app's package, matching the package check that
				// DataReceiver applies on receipt.
				service.setPackage(activity.getPackageName());
				service.putExtra("ads", ads);
				activity.sendBroadcast(service);
			} else if (ads.isCpl()) {
				Intent intent = new Intent(activity,
						VelviliaFmtActivityCPL.class);
				intent.putExtra("ads", ads);
				startActivity(intent);
			} else {
				Intent intent = new Intent(activity,
						VelviliaFmtActivityInstall.class);
				intent.putExtra("ads", ads);
				startActivity(intent);
			}
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LogUtil.LOGI(logTag, "onActivityCreated");
	}

	@Override
	public final void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LogUtil.LOGI(logTag, "setUserVisibleHint " + isVisibleToUser
				+ " isResumed " + isResumed());
		// A visible, resumed page runs onPageSelected. A page that becomes hidden cancels any
		// unfinished load and clears isLoader, so the next selection can start a new one.
		if (getUserVisibleHint()) {
			if (isResumed())
				onPageSelected();
		} else if (loadTask != null) {
			if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
				isLoader = false;
				LogUtil.LOGI(logTag, "mAsyncTask cancel:" + loadTask.cancel(true));
			} else {
				LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");
			}
			loadTask = null;
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		LogUtil.LOGI(logTag, "onResume");
		
		//清除检测页面更新计时器
		LocalService.publicCannelCounttimer();

		// In a pager only the visible page checks for data on resume; the other pages wait for
		// setUserVisibleHint.
		if (getUserVisibleHint())
			onPageSelected();
	}

	@Override
	public final void onPause() {
		super.onPause();

		LogUtil.LOGI(logTag, "onPause");
	}

	@Override
	public final void onDestroyView() {
		LogUtil.LOGI(logTag, "onDestroyView");
		
		// cancel(true) makes onCancelled run instead of onPostExecute, so the finished task never
		// touches views that are being destroyed.
		if (loadTask != null) {
			if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
				isLoader = false;
				LogUtil.LOGI(logTag, "mAsyncTask cancel:" + loadTask.cancel(true));
			} else {
				LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");
			}
			loadTask = null;
		}
		super.onDestroyView();
	}

	@Override
	public final void onDestroy() {
		LogUtil.LOGI(logTag, "onDestroy");
		
		if (receiver != null) {
			LogUtil.LOGI(logTag, "unregisterReceiver");
			activity.unregisterReceiver(receiver);
			receiver = null;
		}

		super.onDestroy();

		PlatUtils.watch(activity, this);
	}

	public final ListView getListView() {
		return listView;
	}
	
	/**
	 * Loads when a non-empty list is stale, either because the saved day has changed or
	 * next_refresh has passed, when there is no adapter, when the adapter is empty, or when
	 * clearPending is set, but never while isLoader is true. Example: an adapter with 5 items, the
	 * same day, refresh not yet due and clearPending false gives no load; the view only redraws.
	 */
	public final void onPageSelected() {
		LogUtil.LOGI(logTag, "onPageSelected");
		boolean needLoadData = false;
		if (!PlatUtils.areSameDay(activity,
				CheckListFragment.class)
				|| PlatUtils.nextRefresh(nextRefreshTime)) {
			LogUtil.LOGI(logTag, "onPageSelected clear 1");
			if (adapter != null && adapter.getCount() != 0 && !isLoader) {
				LogUtil.LOGI(logTag, "onPageSelected clear 2");
				needLoadData = true;
			}
		}
		if (adapter == null && !isLoader) {
			needLoadData = true;
		} else if (!isLoader && adapter.getCount() == 0) {
			needLoadData = true;
		} else if (!isLoader && clearPending) {
			needLoadData = true;
		}

		// A full load resets refreshing, so LoadTask shows the loading view and fetches the whole
		// list with -1 and 0L.
		if (needLoadData) {
			isLoader = true;
			clearPending = false;
			refreshing = false;
			loadTask = new LoadTask();
			loadTask.execute();
		}else if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Hide the empty view and show the list.
	 */
	public final void setEmptyView() {
		// Animations run only while resumed, but visibility is always set, so the final state is
		// correct even without them.
		if (isResumed()) {
			emptyLayout.startAnimation(AnimationUtils.loadAnimation(activity,
					android.R.anim.fade_out));
			listContainer.startAnimation(AnimationUtils.loadAnimation(activity,
					android.R.anim.fade_in));
		}
		emptyLayout.setVisibility(View.GONE);
		emptyText.setText("");
		listContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Show a page with error prompt.
	 */
	public final void setEmptyViewError(String text) {
		if (isResumed()) {
			emptyLayout.startAnimation(AnimationUtils.loadAnimation(activity,
					android.R.anim.fade_in));
			listContainer.startAnimation(AnimationUtils.loadAnimation(activity,
					android.R.anim.fade_out));
		}
		emptyLayout.setVisibility(View.VISIBLE);
		emptyProgress.setVisibility(View.GONE);
		// The text is parsed as HTML, which lets the LoadTask prompt carry a coloured font tag.
		emptyText.setText(Html.fromHtml(text));
		listContainer.setVisibility(View.GONE);
	}

	/**
	 * Show a progress bar showing you that the app is loading data...
	 */
	public final void setLoadingView() {
		if (isResumed()) {
			emptyLayout.startAnimation(AnimationUtils.loadAnimation(activity,
					android.R.anim.fade_in));
			listContainer.startAnimation(AnimationUtils.loadAnimation(activity,
					android.R.anim.fade_out));
		}
		emptyLayout.setVisibility(View.VISIBLE);
		emptyProgress.setVisibility(View.VISIBLE);
		// Removes the warning icon that the empty-list path of onPostExecute may have set.
		emptyText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		emptyText.setText("");
		listContainer.setVisibility(View.GONE);
	}
	
	/**
	 * Removes the old padding header before inflating a new one, so the list never holds more than
	 * one. The header is added before setAdapter, as older ListView versions require.
	 */
	private void bindAdapter(BaseAdapter adapter) {
		setEmptyView();
		getListView().removeHeaderView(paddingHeader);
		paddingHeader = LayoutInflater.from(activity).inflate(
				R.layout.padding_head, getListView(), false);
		getListView().addHeaderView(paddingHeader);
		((ListView) getListView()).setAdapter(adapter);
	}

	private final class RefreshHandler implements PtrHandler {

		@Override
		public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
				View header) {
			// A refresh may start only when the content is scrolled to its top.
			return !canChildScrollUp(content);
		}

		@Override
		public void onRefreshBegin(PtrFrameLayout frame) {
			// A pull that arrives while another load runs starts nothing new.
			if (!isLoader) {
				refreshing = true;
				isLoader = true;
				loadTask = new LoadTask();
				loadTask.execute();
				LogUtil.LOGI(logTag, "start refresh");
			}
		}

		/**
		 * Whether the content view can still scroll up.
		 */
		public boolean canChildScrollUp(View target) {
			// Before API 14 there is no canScrollVertically, so a list counts as scrolled when its
			// first visible item is not the first or its first child sits above the top padding.
			if (Build.VERSION.SDK_INT < 14) {
				if (target instanceof AbsListView) {
					final AbsListView absListView = (AbsListView) target;
					return absListView.getChildCount() > 0
							&& (absListView.getFirstVisiblePosition() > 0 || absListView
									.getChildAt(0).getTop() < absListView
									.getPaddingTop());
				} else {
					return target.getScrollY() > 0;
				}
			} else {
				// A direction of -1 asks whether the view can scroll upward.
				return target.canScrollVertically(-1);
			}
		}
	}

	/**
	 * Receives list and task status broadcasts and updates the list.
	 */
	private final class DataReceiver extends BroadcastReceiver {
		private DataReceiver() {
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			LogUtil.LOGI(logTag,
					"action:" + intent.getAction() + " package:"
							+ intent.getPackage());
			// 判断是否是当前应用的广播
			String pkgName = context.getPackageName();
			// Only broadcasts whose package is this app are handled; all others are just logged.
			if (pkgName.equals(intent.getPackage())) {
				if ("me.ixroza.intent.action.data.CHECKLISTLOAD.DONE"
						.equals(intent.getAction())) {				
					if(isLoader){//加载或者刷新，不处理其他广播命令
						LogUtil.LOGD(logTag, "isLoader is:" + isLoader);
						return;
					}
					
					// The category of the first doneList entry decides which items are replaced.
					// Example: a list holding A and B of category 5 and C of category 7, with
					// doneList [D] of category 5, becomes C, D before deduplication.
					ArrayList<Ads> doneList = intent
							.getParcelableArrayListExtra("doneList");
					if (doneList != null && doneList.size() > 0) {
						if (adapter != null) {
							int[] catArray = intent.getIntArrayExtra("catArray");
							int dataCat = doneList.get(0).getCat();

							LogUtil.LOGD(logTag, "dataCat:" + dataCat);

							List<Ads> list = adapter.getList();
							Iterator<Ads> iterator = list.iterator(); 
							while (iterator.hasNext()) {  
								Ads item = iterator.next();  
								if(item.getCat() == dataCat){
									iterator.remove(); 
								}
							}
							list.addAll(doneList);
							
							// 按包名排重
							android.support.v4.util.ArrayMap<String, Ads>  byPackage = new android.support.v4.util.ArrayMap<String, Ads> ();
							Iterator<Ads> iter = list.iterator();  
					        while (iter.hasNext()) {  
					        	Ads item = iter.next();
					        	Ads kept = byPackage.get(item.getPackageName());
					        	if(kept != null){
						        	if(Arrays.binarySearch(catArray, kept.getCat()) >= 0){
						        		if(item.getAward() > kept.getAward()){
						        			list.set(list.indexOf(kept), item);
						        			byPackage.put(item.getPackageName(), item);
						        			iter.remove();
						        			continue;
						        		}else{
						        			byPackage.put(kept.getPackageName(), kept);
						        			iter.remove();
						        			continue;
						        		}
						        	}else{
						        		// 排重处理
										if(Arrays.binarySearch(catArray, item.getCat()) >= 0){
											iter.remove(); 
										}
										continue;
						        	}
					        	}else{
					        		byPackage.put(item.getPackageName(), item);
					        	}
					        }
					        
							// Re-sorted after the merge because the appended and replacing items
							// break the order.
							Collections.sort(list, new AdsComparator());
							// 通知ListView重新读取数据
							adapter.notifyDataSetChanged();
						} else {
							LogUtil.LOGD(logTag, "mAdapter is null");
							// Without a view nothing can be bound, so this doneList is dropped.
							if (getView() == null) {
								LogUtil.LOGI(logTag, "root = null onDestroyView");
							} else {
								// Reuses the adapter already on the list. ListView wraps it in a
								// HeaderViewListAdapter when headers exist, so that wrapper is
								// removed first.
								ListAdapter adapter2 = getListView().getAdapter();
								if (adapter2 instanceof HeaderViewListAdapter) {
									adapter = (AdsAdapter) ((HeaderViewListAdapter) adapter2).getWrappedAdapter();
								} else {
									adapter = (AdsAdapter) adapter2;
								}
								if (adapter == null) {
									adapter = new AdsAdapter(activity,
											CheckListFragment.this);
									bindAdapter(adapter);
								}
								Collections.sort(doneList, new AdsComparator());
								adapter.setList(doneList);
								refreshLayout.setEnabled(true);
							}
						}
					}
					
					
				} else if ("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS"
						.equals(intent.getAction())
						|| "me.ixroza.intent.action.data.VERIFY.SUCCESS"
								.equals(intent.getAction())) {
					// Only marks the list as stale; the reload happens at the next onPageSelected.
					if (adapter != null) {// 列表已加载
						clearPending = true;
						LogUtil.LOGI(logTag, "onReceive clear");
					}
				} else if ("me.ixroza.intent.action.data.CHECK.SUCCESS"
						.equals(intent.getAction())) {
					if (adapter != null) {
						clearPending = true;
						LogUtil.LOGI(logTag, "onReceive clear");
					}
				} else {// 更新对应Item状态
					// Replaces the first item that matches both id and CPL flag with the broadcast
					// copy, then re-sorts the list.
					if (adapter != null && !clearPending) {// 列表已加载
						List<Ads> adsList = adapter.getList();
						Ads ads = intent.getParcelableExtra("ads");
						for (int i = 0; i < adsList.size(); i++) {
							Ads item = adsList.get(i);
							if (item.getId() == ads.getId()
									&& item.isCpl() == ads.isCpl()) {
								adsList.remove(item);
								adsList.add(i, ads);
								Collections.sort(adapter.getList(), new AdsComparator());
								adapter.notifyDataSetChanged();
								LogUtil.LOGI(logTag, "onReceive mNotifyOnChange");
								break;
							}
						}
						// An empty page cannot be pulled to refresh.
						if (adsList.size() == 0) {//空页面不可下拉
							refreshLayout.setEnabled(false);
						}else{
							refreshLayout.setEnabled(true);
						}
					}
				}
			} else {
				LogUtil.LOGE(logTag, "not equals");
			}
		}
	}
	
	/**
	 * Loads the check-in list in the background and shows it on the UI.
	 */
	private final class LoadTask extends AsyncTask<Object, Integer, Object> {
		/**
		 * isOk mirrors the response's isok flag, success turns false on any parse exception, and
		 * busyState holds the server's busy value.
		 */
		private ArrayList<Ads> ads;
		private boolean isOk;
		private boolean success;
		private int busyState;

		private LoadTask() {
			ads = new ArrayList<Ads>();
			isOk = false;
			success = true;
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// A refresh keeps the current list visible and shows only the header indicator.
			if (!refreshing)
				setLoadingView();
		}

		@Override
		protected final Object doInBackground(Object... params) {

			return fetchAds();
		}

		/**
		 * 从服务器拉取任务列表，取消或服务繁忙时返回 null
		 */
		private ArrayList<Ads> fetchAds() {
			// When PlatUtils is not initialised or its check value is 0, an empty list is returned
			// without fetching. isOk stays false, so onPostExecute shows the check message or no
			// results.
			PlatUtils.check(activity);
			if (PlatUtils.isInit() && PlatUtils.getCheck() != 0) {
				String json;
				// A refresh sends 1 with the last saved update time; a full load sends -1 and 0.
				if (refreshing) {
					long lastAdlistUpdateTime = PlatUtils
							.getLastUpdateTime(activity,
									CheckListFragment.class);
					json = PlatUtils.getVelviliaConnect(activity)
							.fetchCheckins(1,
									lastAdlistUpdateTime);
				} else {
					json = PlatUtils.getVelviliaConnect(activity)
							.fetchCheckins(-1, 0L);
				}
				if(isCancelled()){
					LogUtil.LOGI(logTag, "isCancelled");
					return null;
				}
				try {
					json = json.trim();
					JSONTokener tokener = new JSONTokener(json);
					// The outer object holds isok, and its data field is itself a JSON string that
					// is parsed a second time.
					JSONObject jobj = (JSONObject) tokener.nextValue();
					isOk = jobj.optBoolean("isok", false);
					if (isOk) {
						tokener = new JSONTokener(jobj.optString("data", ""));
						jobj = (JSONObject) tokener.nextValue();
						
						busyState = jobj.optInt("busy");
						// A busy server yields null, so onPostExecute only ends the load and keeps
						// the current list.
						if(busyState == 1){
							return null;
						}
						JSONArray dataArray = jobj.optJSONArray("ptads");

						// Each array element wraps its task under "ad", and entries that
						// PlatUtils.validTask rejects are skipped.
						for (int i = 0; i < dataArray.length(); i++) {
							JSONObject obj = dataArray.getJSONObject(i)
									.getJSONObject("ad");
							Ads ads2 = new Ads(obj);
							// 过滤无效任务
							if (PlatUtils.validTask(activity, ads2)) {
								this.ads.add(ads2);
							}
						}
						
						Collections.sort(ads, new AdsComparator());

						if (jobj.has("next_refresh")) {
							nextRefreshTime = jobj.optLong("next_refresh");
						}
					}

				} catch (Exception e) {
					// The list may be partly filled at this point, but with success false
					// onPostExecute shows no results instead.
					success = false;
					LogUtil.LOGE(logTag, e.getMessage(), e);
				}
				return this.ads;
			} else {
				return ads;
			}
		}

		@Override
		protected final void onCancelled(Object result) {
			if (loadTask != null && loadTask != this) {
				return;
			}
			isLoader = false;
			if (refreshing) {
				refreshLayout.refreshComplete();
				LogUtil.LOGI(logTag, "complete refresh1");
				refreshing = false;
			}
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			ArrayList<Ads> ads = (ArrayList<Ads>) result;
			// A busy reply during a refresh only closes the header. A busy reply during a full
			// load returns null and is handled by the next branch.
			if(refreshing && busyState == 1){
				isLoader = false;
				refreshLayout.refreshComplete();
				LogUtil.LOGI(logTag, "complete refresh2");
				refreshing = false;
			} else if (ads == null) {
				LogUtil.LOGI(logTag, "response is null");
				isLoader = false;
				if (refreshing) {
					refreshLayout.refreshComplete();
					LogUtil.LOGI(logTag, "complete refresh2");
					refreshing = false;
				}
			} else {
				if (getView() == null) {
					LogUtil.LOGI(logTag, "root = null onDestroyView");
					isLoader = false;
					if (refreshing) {
						refreshLayout.refreshComplete();
						LogUtil.LOGI(logTag, "complete refresh2");
						refreshing = false;
					}
				} else {
					// isOk and success together bind a non-empty list or show a warning prompt for
					// an empty one. isOk without success shows no results. Without isOk the result
					// is the check message when the check value is 0, and no results otherwise.
					// Each failure path clears and detaches the adapter and disables pulling.
					if (isOk) {
						if (success) {
							if (ads.size() > 0) {
								if (!refreshing)
									setEmptyView();

								ListAdapter adapter2 = getListView().getAdapter();
								if (adapter2 instanceof HeaderViewListAdapter) {
									adapter = (AdsAdapter) ((HeaderViewListAdapter) adapter2).getWrappedAdapter();
								} else {
									adapter = (AdsAdapter) adapter2;
								}
								if (adapter == null) {
									adapter = new AdsAdapter(activity,
											CheckListFragment.this);
									bindAdapter(adapter);
								}

								adapter.setList(ads);

								// The saved time becomes lastAdlistUpdateTime in the next refresh
								// request.
								PlatUtils.saveLastUpdateTime(activity,
										CheckListFragment.class);
								
								// 下拉刷新
								refreshLayout.setEnabled(true);
							} else {
								if (adapter != null) {
									adapter.getList().clear();
									adapter.notifyDataSetChanged();
								}
								
								refreshLayout.setEnabled(false);
								getListView().removeHeaderView(paddingHeader);
								getListView().setAdapter(null);
								adapter = null;

								emptyText
										.setCompoundDrawablesWithIntrinsicBounds(
												0,
												R.drawable.velvilia_icon_warning,
												0, 0);
								
								String text = "请先去<font color=\""+activity.getResources().getColor(R.color.velvilia_main_color) +"\">应用列表</font>下载应用";
								setEmptyViewError(text);
							}
							// The fetched list, possibly empty, is broadcast within the app after
							// every successful parse.
							Intent service = new Intent("me.ixroza.intent.action.ADS.CHECKLISTLOAD.DONE");
							service.setPackage(activity.getPackageName());
							service.putParcelableArrayListExtra("adsList", ads);
							activity.sendBroadcast(service);
						} else {
							if (adapter != null) {
								adapter.getList().clear();
								adapter.notifyDataSetChanged();
							}
							
							refreshLayout.setEnabled(false);
							getListView().removeHeaderView(paddingHeader);
							getListView().setAdapter(null);
							adapter = null;
							setEmptyViewError(getString(R.string.velvilia_no_search_results));
						}
					} else {
						if (adapter != null) {
							adapter.getList().clear();
							adapter.notifyDataSetChanged();
						}
						
						refreshLayout.setEnabled(false);
						getListView().removeHeaderView(paddingHeader);
						getListView().setAdapter(null);
						adapter = null;
						if (PlatUtils.isInit() && PlatUtils.getCheck() == 0) {
							setEmptyViewError(PlatUtils.getCheckMsg());
						} else {
							setEmptyViewError(getString(R.string.velvilia_no_search_results));
						}
					}
					// Reached for every outcome once the view exists, so the flags reset and the
					// header indicator always closes.
					isLoader = false;
					refreshLayout.refreshComplete();
					LogUtil.LOGI(logTag, "complete refresh3");
					refreshing = false;
				}
			}
		}
	}
}
