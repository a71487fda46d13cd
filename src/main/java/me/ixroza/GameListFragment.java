/*
 * Shows a categorized task list with an optional auto-advancing banner pager as the list header,
 * and fills both from one server call. onResume and setUserVisibleHint both lead to
 * onPageSelected, which starts a LoadDataTask only when nothing is loading and the list is empty
 * or a refresh is due. The task parses the response in the background, and onPostExecute then
 * builds or removes the header and fills the list adapter. The lifecycle methods, the task and the
 * timer share the loading flag, headerView, bannerPager, indicator and bannerTimer, and each empty
 * or failed outcome runs the same header teardown.
 */
package me.ixroza;

import static velvilia.plat.lib.LogUtil.LOGE;
import static velvilia.plat.lib.LogUtil.LOGI;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.ixroza.util.Ads;
import me.ixroza.util.AdsPositionComparator;
import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.BannerAdManager;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;
import me.ixroza.util.TaskComparator;

import velvilia.plat.util.PlatUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GameListFragment extends ListFragment implements
		TabFragmentActivity.KeyEventCallback, BannerAdManager.AdHost {

	private static final String logTag = LogUtil
			.makeLogTag(GameListFragment.class);
	private TaskListAdapter adapter;

	private Activity activity;
	/**
	 * True from the moment onPageSelected starts a LoadDataTask until onPostExecute finishes with
	 * a live view, or until setUserVisibleHint or onDestroyView cancels the task. It keeps
	 * onPageSelected from starting a second task and is reported to the ad manager through
	 * isLoader.
	 */
	private volatile boolean loading;
	/**
	 * Must stay declared above bannerTimer, whose initializer reads it; onFinish fires 6000 ms
	 * after each start, which sets the auto-advance period.
	 */
	private long bannerIntervalMs = 6 * 1000;
	private BannerTimer bannerTimer = new BannerTimer(bannerIntervalMs,
			bannerIntervalMs);

	private View headerView;
	private BannerPagerAdapter bannerAdapter;
	private ViewPager bannerPager;
	private CirclePageIndicator indicator;
	private LoadDataTask loadTask;

	private BannerAdManager adHelper;
	/**
	 * Banners of type 11, kept as raw JSON and passed to the ad manager through getSpecialbanner
	 * instead of being shown in the pager.
	 */
	private ArrayList<JSONObject> specialBanners;
	/**
	 * The server's next_refresh value, passed to PlatUtils.nextRefresh; it stays -1 until a
	 * response carries that key.
	 */
	private long nextRefreshTime = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOGI(logTag, "onCreate");

	}

	@Override
	public final View onCreateView(LayoutInflater layoutinflater,
			ViewGroup viewgroup, Bundle bundle) {
		View v = layoutinflater.inflate(R.layout.custom_list_layout,
				viewgroup, false);
		final LinearLayout pframe = (LinearLayout) ((ProgressBar) v
				.findViewById(android.R.id.progress)).getParent();
		pframe.setId(16711682);
		ListView ll = (ListView) v.findViewById(android.R.id.list);
		ll.setItemsCanFocus(false);
		FrameLayout fl = (FrameLayout) v.findViewById(R.id.listContainer);
		fl.setId(16711683);
		TextView tv = (TextView) v.findViewById(R.id.internalEmpty);
		tv.setId(16711681);
		// A cache color hint of 0 is transparent, so rows keep the window background while
		// scrolling; a zero divider height removes row separators.
		ll.setCacheColorHint(0);
		ll.setDividerHeight(0);
		// banner ads
		adHelper = new BannerAdManager(this);
		LOGI(logTag, "onCreateView");
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LOGI(logTag, "onViewCreated");
		// A header left over from an earlier view is rebuilt for the new list view, carrying over
		// the banners still held by bannerAdapter.
		if (headerView != null)
			addHeader(bannerAdapter.getList().size());
	}

	/**
	 * Inflates a fresh header and pager and moves any banner list from the old bannerAdapter into
	 * a new one; size is only logged.
	 */
	private void addHeader(int size) {
		LOGI(logTag, "addHeader:" + size);
		headerView = LayoutInflater.from(activity).inflate(R.layout.game_list_header,
				getListView(), false);
		bannerPager = (ViewPager) headerView.findViewById(R.id.game_pic_pager);
		bannerPager.setCurrentItem(0);
		List<Ads> data = null;
		if (bannerAdapter != null)
			data = bannerAdapter.getList();
		bannerAdapter = new BannerPagerAdapter(activity);

		indicator = (CirclePageIndicator) headerView.findViewById(R.id.game_indicator);
		if (data != null) {
			bannerAdapter.setData(data);
			// For example, one banner hides the dots and cancels the timer, while two or more show
			// the dots but leave starting the timer to onStart or the caller.
			if (data.size() < 2) {
				indicator.setVisibility(View.GONE);
				bannerTimer.cancel();
			} else
				indicator.setVisibility(View.VISIBLE);
		}

		bannerPager.setAdapter(bannerAdapter);
		indicator.setViewPager(bannerPager);
		indicator.setRadius(AppUtils.dipToPixels(activity, 3.0f));
		indicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrollStateChanged(int state) {
						// State 0 is the idle state, so each settled swipe restarts the countdown
						// and the next auto-advance comes a full interval after the user's last
						// page change.
						if (state == 0) {
							bannerTimer.cancel();
							bannerTimer.start();
						}
					}

					@Override
					public void onPageScrolled(int i, float v, int i1) {
					}

					@Override
					public void onPageSelected(int i) {
					}
				});
		// The adapter is detached around addHeaderView because older ListView versions accept a
		// header only before an adapter is set; reattaching the adapter wraps it with the header.
		if (adapter != null)
			getListView().setAdapter(null);
		getListView().addHeaderView(headerView);
		if (adapter != null)
			getListView().setAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		LOGI(logTag, "onAttach");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LOGI(logTag, "onActivityCreated");
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LOGI(logTag, "setUserVisibleHint " + isVisibleToUser + " isResumed "
				+ isResumed());
		// Becoming visible loads only when already resumed, because onResume also calls
		// onPageSelected and covers the not-yet-resumed case.
		if (getUserVisibleHint()) {
			if (isResumed()) {
				onPageSelected();
			}
		} else {
			// When the page is hidden, an unfinished load is cancelled and loading is cleared so
			// the next onPageSelected can start a new task; onCancelled then runs instead of
			// onPostExecute.
			if (loadTask != null) {
				if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
					loading = false;
					LOGI(logTag, "mAsyncTask cancel:" + loadTask.cancel(true));
				} else
					LOGI(logTag, "AsyncTask.Status.FINISHED");
				loadTask = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
		if (getUserVisibleHint())
			onPageSelected();
		LOGI(logTag, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
	}

	/**
	 * Decides whether to start a load. For example, with 5 rows shown, nothing loading, areSameDay
	 * true and nextRefresh false, flag stays false and nothing reloads. If areSameDay turns false,
	 * the first block sets flag to true.
	 */
	public void onPageSelected() {
		LOGI(logTag, "onPageSelected");
		adHelper.checkBannerAdUpdate();
		boolean flag = false;
		if (!PlatUtils.areSameDay(activity, GameListFragment.class)
				|| PlatUtils.nextRefresh(nextRefreshTime)) {
			LOGI(logTag, "onPageSelected clear 1");
			if (adapter == null || adapter.getCount() == 0 || loading) {
				flag = false;
			} else {
				LOGI(logTag, "onPageSelected clear 2");
				flag = true;
			}
		}
		// When adapter is null, reaching the else branch means loading is true, so !loading
		// short-circuits and getCount is never called on null.
		if (adapter == null && !loading)
			flag = true;
		else if (!loading && adapter.getCount() == 0)
			flag = true;
		if (flag) {
			loading = true;
			loadTask = new LoadDataTask();
			loadTask.execute();
		}
	}

	/**
	 * Drives banner auto-advance: each onFinish moves the pager one page, wrapping from the last
	 * page to the first, then restarts the timer, so it repeats every bannerIntervalMs until
	 * cancelled.
	 */
	final class BannerTimer extends CountDownTimer {

		public BannerTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public final void onTick(long l) {

		}

		@Override
		public final void onFinish() {
			if (bannerPager != null) {
				final int count = bannerPager.getAdapter().getCount();
				// With one banner it returns before start(), so auto-advance stops until something
				// starts the timer again.
				if (count == 1) {
					LOGI(logTag, "CountDownTimer:onFinish");
					return;
				}
				if (count != 0) {
					// For example, with 3 pages and current item 2 the pager jumps to 0 without
					// animation; from item 1 it moves to 2.
					int i = bannerPager.getCurrentItem();
					if (i == count - 1)
						bannerPager.setCurrentItem(0, false);
					else
						bannerPager.setCurrentItem(i + 1, false);
				}
			}
			// The ad manager is checked on every finish, even with no pager, except in the
			// one-banner case that returned above.
			adHelper.checkBannerAdUpdate();
			start();
		}
	}

	@Override
	public void onStart() {
		LOGI(logTag, "onStart");
		List<Ads> list = null;
		if (bannerAdapter != null)
			list = bannerAdapter.getList();
		// Auto-advance resumes here only when two or more banners are loaded.
		if (list != null && indicator != null && list.size() >= 2) {
			bannerTimer.start();
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		LOGI(logTag, "onStop");
		bannerTimer.cancel();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// An unfinished load is cancelled so that onCancelled runs instead of onPostExecute, and
		// loading is cleared either way so a recreated view can load again.
		if (loadTask != null) {
			if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
				loading = false;
				LOGI(logTag, "mAsyncTask cancel:" + loadTask.cancel(true));
			} else
				LOGI(logTag, "AsyncTask.Status.FINISHED");
			loading = false;
			loadTask = null;
		}
		LOGI(logTag, "onDestroyView");
		bannerTimer.cancel();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LOGI(logTag, "onDestroy");
		super.onDestroy();
		AppUtils.watch(activity, this);
	}

	@Override
	public boolean onBackPressed(int keyCode, KeyEvent event) {

		return false;
	}

	/**
	 * Removes every non-null child fragment in one transaction; commitAllowingStateLoss lets this
	 * run after the fragment's state has been saved, when commit would throw.
	 */
	public void cleanFragment() {
		FragmentManager fragManager = getChildFragmentManager();
		FragmentTransaction ftx = fragManager.beginTransaction();
		List<Fragment> fragments = fragManager.getFragments();
		if (fragments != null)
			for (int i = 0; i < fragments.size(); i++) {
				Fragment m = fragments.get(i);
				if (m != null)
					ftx.remove(m);
			}
		ftx.commitAllowingStateLoss();
	}

	@Override
	public String getGdtAppId() {
		return "YOUR_GDT_APP_ID";
	}

	@Override
	public String getGdtBannerPosId() {
		return "YOUR_GDT_BANNER_POS_ID";
	}

	@Override
	public String getGdtTaskPosId() {
		return null;
	}

	@Override
	public boolean isLoader() {
		return loading;
	}

	@Override
	public List<Task> getTasks() {
		return null;
	}

	@Override
	public void setTasks(List<Task> tasks) {

	}

	/**
	 * These banner accessors return null or do nothing while no header exists, since only
	 * addHeader creates bannerAdapter.
	 */
	@Override
	public List<Ads> getBannerAds() {
		return bannerAdapter == null ? null : bannerAdapter.getList();
	}

	@Override
	public void setBannerAds(List<Ads> list) {
		if (bannerAdapter != null) {
			bannerAdapter.setData(list);
		}
	}

	@Override
	public List<JSONObject> getSpecialbanner() {
		return specialBanners;
	}

	@Override
	public List<JSONObject> getSpecialtasks() {
		return null;
	}

	@Override
	public void notifyChangedBanner() {
		if (bannerAdapter != null)
			bannerAdapter.notifyDataSetChanged();
	}

	@Override
	public void notifyChangedTasks() {

	}

	/**
	 * Fills the fields below in doInBackground and reads them in onPostExecute on the UI thread.
	 * An AsyncTask runs only once, so onPageSelected creates a new task for each load.
	 */
	private final class LoadDataTask extends AsyncTask<Object, Object, ApiResult> {
		private ArrayList<Ads> banners = new ArrayList<Ads>();
		private List<ArrayList<Task>> categoryTasks = new ArrayList<ArrayList<Task>>();
		private ArrayList<String> titles = new ArrayList<String>();

		@Override
		protected final ApiResult doInBackground(Object[] params) {
			return loadData();
		}

		@Override
		protected final void onPostExecute(ApiResult result) {
			ApiResult br = result;
			// loadData returns null when it sees the task cancelled, and this branch then only
			// drops the header.
			if (br == null) {
				LOGI(logTag, "br is null");
				LOGI(logTag, "removeHead");
				if (headerView != null) {
					if (getListView().getAdapter() != null) {
						getListView().removeHeaderView(headerView);
					}
					headerView = null;
				}
				if (bannerPager != null) {
					bannerTimer.cancel();
					cleanFragment();
					bannerPager = null;
				}
				indicator = null;
			} else {
				View rt = getView();
				// With no root view the fragment's view has been destroyed, so only the header
				// fields are reset.
				if (rt == null) {
					LOGI(logTag, "root = null onDestroyView");
					LOGI(logTag, "removeHead");
					if (headerView != null) {
						if (getListView().getAdapter() != null) {
							getListView().removeHeaderView(headerView);
						}
						headerView = null;
					}
					if (bannerPager != null) {
						bannerTimer.cancel();
						cleanFragment();
						bannerPager = null;
					}
					indicator = null;
				} else {
					// handleResult decides whether the response is usable at all; when it returns
					// false, the empty text shows either the HTML check message or the no-results
					// string.
					if (br.handleResult(activity, "game", false)) {
						if (br.isSuccess()) {
							// For example, 1 banner fills the pager but hides the indicator and
							// stops the timer, while 3 banners show the indicator and restart the
							// timer from zero.
							if (banners.size() > 0) {
								// addHeader must run first because it creates the bannerAdapter
								// and indicator used just below.
								if (headerView == null)
									addHeader(banners.size());
								bannerAdapter.setData(banners);
								if (banners.size() < 2) {
									indicator.setVisibility(View.GONE);
									bannerTimer.cancel();
								} else {
									indicator.setVisibility(View.VISIBLE);
									bannerTimer.cancel();
									bannerTimer.start();
								}
							} else {
								LOGI(logTag, "removeHead");
								if (headerView != null) {
									if (getListView().getAdapter() != null) {
										getListView().removeHeaderView(headerView);
									}
									headerView = null;
								}
								if (bannerPager != null) {
									bannerTimer.cancel();
									cleanFragment();
									bannerPager = null;
								}
								indicator = null;
							}
							if (categoryTasks.size() > 0) {
								// An existing list adapter is reused. The update time is saved
								// only after a successful fill, under the same class key that
								// onPageSelected passes to PlatUtils.areSameDay.
								adapter = (TaskListAdapter) getListAdapter();
								if (adapter == null)
									adapter = new TaskListAdapter(activity);
								setListAdapter(adapter);
								adapter.setList(categoryTasks, titles);
								PlatUtils.saveLastUpdateTime(activity,
										GameListFragment.class);
								adHelper.loadBannerAD(true);
							} else {
								setEmptyText(getString(R.string.no_data));
								LOGI(logTag, "removeHead");
								if (headerView != null) {
									if (getListView().getAdapter() != null) {
										getListView().removeHeaderView(headerView);
									}
									headerView = null;
								}
								if (bannerPager != null) {
									bannerTimer.cancel();
									cleanFragment();
									bannerPager = null;
								}
								indicator = null;
							}
						} else {
							setEmptyText(getString(R.string.no_search_results));
							LOGI(logTag, "removeHead");
							if (headerView != null) {
								if (getListView().getAdapter() != null) {
									getListView().removeHeaderView(headerView);
								}
								headerView = null;
							}
							if (bannerPager != null) {
								bannerTimer.cancel();
								cleanFragment();
								bannerPager = null;
							}
							indicator = null;
						}
					} else {
						if (PlatUtils.isInit() && PlatUtils.getCheck() == 0) {
							setEmptyText(Html.fromHtml(PlatUtils.getCheckMsg()));
						} else {
							setEmptyText(getString(R.string.no_search_results));
						}
						LOGI(logTag, "removeHead");
						if (headerView != null) {
							if (getListView().getAdapter() != null) {
								getListView().removeHeaderView(headerView);
							}
							headerView = null;
						}
						if (bannerPager != null) {
							bannerTimer.cancel();
							cleanFragment();
							bannerPager = null;
						}
						indicator = null;
					}
					if (isResumed()) {
						setListShown(true);
					} else {
						setListShownNoAnimation(true);
					}
					loading = false;
				}
			}
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			setListShown(false);
		}

		/**
		 * A non-null result from AppUtils.check is returned without any network call. Otherwise
		 * the fetch runs, and its result is dropped if the task was cancelled in the meantime. Any
		 * parse failure, including a missing array, is caught below and marks the result as
		 * unsuccessful.
		 */
		private ApiResult loadData() {
			ApiResult result = AppUtils.check(activity);
			if (result == null) {
				result = Client.gameInstalls(activity, "[news2]");
				if (isCancelled()) {
					LOGI(logTag, "isCancelled");
					result = null;
				} else {
					if (result.isIsok()) {
						try {
							specialBanners = new ArrayList<JSONObject>();
							banners = new ArrayList<Ads>();
							JSONObject json = (JSONObject) new JSONTokener(
									result.getData()).nextValue();
							JSONArray categoryJosnArray = json
									.optJSONArray("tks");
							JSONArray banerJosnArray = json.optJSONArray("ads");
							JSONArray categoryNamesArray = json
									.optJSONArray("titles");
							// Category k takes its tasks from tks[k] and its title from titles[k],
							// so the two arrays must line up. Each task sits under a "task" key,
							// tasks that fail AppUtils.validTask are dropped, and the rest are
							// sorted with TaskComparator; a category that ends up empty is still
							// added.
							for (int k = 0; k < categoryJosnArray.length(); k++) {
								ArrayList<Task> alt = new ArrayList<Task>();
								JSONArray data = categoryJosnArray
										.getJSONArray(k);
								for (int i = 0; i < data.length(); i++) {
									JSONObject jo = data.getJSONObject(i);
									jo = jo.getJSONObject("task");
									Task e = new Task(jo);
									if (AppUtils.validTask(activity, e)) {
										alt.add(e);
									}
								}
								Collections.sort(alt, new TaskComparator());
								titles.add(categoryNamesArray.getString(k));
								categoryTasks.add(alt);
							}

							for (int i = 0; i < banerJosnArray.length(); i++) {
								JSONObject jo = banerJosnArray.getJSONObject(i);
								jo = jo.getJSONObject("banner_ad");
								Ads e = new Ads(jo);
								// Type 11 banners go to specialBanners as raw JSON; all others
								// become pager entries, sorted afterwards by
								// AdsPositionComparator.
								if (e.getType() == 11)
									specialBanners.add(jo);
								else
									banners.add(e);
							}
							Collections.sort(banners, new AdsPositionComparator());
							// The earlier value is kept when a response has no next_refresh key.
							if (json.has("next_refresh")) {
								nextRefreshTime = json.optLong("next_refresh");
							}
						} catch (Exception e) {
							LOGE(logTag, e.getMessage(), e);
							result.setSuccess(false);
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();
			// getListView throws once the content view is gone, so nothing is torn down after the
			// view has been destroyed.
			if (getView() == null) {
				return;
			}
			LOGI(logTag, "removeHead");
			if (headerView != null) {
				if (getListView().getAdapter() != null) {
					getListView().removeHeaderView(headerView);
				}
				headerView = null;
			}
			if (bannerPager != null) {
				bannerTimer.cancel();
				cleanFragment();
				bannerPager = null;
			}
			indicator = null;
		}

	}
}
