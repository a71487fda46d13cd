/*
 * Shows a pull-to-refresh list of Dps entries fetched on a background LoadTask, which starts only
 * when both this fragment and its parent fragment report themselves visible to the user. mLoading,
 * mRefreshing and mAsyncTask together allow at most one load at a time. A load started by pulling
 * the list uses the incremental request and leaves the list on screen. After a successful load a
 * second request is sent whose result returns as a broadcast; DpsReceiver then merges those
 * entries into the shown list. The same receiver patches the list in place when entries are loaded
 * or uploaded. The receiver is registered in onCreate and unregistered in onDestroy, so it lives
 * for the fragment's whole lifetime, not only while the view exists.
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
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.ixroza.util.AdListManager;
import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import velvilia.plat.lib.LogUtil;

import velvilia.plat.Ads;
import velvilia.plat.Dps;
import velvilia.plat.DpsComparator;
import velvilia.plat.lib.RefreshHeaderView;
import velvilia.plat.util.PlatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class YmHotFragment extends ListFragment {

	/**
	 * Registered by onCreate and also handed to AdListManager.dataLoadList after a successful
	 * load, so the reply to that request reaches the merge branch of DpsReceiver.
	 */
	public static final String INTENT_ACTION_DATA_XIANWAN_ASKLISTLOAD_DONE = "me.ixroza.intent.action.data.xianwan.request";

	/**
	 * The hosting activity.
	 */
	private Activity mActivity;

	public static YmHotFragment newInstance() {
		YmHotFragment yhf = new YmHotFragment();
		return yhf;
	}

	@Override
	public void onAttach(Activity activity) {
		// Kept for inflating, registering the receiver and analytics; onDestroy unregisters
		// through this same reference.
		mActivity = activity;
		super.onAttach(mActivity);
		LOGI(LOG_TAG, "onAttach");
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		LOGI(LOG_TAG, "onCreate");

		// Only this fragment's receiver listens for these four actions; onReceive drops any intent
		// whose package is not this app's.
		mReceiver = new DpsReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("velvilia.plat.intent.action.DPS.LOAD.DONE");
		intentFilter.addAction("velvilia.plat.intent.action.DPS.UPLOAD.DONE");
		intentFilter.addAction("velvilia.plat.intent.action.ADS.UPLOAD.DONE");
		intentFilter.addAction(INTENT_ACTION_DATA_XIANWAN_ASKLISTLOAD_DONE);
		PlatUtils.registerAppReceiver(mActivity, mReceiver, intentFilter);

	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.ym_list, container, false);
		// the ids below are the internal ids ListFragment looks up for its progress, list and empty views
		LinearLayout pframe = (LinearLayout) root.findViewById(R.id.ym_progress_container);
		pframe.setId(16711682);
		FrameLayout frame = (FrameLayout) root.findViewById(R.id.ym_list_container);
		frame.setId(16711683);
		TextView _emptyView = (TextView) root.findViewById(R.id.empty);
		_emptyView.setId(16711681);

		ListView listView = (ListView) root.findViewById(android.R.id.list);
		// Transparent cache hint and zero divider height.
		listView.setCacheColorHint(0x00000000);
		listView.setDividerHeight(0);

		mRefreshFrame = (PtrFrameLayout) root.findViewById(R.id.ym_refresh_frame);
		// The header is both drawn by the frame and told about pull progress; RefreshHandler
		// decides when a pull may start and starts the load.
		headerView = new RefreshHeaderView(mActivity);
		mRefreshFrame.setHeaderView(headerView);
		mRefreshFrame.addPtrUIHandler(headerView);
		mRefreshFrame.setPtrHandler(new RefreshHandler());

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(false);

		LOGI(LOG_TAG, "onViewCreated");
		// mAdapter survives onDestroyView, so a recreated view gets the earlier data straight away
		// instead of waiting for a reload.
		if (mAdapter != null && mAdapter.getCount() > 0) {
			showAdapter(mAdapter);
			LOGI(LOG_TAG, "onViewCreate not null");
		} else {
			LOGI(LOG_TAG, "onViewCreate null");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LOGI(LOG_TAG, "onActivityCreated");
		setHasOptionsMenu(false);

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position counts the padding header added by showAdapter; the header row yields no
		// Dps, so tapping it does nothing, and the logged listindex of the first entry is 1.
		Dps dps = (Dps) l.getItemAtPosition(position);
		if (dps != null) {
			AppUtils.startFragment(getActivity(), dps);

			// records data
			String eventId = "YmHot";
			// The event id gains a "_new" suffix when HotListFragment.isnew is 1.
			if (HotListFragment.isnew == 1) {
				eventId = eventId + "_new";
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("keyid", String.format("deep_id#%s", dps.getId()));
			map.put("listindex", String.valueOf(position));
			com.umeng.analytics.MobclickAgent.onEvent(mActivity, eventId, map);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		Fragment parent = getParentFragment();
		boolean parentUserVisibleHint = false;
		if (parent != null) {
			parentUserVisibleHint = parent.getUserVisibleHint();
			LOGI(LOG_TAG, "parentUserVisibleHint:" + parentUserVisibleHint);
		}

		LOGI(LOG_TAG, "setUserVisibleHint " + isVisibleToUser + " isResumed " + isResumed());
		// Both hints must be true. With no parent fragment the parent flag stays false, so only
		// the else branch can run. Loading here waits for onResume when the fragment is not yet
		// resumed.
		if (this.getUserVisibleHint() && parentUserVisibleHint) {
			if (isResumed()) {
				onPageSelected();
			}
		} else {
			// Becoming hidden cancels an unfinished load and clears mLoading, so selecting the
			// page again can start a new one; onCancelled ends any pull-to-refresh in progress.
			if (mAsyncTask != null) {
				if (mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
					mLoading = false;
					LOGI(LOG_TAG, "mAsyncTask cancel:" + mAsyncTask.cancel(true));
				} else {
					LOGI(LOG_TAG, "AsyncTask.Status.FINISHED");
				}
				mAsyncTask = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LOGI(LOG_TAG, "onResume");
		Fragment parent = getParentFragment();
		boolean parentUserVisibleHint = false;
		if (parent != null) {
			parentUserVisibleHint = parent.getUserVisibleHint();
			LOGI(LOG_TAG, "onResume parentUserVisibleHint:" + parentUserVisibleHint);
		}

		// Repeats the visibility check because setUserVisibleHint may arrive before the fragment
		// is resumed, when it cannot start a load.
		if (this.getUserVisibleHint() && parentUserVisibleHint) {
			onPageSelected();
		}
	}

	public void onPageSelected() {
		LOGI(LOG_TAG, "onPageSelected");
		boolean clear = false;
		// Stale data (a different day from the last save, or the server's next_refresh time has
		// passed) is reloaded only when entries are shown and no load is running.
		if (!PlatUtils.areSameDay(mActivity, YmHotFragment.class) || PlatUtils.nextRefresh(nextRefreshTime)) {
			LOGI(LOG_TAG, "onPageSelected clear 1");
			if (mAdapter != null && mAdapter.getCount() != 0 && !mLoading) {
				LOGI(LOG_TAG, "onPageSelected clear 2");
				clear = true;
			}
		}

		// An idle fragment with no adapter, or with an empty one, always loads. mAdapter is
		// non-null on the else branch because a null adapter with mLoading false is taken by the
		// first test.
		if (!mLoading && mAdapter == null) {
			clear = true;
		} else if (!mLoading && mAdapter.getCount() == 0) {
			clear = true;
		}

		if (clear) {
			// mLoading is set before execute so a second call, such as onResume followed by
			// setUserVisibleHint, cannot start another task.
			mLoading = true;
			mAsyncTask = new LoadTask();
			mAsyncTask.execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LOGI(LOG_TAG, "onPause");
	}

	@Override
	public void onDestroyView() {
		LOGI(LOG_TAG, "onDestroyView");
		if (mAsyncTask != null) {
			// onPostExecute touches the list view, so an unfinished load is cancelled when the
			// view goes away.
			if (mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
				mLoading = false;
				LOGI(LOG_TAG, "mAsyncTask cancel:" + mAsyncTask.cancel(true));
			} else {
				LOGI(LOG_TAG, "AsyncTask.Status.FINISHED");
			}
			mLoading = false;
			mAsyncTask = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LOGI(LOG_TAG, "onDestroy");
		if (mReceiver != null) {
			mActivity.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Puts a fresh padding header on top of the list and shows the given adapter.
	 */
	private void showAdapter(BaseAdapter adapter) {
		// Removing the previous header first keeps repeated calls from stacking headers. The
		// header is added before setAdapter because older platforms accept addHeaderView only
		// before an adapter is set.
		getListView().removeHeaderView(paddingHeadView);
		paddingHeadView = LayoutInflater.from(mActivity).inflate(R.layout.padding_head, getListView(), false);
		getListView().addHeaderView(paddingHeadView);
		getListView().setAdapter(adapter);
		setListShown(true);
	}

	private final class DpsReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			LOGI(LOG_TAG, "action:" + intent.getAction() + " package:" + intent.getPackage());
			// Acts only on intents whose explicit package equals this app's package name.
			if (!context.getPackageName().equals(intent.getPackage())) {
				LOGE(LOG_TAG, "not equals");
			} else {
				// Broadcasts arriving before the first successful load, while mAdapter is null,
				// are ignored.
				if (mAdapter != null) {
					List<Dps> list = mAdapter.getList();
					// Replaces the first entry with the same id by the received one at the same
					// index, then re-sorts.
					if ("velvilia.plat.intent.action.DPS.LOAD.DONE".equals(intent.getAction())) {
						Dps event = intent.getParcelableExtra("dps");
						for (int i = 0; i < list.size(); i++) {
							Dps task = list.get(i);
							if (task.getId() == event.getId()) {
								list.remove(task);
								list.add(i, event);
								Collections.sort(mAdapter.getList(), new DpsComparator());
								mAdapter.notifyDataSetChanged();
								LOGI(LOG_TAG, "onReceive mNotifyOnChange");
								break;
							}
						}
					} else if (INTENT_ACTION_DATA_XIANWAN_ASKLISTLOAD_DONE.equals(intent.getAction())) {
						@SuppressWarnings("unchecked")
						ArrayList<Dps> doneList = intent.getParcelableArrayListExtra("doneList");
						int[] catArray = intent.getIntArrayExtra("catArray");
						if (doneList != null && doneList.size() != 0) {
							// The first entry's dtype is taken as the type of the whole batch; all
							// current entries of that dtype are dropped before the batch is
							// appended.
							Dps dps = doneList.get(0);
							int dtype = dps.getDtype();
							Iterator<Dps> iter = list.iterator();
							while (iter.hasNext()) {
								dps = iter.next();
								if (dps.getDtype() == dtype) {
									iter.remove();
								}
							}
							list.addAll(doneList);
							// drop entries whose package was already seen, depending on the categories in catArray
							android.support.v4.util.ArrayMap<String, Dps> byPackage = new android.support.v4.util.ArrayMap<String, Dps>();
							iter = list.iterator();
							while (iter.hasNext()) {
								Dps current = iter.next();
								if (!TextUtils.isEmpty(current.getPackageName())) {
									Dps kept = byPackage.get(current.getPackageName());
									if (kept != null) {
										if (Arrays.binarySearch(catArray, kept.getDtype()) >= 0) {
											if (current.getAward() > kept.getAward()) {
												byPackage.put(current.getPackageName(), current);
												// set does not change the list's size, so the
												// iterator stays valid, and iter.remove then drops
												// the copy at the later position.
												list.set(list.indexOf(kept), current);
												iter.remove();
											} else {
												byPackage.put(kept.getPackageName(), kept);
												iter.remove();
											}
										} else if (Arrays.binarySearch(catArray, current.getDtype()) >= 0) {
											iter.remove();
										}
									} else {
										byPackage.put(current.getPackageName(), current);
									}
								}
							}
							// Re-sorted with DpsComparator, the same order used after a full load.
							Collections.sort(list, new DpsComparator());
							mAdapter.notifyDataSetChanged();
						}
					} else {
						if ("velvilia.plat.intent.action.DPS.UPLOAD.DONE".equals(intent.getAction())) {
							Dps event = intent.getParcelableExtra("dps");
							long id = event.getId();
							for (int i = 0; i < list.size(); i++) {
								Dps task = list.get(i);
								if (task.getId() == id) {
									list.remove(task);
									Collections.sort(mAdapter.getList(), new DpsComparator());
									mAdapter.notifyDataSetChanged();
									LOGI(LOG_TAG, "onReceive mNotifyOnChange");
									break;
								}
							}
						} else {
							// Any other action reaching this branch is the ads upload action; the
							// first entry whose aid matches the ad's id is removed.
							Ads event = intent.getParcelableExtra("ads");
							long id = event.getId();
							for (int i = 0; i < list.size(); i++) {
								Dps task = list.get(i);
								if (task.getAid() == id) {
									list.remove(task);
									Collections.sort(mAdapter.getList(), new DpsComparator());
									mAdapter.notifyDataSetChanged();
									LOGI(LOG_TAG, "onReceive mNotifyOnChange");
									break;
								}
							}
						}
						// Pull-to-refresh is enabled only while the list has entries; only the two
						// upload actions update this.
						if (list.size() == 0) {
							mRefreshFrame.setEnabled(false);
						} else {
							mRefreshFrame.setEnabled(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Fetches and parses entries off the main thread into its own mList, then applies the outcome
	 * to the fragment's views and flags on the main thread.
	 */
	private final class LoadTask extends AsyncTask<Object, Integer, ApiResult> {

		/**
		 * Read from the response; a value of 1 means no entries were parsed.
		 */
		private int		busy;
		private ArrayList<Dps>	mList	= new ArrayList<Dps>();

		private LoadTask() {
		}

		@Override
		protected final ApiResult doInBackground(Object... params) {
			return loadData();
		}

		@Override
		protected final void onPostExecute(ApiResult br) {
			// A busy reply during pull-to-refresh only ends the refresh and leaves the shown list
			// untouched.
			if (mRefreshing && busy == 1) {
				mLoading = false;
				mRefreshFrame.refreshComplete();
				LOGI(LOG_TAG, "complete refresh2");
				mRefreshing = false;
			} else if (br == null) {
				LOGI(LOG_TAG, "br is null");
				if (getView() != null)
					setListShown(true);
				mLoading = false;
				if (mRefreshing) {
					mRefreshFrame.refreshComplete();
					LOGI(LOG_TAG, "complete refresh2");
					mRefreshing = false;
				}
			} else if (getView() == null) {
				LOGI(LOG_TAG, "root = null onDestroyView");
				mLoading = false;
				if (mRefreshing) {
					mRefreshFrame.refreshComplete();
					LOGI(LOG_TAG, "complete refresh2");
					mRefreshing = false;
				}
			} else {
				// Three failure paths empty the list, hide it and disable refresh. They differ
				// only in the empty text: none of the request's data, a failed result, or a result
				// that handleResult rejects.
				if (br.handleResult(mActivity, "ym", false)) {
					if (br.isSuccess()) {
						if (mList.size() > 0) {
							// showAdapter wraps the adapter in a HeaderViewListAdapter, so the
							// wrapped DpsListAdapter is unwrapped and reused instead of replacing
							// the list view's adapter.
							ListAdapter la = getListView().getAdapter();
							if (la == null) {
								mAdapter = new DpsListAdapter(mActivity);
								showAdapter(mAdapter);
							} else if (la instanceof HeaderViewListAdapter) {
								mAdapter = (DpsListAdapter) ((HeaderViewListAdapter) la).getWrappedAdapter();
							} else {
								mAdapter = (DpsListAdapter) la;
							}
							mAdapter.setList(mList);
							// This saved time becomes the incremental request's time argument and
							// the reference for onPageSelected's same-day check.
							PlatUtils.saveLastUpdateTime(mActivity, YmHotFragment.class);
							mRefreshFrame.setEnabled(true);
							AdListManager.dataLoadList(mActivity, INTENT_ACTION_DATA_XIANWAN_ASKLISTLOAD_DONE);
						} else {
							if (mAdapter != null) {
								mAdapter.getList().clear();
								mAdapter.notifyDataSetChanged();
							}
							mRefreshFrame.setEnabled(false);
							getListView().removeHeaderView(paddingHeadView);
							getListView().setAdapter(null);
							mAdapter = null;
							setEmptyText(getString(R.string.no_data));
						}
					} else {
						if (mAdapter != null) {
							mAdapter.getList().clear();
							mAdapter.notifyDataSetChanged();
						}
						mRefreshFrame.setEnabled(false);
						getListView().removeHeaderView(paddingHeadView);
						getListView().setAdapter(null);
						mAdapter = null;
						setEmptyText(getString(R.string.no_search_results));
					}
				} else {
					if (mAdapter != null) {
						mAdapter.getList().clear();
						mAdapter.notifyDataSetChanged();
					}
					mRefreshFrame.setEnabled(false);
					getListView().removeHeaderView(paddingHeadView);
					getListView().setAdapter(null);
					mAdapter = null;
					// The HTML check message is shown only when PlatUtils is initialised and its
					// check value is 0.
					if (!PlatUtils.isInit() || PlatUtils.getCheck() != 0) {
						setEmptyText(getString(R.string.no_search_results));
					} else {
						setEmptyText(Html.fromHtml(PlatUtils.getCheckMsg()));
					}
				}
				setListShown(true);
				mLoading = false;
				mRefreshFrame.refreshComplete();
				LOGI(LOG_TAG, "complete refresh3");
				mRefreshing = false;
			}
		}

		private ApiResult loadData() {
			// A non-null result from AppUtils.check is returned as is and no request is made.
			ApiResult br = AppUtils.check(mActivity);
			if (br != null) {
				return br;
			}

			String s = null;
			// Pull-to-refresh sends 1 with the last saved update time; other loads send 0 with -1.
			if (mRefreshing) {
				long ft = PlatUtils.getLastUpdateTime(mActivity, YmHotFragment.class);
				s = PlatUtils.getVelviliaConnect(mActivity).ymHot(1, ft);
			} else {
				s = PlatUtils.getVelviliaConnect(mActivity).ymHot(0, -1L);
			}
			br = new ApiResult(s);
			// A load cancelled during the request returns null; the framework then calls
			// onCancelled rather than onPostExecute.
			if (isCancelled()) {
				LOGI(LOG_TAG, "isCancelled");
				return null;
			}
			if (br.isIsok()) {
				try {
					JSONObject jo = (JSONObject) new JSONTokener(br.getData()).nextValue();
					busy = jo.optInt("busy");
					if (busy == 1) {
						br = null;
					} else {
						// Each element of the "ptdps" array wraps its entry under "deep"; a
						// missing array yields an empty list.
						JSONArray j = jo.optJSONArray("ptdps");
						for (int i = 0; j != null && i < j.length(); i++) {
							JSONObject ty = j.getJSONObject(i);
							JSONObject jj = ty.getJSONObject("deep");
							Dps dps = new Dps(jj);
							mList.add(dps);
						}
						Collections.sort(mList, new DpsComparator());
						if (jo.has("next_refresh")) {
							// Stored on the fragment so onPageSelected can decide when the data
							// has gone stale; it keeps its previous value when the key is absent.
							nextRefreshTime = jo.optLong("next_refresh");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse error discards entries already added, so no partial list is shown.
					mList.clear();
					br = null;
				}
			}
			return br;
		}

		@Override
		protected final void onPreExecute() {
			// Pull-to-refresh keeps the list on screen; other loads show the progress view.
			if (!mRefreshing) setListShown(false);
			super.onPreExecute();
		}

		@Override
		protected final void onCancelled(ApiResult result) {
			// Ignores cancellation of a task that a newer one has replaced. After
			// setUserVisibleHint or onDestroyView, mAsyncTask is already null, so cleanup still
			// runs.
			if (mAsyncTask != null && mAsyncTask != this) {
				return;
			}
			mLoading = false;
			if (mRefreshing) {
				mRefreshFrame.refreshComplete();
				LOGI(LOG_TAG, "complete refresh1");
				mRefreshing = false;
			}
		}

	}
	private final class RefreshHandler implements PtrHandler {
		private RefreshHandler() {
		}

		@Override
		public final void onRefreshBegin(final PtrFrameLayout frame) {
			// A pull while a load is running starts nothing.
			if (!mLoading) {
				mRefreshing = true;
				mLoading = true;
				mAsyncTask = new LoadTask();
				mAsyncTask.execute();
			}
		}

		@Override
		public final boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header) {
			// A pull may begin only when the list is already scrolled to its top.
			return !canChildScrollUp(content);
		}

		public final boolean canChildScrollUp(View mTarget) {
			// Before API 14, a list counts as scrolled if its first visible position is past 0 or
			// its first child sits above the top padding; other views use their scroll offset.
			// Newer levels ask the view directly.
			if (Build.VERSION.SDK_INT < 14) {
				if (mTarget instanceof AbsListView) {
					final AbsListView absListView = (AbsListView) mTarget;
					return absListView.getChildCount() > 0 && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0).getTop() < absListView.getPaddingTop());
				} else {
					return mTarget.getScrollY() > 0;
				}
			} else {
				return mTarget.canScrollVertically(-1);
			}
		}
	}

	private final static String LOG_TAG = LogUtil.makeLogTag(YmHotFragment.class);

	/**
	 * True from the moment a load is requested until it completes or is cancelled; it keeps a
	 * second LoadTask from starting.
	 */
	private volatile boolean mLoading;
	/**
	 * Set only by RefreshHandler; it selects the incremental request and tells the task to call
	 * refreshComplete.
	 */
	private boolean mRefreshing;
	/**
	 * Stays -1 until a response carries next_refresh.
	 */
	private long nextRefreshTime = -1L;

	private DpsListAdapter mAdapter;
	private LoadTask mAsyncTask;

	private DpsReceiver mReceiver;
	private RefreshHeaderView headerView;

	private PtrFrameLayout mRefreshFrame;
	/**
	 * The header currently attached to the list, kept so it can be removed before a new one is
	 * added or when the list is emptied.
	 */
	private View paddingHeadView;
}
