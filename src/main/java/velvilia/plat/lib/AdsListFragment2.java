/*
 * Shows a pull-to-refresh list of ads that are loaded in the background and kept current by
 * app-wide broadcasts. Loads start when the page becomes visible (onPageSelected) or on a pull
 * gesture (RefreshHandler), and run in AdsLoadTask. That task parses the server reply off the main
 * thread, then binds or clears the adapter and broadcasts the result. The isLoader, refreshing and
 * loadTask fields are shared by these paths and keep at most one load in flight. AdsReceiver
 * merges lists and per-ad status updates from other screens into the current adapter without
 * reloading.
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
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import me.ixroza.util.UserInfo;

import velvilia.plat.Ads;
import velvilia.plat.AdsComparator;
import velvilia.plat.LocalService;
import velvilia.plat.util.PlatUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final public class AdsListFragment2 extends ListFragment {

	private static final String TAG = LogUtil
			.makeLogTag(AdsListFragment2.class);

// 刷新参数
	/**
	 * 刷新listview
	 */
	private PtrFrameLayout refreshLayout;

	/**
	 * 下次刷新的时间 毫秒
	 */
	private long nextRefresh = -1;

	/**
	 * 刷新标记
	 */
	private boolean refreshing;

	/**
	 * 加载
	 */
	public boolean isLoader;
	


	private AppListAdapter adapter;

	private AdsReceiver receiver;

	private RefreshHeaderView header;
	
	/**
	 * 顶部空行
	 */
	private View paddingHeader;

	private UserInfo sessionInfo;

	public static AdsListFragment2 newInstance() {

		return new AdsListFragment2();
	}

	private Activity activity;
	private AdsLoadTask loadTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtil.LOGI(TAG, "onCreate");

		// The receiver lives from onCreate to onDestroy, not with the view, so status broadcasts
		// still update the adapter while the view is torn down.
		receiver = new AdsReceiver();

		IntentFilter intent = new IntentFilter();
		intent.addAction("velvilia.plat.intent.action.ADS.LOAD.DONE");
		intent.addAction("velvilia.plat.intent.action.ADS.DOING.SUCCESS");
		intent.addAction("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS");
		intent.addAction("velvilia.plat.intent.action.ADS.CHECK.SUCCESS");
		intent.addAction("velvilia.plat.intent.action.ADS.CPLGET.SUCCESS");
		intent.addAction("velvilia.plat.intent.action.ADS.UPLOAD.DONE");
		intent.addAction("me.ixroza.intent.action.data.APPLISTLOAD.DONE");
		intent.addAction("me.ixroza.intent.action.data.VERIFY.SUCCESS");
		// activity is already set here because onAttach runs before onCreate.
		PlatUtils.registerAppReceiver(activity, receiver, intent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(
				AppResources.LayoutRes.velvilia_custom_list_layout, container,
				false);

		ProgressBar mProgressContainer = (ProgressBar) view
				.findViewById(android.R.id.progress);
		// ListFragment 内部使用的进度容器 id
		((LinearLayout) mProgressContainer.getParent())
				.setId(16711682);
		mProgressContainer
				.setIndeterminateDrawable(PlatUtils.getDrawable(activity,
						AppResources.DrawableRes.velvilia_progress_medium_holo));
		ListView listView = ((ListView) view.findViewById(android.R.id.list));
		listView.setItemsCanFocus(false);
		FrameLayout mListContainer = (FrameLayout) view
				.findViewById(AppResources.IdRes.listContainer);
		// ListFragment 内部使用的列表容器 id 和空视图 id
		mListContainer.setId(16711683);
		((TextView) view.findViewById(AppResources.IdRes.internalEmpty))
				.setId(16711681);

		// The pull header both draws the pull state (as a UI handler) and is the header view, so
		// it must be registered both ways.
		refreshLayout = (PtrFrameLayout) view
				.findViewById(AppResources.IdRes.app_refresh_frame);

		// header
		header = new RefreshHeaderView(activity);
		refreshLayout.setHeaderView(header);
		refreshLayout.addPtrUIHandler(header);
		refreshLayout.setPtrHandler(new RefreshHandler());

		listView.setCacheColorHint(0);
		listView.setDividerHeight(0);

		LogUtil.LOGI(TAG, "onCreateView");

		return view;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		this.activity = getActivity();
		sessionInfo = UserInfo.getInstance(this.activity);
		LogUtil.LOGI(TAG, "onAttach");
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		// getItemAtPosition counts the padding header row; that row was added with no data, so
		// clicking it yields null and is ignored.
		final Ads ads = (Ads) l.getItemAtPosition(position);
		if (ads != null) {

			// A parent fragment that handles item clicks takes over completely, and no detail
			// screen is opened here.
			Fragment f = getParentFragment();
			if (f instanceof AdapterView.OnItemClickListener) {
				((AdapterView.OnItemClickListener) f).onItemClick(l, v,
						position, id);
				return;
			}

			Intent pIntent = null;
			if (ads.isCpl()) {
				pIntent = new Intent(AdsListFragment2.this.activity,
						VelviliaFmtActivityCPL.class);
				pIntent.putExtra("ads", ads);
				startActivity(pIntent);
			} else {
				pIntent = new Intent(AdsListFragment2.this.activity,
						VelviliaFmtActivityInstall.class);
				pIntent.putExtra("ads", ads);
				startActivity(pIntent);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtil.LOGI(TAG, "onActivityCreated");
		setHasOptionsMenu(false);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setHasOptionsMenu(false);

		LogUtil.LOGI(TAG, "onViewCreated");

		// The adapter field outlives the view, so a recreated view needs the existing non-empty
		// adapter bound again; an empty or missing one is left for onPageSelected to load.
		if (adapter != null && adapter.getCount() > 0) {
			bindAdapter(adapter);
			LogUtil.LOGI(TAG, "onViewCreate not null");
		} else {
			LogUtil.LOGI(TAG, "onViewCreate null");
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		boolean parentUserVisibleHint = false;
		Fragment parentFragment = getParentFragment();
		if (parentFragment != null) {
			parentUserVisibleHint = parentFragment.getUserVisibleHint();
			LogUtil.LOGI(TAG, "parentUserVisibleHint:"
					+ parentUserVisibleHint);
		}

		LogUtil.LOGI(TAG, "setUserVisibleHint " + isVisibleToUser
				+ " isResumed " + this.isResumed());

		// Loading needs both this page and its parent to be user-visible. The isResumed check
		// avoids loading before onResume, which repeats this test itself.
		if (getUserVisibleHint() && parentUserVisibleHint) {
			if (this.isResumed()) {
				this.onPageSelected();
			}
		} else {
			// When the page is hidden, a running load is cancelled and isLoader is cleared, so the
			// next selection starts a fresh load instead of waiting on an abandoned one.
			if(loadTask != null){
				if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
					isLoader = false;
					LogUtil.LOGI(TAG, "mAsyncTask cancel:"
							+ loadTask.cancel(true));
				} else {
					LogUtil.LOGI(TAG, "AsyncTask.Status.FINISHED");
				}
				loadTask = null;
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.LOGI(TAG, "onResume");

		LocalService.publicCannelCounttimer();
		
		boolean parentUserVisibleHint = false;
		Fragment parentFragment = getParentFragment();
		if (parentFragment != null) {
			parentUserVisibleHint = parentFragment.getUserVisibleHint();
			LogUtil.LOGI(TAG, "onResume parentUserVisibleHint:"
					+ parentUserVisibleHint);
		}

		if (this.getUserVisibleHint() && parentUserVisibleHint) {
			this.onPageSelected();
		}
	}

	public void onPageSelected() {
		LogUtil.LOGI(TAG, "onPageSelected");

		// A reload is chosen in three cases when no load is running. First, the saved update day
		// is not today, or the server's refresh time has come, and the list has items. Second,
		// there is no adapter. Third, the adapter is empty. Otherwise the current list is only
		// redrawn.
		boolean loadMane = false;

		if (PlatUtils.areSameDay(activity, AdsListFragment2.class) == false
				|| PlatUtils.nextRefresh(nextRefresh)) {
			LogUtil.LOGI(TAG, "onPageSelected clear 1");
			if (adapter == null || adapter.getCount() == 0 || isLoader) {

			} else {
				LogUtil.LOGI(TAG, "onPageSelected clear 2");
				loadMane = true;
			}
		}
		if (adapter == null && isLoader == false) {
			loadMane = true;
		} else if (isLoader == false && adapter.getCount() == 0) {
			loadMane = true;
		}

		if (loadMane) {
			isLoader = true;

			loadTask = new AdsLoadTask();
			loadTask.execute();
		} else if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtil.LOGI(TAG, "onPause");
	}

	@Override
	public void onDestroyView() {

		LogUtil.LOGI(TAG, "onDestroyView");
		// The task posts its result into this view, so it is cancelled with the view; clearing
		// isLoader lets the next view load again.
		if (loadTask != null) {

			if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
				isLoader = false;
				LogUtil.LOGI(TAG, "mAsyncTask cancel:" + loadTask.cancel(true));
			} else {
				LogUtil.LOGI(TAG, "AsyncTask.Status.FINISHED");
			}
			loadTask = null;
		}

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LogUtil.LOGI(TAG, "onDestroy");

		if (receiver != null) {
			LogUtil.LOGI(TAG, "unregisterReceiver");
			// Unregistered from the same activity it was registered on in onCreate, and nulled so
			// a second call does nothing.
			activity.unregisterReceiver(receiver);
			receiver = null;
		}	
		
		super.onDestroy();
		
		PlatUtils.watch(activity, this);
	}

	/**
	 * 刷新
	 */
	final private class RefreshHandler implements
			in.srain.cube.views.ptr.PtrHandler {
		@Override
		public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
				View header) {
			// A pull starts a refresh only when the content is already scrolled to its top.
			return !canChildScrollUp(content);
		}

		@Override
		public void onRefreshBegin(final PtrFrameLayout frame) {

			// A pull while a load is running does nothing, so the pull header is left for that
			// load's completion to dismiss.
			if (isLoader == false) {
				refreshing = true;
				isLoader = true;
				
				loadTask=new AdsLoadTask();
				loadTask.execute();

				LogUtil.LOGI(TAG, "start refresh");
			}

		}

		public boolean canChildScrollUp(View child) {
			// Below API level 14 canScrollVertically is not available. A list counts as scrolled
			// when its first visible row is past the start or the top row sits above the top
			// padding; any other view counts as scrolled when its scroll offset is positive.
			if (Build.VERSION.SDK_INT < 14) {
				if (child instanceof AbsListView) {
					final AbsListView absListView = (AbsListView) child;
					return absListView.getChildCount() > 0
							&& (absListView.getFirstVisiblePosition() > 0 || absListView
									.getChildAt(0).getTop() < absListView
									.getPaddingTop());
				} else {
					return child.getScrollY() > 0;
				}
			} else {
				return child.canScrollVertically(-1);
			}
		}
	}

	private void bindAdapter(final BaseAdapter adapter) {
		
		// The old padding header is removed before a new one is added so headers do not pile up
		// across rebinds. The header goes in before setAdapter, which older platform versions
		// require.
		getListView().removeHeaderView(paddingHeader);
		paddingHeader=LayoutInflater.from(activity).inflate(AppResources.LayoutRes.padding_head, getListView(), false);
		getListView().addHeaderView(paddingHeader);
		
		getListView().setAdapter(adapter);
		setListShown(true);
	}

	/**
	 * APP广播
	 */
	final private class AdsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			LogUtil.LOGI(TAG, "action:" + intent.getAction() + " package:"
					+ intent.getPackage());
			// Only broadcasts addressed to this app's own package are handled.
			if (context.getPackageName().equals(intent.getPackage())) {

				if ("me.ixroza.intent.action.data.APPLISTLOAD.DONE".equals(intent
						.getAction())) {

					// Merged lists are dropped while a load runs, because that load's result
					// replaces the adapter list anyway.
					if (isLoader) {
						LogUtil.LOGD(TAG, "isLoader is:" + isLoader);
					} else {
						List<Ads> dataList = intent
								.getParcelableArrayListExtra("doneList");
						if (dataList != null && dataList.size() > 0) {
							if (adapter != null) {

								int[] catArray = intent
										.getIntArrayExtra("catArray");
								// The incoming list is treated as one category, taken from its
								// first item. Every old entry of that category is replaced by the
								// new ones.
								int dataCat = dataList.get(0).getCat();
								LogUtil.LOGD(TAG, "dataCat:" + dataCat);
								List<Ads> oldList = adapter.getList();
								Iterator<Ads> iter = oldList.iterator();
								while (iter.hasNext()) {
									if (iter.next().getCat() == dataCat) {
										iter.remove();
									}
								}

								oldList.addAll(dataList);

								// Removes later duplicates by package name, so an earlier entry
								// always stays in the list. Arrays.binarySearch needs catArray
								// sorted ascending. If the kept entry's category is in catArray,
								// the current duplicate is dropped, and the map keeps whichever
								// has the higher award for later comparisons. If not, the
								// duplicate is dropped only when its own category is in catArray.
								// Example: catArray {1,2}, [A(pkg x, cat 3), B(pkg x, cat 1)]
								// leaves [A].
								android.support.v4.util.ArrayMap<String, Ads> byPackage = new android.support.v4.util.ArrayMap<String, Ads>();
								iter = oldList.iterator();
								while (iter.hasNext()) {
									Ads current = iter.next();
									Ads kept = byPackage.get(current.getPackageName());
									if (kept != null) {
										if (Arrays.binarySearch(catArray, kept.getCat()) >= 0) {
											if (current.getAward() > kept.getAward()) {
												byPackage.put(
														current.getPackageName(), current);
												iter.remove();
											} else {
												byPackage.put(
														kept.getPackageName(), kept);
												iter.remove();
											}
										} else {
											if (Arrays.binarySearch(catArray,
													current.getCat()) >= 0) {
												iter.remove();
											}
										}
									} else {
										byPackage.put(current.getPackageName(), current);
									}
								}

								Collections.sort(oldList, new AdsComparator());
								adapter.notifyDataSetChanged();

							} else {
								LogUtil.LOGD(TAG, "mAdapter is null");

								if (getView() == null) {
									LogUtil.LOGI(TAG, "root = null onDestroyView");
								} else {
									// A ListView with a header wraps the adapter in a
									// HeaderViewListAdapter, so the real adapter is unwrapped
									// before reuse.
									ListAdapter listAdapter = getListView()
											.getAdapter();
									if (listAdapter == null) {

										adapter = new AppListAdapter(activity,
												getListView());
										
										bindAdapter(adapter);

									} else {
										if (listAdapter instanceof HeaderViewListAdapter) 
											adapter = (AppListAdapter) ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
										else adapter = (AppListAdapter) listAdapter;
									}
									Collections.sort(dataList,
											new AdsComparator());

									adapter.setList(dataList);
									refreshLayout.setEnabled(true);
								}
							}
						}
					}
				} else {
					// The remaining actions carry one changed ad, matched on id and CPL flag.
					// Load, doing, check, CPL-get and upload updates replace it at the same index.
					// Both verify actions only remove it, because they are missing from the re-add
					// list.
					if (adapter != null) {
						List<Ads> oldList = adapter.getList();
						Ads p = intent.getParcelableExtra("ads");
						int size = oldList.size();
						for (int i = 0; i < size; i++) {
							Ads ads = oldList.get(i);
							if (ads.getId() == p.getId()
									&& ads.isCpl() == p.isCpl()) {
								oldList.remove(ads);
								if ("velvilia.plat.intent.action.ADS.LOAD.DONE"
										.equals(intent.getAction())
										|| "velvilia.plat.intent.action.ADS.DOING.SUCCESS"
												.equals(intent.getAction())
										|| "velvilia.plat.intent.action.ADS.CHECK.SUCCESS"
												.equals(intent.getAction())
										|| "velvilia.plat.intent.action.ADS.CPLGET.SUCCESS"
												.equals(intent.getAction())
										|| "velvilia.plat.intent.action.ADS.UPLOAD.DONE"
												.equals(intent.getAction()))
									oldList.add(i, p);

								Collections.sort(adapter.getList(),
										new AdsComparator());
								adapter.notifyDataSetChanged();

								LogUtil.LOGI(TAG, "onReceive mNotifyOnChange");
								// Stopping after the first match also keeps the index loop valid
								// after the removal shrinks the list.
								break;
							}
						}
						// Pull-to-refresh is enabled only while the list has items.
						if (oldList.size() == 0) {
							refreshLayout.setEnabled(false);
						} else {
							refreshLayout.setEnabled(true);
						}
					}
				}
			} else {
				LogUtil.LOGE(TAG, "not equals");
			}
		}
	}

	final private class AdsLoadTask extends AsyncTask<Void, Void, ArrayList<Ads>> {

		/**
		 * The results list is filled in doInBackground and read back in onPostExecute; it is
		 * returned even when empty.
		 */
		private ArrayList<Ads> ads = new ArrayList<Ads>();

		private boolean success = false;
		/**
		 * ok becomes false only when parsing throws; success is the server's isok flag; ptStatus 1
		 * adds a red ring to the parent tab.
		 */
		private boolean ok = true;
		private int ptStatus = 0;
		private int busyState; // 1 表示忙
		String msg = null;

		@Override
		protected ArrayList<Ads> doInBackground(final Void... params) {
			
			return fetchAds();
		}

		@Override
		protected void onCancelled(final ArrayList<Ads> ads) {
			// A newer task has replaced this one, so its state must not be cleared here; a null
			// loadTask (cleared right after cancel) still resets.
			if (loadTask != null && loadTask != this) {
				return;
			}
			isLoader = false;
			if (refreshing) {
				refreshLayout.refreshComplete();
				LogUtil.LOGI(TAG, "complete refresh1");
				refreshing = false;
			}
		}

		@Override
		protected void onPostExecute(final ArrayList<Ads> result) {

			// A busy reply during a pull only closes the pull header and leaves the current list
			// unchanged.
			if (refreshing && busyState == 1) {
				isLoader = false;
				refreshLayout.refreshComplete();
				LogUtil.LOGI(TAG, "complete refresh2");
				refreshing = false;

			} else {
				// A null result comes from a cancel seen after the fetch, or from a busy reply
				// outside a pull.
				if (result == null) {
					LogUtil.LOGI(TAG, "response is null");
					isLoader = false;
					if (refreshing) {
						refreshLayout.refreshComplete();
						LogUtil.LOGI(TAG, "complete refresh2");
						refreshing = false;
					} else {
						setListShown(true);
					}
				} else {
					// The view was destroyed while loading, so only the flags and pull header are
					// reset.
					if (getView() == null) {
						LogUtil.LOGI(TAG, "root = null onDestroyView");
						isLoader = false;
						if (refreshing) {
							refreshLayout.refreshComplete();
							LogUtil.LOGI(TAG, "complete refresh2");
							refreshing = false;
						}
					} else {

						if (success) {
							
							if(ok){
								if (ptStatus == 1) {
									MainTabsFragment pt = (MainTabsFragment) getParentFragment();
									if (pt != null) {
										pt.addRedRing();
									}
								}
								
								// An empty but valid reply removes the adapter and shows the
								// server's msg as HTML, or the no-data text.
								if(ads.size()>0){
									
								ListAdapter listAdapter = getListView()
										.getAdapter();
								if (listAdapter == null) {
									adapter = new AppListAdapter(activity,
											getListView());
									
									bindAdapter(adapter);
									
								} else {
									if (listAdapter instanceof HeaderViewListAdapter) 
										adapter = (AppListAdapter) ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
									else adapter = (AppListAdapter) listAdapter;
								}
								
								adapter.setList(ads);
								
								savePreferencesDate();
								refreshLayout.setEnabled(true);
							} else {
								if (adapter != null) {
									adapter.getList().clear();
									adapter.notifyDataSetChanged();
								}
								getListView().removeHeaderView(paddingHeader);
								getListView().setAdapter(null);
								adapter = null;
								refreshLayout.setEnabled(false);
								if (!TextUtils.isEmpty(msg)) {
									setEmptyText(Html.fromHtml(msg));
								} else {
									setEmptyText(getString(AppResources.StringRes.velvilia_no_data));
								}
							}
							
							// The loaded list is broadcast even when empty, and only when the
							// reply parsed without error.
							Intent intent = new Intent(
									"me.ixroza.intent.action.ADS.APPLISTLOAD.DONE");
							intent.setPackage(activity.getPackageName());
							intent.putParcelableArrayListExtra("adsList",
									ads);

							activity.sendBroadcast(intent);
							
							}else{
								// The reply parsed partway and then threw, so the list is cleared
								// and the no-results text shown.
								if (adapter != null) {
									adapter.getList().clear();
									adapter.notifyDataSetChanged();
								}
								getListView().removeHeaderView(paddingHeader);
								getListView().setAdapter(null);
								
								adapter = null;
								refreshLayout.setEnabled(false);
								
									setEmptyText(getString(AppResources.StringRes.velvilia_no_search_results));
								}
						} else {
							if (adapter != null) {
								adapter.getList().clear();
								adapter.notifyDataSetChanged();
							}
							getListView().removeHeaderView(paddingHeader);
							getListView().setAdapter(null);
							adapter = null;
							
							refreshLayout.setEnabled(false);
							// success is false both when the server says not ok and when fetchAds
							// stopped early on the platform check. In the check case the check
							// message is shown.
							if (PlatUtils.isInit()
									&& PlatUtils.getCheck() == 0) {
								setEmptyText(Html.fromHtml(PlatUtils
										.getCheckMsg()));
							} else {
								setEmptyText(getString(AppResources.StringRes.velvilia_no_search_results));
							}
						}
						// Every branch that keeps the view ends the load the same way. The list
						// reappears without animation when the fragment is not resumed.
						isLoader = false;
						refreshLayout.refreshComplete();
						LogUtil.LOGI(TAG, "complete refresh3");
						refreshing = false;
						if (isResumed()) {
							setListShown(true);
						} else {
							setListShownNoAnimation(true);
						}
					}
				}
			}
		}
		
		
		/**
		 * Records the update time that later refresh requests send and that the same-day check
		 * reads.
		 */
		private void savePreferencesDate(){
			PlatUtils.saveLastUpdateTime(activity, AdsListFragment2.class);
		}		

		private ArrayList<Ads> fetchAds() {

			// Returns the empty list (with success still false) before any request if the platform
			// is not set up or the check result is 0.
			PlatUtils.check(activity);
			if (!PlatUtils.isInit() || PlatUtils.getCheck() == 0)
				return ads;

			String response;
			// A pull asks for changes since the saved update time, with 1 as the first argument; a
			// normal load asks for the full list with -1 and 0.
			if (refreshing) {

				long updateAt = PlatUtils
						.getLastUpdateTime(activity, AdsListFragment2.class);

				response = PlatUtils.getVelviliaConnect(activity).fetch(
						1, updateAt);

			} else {
				response = PlatUtils.getVelviliaConnect(activity).fetch(
						-1, 0L);
			}
			LogUtil.LOGI(TAG, "response:" + response);
			// A cancel during the request returns null so onPostExecute, if it runs, takes the
			// "response is null" path.
			if (this.isCancelled()) {
				LogUtil.LOGI(TAG, "isCancelled");
				return null;
			}

			try {

				// A null or non-JSON response throws here and is caught below, which sets ok to
				// false with success still false.
				JSONObject json = (JSONObject) new JSONTokener(response.trim())
						.nextValue();
				success = json.optBoolean("isok", false);

				if (!success)
					return ads;
				JSONObject list_jo = (JSONObject) new JSONTokener(
						json.optString("data", "")).nextValue();

				busyState = list_jo.optInt("busy");

				if (busyState == 1) {// 数据加载忙
					return null;
				}

				JSONArray jlist = list_jo.optJSONArray("ptads");
				for (int i = 0; i < jlist.length(); i++) {
					JSONObject jo = jlist.getJSONObject(i);
					JSONObject ta = jo.getJSONObject("ad");

					Ads p = new Ads(ta);
					
					// Admin users see every ad; others see only ads that PlatUtils.validTask
					// accepts.
					if(sessionInfo.isAdmin()){
						ads.add(p);
					}else{
						if(PlatUtils.validTask(activity, p))
							ads.add(p);
					}
					
				}


				ptStatus = list_jo.optInt("ptstatus");

				Collections.sort(ads, new AdsComparator());

				// nextRefresh is an outer field written from this background thread and read on
				// the main thread in onPageSelected.
				if (list_jo.has("next_refresh"))
					nextRefresh = list_jo.optLong("next_refresh");

				if (list_jo.has("msg"))
					this.msg = list_jo.optString("msg");


			} catch (Exception e) { // 异常
				ok = false;
				LogUtil.LOGE(TAG, e.getMessage(), e);
			}

			return ads;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A pull shows progress in its header, so the list stays visible; a normal load
			// replaces the list with the progress spinner.
			if (refreshing) {

			} else {
				setListShown(false);
			}
		}
	}
}
