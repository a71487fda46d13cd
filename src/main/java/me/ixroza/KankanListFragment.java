/*
 * Shows the task groups in a ListFragment with an auto-advancing banner carousel as a list header
 * and a banner footer. Whenever the page becomes visible and resumed, onPageSelected decides
 * whether to start a LoadTask. That task fetches the list in the background, splits it into task
 * groups, header ads, special banners, a footer banner and a next refresh time, then updates the
 * header and adapter on the main thread. Leaving the page or destroying the view cancels the load,
 * and each failure path removes the header and clears its pager and child fragments.
 * TaskCountReceiver forwards countdown broadcasts to the adapter, and BannerAdHost methods expose
 * the banner data to the BannerAdManager.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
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
import java.util.Comparator;
import java.util.List;

import velvilia.plat.util.PlatUtils;

import me.ixroza.util.AdsPositionComparator;
import me.ixroza.util.ApiResult;
import me.ixroza.util.Ads;
import me.ixroza.util.AppUtils;
import me.ixroza.util.BannerAdManager;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class KankanListFragment extends ListFragment implements BannerAdManager.BannerAdHost {// 刊刊赚页面

    private static final String logTag = LogUtil.makeLogTag(KankanListFragment.class);

    /**
     * TaskCountReceiver is registered for this action. It also requires the intent's package to
     * equal the app's.
     */
    public static final String INTENT_ACTION_KANKANLIST_COUNT_DONE = "me.ixroza.intent.action.kankancount.down";

    private Activity activity;

    private LoadTask loadTask;

    /**
     * Starts at -1 and is replaced only when a response contains next_refresh. It is then passed
     * to PlatUtils.nextRefresh to decide whether the list is stale.
     */
    private long nextRefreshTime = -1;

    /**
     * Set before a LoadTask starts and cleared when it finishes with a live view or is cancelled.
     * onPageSelected reads it so that only one load starts at a time.
     */
    private volatile boolean isLoading;

    private TaskCountReceiver countReceiver;

    private BannerPagerAdapter bannerAdapter;

    private View headerView;

    private ViewPager bannerPager;

    private CirclePageIndicator pageIndicator;

    private long bannerInterval = 6 * 1000;

    /**
     * Duration and interval are both 6 seconds, so onTick does nothing useful; onFinish moves the
     * carousel and restarts the timer, advancing a page every 6 seconds.
     */
    private BannerCountDownTimer bannerTimer = new BannerCountDownTimer(bannerInterval, bannerInterval);

    private KankanListAdapter taskAdapter;

    private BannerAdManager bannerAdManager;

    /**
     * Raw JSON of the type 11 header ads, kept apart from the carousel ads and returned by
     * getSpecialbanner.
     */
    private ArrayList<JSONObject> specialBanners;

    private LinearLayout footerContainer;

    /**
     * Last footer_banner object from the server, reapplied in onViewCreated after the view is
     * recreated. It is null before the first load.
     */
    private JSONObject footerBanner;

    public static KankanListFragment newInstance() {
        LogUtil.LOGI(logTag, "newInstance");
        return new KankanListFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.LOGI(logTag, "onCreate");

        // onAttach has already set activity by the time onCreate runs, so the receiver is
        // registered with a non-null context. It stays registered until onDestroy.
        countReceiver = new TaskCountReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_ACTION_KANKANLIST_COUNT_DONE);
        PlatUtils.registerAppReceiver(activity, countReceiver, filter);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // The layout must contain a ProgressBar with id android.R.id.progress inside a
        // LinearLayout, a ListView, a FrameLayout listContainer, an internalEmpty TextView and a
        // container LinearLayout. The casts and setId calls below fail if any is missing.
        final View root = inflater.inflate(R.layout.kankan_list_layout, container, false);

        final ProgressBar pb = (ProgressBar)root.findViewById(android.R.id.progress);

        final LinearLayout ll = (LinearLayout)pb.getParent();

        // The progress container, list container and empty text are given fixed ids before the
        // base class works with the list.
        ll.setId(0x00ff0002);

        final ListView listView = (ListView)root.findViewById(android.R.id.list);
        listView.setItemsCanFocus(false);

        final FrameLayout listContainer = (FrameLayout)root.findViewById(R.id.listContainer);

        listContainer.setId(0x00ff0003);

        final TextView empty = (TextView)root.findViewById(R.id.internalEmpty);
        empty.setId(0x00ff0001);

        footerContainer = (LinearLayout)root.findViewById(R.id.container);

        // A transparent cache hint and no dividers, so the group rows sit directly against each
        // other.
        listView.setCacheColorHint(0);
        listView.setDividerHeight(0);

        // A new manager is made for every created view, with this fragment as its host.
        bannerAdManager = new BannerAdManager(this);

        LogUtil.LOGI(logTag, "onCreateView");
        return root;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.LOGI(logTag, "onViewCreated");

        // After the view is recreated, headerView still refers to the old list's header. It is
        // rebuilt on the new ListView with the ads of the previous carousel adapter; the size
        // argument is only logged.
        if (headerView != null) {
            final List<Ads> bd = bannerAdapter.getList();
            final int size = bd.size();
            addHeader(size);
        }

        if (taskAdapter != null) {
            // The adapter survives view recreation. This restarts its countdown, and startCount
            // cancels any pending tick first.
            taskAdapter.startCount();
        }

        AppUtils.initBanner(activity, footerBanner, footerContainer, null);
    }

    /**
     * The size argument only goes to the log. The ads come from the previous bannerAdapter, so
     * when none existed the new carousel stays empty until LoadTask or setBannerAds fills it.
     */
    private void addHeader(final int size) {
        LogUtil.LOGI(logTag, "addHeader:" + size);
        headerView = LayoutInflater.from(activity).inflate(R.layout.game_list_header, getListView(), false);

        bannerPager = (ViewPager)headerView.findViewById(R.id.game_pic_pager);
        bannerPager.setCurrentItem(0);

        List<Ads> bd = null;
        if (bannerAdapter != null) {
            bd = bannerAdapter.getList();
        }

        bannerAdapter = new BannerPagerAdapter(activity);

        pageIndicator = (CirclePageIndicator)headerView.findViewById(R.id.game_indicator);

        if (bd != null) {
            bannerAdapter.setData(bd);
            // With fewer than 2 ads there is nothing to rotate, so the dots are hidden and the
            // timer stopped. With 2 or more, the timer is left to onStart or LoadTask.
            if (bd.size() < 2) {
                pageIndicator.setVisibility(View.GONE);
                bannerTimer.cancel();
            } else {
                pageIndicator.setVisibility(View.VISIBLE);
            }
        }

        bannerPager.setAdapter(bannerAdapter);

        // Bind the indicator to the pager
        pageIndicator.setViewPager(bannerPager);
        pageIndicator.setRadius(AppUtils.dipToPixels(activity, 3.0F));
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(final int position) {
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                // When a swipe settles, the 6 second timer restarts, so a manual page change
                // postpones the next automatic advance.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    bannerTimer.cancel();
                    bannerTimer.start();
                }
            }
        });

        // The adapter is detached around addHeaderView and then reattached, because older ListView
        // versions reject addHeaderView once an adapter is set.
        if (taskAdapter != null) {
            getListView().setAdapter(null);
        }

        getListView().addHeaderView(headerView);

        if (taskAdapter != null) {
            getListView().setAdapter(taskAdapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());

        // When resumed, the load check runs here only if the page is already marked visible;
        // setUserVisibleHint covers a page that becomes visible while it is already resumed.
        if (getUserVisibleHint()) {
            onPageSelected();
        }

        LogUtil.LOGI(logTag, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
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
            if (isResumed()) {// 界面已可见
                onPageSelected();
            }
        } else {// 离开此界面，终止子线程
            // Leaving the page cancels an unfinished load and clears isLoading, so the next
            // selection can start a fresh one. loadTask is dropped in both cases.
            if (loadTask != null) {
                if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    isLoading = false;
                    LogUtil.LOGI(logTag, "mAsyncTask cancel:" + loadTask.cancel(true));
                } else {// 当前异步任务执行完毕
                    LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");
                }
                loadTask = null;
            }
        }
    }

    /**
     * A refresh is chosen in three cases, and only while not loading. First, the stored update day
     * differs from today or the next refresh time has passed, and the list already has groups.
     * Second, there is no adapter yet. Third, the adapter has 0 groups. Example: an adapter with 3
     * groups on the same day, before next_refresh, starts no load; the same adapter after midnight
     * does.
     */
    public void onPageSelected() {
        LogUtil.LOGI(logTag, "onPageSelected");
        bannerAdManager.checkBannerAdUpdate();

        boolean needRefresh = false;

        // 跨天或到达下次刷新时间
        if (!PlatUtils.areSameDay(activity, KankanListFragment.class) || PlatUtils.nextRefresh(nextRefreshTime)) {
            LogUtil.LOGI(logTag, "onPageSelected clear 1");
            if (taskAdapter != null) {
                if (taskAdapter.getCount() != 0 && !isLoading) {
                    LogUtil.LOGI(logTag, "onPageSelected clear 2");
                    needRefresh = true;
                }
            }
        }

        if (taskAdapter == null && !isLoading) {
            needRefresh = true;
        } else if (!isLoading && taskAdapter.getCount() == 0) {
            needRefresh = true;
        }

        if (needRefresh) {
            isLoading = true;
            loadTask = new LoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onStart() {
        LogUtil.LOGI(logTag, "onStart");

        List<Ads> ads = null;
        if (bannerAdapter != null) {
            ads = bannerAdapter.getList();
        }

        // The carousel restarts only when a header exists and holds 2 or more ads, matching the
        // cancel in onStop.
        if (ads != null && pageIndicator != null && ads.size() >= 2) {
            bannerTimer.start();
        }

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
        // Unlike in setUserVisibleHint, isLoading is cleared here even for a finished task, so a
        // load can start once the view returns.
        if (loadTask != null) {
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                isLoading = false;
                LogUtil.LOGI(logTag, "mAsyncTask cancel:" + loadTask.cancel(true));
            } else {// 当前异步任务执行完毕
                LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");
            }
            isLoading = false;
            loadTask = null;
        }

        LogUtil.LOGI(logTag, "onDestroyView");
        bannerTimer.cancel();

        AppUtils.unInitBanner(footerContainer);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LogUtil.LOGI(logTag, "onDestroy");
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, then stops the adapter's tick chain so
        // no ticks run after destruction.
        activity.unregisterReceiver(countReceiver);
        AppUtils.watch(activity, this);

        if (taskAdapter != null) {
            taskAdapter.stopCount();
        }
    }

    /**
     * Each onFinish moves the pager one page without animation and wraps from the last page to the
     * first. With 4 pages, page 1 goes to 2 and page 3 goes to 0.
     */
    final class BannerCountDownTimer extends CountDownTimer {

        public BannerCountDownTimer(final long millisInFuture, final long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public final void onTick(final long millisUntilFinished) {
        }

        @Override
        public final void onFinish() {

            if (bannerPager != null) {
                int count = bannerPager.getAdapter().getCount();
                // With a single page it returns before start(), so the timer stops until something
                // starts it again.
                if (count == 1) {
                    LogUtil.LOGI(logTag, "CountDownTimer:onFinish");
                    return;
                }
                if (count != 0) {
                    final int position = bannerPager.getCurrentItem();
                    count--;
                    if (position == count) {
                        bannerPager.setCurrentItem(0, false);
                    } else {
                        bannerPager.setCurrentItem(position + 1, false);
                    }
                }
            }
            // With 0 pages or no pager, it still checks for banner updates and restarts, so the
            // timer keeps running.
            bannerAdManager.checkBannerAdUpdate();
            start();
        }
    }

    /**
     * The three lists are filled by loadData on the background thread and read by onPostExecute on
     * the main thread. Each instance is used for one load only.
     */
    private final class LoadTask extends AsyncTask<Object, Object, Object> {

        private ArrayList<Ads> ads;

        private List<ArrayList<Task>> taskGroups;

        private ArrayList<String> titles;

        private LoadTask() {
            ads = new ArrayList<Ads>();
            taskGroups = new ArrayList<ArrayList<Task>>();
            titles = new ArrayList<String>();
        }

        @Override
        protected final ApiResult doInBackground(Object... params) {
            return loadData();
        }

        /**
         * The result decides the outcome. A null result means cancelled; a view that is gone means
         * onDestroyView already ran; a false handleResult shows a message; a failed success flag
         * shows no results. In all of these the header, pager and child fragments are removed.
         * Only the successful branch with a live view fills the list.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final ApiResult br = (ApiResult)result;
            if (br == null) {
                LogUtil.LOGI(logTag, "br is null");
                LogUtil.LOGI(logTag, "removeHead");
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
                pageIndicator = null;
            } else {
                if (getView() == null) {
                    LogUtil.LOGI(logTag, "root = null onDestroyView");
                    LogUtil.LOGI(logTag, "removeHead");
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
                    pageIndicator = null;
                } else {
                    // handleResult returning false means AppUtils.check or the request did not
                    // pass. In that case the empty text comes from the platform check message when
                    // PlatUtils is initialised and its check is 0.
                    if (br.handleResult(activity, "kankan", false)) {
                        if (br.isSuccess()) {
                            if (ads.size() > 0) {
                                // The header is built only the first time ads arrive. Later loads
                                // just replace the carousel data and restart the timer so it
                                // counts a full interval.
                                if (headerView == null) {
                                    addHeader(ads.size());
                                }

                                bannerAdapter.setData(ads);
                                if (ads.size() < 2) {
                                    pageIndicator.setVisibility(View.GONE);
                                    bannerTimer.cancel();
                                } else {
                                    pageIndicator.setVisibility(View.VISIBLE);
                                    bannerTimer.cancel();
                                    bannerTimer.start();
                                }
                            } else {
                                LogUtil.LOGI(logTag, "removeHead");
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
                                pageIndicator = null;
                            }

                            if (taskGroups.size() > 0) {
                                // An existing list adapter is reused, so its countdown handler
                                // carries over. setList then rebuilds the seconds table and
                                // restarts the tick chain with the new groups.
                                taskAdapter = (KankanListAdapter)getListAdapter();
                                if (taskAdapter == null) {
                                    taskAdapter = new KankanListAdapter(activity, KankanListFragment.this);
                                }
                                setListAdapter(taskAdapter);
                                taskAdapter.setList(taskGroups, titles);
                                // Stored only after a successful non-empty load, so an empty or
                                // failed load triggers a reload on the next selection.
                                PlatUtils.saveLastUpdateTime(activity, KankanListFragment.class);

                                bannerAdManager.loadBannerAD(true);
                            } else {
                                setEmptyText(getString(R.string.no_data)); // 无刊刊赚
                                LogUtil.LOGI(logTag, "removeHead");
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
                                pageIndicator = null;
                            }

                            // The footer is reapplied after every successful load, with or without
                            // groups.
                            AppUtils.initBanner(activity, footerBanner, footerContainer, null);
                        } else {
                            setEmptyText(getString(R.string.no_search_results));
                            LogUtil.LOGI(logTag, "removeHead");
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
                            pageIndicator = null;
                        }
                    } else {
                        if (PlatUtils.isInit()) {
                            if (PlatUtils.getCheck() == 0) {
                                setEmptyText(Html.fromHtml(PlatUtils.getCheckMsg()));
                            } else {
                                setEmptyText(getString(R.string.no_search_results));
                            }
                        } else {
                            setEmptyText(getString(R.string.no_search_results));
                        }

                        LogUtil.LOGI(logTag, "removeHead");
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
                        pageIndicator = null;
                    }

                    // The list fades in only while resumed; otherwise it appears without
                    // animation.
                    if (isResumed()) {
                        setListShown(true);
                    } else {
                        setListShownNoAnimation(true);
                    }

                    isLoading = false;
                }
            }
        }

        /**
         * A non-null result from AppUtils.check is returned without any request. After the
         * request, a cancelled task returns null, which onPostExecute treats like a failure; the
         * check runs after the request returns, so the request itself still completes. Any parse
         * error, including a missing tks, ads or titles array, marks the result unsuccessful,
         * which leads to the no-results path.
         */
        private ApiResult loadData() {

            ApiResult br = null;

            br = AppUtils.check(activity);
            if (br != null) {
                return br;
            }

            // 网络请求
            br = Client.kankanList(activity, "[news2]");

            if (isCancelled()) {
                LogUtil.LOGI(logTag, "isCancelled");
                br = null;
            } else {
                if (br.isIsok()) {
                    try {
                        // Both lists are replaced rather than cleared, so the special banners and
                        // ads from an earlier load are dropped.
                        specialBanners = new ArrayList<JSONObject>();
                        ads = new ArrayList<Ads>();

                        final JSONObject dataObj = (JSONObject)new JSONTokener(br.getData()).nextValue();
                        final JSONArray tksArray = dataObj.optJSONArray("tks");
                        final JSONArray adsArray = dataObj.optJSONArray("ads");
                        final JSONArray titlesArray = dataObj.optJSONArray("titles");

                        footerBanner = dataObj.optJSONObject("footer_banner");

                        // 分析任务数据
                        for (int i = 0; i < tksArray.length(); i++) {
                            final ArrayList<Task> sub = new ArrayList<Task>();
                            final JSONArray subArray = tksArray.optJSONArray(i);

                            for (int j = 0; j < subArray.length(); j++) {
                                final JSONObject data = subArray.optJSONObject(j).optJSONObject("task");
                                final Task task = new Task(data);
                                // Tasks that AppUtils.validTask rejects are left out, so a group
                                // can end up empty while still getting a row.
                                if (AppUtils.validTask(activity, task)) {
                                    sub.add(task);
                                }
                            }

                            // Sorts by listorder ascending, so 5, 1, 3 becomes 1, 3, 5.
                            // Collections.sort is stable, so tasks with equal listorder keep their
                            // server order.
                            Collections.sort(sub, new Comparator<Task>() {
                                @Override
                                public int compare(final Task lhs, final Task rhs) {
                                    return lhs.getListorder() == rhs.getListorder() ? 0
                                            : lhs.getListorder() > rhs.getListorder() ? 1 : -1;
                                }
                            });

                            titles.add(titlesArray.optString(i));
                            taskGroups.add(sub);
                        }

                        // 分析头部广告据
                        for (int i = 0; i < adsArray.length(); i++) {
                            final JSONObject data = adsArray.optJSONObject(i).optJSONObject("banner_ad");
                            final Ads ad = new Ads(data);
                            // Type 11 ads go to specialBanners and never into the carousel.
                            if (ad.getType() == 11) {
                                specialBanners.add(data);
                            } else {
                                ads.add(ad);
                            }
                        }

                        Collections.sort(ads, new AdsPositionComparator());

                        // When next_refresh is absent, the previous refresh time is kept.
                        if (dataObj.has("next_refresh")) {
                            nextRefreshTime = dataObj.optLong("next_refresh");
                        }
                    } catch (final Exception e) {
                        LogUtil.LOGE(logTag, e.getMessage(), e);
                        br.setSuccess(false);
                    }
                }
            }
            return br;
        }

        /**
         * Called instead of onPostExecute after cancel, so the header teardown is repeated here;
         * it is skipped when the view is already gone.
         */
        @Override
        protected final void onCancelled() {
            super.onCancelled();
            if (getView() == null) {
                return;
            }
            LogUtil.LOGI(logTag, "removeHead");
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
            pageIndicator = null;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Hides the list and shows the progress container until onPostExecute shows it again.
            setListShown(false);
        }
    }

    /**
     * Removes every non-null child fragment in one transaction. commitAllowingStateLoss lets this
     * run from async callbacks after the state has been saved, without throwing.
     */
    public void cleanFragment() {
        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        final List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                final Fragment f = fragments.get(i);
                if (f != null) {
                    ft.remove(f);
                }
            }
        }
        ft.commitAllowingStateLoss();
    }

    private final class TaskCountReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // An intent with no explicit package has a null getPackage, so equals fails and the
            // broadcast is ignored.
            if (context.getPackageName().equals(intent.getPackage())) {
                final Task task = intent.getParcelableExtra("task");
                if (task != null) {
                    if (taskAdapter != null) {
                        // Before the first successful load there is no adapter, so early
                        // broadcasts are dropped.
                        taskAdapter.updateCount(task);
                    }
                }
            }
        }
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
        // Reports the same flag that onPageSelected uses to prevent overlapping loads.
        return isLoading;
    }

    @Override
    public List<Task> getTasks() {
        // This page has no separate task list for the ad manager; setTasks and notifyChangedTasks
        // do nothing in the same way.
        return null;
    }

    @Override
    public void setTasks(final List<Task> tasks) {
    }

    @Override
    public List<Ads> getBannerAds() {
        // Null until addHeader has created the carousel adapter.
        return bannerAdapter == null ? null : bannerAdapter.getList();
    }

    @Override
    public void setBannerAds(final List<Ads> ads) {
        // Ads set before the header exists are dropped.
        if (bannerAdapter != null) {
            bannerAdapter.setData(ads);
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
        if (bannerAdapter != null) {
            bannerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyChangedTasks() {
    }
}
