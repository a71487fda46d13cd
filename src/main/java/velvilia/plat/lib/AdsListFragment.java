/*
 * Shows a pull-to-refresh list of ads that are fetched off the main thread, and keeps the list
 * current from ad-status broadcasts. onResume and setUserVisibleHint both route into
 * onPageSelected, which decides whether to start a LoadAdsTask. The task fetches and parses JSON
 * in the background, filters and sorts the Ads, and then onPostExecute either installs them in an
 * AppListAdapter or clears the list and shows an empty message. A pull gesture goes through
 * RefreshHandler, which sets the shared refreshing flag so the task asks for an incremental fetch
 * and ends the header animation. isLoader keeps loads from overlapping, and AdsChangeReceiver
 * patches single entries of the adapter's list.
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
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.ixroza.util.UserInfo;

import velvilia.plat.Ads;
import velvilia.plat.AdsComparator;
import velvilia.plat.LocalService;
import velvilia.plat.util.PlatUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import static velvilia.plat.lib.LogUtil.LOGE;
import static velvilia.plat.lib.LogUtil.LOGI;

public final class AdsListFragment extends ListFragment {

    private static final String TAG =   LogUtil.makeLogTag(AdsListFragment.class);

    /**
     * Its admin flag decides whether each parsed ad must pass PlatUtils.validTask before it is
     * listed.
     */
    private UserInfo userSession;
    /**
     * Set just before a LoadAdsTask is executed and cleared when a load ends or is cancelled;
     * while it is true, onPageSelected and onRefreshBegin start nothing new.
     */
    public boolean isLoader;
    private AppListAdapter adapter;

    /**
     * The running task. It is nulled after a cancel on hide or view destruction, and onCancelled
     * compares itself against it.
     */
    private LoadAdsTask loadTask;

    /**
     * Stored in onAttach and used as the Context throughout, including in onCreate, which runs
     * after onAttach.
     */
    private Activity activity;

    /**
     * Stays -1 until a response carries next_refresh; onPageSelected passes it to
     * PlatUtils.nextRefresh.
     */
    private long nextRefreshTime = -1;

    private AdsChangeReceiver adsReceiver;

    /**
     * True only while a pull-triggered load runs. It makes loadAds request an incremental fetch
     * and tells the task callbacks to call refreshComplete.
     */
    private boolean refreshing;
    private PtrFrameLayout refreshFrame;
    private RefreshHeaderView headerView;

    /**
     * The padding header above the rows, kept so it can be removed before it is re-added and when
     * the list is cleared.
     */
    private View headerPadView;

    public static AdsListFragment newInstance() {

        return new AdsListFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LogUtil.LOGI(TAG, "onCreate");

        // Registered here and unregistered in onDestroy, so broadcasts keep updating the adapter
        // across view recreation, because the adapter outlives the view.
        adsReceiver = new AdsChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("velvilia.plat.intent.action.ADS.LOAD.DONE");
        intentFilter.addAction("velvilia.plat.intent.action.ADS.DOING.SUCCESS");
        intentFilter.addAction("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS");
        intentFilter.addAction("velvilia.plat.intent.action.ADS.CHECK.SUCCESS");
        intentFilter.addAction("velvilia.plat.intent.action.ADS.CPLGET.SUCCESS");
        intentFilter.addAction("velvilia.plat.intent.action.ADS.UPLOAD.DONE");

        PlatUtils.registerAppReceiver(activity, adsReceiver, intentFilter);

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(AppResources.LayoutRes.velvilia_custom_list_layout, container, false);

        // Ids that ListFragment looks up for its progress, list and empty views
        View progressContainer = root.findViewById(android.R.id.progress);
        ((LinearLayout) progressContainer.getParent()).setId(16711682);

        ListView lv = (ListView) root.findViewById(android.R.id.list);
        lv.setItemsCanFocus(false);

        FrameLayout lf = (FrameLayout) root.findViewById(AppResources.IdRes.listContainer);
        lf.setId(16711683);

        TextView tv = (TextView) root.findViewById(AppResources.IdRes.internalEmpty);
        tv.setId(16711681);

        // The frame draws headerView while pulling and gets UI callbacks from it; RefreshHandler
        // decides when a pull may start and starts the load.
        refreshFrame = (PtrFrameLayout) root.findViewById(AppResources.IdRes.app_refresh_frame);

        headerView = new RefreshHeaderView(activity);

        refreshFrame.setHeaderView(headerView);
        refreshFrame.addPtrUIHandler(headerView);
        refreshFrame.setPtrHandler(new RefreshHandler());

        // A cache hint of 0 is transparent, and a divider height of 0 removes the gaps between
        // rows.
        lv.setCacheColorHint(0);
        lv.setDividerHeight(0);

        LogUtil.LOGI(TAG, "onCreateView");

        return root;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(false);

        LogUtil.LOGI(TAG, "onViewCreated");

        // An adapter kept from an earlier view is reattached with its header, so the rows show
        // without reloading; a missing or empty adapter waits for onPageSelected to load.
        if (adapter != null && adapter.getCount() > 0) {

            setAdapterWithHeader(adapter);

            LogUtil.LOGI(TAG, "onViewCreate not null");

        } else {

            LogUtil.LOGI(TAG, "onViewCreate null");

        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = getActivity();

        userSession = UserInfo.getInstance(this.activity);

        LogUtil.LOGI(TAG, "onAttach");
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        // Positions include the padding header, which was added with no data object, so clicking
        // it yields null and is ignored.
        Ads ads = (Ads) l.getItemAtPosition(position);
        if (ads != null) {
            // A parent fragment that implements OnItemClickListener takes the click; otherwise the
            // ad opens the CPL or the install activity, chosen by isCpl, with the Ads as the "ads"
            // extra.
            Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof AdapterView.OnItemClickListener) {
                ((AdapterView.OnItemClickListener) parentFragment).onItemClick(l, v, position, id);
            } else {
                if (ads.isCpl()) {
                    Intent intent = new Intent(activity, VelviliaFmtActivityCPL.class);
                    intent.putExtra("ads", ads);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, VelviliaFmtActivityInstall.class);
                    intent.putExtra("ads", ads);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LogUtil.LOGI(TAG, "onActivityCreated");

        setHasOptionsMenu(false);
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Stays false when there is no parent fragment, so a top-level instance always takes the
        // cancel branch below and never loads from here or from onResume.
        boolean parentUserVisibleHint = false;

        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            parentUserVisibleHint = parentFragment.getUserVisibleHint();
            LOGI(TAG, "parentUserVisibleHint:" + parentUserVisibleHint);
        }

        LogUtil.LOGI(TAG, "setUserVisibleHint " + isVisibleToUser + " isResumed " + isResumed());

        // Hidden either itself or through its parent: a running task is cancelled and isLoader is
        // cleared first, so the next onPageSelected can start a new load; onCancelled then sees
        // loadTask as null and finishes the cleanup.
        if(!getUserVisibleHint() || !parentUserVisibleHint) {

            if(loadTask != null) {
                if(loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    isLoader = false;
                    LogUtil.LOGI(TAG, "mAsyncTask cancel:" + loadTask.cancel(true));
                } else {
                    LogUtil.LOGI(TAG, "AsyncTask.Status.FINISHED");
                }
                loadTask = null;
            }

        } else {
            // Before resume, onResume makes the same onPageSelected call once both hints are true.
            if(isResumed()){
                onPageSelected();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        LogUtil.LOGI(TAG, "onResume");

        LocalService.publicCannelCounttimer();

        boolean parentUserVisibleHint = false;

        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            parentUserVisibleHint = parentFragment.getUserVisibleHint();
            LogUtil.LOGI(TAG, "onResume parentUserVisibleHint:" + parentUserVisibleHint);
        }

        if(getUserVisibleHint() && parentUserVisibleHint){
            onPageSelected();
        }
    }

    /**
     * A load is needed only when none is running and either there is no adapter, its list is
     * empty, or it has rows but the saved day differs or PlatUtils.nextRefresh reports a refresh
     * is due. For example, an adapter with 5 rows on the same day with no refresh due only gets
     * notifyDataSetChanged.
     */
    public final void onPageSelected() {

        LogUtil.LOGI(TAG, "onPageSelected");

        boolean needLoader = false;

        // areSameDay compares against the time that saveLastUpdateTime records after each
        // successful non-empty load.
        if (!PlatUtils.areSameDay(activity, AdsListFragment.class) || PlatUtils.nextRefresh(nextRefreshTime)) {

            LogUtil.LOGI(TAG, "onPageSelected clear 1");

            if(adapter != null) {
                if(adapter.getCount() != 0) {
                    if(!isLoader){
                        needLoader = true;
                        LogUtil.LOGI(TAG, "onPageSelected clear 2");
                    }
                }
            }
        }

        if(adapter == null) {
            if(!isLoader) {
                needLoader = true;
            }
        } else {
            if(!isLoader) {
                if(adapter.getCount() == 0) {
                    needLoader = true;
                }
            }
        }

        if(needLoader) {

            // Set before execute, so a second call that arrives while the task runs sees the flag
            // and does not start another load.
            isLoader = true;

            loadTask = new LoadAdsTask();
            loadTask.execute();

        } else {

            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        LogUtil.LOGI(TAG, "onPause");
    }

    @Override
    public final void onDestroyView() {

        LogUtil.LOGI(TAG, "onDestroyView");

        // Cancelled here because onPostExecute works on the list view; the getView check there
        // covers a task that has already finished.
        if(loadTask != null) {
            if(loadTask.getStatus() != AsyncTask.Status.FINISHED) {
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
    public final void onDestroy() {

        LogUtil.LOGI(TAG, "onDestroy");

        // Pairs with the registration in onCreate; nulling the field stops a second unregister.
        if (adsReceiver != null) {
            LogUtil.LOGI(TAG, "unregisterReceiver");
            activity.unregisterReceiver(adsReceiver);
            adsReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * Removes the old padding header before inflating and adding a fresh one, so repeated calls
     * don't stack headers. The header is added before setAdapter, which older ListView versions
     * require, and the ListView then wraps the adapter in a HeaderViewListAdapter.
     */
    private void setAdapterWithHeader(BaseAdapter adapter) {

        getListView().removeHeaderView(headerPadView);

        headerPadView = LayoutInflater.from(activity).inflate(AppResources.LayoutRes.padding_head, getListView(), false);
        getListView().addHeaderView(headerPadView);

        getListView().setAdapter(adapter);

        setListShown(true);
    }

    /**
     * One-shot load. The fields written in doInBackground (adsList, isOk, requestSucceeded,
     * busyState) are read in onPostExecute after the background work returns.
     */
    private final class LoadAdsTask extends AsyncTask {

        private ArrayList<Ads> adsList;

        private boolean isOk;
        private boolean requestSucceeded;

        private int busyState;
        private int ptStatus;

        private LoadAdsTask() {

            adsList = new ArrayList<>();

            isOk = false;
            // Starts true; only an exception during parsing turns it false.
            requestSucceeded = true;

            ptStatus = 0;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAds();
        }

        /**
         * A task that has been replaced by a newer one returns here, so its late callback cannot
         * clear isLoader or end the newer task's refresh.
         */
        @Override
        protected void onCancelled(Object result) {

            if (loadTask != null && loadTask != this) {
                return;
            }

            isLoader = false;

            if (refreshing){

                refreshFrame.refreshComplete();

                LOGI(TAG, "complete refresh1");

                refreshing = false;

            }
        }

        @Override
        protected void onPostExecute(Object result) {

            ArrayList<Ads> response = (ArrayList<Ads>) result;

            // The server reported busy during a pull refresh: the current rows stay and only the
            // header is closed. Busy during a normal load returns null and takes the next branch
            // instead.
            if (refreshing && busyState == 1){

                isLoader = false;

                refreshFrame.refreshComplete();

                LOGI(TAG, "complete refresh2");

                refreshing = false;

            } else if (response == null){

                LOGI(TAG, "response is null");

                isLoader = false;

                if (getView() != null) {
                    setListShown(true);
                }

                if (refreshing) {

                    refreshFrame.refreshComplete();

                    LOGI(TAG, "complete refresh2");

                    refreshing = false;

                }
            } else if (getView() == null){

                LOGI(TAG, "root = null onDestroyView");

                isLoader = false;

                if (refreshing) {

                    refreshFrame.refreshComplete();

                    LOGI(TAG, "complete refresh2");

                    refreshing = false;

                }

            } else {

                AppListAdapter existingAdapter;

                // isOk with rows installs or reuses the adapter; isOk with no rows shows "no
                // data". An exception after isok was read gives "no search results", and isOk
                // false shows the check message or "no search results". Rows added before an
                // exception are always discarded, because each failure branch clears the list.
                if (isOk) {

                    if (requestSucceeded) {

                        if (response.size() > 0) {
                            // Reuses whatever adapter the list view holds, unwrapping it from
                            // HeaderViewListAdapter when the padding header is present.
                            ListAdapter listAdapter = getListView().getAdapter();

                            if (listAdapter == null) {
                                adapter = new AppListAdapter(activity, getListView());
                                setAdapterWithHeader(adapter);
                            } else if(listAdapter instanceof HeaderViewListAdapter) {
                                existingAdapter = (AppListAdapter) ((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
                                adapter = existingAdapter;
                            } else {
                                existingAdapter = (AppListAdapter) listAdapter;
                                adapter = existingAdapter;
                            }

                            adapter.setList(response);

                            // This saved time feeds areSameDay in onPageSelected and the
                            // lastUpdate of the next incremental fetch.
                            PlatUtils.saveLastUpdateTime(activity, AdsListFragment.class);

                            // Pull-to-refresh is enabled only while the list has rows; every
                            // clearing branch disables it.
                            refreshFrame.setEnabled(true);
                        } else {

                            if (adapter != null) {
                                adapter.getList().clear();
                                adapter.notifyDataSetChanged();
                            }

                            getListView().removeHeaderView(headerPadView);

                            getListView().setAdapter(null);
                            adapter = null;

                            refreshFrame.setEnabled(false);

                            setEmptyText(getString(AppResources.StringRes.velvilia_no_data));

                        }
                    } else {
                        if (adapter != null) {
                            adapter.getList().clear();
                            adapter.notifyDataSetChanged();
                        }

                        getListView().removeHeaderView(headerPadView);

                        getListView().setAdapter(null);
                        adapter = null;

                        refreshFrame.setEnabled(false);

                        setEmptyText(getString(AppResources.StringRes.velvilia_no_search_results));
                    }
                } else {

                    if (adapter != null) {
                        adapter.getList().clear();
                        adapter.notifyDataSetChanged();
                    }

                    getListView().removeHeaderView(headerPadView);

                    getListView().setAdapter(null);
                    adapter = null;

                    refreshFrame.setEnabled(false);

                    // Reached when loadAds stopped early because the check value is 0; the
                    // server-supplied check message is rendered as HTML.
                    if(PlatUtils.isInit() && PlatUtils.getCheck() == 0) {
                        setEmptyText(Html.fromHtml(PlatUtils.getCheckMsg()));
                    } else {
                        setEmptyText(getString(AppResources.StringRes.velvilia_no_search_results));
                    }
                }

                isLoader = false;

                refreshFrame.refreshComplete();

                LOGI(TAG, "complete refresh3");

                refreshing = false;

                // The reveal is animated only while resumed; otherwise the list is shown without
                // animation.
                if (isResumed()) {
                    setListShown(true);
                } else {
                    setListShownNoAnimation(true);
                }

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // During a pull refresh the existing list stays visible and the header shows the
            // progress.
            if (!refreshing) {
                setListShown(false);
            }
        }

        /**
         * Runs PlatUtils.check first; when it is not initialised or the check is 0, it returns the
         * empty list without fetching, and isOk stays false for onPostExecute.
         */
        private ArrayList<Ads> loadAds() {

            PlatUtils.check(activity);

            if(!PlatUtils.isInit() || PlatUtils.getCheck() == 0) {
                return adsList;
            }

            String response;

            // A pull refresh passes 1 and the last saved update time, and a normal load passes -1
            // and 0.
            if(refreshing) {

                long lastUpdate = PlatUtils.getLastUpdateTime(activity, AdsListFragment.class);
                response = PlatUtils.getVelviliaConnect(activity).fetchHotGame(1, lastUpdate);

            } else {

                response = PlatUtils.getVelviliaConnect(activity).fetchHotGame(-1, 0L);

            }

            // A task cancelled during the fetch returns null instead of parsing.
            if (isCancelled()) {

                LOGI(TAG, "isCancelled");

                return null;

            }

            try {

                // A null response throws here and lands in the catch, just like malformed JSON.
                response = response.trim();
                JSONObject obj = (JSONObject) new JSONTokener(response).nextValue();

                isOk = obj.optBoolean("isok", false);

                if (isOk) {

                    // The "data" field holds a JSON document as a string, so it is parsed a second
                    // time.
                    obj = (JSONObject) new JSONTokener(obj.optString("data", "")).nextValue();

                    busyState = obj.optInt("busy");

                    // null tells onPostExecute that the server was busy.
                    if (busyState == 1) {
                        return null;
                    }

                    JSONArray array = obj.optJSONArray("ptads");
                    int len = array.length();

                    JSONObject adJson;
                    Ads ads;
                    for (int i = 0; i < len; ++i) {

                        adJson = array.getJSONObject(i).getJSONObject("ad");
                        ads = new Ads(adJson);

                        if (userSession.isAdmin()) {
                            adsList.add(ads);
                        } else {
                            if(PlatUtils.validTask(activity, ads)) {
                                adsList.add(ads);
                            }
                        }
                    }

                    ptStatus = obj.optInt("ptstatus");

                    // Sorted with AdsComparator; the receiver re-sorts the same way after each
                    // change, so the order stays consistent.
                    Collections.sort(adsList, new AdsComparator());

                    // nextRefreshTime keeps its previous value when the key is absent.
                    if (obj.has("next_refresh")) nextRefreshTime = obj.optLong("next_refresh");
                }

            } catch (Exception e) {

                requestSucceeded = false;

                LogUtil.LOGE(TAG, e.getMessage(), e);
            }
            return adsList;
        }
    }

    private final class RefreshHandler implements PtrHandler {

        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {

            // A pull is allowed only when the list is already at its top.
            return !canChildScrollUp(content);

        }

        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {

            // A pull made while another load is running starts nothing.
            if(!isLoader) {

                refreshing = true;

                isLoader = true;

                loadTask = new LoadAdsTask();
                loadTask.execute();

                LOGI(TAG, "start refresh");
            }

        }

        /**
         * From API 14, canScrollVertically(-1) is used. Below that, a list counts as scrollable up
         * when the first visible row is past 0 or the first child's top sits above the top
         * padding; for example, first visible 0 with a child top of -10 and padding 0 returns
         * true.
         */
        public boolean canChildScrollUp(View view) {
            if (Build.VERSION.SDK_INT < 14) {
                if (view instanceof AbsListView) {
                    final AbsListView absListView = (AbsListView) view;
                    return absListView.getChildCount() > 0
                            && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                            .getTop() < absListView.getPaddingTop());
                } else {
                    return view.getScrollY() > 0;
                }
            } else {
                return view.canScrollVertically(-1);
            }
        }
    }

    private final class AdsChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            LOGI(TAG, "action:" + intent.getAction() + " package:" + intent.getPackage());

            // Only intents addressed to this app's package are handled; an intent with no package
            // fails the comparison and is just logged.
            if (context.getPackageName().equals(intent.getPackage())) {

                if (adapter != null) {

                    List<Ads> adses = adapter.getList();

                    Ads newAds = intent.getParcelableExtra("ads");

                    for (int i = 0; i < adses.size(); ++i) {

                        Ads ads = adses.get(i);

                        // Entries match on both id and isCpl. The match is removed, and every
                        // registered action except VERIFY.SUCCESS puts the new copy back at the
                        // same index, so VERIFY.SUCCESS drops the ad from the list.
                        if (ads.getId() == newAds.getId()) {

                            if(ads.isCpl() == newAds.isCpl()) {

                                if(adses.remove(ads)) {

                                    if ("velvilia.plat.intent.action.ADS.LOAD.DONE".equals(intent.getAction()) ||
                                            "velvilia.plat.intent.action.ADS.DOING.SUCCESS".equals(intent.getAction()) ||
                                            "velvilia.plat.intent.action.ADS.CHECK.SUCCESS".equals(intent.getAction()) ||
                                            "velvilia.plat.intent.action.ADS.CPLGET.SUCCESS".equals(intent.getAction()) ||
                                            "velvilia.plat.intent.action.ADS.UPLOAD.DONE".equals(intent.getAction())) {
                                        adses.add(i, newAds);
                                    }

                                    Collections.sort(adapter.getList(), new AdsComparator());

                                    adapter.notifyDataSetChanged();

                                    LOGI(TAG, "onReceive mNotifyOnChange");
                                }
                                // Stops at the first match because the list has just been
                                // modified.
                                break;
                            }
                        }
                    }

                    // Mirrors onPostExecute: pull-to-refresh is enabled only while rows remain.
                    if(adses.size() == 0){
                        refreshFrame.setEnabled(false);
                    } else {
                        refreshFrame.setEnabled(true);
                    }
                }

            } else {
                LOGE(TAG, "not equals");
            }
        }
    }

}
