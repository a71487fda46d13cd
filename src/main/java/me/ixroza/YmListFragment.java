/*
 * Shows a pull-to-refresh list of Dps items that a background task fetches through the ymMy call,
 * and starts a load whenever the page is selected while both this fragment and its parent are
 * visible to the user. The shared flags carry the state between steps. loading keeps two LoadTask
 * runs from overlapping. pullRefreshing decides whether a load is incremental from the last update
 * time or a full reload. dataStale, set by upload broadcasts, forces a reload on the next
 * selection. The receiver lives from onCreate to onDestroy, and it patches single items in the
 * adapter in place.
 */
package me.ixroza;

import static velvilia.plat.lib.LogUtil.LOGE;
import static velvilia.plat.lib.LogUtil.LOGI;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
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
import java.util.Collections;
import java.util.List;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import velvilia.plat.Dps;
import velvilia.plat.DpsComparator;
import velvilia.plat.lib.RefreshHeaderView;
import velvilia.plat.util.PlatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class YmListFragment extends android.support.v4.app.ListFragment {
        private static final String TAG = velvilia.plat.lib.LogUtil.makeLogTag(YmListFragment.class);
    private Activity activity;
    private LoadTask loadTask;
    /**
     * Set to true just before each LoadTask starts and cleared on every path where a task ends or
     * is cancelled; onPageSelected and the pull gesture both start a task only while it is false.
     */
    private volatile boolean loading;
    private DpsListAdapter adapter;
    private DpsBroadcastReceiver receiver;
    /**
     * True only between a pull gesture and the completion of its task; it tells loadData to ask
     * for changes since the last update and tells the callbacks to close the refresh header.
     */
    private boolean pullRefreshing;
    private PtrFrameLayout refreshFrame;
    private velvilia.plat.lib.RefreshHeaderView headerView;
    /**
     * Recreated on every showAdapter call, so the previous instance must be removed first to keep
     * a single padding header.
     */
    private View paddingHeadView;
    /**
     * Set when an upload-done broadcast arrives, and cleared once a task finishes or the view is
     * destroyed; while set, onPageSelected reloads even if the adapter already has items.
     */
    private boolean dataStale;
    /**
     * Stays -1 until a response carries next_refresh, and is passed to PlatUtils.nextRefresh to
     * decide whether a timed reload is due.
     */
    private long nextRefresh = -1;

    public static YmListFragment newInstance() {
        YmListFragment fragment = new YmListFragment();
        return fragment;
    }

    /**
     * The activity is kept before super runs and serves as the Context for receiver registration,
     * header inflation and the network calls made in LoadTask.
     */
    @Override
    public void onAttach(Activity activity) {
        this.activity = activity;
        super.onAttach(activity);
        LOGI(TAG, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOGI(TAG, "onCreate");
        // Registered here and unregistered in onDestroy, so the receiver outlives view recreation
        // and keeps patching the adapter across it.
        receiver = new DpsBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("velvilia.plat.intent.action.DPS.LOAD.DONE");
        intentFilter.addAction("velvilia.plat.intent.action.DPS.UPLOAD.DONE");
        intentFilter.addAction("velvilia.plat.intent.action.ADS.UPLOAD.DONE");
        PlatUtils.registerAppReceiver(activity, receiver, intentFilter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Positions count the padding header, and a header added with addHeaderView(view) has null
        // data, so a tap on it yields null and is ignored.
        Dps dps = (Dps) l.getItemAtPosition(position);
        if (dps != null) {
            AppUtils.startFragment(getActivity(), dps);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View root = inflater.inflate(R.layout.ym_list, container, false);

        // ListFragment 内部使用的 view id
        LinearLayout progressContainer = (LinearLayout) root.findViewById(R.id.ym_progress_container);
        progressContainer.setId(0x00ff0002);

        FrameLayout listContainer = (FrameLayout) root.findViewById(R.id.ym_list_container);
        listContainer.setId(0x00ff0003);

        TextView emptyView = (TextView) root.findViewById(R.id.empty);
        emptyView.setId(0x00ff0001);
        emptyView.setEnabled(false);

        ListView listView = (ListView) root.findViewById(android.R.id.list);
        // A transparent cache hint and zero divider height leave the visual spacing between items
        // to the item layouts.
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setDividerHeight(0);

        refreshFrame = (PtrFrameLayout) root.findViewById(R.id.ym_refresh_frame);
        headerView = new RefreshHeaderView(activity);
        // The header is both the pull header and a UI handler, so it receives the pull progress
        // events it draws; RefreshHandler decides when a pull may start and what it loads.
        refreshFrame.setHeaderView(headerView);
        refreshFrame.addPtrUIHandler(headerView);

        refreshFrame.setPtrHandler(new RefreshHandler());
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(false);
        LOGI(TAG, "onViewCreated");


        // When the view is rebuilt while the fragment instance keeps a non-empty adapter, the
        // existing data is reattached without a network call; otherwise the list waits for
        // onPageSelected to load it.
        if (adapter == null || adapter.getCount() <= 0) {
            LOGI(TAG, "onViewCreate null");
        } else {
            showAdapter(adapter);
            LOGI(TAG, "onViewCreate not null");
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LOGI(TAG, "onActivityCreated");
        setHasOptionsMenu(false);
    }

    /**
     * A load starts only when this fragment's hint and the parent's hint are both true and the
     * fragment is resumed; with no parent fragment, parentUserVisibleHint stays false. When the
     * page is hidden, an unfinished task is cancelled and loading is cleared so the next selection
     * can start afresh.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        boolean parentUserVisibleHint = false;
        Fragment parent = getParentFragment();
        if (parent != null) {
            parentUserVisibleHint = parent.getUserVisibleHint();
            LOGI(TAG, "parentUserVisibleHint:" + parentUserVisibleHint);
        }
        LOGI(TAG, "setUserVisibleHint " + isVisibleToUser + " isResumed " + isResumed());
        if (getUserVisibleHint() && parentUserVisibleHint) {
            if (isResumed()) {
                onPageSelected();
            }
        } else {
            if (loadTask != null) {
                if (AsyncTask.Status.FINISHED != loadTask.getStatus()) {
                    loading = false;
                    boolean cancel = loadTask.cancel(true);
                    LOGI(TAG, "mAsyncTask cancel:" + cancel);
                } else {
                    LOGI(TAG, "AsyncTask.Status.FINISHED");
                }
                loadTask = null;
            }
        }
    }


    /**
     * ListView wraps the adapter in a HeaderViewListAdapter once a header exists, which is why
     * onPostExecute unwraps it before reusing it; the header is added before setAdapter so older
     * platform versions accept it.
     */
    private void showAdapter(BaseAdapter adapter) {
        getListView().removeHeaderView(paddingHeadView);
        paddingHeadView = LayoutInflater.from(activity).inflate(R.layout.padding_head, getListView(), false);
        getListView().addHeaderView(paddingHeadView);
        getListView().setAdapter(adapter);
        setListShown(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        LOGI(TAG, "onResume");
        boolean parentUserVisibleHint = false;
        Fragment parent = getParentFragment();
        if (parent != null) {
            parentUserVisibleHint = parent.getUserVisibleHint();
            LOGI(TAG, "onResume parentUserVisibleHint:" + parentUserVisibleHint);
        }
        // The same two-hint rule as setUserVisibleHint covers the case where the page was already
        // selected before the fragment resumed.
        if (getUserVisibleHint() && parentUserVisibleHint) {
            onPageSelected();
        }
    }

    /**
     * Chooses whether to reload. The first test reloads a non-empty list when the last update was
     * on another day or nextRefresh says a refresh is due. The chain below reloads when there is
     * no adapter, when it is empty, or when dataStale is set. All cases are skipped while loading.
     * Example: 5 items, same day, refresh not due, not stale, so nothing loads; the day changes,
     * so a full reload runs.
     */
    public void onPageSelected() {
        LOGI(TAG, "onPageSelected");
        boolean do_refresh = false;
        if (!PlatUtils.areSameDay(activity, YmListFragment.class)
                || PlatUtils.nextRefresh(nextRefresh)) {

            LOGI(TAG, "onPageSelected clear 1");
            if (adapter != null && adapter.getCount() != 0 && !loading) {
                LOGI(TAG, "onPageSelected clear 2");
                do_refresh = true;
            }
        }
        if (!loading && adapter == null) {
            do_refresh = true;
        } else if (!loading && adapter.getCount() == 0) {
            do_refresh = true;
        } else if (!loading && dataStale) {
            do_refresh = true;
        }

        if (do_refresh) {
            // loading is raised before execute so that a pull gesture or a repeated selection
            // arriving meanwhile does not start a second task.
            loading = true;
            loadTask = new LoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LOGI(TAG, "onPause");
    }

    @Override
    public void onDestroyView() {
        LOGI(TAG, "onDestroyView");
        // Cancels an unfinished task, and resets loading and dataStale whenever a task was
        // present, so the rebuilt view starts from a clean state.
        if (loadTask != null) {
            if (AsyncTask.Status.FINISHED != loadTask.getStatus()) {
                loading = false;
                boolean cancel = loadTask.cancel(true);
                LOGI(TAG, "mAsyncTask cancel:" + cancel);
            } else {
                LOGI(TAG, "AsyncTask.Status.FINISHED");
            }
            loading = false;
            dataStale = false;
            loadTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LOGI(TAG, "onDestroy");
        // Uses the same activity the receiver was registered with in onCreate; the field is nulled
        // so the receiver is not unregistered twice.
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }


    /**
     * Handles only intents aimed at this app's own package. On LOAD.DONE, the item with the same
     * id is replaced at its index and the list is re-sorted. The two UPLOAD.DONE actions only mark
     * the data stale, so the list reloads the next time the page is selected.
     */
    private final class DpsBroadcastReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            LOGI(TAG, "action:" + intent.getAction() + " package:" + intent.getPackage());
            if (context.getPackageName().equals(intent.getPackage())) {
                if (adapter == null) {
                    return;
                }
                List<Dps> list = adapter.getList();
                if ("velvilia.plat.intent.action.DPS.LOAD.DONE".equals(intent.getAction())) {
                    Dps dps = intent.getParcelableExtra("dps");

                    for (int i = 0; i < list.size(); i++) {
                        Dps dps1 = list.get(i);
                        if (dps1.getId() == dps.getId()) {
                            // Removing and then inserting at i keeps the replacement in the same
                            // slot before sorting; the break stops the scan because the list has
                            // just been changed.
                            list.remove(dps1);
                            list.add(i, dps);
                            Collections.sort(adapter.getList(), new DpsComparator());
                            adapter.notifyDataSetChanged();
                            LOGI(TAG, "onReceive mNotifyOnChange");
                            break;
                        }
                    }
                } else if ("velvilia.plat.intent.action.DPS.UPLOAD.DONE".equals(intent.getAction())
                        || "velvilia.plat.intent.action.ADS.UPLOAD.DONE".equals(intent.getAction())) {
                    // 任务上传之后
                    dataStale = true;
                }
            } else {
                LOGE(TAG, "not equals");
            }
        }
    }


    /**
     * Each run collects into its own dpsList, so a cancelled or replaced task never adds items to
     * another task's list; busyFlag holds the response's busy value for onPostExecute.
     */
    private final class LoadTask extends AsyncTask<String, Void, ApiResult> {
        private ArrayList<Dps> dpsList = new ArrayList<Dps>();
        private int busyFlag;

        @Override
        protected void onPreExecute() {
            LOGI(TAG, "onPreExecute");
            // A full load shows ListFragment's progress state, while a pull load keeps the list
            // visible under the refresh header.
            if (!pullRefreshing) {
                setListShown(false);
            }
            super.onPreExecute();
        }

        @Override
        protected final ApiResult doInBackground(String... params) {
            return loadData();
        }

        @Override
        protected void onCancelled(ApiResult result) {
            // A cancelled task that a newer one has already replaced leaves the shared flags
            // alone; when setUserVisibleHint nulls loadTask after cancelling, this check passes
            // and the state is reset.
            if (loadTask != null && loadTask != this) {
                return;
            }
            loading = false;
            if (pullRefreshing) {
                refreshFrame.refreshComplete();
                LOGI(TAG, "complete refresh1");
                pullRefreshing = false;
            }
        }

        @Override
        protected void onPostExecute(ApiResult apiResult) {
            ApiResult br = apiResult;
            // A busy reply during a pull ends the refresh and keeps the current list untouched; a
            // busy reply during a full load arrives as null and falls to the next branch.
            if (pullRefreshing && busyFlag == 1) {
                loading = false;
                refreshFrame.refreshComplete();
                LOGI(TAG, "complete refresh2");
                pullRefreshing = false;
                dataStale = false;
                return;
            }
            // A null result comes from a cancelled or busy load; the list is shown again with
            // whatever it held before.
            if (br == null) {
                LOGI(TAG, "br is null");
                setListShown(true);
                loading = false;
                if (pullRefreshing) {
                    refreshFrame.refreshComplete();
                    LOGI(TAG, "complete refresh2");
                    pullRefreshing = false;
                }
                dataStale = false;
                return;
            }
            // Without a view, getListView would fail, so only the flags and refresh header are
            // settled.
            if (getView() == null) {
                LOGI(TAG, "root = null onDestroyView");
                loading = false;
                if (pullRefreshing) {
                    refreshFrame.refreshComplete();
                    LOGI(TAG, "complete refresh2");
                    pullRefreshing = false;
                }
                return;
            }
            // handleResult decides whether the response can be used. On success with items, the
            // adapter already in the list view is reused, unwrapped from its header wrapper, or a
            // new one is shown, and the update time is saved for the next pull. Otherwise the list
            // is emptied, pull is disabled and an empty message is chosen.
            if (br.handleResult(activity, "ym", false)) {
                if (br.isSuccess()) {
                    if (dpsList.size() > 0) {
                        ListAdapter adapter1 = getListView().getAdapter();
                        if (adapter1 == null) {
                            adapter = new DpsListAdapter(activity);
                            showAdapter(adapter);
                        } else {
                            if (adapter1 instanceof HeaderViewListAdapter) {
                                adapter = (DpsListAdapter) ((HeaderViewListAdapter) adapter1).getWrappedAdapter();
                            } else {
                                adapter = (DpsListAdapter) adapter1;
                            }
                        }
                        adapter.setList(dpsList);
                        refreshFrame.setEnabled(true);
                        PlatUtils.saveLastUpdateTime(activity, YmListFragment.class);
                    } else {
                        // 刷新为0
                        if (adapter != null) {
                            adapter.getList().clear();
                            adapter.notifyDataSetChanged();
                        }
                        // With pull disabled, an empty list can only be reloaded through
                        // onPageSelected, where a null adapter always triggers a load.
                        refreshFrame.setEnabled(false);
                        getListView().removeHeaderView(paddingHeadView);
                        getListView().setAdapter(null);
                        adapter = null;
                        setEmptyText(getString(R.string.ym_me_no_date));
                    }
                } else {
                    if (adapter != null) {
                        adapter.getList().clear();
                        adapter.notifyDataSetChanged();
                    }
                    refreshFrame.setEnabled(false);
                    getListView().removeHeaderView(paddingHeadView);
                    getListView().setAdapter(null);
                    adapter = null;
                    setEmptyText(getString(R.string.no_search_results));
                }
            } else {
                if (adapter != null) {
                    adapter.getList().clear();
                    adapter.notifyDataSetChanged();
                }
                refreshFrame.setEnabled(false);
                getListView().removeHeaderView(paddingHeadView);
                getListView().setAdapter(null);
                adapter = null;
                // The check message from PlatUtils is rendered as HTML in the empty view.
                if (PlatUtils.isInit() && PlatUtils.getCheck() == 0) {
                    setEmptyText(Html.fromHtml(PlatUtils.getCheckMsg()));
                } else {
                    setEmptyText(getString(R.string.no_search_results));
                }
            }
            // Every path that reaches here ends the same way: list shown, loading cleared, refresh
            // header closed, and stale mark dropped.
            setListShown(true);
            loading = false;
            refreshFrame.refreshComplete();
            LOGI(TAG, "complete refresh3");
            pullRefreshing = false;
            dataStale = false;
        }

        /**
         * When AppUtils.check returns a result, that result is handed back unchanged and no
         * request is made. A pull asks ymMy for mode 1 with the saved update time, and a full load
         * asks for mode 0 with -1. A busy value of 1 yields null. Otherwise the "deep" object of
         * each ptdps element becomes one Dps, the list is sorted with DpsComparator, and
         * next_refresh is stored when present.
         */
        private ApiResult loadData() {
            ApiResult br = AppUtils.check(activity);
            if (br == null) {
                if (pullRefreshing) {
                    long updateTime = PlatUtils.getLastUpdateTime(activity, YmListFragment.class);
                    String content = PlatUtils.getVelviliaConnect(activity).ymMy(1, updateTime);
                    br = new ApiResult(content);
                } else {
                    String content = PlatUtils.getVelviliaConnect(activity).ymMy(0, -1L);
                    br = new ApiResult(content);
                }
                // A cancelled task returns null, so no parsed data reaches dpsList once cancel has
                // been requested.
                if (isCancelled()) {
                    br = null;
                    LOGI(TAG, "isCancelled");
                } else if (br.isIsok()) {
                    try {
                        JSONObject json = (JSONObject) new JSONTokener(br.getData()).nextValue();
                        busyFlag = json.optInt("busy");
                        if (busyFlag == 1) {
                            return null;
                        }
                        JSONArray array = json.optJSONArray("ptdps");
                        for (int i = 0; array != null && i < array.length(); i++) {
                            JSONObject jo = array.getJSONObject(i).getJSONObject("deep");
                            Dps dps = new Dps(jo);
                            dpsList.add(dps);
                        }
                        Collections.sort(dpsList, new DpsComparator());
                        if (json.has("next_refresh")) {
                            nextRefresh = json.optLong("next_refresh");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return br;
        }
    }

    private final class RefreshHandler implements PtrHandler {

        @Override
        public final boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            // A pull may start only when the list cannot scroll further up, so that pulling the
            // list while it is scrolled down just scrolls it.
            return !canChildScrollUp(content);
        }

        @Override
        public final void onRefreshBegin(PtrFrameLayout frame) {
            // A pull that arrives during a load starts no second task.
            if (!loading) {
                pullRefreshing = true;
                loading = true;
                loadTask = new LoadTask();
                loadTask.execute();
            }
        }

        /**
         * Returns true when the content can still scroll toward its top. From API 14,
         * canScrollVertically(-1) answers this. Before that, a list counts as scrollable when its
         * first visible position is past 0 or its first child sits above the top padding; for
         * example, position 0 with a child top of -10 and padding 0 gives true.
         */
        public final boolean canChildScrollUp(View targetView) {
            boolean canScroll = true;
            if (Build.VERSION.SDK_INT < 14) {
                if (targetView instanceof AbsListView) {
                    final AbsListView absListView = (AbsListView) targetView;
                    canScroll = absListView.getChildCount() > 0
                            && (absListView.getFirstVisiblePosition() > 0 || absListView
                            .getChildAt(0).getTop() < absListView.getPaddingTop());
                } else {
                    canScroll = targetView.getScrollY() > 0;
                }
            } else {
                canScroll = targetView.canScrollVertically(-1);
            }
            return canScroll;
        }
    }
}
