/*
 * Shows a list of share tasks under a header that holds either a banner carousel or a plain header
 * with help and total-earnings links. When the page is selected, a LoadTask fetches tasks and
 * banners in the background if the list is empty or older than 24 hours. Its onPostExecute chooses
 * the header: the carousel when banners exist, the plain header otherwise, or no header on
 * failure. BannerTimer turns the carousel every six seconds and asks BannerAdManager for updates,
 * and that manager reads and writes banners through the AdHost methods. A broadcast receiver swaps
 * in updated tasks, and all of these share the loading flag, adapter, headerView, pager, indicator
 * and bannerAdapter fields.
 */
package me.ixroza;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import me.ixroza.util.AdsPositionComparator;
import me.ixroza.util.ApiResult;
import me.ixroza.util.Ads;
import me.ixroza.util.AppUtils;
import me.ixroza.util.BannerAdManager;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Prefs;
import me.ixroza.util.ShareTask;
import me.ixroza.util.ShareTaskComparator;
import me.ixroza.util.Task;
import me.ixroza.util.UserInfo;

import velvilia.plat.util.PlatUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ShareListFragment extends ListFragment
		implements TabFragmentActivity.KeyEventCallback, BannerAdManager.AdHost {
	private final static String logTag = LogUtil.makeLogTag(ShareListFragment.class);

	private ShareAdapter adapter;

	/**
	 * True from the moment a LoadTask is started until its onPostExecute finishes a non-null
	 * result; it stops onPageSelected from starting a second load, and BannerAdManager reads it
	 * through isLoader.
	 */
	private boolean loading;

	/**
	 * Either the carousel header, the plain header or null; load results and cancellation remove
	 * it from the list and null it, and onViewCreated rebuilds it when it survives a view
	 * re-creation.
	 */
	private View headerView;
	private ViewPager pager;
	protected Handler handler;
	private CirclePageIndicator indicator;

	private Activity activity;
	private LoadTask loadTask;
	private ShareReceiver receiver;

	private final long bannerInterval = 6000; // 广告位的播放间隔
	/**
	 * Total time and tick interval are both 6000 ms, so each start gives one onFinish after six
	 * seconds and no useful ticks; onFinish restarts the timer to make it repeat.
	 */
	private BannerTimer bannerTimer = new BannerTimer(bannerInterval, bannerInterval);

	private BannerPagerAdapter bannerAdapter;

	private BannerAdManager bannerManager;
	/**
	 * Filled by fetchData with the raw JSON of type-11 ads and handed to BannerAdManager through
	 * getSpecialbanner; it is null until the first successful parse.
	 */
	private ArrayList<JSONObject> specialBanners;

	public static ShareListFragment newInstance() {
		LogUtil.LOGI(logTag, "newInstance");
		return new ShareListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();

		receiver = new ShareReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("me.ixroza.intent.action.SHARETASK.LOAD.DONE");
		// this.activity is already set here because onAttach runs before onCreate.
		PlatUtils.registerAppReceiver(this.activity, receiver, intentFilter);

		bannerManager = new BannerAdManager(this);

		LogUtil.LOGI(logTag, "onCreate");
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
	                               final Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.custom_share_list_layout, container, false);

		// ids the list fragment uses to find its internal progress, list and empty views
		ProgressBar pb = (ProgressBar) root.findViewById(android.R.id.progress);
		((LinearLayout) pb.getParent()).setId(16711682);

		final ListView lv = (ListView) root.findViewById(android.R.id.list);
		lv.setItemsCanFocus(false);
		((FrameLayout) lv.getParent()).setId(16711683);

		final TextView tv = (TextView) root.findViewById(R.id.internalEmpty);
		tv.setId(16711681);

		// A transparent cache hint keeps the list background from turning solid while scrolling.
		lv.setCacheColorHint(0x00000000);

		LogUtil.LOGI(logTag, "onCreateView");
		return root;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		LogUtil.LOGI(logTag, "onViewCreated");

		// A non-null headerView here belongs to the earlier view, so the header is rebuilt on the
		// new ListView with the carousel if a banner adapter exists, or the plain one otherwise.
		if (headerView != null) {
			if (bannerAdapter != null)
				addHeader(bannerAdapter.getList().size());
			else
				addDefaultHeader();
		}
	}

	/**
	 * Inflates the carousel header and carries the banners of any earlier BannerPagerAdapter into
	 * a new adapter, so a rebuilt header keeps its slides; size is only logged. With fewer than
	 * two carried banners the indicator is hidden and auto-turning is stopped.
	 */
	private void addHeader(final int size) {
		LogUtil.LOGI(logTag, "addHeader:" + size);
		headerView = LayoutInflater.from(activity).inflate(
				R.layout.share_list_header, getListView(), false);
		pager = (ViewPager) headerView.findViewById(R.id.share_pic_pager);
		pager.setCurrentItem(0);
		final List<Ads> list;
		if (bannerAdapter != null)
			list = bannerAdapter.getList();
		else
			list = null;
		bannerAdapter = new BannerPagerAdapter(activity);
		indicator = (CirclePageIndicator) headerView
				.findViewById(R.id.share_indicator);
		if (list != null)
			if (list.size() < 2) {
				bannerAdapter.setData(list);
				indicator.setVisibility(View.GONE);
				bannerTimer.cancel();
			} else {
				indicator.setVisibility(View.VISIBLE);
				bannerAdapter.setData(list);
			}
		pager.setAdapter(bannerAdapter);
		indicator.setViewPager(pager);

		indicator.setRadius(AppUtils.dipToPixels(activity, 3.0F));
		// When a swipe settles (idle state) the six-second countdown starts over, so a manual
		// swipe is not followed at once by an automatic turn.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(final int position) {
				switch (position) {
					case ViewPager.SCROLL_STATE_IDLE:
						bannerTimer.cancel();
						bannerTimer.start();
						break;
					default:
						break;
				}
			}

			public void onPageScrolled(final int arg0, final float arg2, final int arg3) {

			}

			public void onPageSelected(final int arg0) {

			}
		});

		headerView.findViewById(R.id.share_help_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(final View v) {
						final UserInfo userInfo = UserInfo.getInstance(activity);
						TabFragmentActivity.changeFragment(WebPageFragment2.newInstance(String
								.format("/tasks/v2.5/share_help?ck=android&vk=new&tk=%s&uk=%s",
										userInfo.getTk(), userInfo
												.getUid()), 18));
					}
				});

		TextView tv = (TextView) headerView.findViewById(R.id.share_tdami_text);
		tv.setText(getString(R.string.share_total_dami,
				AppUtils.showMoney(Prefs.getLong(activity, "st_dami"))));
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final UserInfo userInfo = UserInfo.getInstance(activity);
				TabFragmentActivity.changeFragment(WebPageFragment2.newInstance(String
						.format("/v2/users/share_task_detail?ck=android&vk=new&tk=%s&uk=%s",
								userInfo.getTk(), userInfo.getUid()),
						18));
			}
		});

		// ListView on older platform versions accepts header views only before an adapter is set,
		// so an existing adapter is detached, the header is added, and the adapter is set again.
		if (adapter != null)
			getListView().setAdapter(null);
		getListView().addHeaderView(headerView);
		if (adapter != null)
			getListView().setAdapter(adapter);
	}

	/**
	 * Builds the same header as addHeader but hides the pager and indicator, so pager stays null;
	 * onPostExecute relies on that null to swap in the carousel header once banners arrive.
	 */
	private void addDefaultHeader() {
		headerView = activity.getLayoutInflater().inflate(
				R.layout.share_list_header, null);
		headerView.findViewById(R.id.share_pic_pager).setVisibility(View.GONE);
		headerView.findViewById(R.id.share_indicator).setVisibility(View.GONE);

		headerView.findViewById(R.id.share_help_btn).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(final View v) {
						final UserInfo userInfo = UserInfo.getInstance(activity);
						TabFragmentActivity.changeFragment(WebPageFragment2.newInstance(String
								.format("/tasks/v2.5/share_help?ck=android&vk=new&tk=%s&uk=%s",
										userInfo.getTk(), userInfo
												.getUid()), 18));
					}
				});

		TextView tv = (TextView) headerView.findViewById(R.id.share_tdami_text);
		tv.setText(getString(R.string.share_total_dami,
				AppUtils.showMoney(Prefs.getLong(activity, "st_dami"))));
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final UserInfo userInfo = UserInfo.getInstance(activity);
				TabFragmentActivity.changeFragment(WebPageFragment2.newInstance(String
						.format("/v2/users/share_task_detail?ck=android&vk=new&tk=%s&uk=%s",
								userInfo.getTk(), userInfo.getUid()),
						18));
			}
		});

		if (adapter != null)
			getListView().setAdapter(null);
		getListView().addHeaderView(headerView);
		if (adapter != null)
			getListView().setAdapter(adapter);
	}

	@Override
	public void onListItemClick(final ListView listView, final View view, final int position,
	                            final long id) {
		// getItemAtPosition counts the header rows, so the position maps to the right ShareTask
		// without any offset.
		final ShareTask task = (ShareTask) listView.getItemAtPosition(position);
		AppUtils.startFragment(activity, task);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		LogUtil.LOGI(logTag, "onAttach");
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LogUtil.LOGI(logTag, "setUserVisibleHint " + isVisibleToUser + " isResumed " + isResumed());
		if (getUserVisibleHint()) {
			if (isResumed()) {
				onPageSelected();
			}
		} else {
			// Leaving the page cancels any running load and clears loading, so the next selection
			// can start a fresh one; a finished task is only dropped.
			if (loadTask != null) {
				if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
					loading = false;
					LogUtil.LOGI(logTag, "mAsyncTask cancel:" + loadTask.cancel(true));
				} else
					LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");
				loadTask = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		LogUtil.LOGI(logTag, "onResume");
		// MobclickAgent page start and end are paired in onResume and onPause.
		MobclickAgent.onPageStart(getClass().getName());
		if (getUserVisibleHint()) {
			onPageSelected();
		}

		// The total earnings may have changed in preferences while paused, so the header text is
		// reread from "st_dami".
		if (headerView != null)
			if (headerView.findViewById(R.id.share_tdami_text) != null) {
				TextView tv = (TextView) headerView.findViewById(R.id.share_tdami_text);
				tv.setText(getString(R.string.share_total_dami,
						AppUtils.showMoney(Prefs.getLong(activity, "st_dami"))));
			}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}

	/**
	 * Refreshes banners and decides whether to load. If the last stored update is more than 24
	 * hours old and the list has rows, both lists are cleared and the method calls itself; the
	 * now-empty adapter then triggers a new LoadTask. For example, a list stored 25 hours ago is
	 * cleared and reloaded, while one stored 23 hours ago is left alone.
	 */
	public void onPageSelected() {
		LogUtil.LOGI(logTag, "onPageSelected");

		// 加载广告位信息
		bannerManager.checkBannerAdUpdate();

		// 超过指定时间刷新数据
		long last = Prefs.getLong(activity,
				"last_update_time" + ShareListFragment.class.getName());
		if (last != -1 && adapter != null && adapter.getCount() != 0) {
			Calendar tempCalendar = Calendar.getInstance();
			tempCalendar.setTimeInMillis(last);
			tempCalendar.add(Calendar.HOUR_OF_DAY, 24);

			if (System.currentTimeMillis() > tempCalendar.getTimeInMillis()) {
				if (!loading) {
					MobclickAgent.onEvent(activity, "tk_lastupdate");
					if (adapter != null)
						adapter.getList().clear();
					if (bannerAdapter != null)
						bannerAdapter.getList().clear();
					onPageSelected();
				}
			}
		}

		// In the else-if, adapter is non-null whenever its getCount is reached: a null adapter
		// means loading is true, and the false !loading test stops evaluation first.
		if (adapter == null && !loading) {
			loading = true;
			loadTask = new LoadTask();
			loadTask.execute();
		} else if (!loading && adapter.getCount() == 0) {
			loading = true;
			loadTask = new LoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onStart() {
		LogUtil.LOGI(logTag, "onStart");

		final List<Ads> list;
		if (bannerAdapter != null)
			list = bannerAdapter.getList();
		else
			list = null;
		// Auto-turning starts only with an existing carousel header (indicator set) and at least
		// two banners.
		if (list != null)
			if (indicator != null)
				if (list.size() > 1)
					bannerTimer.start();
		super.onStart();
	}

	@Override
	public void onStop() {
		LogUtil.LOGI(logTag, "onStop");
		bannerTimer.cancel();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Cancelling a load that is still running keeps its callbacks from working on the views
		// being destroyed; loading is cleared either way so a recreated view can load again.
		if (loadTask != null) {
			if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
				loading = false;
				LogUtil.LOGI(logTag, "mAsyncTask cancel:" + loadTask.cancel(true));
			} else
				LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");
			loading = false;
			loadTask = null;
		}

		LogUtil.LOGI(logTag, "onDestroyView");
		bannerTimer.cancel();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LogUtil.LOGI(logTag, "onDestroy");

		if (receiver != null) {
			LogUtil.LOGI(logTag, "unregisterReceiver");
			this.activity.unregisterReceiver(receiver);
			receiver = null;
		}

		super.onDestroy();

		AppUtils.watch(activity, this);
	}

	public boolean onBackPressed(final int keyCode, final KeyEvent event) {
		return false;
	}

	/**
	 * Removes every child fragment in one transaction; commitAllowingStateLoss lets this run from
	 * load callbacks even after the state has been saved.
	 */
	public void cleanFragment() {
		FragmentManager manager = getChildFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		List<Fragment> fragments = manager.getFragments();
		if (fragments != null) {
			for (int i = 0; i < fragments.size(); i++) {
				Fragment f = fragments.get(i);
				if (f != null) {
					transaction.remove(f);
				}
			}
		}

		transaction.commitAllowingStateLoss();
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

	/**
	 * Lets BannerAdManager see whether a task load is running.
	 */
	@Override
	public boolean isLoader() {
		return loading;
	}

	@Override
	public List<Task> getTasks() {
		return null;
	}

	/**
	 * BannerAdManager reads the current banner list from here and writes a new one through
	 * setBannerAds; both are no-ops or null while no carousel adapter exists.
	 */
	@Override
	public List<Ads> getBannerAds() {
		return bannerAdapter == null ? null : bannerAdapter.getList();
	}

	@Override
	public void setTasks(final List<Task> tasks) {

	}

	@Override
	public void setBannerAds(final List<Ads> ads) {
		if (bannerAdapter != null)
			bannerAdapter.setData(ads);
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
	 * Handles the load-done broadcast for a single task. Only intents whose package is this app
	 * are used; a task whose id matches one in the list replaces it at the same index, after which
	 * the list is re-sorted with ShareTaskComparator and redrawn.
	 */
	private final class ShareReceiver extends BroadcastReceiver {

		public final void onReceive(final Context context, final Intent intent) {
			LogUtil.LOGI(logTag, "action:" + intent.getAction() + " package:"
					+ intent.getPackage());
			if (context.getPackageName().equals(intent.getPackage())) {
				if (adapter != null) {
					List<ShareTask> list = adapter.getList();

					final ShareTask task = intent.getParcelableExtra("sharetask");
					for (int i = 0; i < list.size(); i++) {
						ShareTask orig = list.get(i);
						if (orig.getId() == task.getId()) {
							list.remove(orig);
							list.add(i, task);

							Collections.sort(adapter.getList(), new ShareTaskComparator());
							adapter.notifyDataSetChanged();
							LogUtil.LOGI(logTag, "onReceive mNotifyOnChange");
						}
					}
				}
			} else
				LogUtil.LOGE(logTag, "not equals");
		}
	}

	/**
	 * Turns the carousel one page each time it finishes. With a single page it returns without
	 * restarting, so auto-turning stops; with no pager or no pages it only checks for banner
	 * updates and restarts.
	 */
	final class BannerTimer extends CountDownTimer {

		public BannerTimer(final long millisInFuture, final long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		public final void onTick(final long millisUntilFinished) {
		}

		public final void onFinish() {
			if (pager != null) {
				int count = pager.getAdapter().getCount();
				if (count == 1) {
					LogUtil.LOGI(logTag, "CountDownTimer:onFinish");
					return;
				} else if (count != 0) {
					int i = pager.getCurrentItem();
					// Wraps from the last page back to the first: with 3 pages, page 2 goes to 0,
					// and page 1 goes to 2.
					if (i == (--count))
						pager.setCurrentItem(0, false);
					else
						pager.setCurrentItem(i + 1, false);
				}
			}
			bannerManager.checkBannerAdUpdate();
			start();
		}
	}

	/**
	 * Loads share tasks and banners off the main thread into its own lists, then applies them on
	 * the main thread in onPostExecute or undoes the header in onCancelled.
	 */
	private final class LoadTask extends AsyncTask<Object, Object, Object> {

		private ArrayList<ShareTask> shareTasks;
		private ArrayList<Ads> banners;

		private LoadTask() {
			shareTasks = new ArrayList<ShareTask>();
			banners = new ArrayList<Ads>();
		}

		@Override
		protected final Object doInBackground(final Object... params) {
			return fetchData();
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final ApiResult br = (ApiResult) result;

			// A null result comes from fetchData's cancellation path; the header, pager and
			// indicator are torn down and loading is left as it is.
			if (br == null) {
				LogUtil.LOGI(logTag, "br is null");
				LogUtil.LOGI(logTag, "removeHead");
				if (headerView != null) {
					if (getListView().getAdapter() != null)
						getListView().removeHeaderView(headerView);
					headerView = null;
				}
				if (pager != null) {
					bannerTimer.cancel();
					cleanFragment();
					pager = null;
				}
				indicator = null;
			} else {
				// When handleResult returns false, the empty text shows the platform check message
				// if the platform is initialised with check 0, or else the no-results string.
				if (br.handleResult(activity, "share", false)) {
					if (br.isSuccess()) {
						if (banners.size() > 0) {
							// The default header of a load without banners has no pager, so it
							// gives way to the banner header.
							if (pager == null) {
								if (headerView != null)
									getListView().removeHeaderView(headerView);
								addHeader(banners.size());
							}
							bannerAdapter.setData(banners);
							// Two or fewer banners hide the indicator and stop auto-turning; three
							// or more show it and restart the six-second timer from zero.
							if (banners.size() <= 2) {
								indicator.setVisibility(View.GONE);
								bannerTimer.cancel();
							} else {
								indicator.setVisibility(View.VISIBLE);
								bannerTimer.cancel();
								bannerTimer.start();
							}
						} else {
							LogUtil.LOGI(logTag, "removeHead");
							if (headerView != null) {
								if (getListView().getAdapter() != null)
									getListView().removeHeaderView(headerView);
								headerView = null;
							}
							if (pager != null) {
								bannerTimer.cancel();
								cleanFragment();
								pager = null;
							}
							indicator = null;
							addDefaultHeader();
						}

						if (shareTasks.size() > 0) {
							// The existing list adapter is reused if one is set, so later loads
							// keep the same ShareAdapter; the stored update time is what
							// onPageSelected's 24-hour check compares against.
							adapter = (ShareAdapter) getListAdapter();
							if (adapter == null) {
								adapter = new ShareAdapter(activity);
							}
							setListAdapter(adapter);
							adapter.setList(shareTasks);
							Prefs.putLong(activity,
									"last_update_time" + ShareListFragment.class.getName(),
									System.currentTimeMillis());
							bannerManager.loadBannerAD(true);
						} else {
							setEmptyText(getString(R.string.no_data));
							LogUtil.LOGI(logTag, "removeHead");
							if (headerView != null) {
								if (getListView().getAdapter() != null)
									getListView().removeHeaderView(headerView);
								headerView = null;
							}
							if (pager != null) {
								bannerTimer.cancel();
								cleanFragment();
								pager = null;
							}
							indicator = null;
						}
					} else {
						setEmptyText(getString(R.string.no_search_results));
						LogUtil.LOGI(logTag, "removeHead");
						if (headerView != null) {
							if (getListView().getAdapter() != null)
								getListView().removeHeaderView(headerView);
							headerView = null;
						}
						if (pager != null) {
							bannerTimer.cancel();
							cleanFragment();
							pager = null;
						}
						indicator = null;
					}
				} else {
					if (PlatUtils.isInit() && PlatUtils.getCheck() == 0) {
						setEmptyText(Html.fromHtml(PlatUtils.getCheckMsg()));
					} else {
						setEmptyText(getString(R.string.no_search_results));
					}
					LogUtil.LOGI(logTag, "removeHead");
					if (headerView != null) {
						if (getListView().getAdapter() != null)
							getListView().removeHeaderView(headerView);
						headerView = null;
					}
					if (pager != null) {
						bannerTimer.cancel();
						cleanFragment();
						pager = null;
					}
					indicator = null;
				}

				// The list is faded in only while resumed; otherwise it is shown without
				// animation.
				if (isResumed())
					setListShown(true);
				else
					setListShownNoAnimation(true);

				loading = false;
			}
		}

		/**
		 * Returns AppUtils.check's result first when it is non-null, skipping the request.
		 * Otherwise it calls Client.shareTasks and parses "share_tasks" and "ads" into the task
		 * lists. A missing array makes length() throw, and the catch turns this or any other parse
		 * error into an unsuccessful result.
		 */
		private ApiResult fetchData() {
			ApiResult br = AppUtils.check(activity);
			if (br != null)
				return br;

			br = Client.shareTasks(activity);
			if (isCancelled()) {
				LogUtil.LOGI(logTag, "isCancelled");
				return null;
			}

			if (br.isIsok()) {
				try {
					specialBanners = new ArrayList<JSONObject>();
					final JSONObject jsonObject = (JSONObject) new JSONTokener(
							br.getData()).nextValue();
					final JSONArray jsonArray = jsonObject.optJSONArray("share_tasks");
					final JSONArray adsJA = jsonObject.optJSONArray("ads");
					for (int i = 0; i < jsonArray.length(); i++) {
						final JSONObject item = jsonArray.getJSONObject(i);
						ShareTask task = new ShareTask(item);
						shareTasks.add(task);
					}
					for (int i = 0; i < adsJA.length(); i++) {
						final JSONObject item = adsJA.getJSONObject(i).getJSONObject("banner_ad");
						Ads ad = new Ads(item);
						// type 11 is kept apart as a special banner
						if (ad.getType() == 11)
							specialBanners.add(item);
						else
							banners.add(ad);
					}
					// Tasks and banners are sorted here, off the main thread, so onPostExecute can
					// display them in order.
					Collections.sort(shareTasks, new ShareTaskComparator());
					Collections.sort(banners, new AdsPositionComparator());
				} catch (Exception e) {
					LogUtil.LOGE(logTag, e.getMessage(), e);
					br.setSuccess(false);
				}
			}
			return br;
		}

		@Override
		protected final void onCancelled() {
			super.onCancelled();
			// getListView needs a created view, so the header teardown is skipped once the view is
			// gone.
			if (getView() == null) {
				return;
			}
			LogUtil.LOGI(logTag, "removeHead");
			if (headerView != null) {
				if (getListView().getAdapter() != null)
					getListView().removeHeaderView(headerView);
				headerView = null;
			}
			if (pager != null) {
				bannerTimer.cancel();
				cleanFragment();
				pager = null;
			}
			indicator = null;
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			// Shows the progress view in place of the list until onPostExecute reveals it again.
			setListShown(false);
		}
	}
}
