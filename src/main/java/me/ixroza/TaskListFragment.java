/*
 * Shows a list of guide tasks fetched from the server and, under the cat 23 task, a
 * multiple-choice list of ads whose download state is tracked from a local download cursor.
 * GuideLoadTask fetches and parses the tasks into tasks and ads. It may auto-pick ads when fewer
 * ids than needDoneCount are stored in the "guideaids" pref, then calls renderTasks to rebuild the
 * rows and reloadCursor to start LoadCursorTask. LoadCursorTask copies download records into
 * statusMap and drops stored ids that have no record, rerendering and refetching when it dropped
 * any; an observer on its cursor reruns it on change. Task buttons dispatch by cat through
 * TaskClickListener to RateTask, StatusTask, AgetTask or a new fragment, whose results update
 * prefs, ads and the rows. The loading flag keeps two guide fetches from running at once and is
 * also read by the background cursor pass.
 */
package me.ixroza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import me.ixroza.util.DailyTask;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Prefs;
import me.ixroza.util.Task;
import me.ixroza.util.TaskComparator;

import velvilia.plat.Ads;
import velvilia.plat.AdsComparator;
import velvilia.plat.LocalService;
import velvilia.plat.downloads.DownloadContract;
import velvilia.plat.downloads.DownloadInfo;
import velvilia.plat.util.PlatUtils;

import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class TaskListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String logTag = LogUtil.makeLogTag(TaskListFragment.class);

    /**
     * Broadcast action that AgetTask sends, limited to this app's package, carrying the refreshed
     * daily task under the "daily_task" extra.
     */
    public static final String NOTIFY_AWARD_GET = "me.ixroza.notify_award_get";

    /**
     * Set in onAttach, which runs before onCreate, and used as the context everywhere, including
     * from the background methods of the load tasks.
     */
    private Activity activity;

    /**
     * Latest download cursor from LoadCursorTask and the one cursorObserver is registered on; the
     * previous cursor is closed when it is replaced, and onPause closes this one.
     */
    private Cursor cursor;
    /**
     * Rebuilt by every renderTasks call that has ads to show and null until the first one; the
     * cursor and receiver callbacks check for null before using it.
     */
    private AdsListAdapter adapter;

    protected Handler handler;

    /**
     * Holds whichever guide fetch or rate request was started last; hiding the page or destroying
     * the view cancels it if it has not finished.
     */
    private AsyncTask<String, Void, ApiResult> loadTask;
    /**
     * Non-null only while a cursor load is pending or running. All reads and writes happen under
     * synchronized(this) in onResume, onPause and reloadCursor, except the reset to null in
     * onPostExecute.
     */
    private LoadCursorTask loadCursorTask;
    /**
     * Registered on each new cursor; every change callback goes to reloadCursor.
     */
    private CursorObserver cursorObserver = new CursorObserver();
    private LinearLayout emptyView;
    private ProgressBar emptyProgress;
    private TextView emptyText;
    private ListView listView;

    /**
     * True from the start of a GuideLoadTask until its onPostExecute, or until a cancel clears it.
     * It blocks a second fetch, and queryAppList reads it on the background thread to skip pruning
     * the stored ids.
     */
    private boolean loading;

    /**
     * Stores the given task in the arguments under the key "task".
     */
    public static TaskListFragment newInstance(Task task) {
        TaskListFragment f = new TaskListFragment();
        Bundle args = new Bundle();
        args.putParcelable("task", task);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.LOGI(logTag, "onCreate");

        // Created on the thread that runs onCreate, which for a fragment is the UI thread.
        handler = new Handler();

        // Listens for four ad-status actions; AdsUpdateReceiver swaps the changed ad into the
        // adapter list. It is registered with the activity from onAttach and unregistered in
        // onDestroy.
        adsReceiver = new AdsUpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("velvilia.plat.intent.action.ADS.LOAD.DONE");
        filter.addAction("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS");
        filter.addAction("velvilia.plat.intent.action.ADS.CHECK.SUCCESS");
        filter.addAction("velvilia.plat.intent.action.ADS.UPLOAD.DONE");
        PlatUtils.registerAppReceiver(activity, adsReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.guide_list, container, false);
        emptyView = (LinearLayout) v.findViewById(R.id.empty);
        emptyProgress = (ProgressBar) v.findViewById(R.id.emptyProgress);
        emptyText = (TextView) v.findViewById(R.id.emptyText);
        // Only the container for task rows is filled later; renderTasks adds rows, dividers and
        // the ad list to it.
        taskContainer = (LinearLayout) v.findViewById(R.id.task_container);
        loaderManager = LocalBroadcastManager.getInstance(activity);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.LOGI(logTag, "onViewCreated");
    }

    /**
     * Looks the ad up by its row id. Only a status 0 ad opens a fragment, and only when statusMap
     * holds its download record and that record's translate status is neither pending nor running.
     * Status 1 and any other value do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        Ads ads = adapter.getItemById(id);
        if (ads != null) {
            switch (ads.getStatus()) {
            case 0:
                // statusMap reflects the last finished cursor load, so an ad without a record
                // there is ignored until a load adds one.
                DownloadInfo downInfo = statusMap.get(ads.getId());
                if (downInfo != null && ((downInfo.mTranslateStatus != DownloadContract.TRANSLATED_PENDING)
                        && (downInfo.mTranslateStatus != DownloadContract.TRANSLATED_RUNNING))) {

                    AppUtils.startFragment(activity, ads);
                }
                break;
            case 1:
                break;

            default:
                break;
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtil.LOGI(logTag, "onActivityCreated");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A fragment can be told it is visible before it is resumed; that case is left to
        // onResume, which checks the hint again.
        LogUtil.LOGI(logTag, "setUserVisibleHint " + isVisibleToUser + " isResumed " + isResumed());

        if (getUserVisibleHint()) {
            if (isResumed()) {
                onPageSelected();
            }
        } else {
            if (loadTask != null) {
                if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    // Reset here because a cancelled AsyncTask never reaches onPostExecute, which
                    // is where loading is normally cleared; without this no later fetch could
                    // start.
                    loading = false;
                    LogUtil.LOGI(logTag, "mAsyncTask cancel:" + loadTask.cancel(true));
                } else {
                    LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");
                }
                loadTask = null;
            }

        }
    }

    /**
     * Starts a guide fetch only when no tasks are held and none is running. Otherwise it resorts
     * ads and refreshes the adapter, and any exception from that is only logged.
     */
    public void onPageSelected() {
        LogUtil.LOGI(logTag, "onPageSelected");

        // tasks is emptied by onDestroyView and sometimes by onResume, so either of those turns
        // the next call into a refetch.
        if ((tasks.size() == 0) && !loading) {
            loading = true;
            loadTask = new GuideLoadTask();
            loadTask.execute();
        } else {
            if (adapter != null) {
                LogUtil.LOGI(logTag, "onPageSelected notifyDataSetChanged");
                try {
                    Collections.sort(ads, new AdsComparator());
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    LogUtil.LOGE(logTag, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Keeps the host activity for every other method; it is never cleared here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDestroyView() {
        LogUtil.LOGI(logTag, "onDestroyView");

        // Same cancel as in setUserVisibleHint, so a fetch finishing after the view is gone cannot
        // render into stale views.
        if (loadTask != null) {
            if (loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loading = false;
                LogUtil.LOGI(logTag, "mAsyncTask cancel:" + loadTask.cancel(true));
            } else {
                LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");
            }
            loadTask = null;
        }

        // Emptying tasks makes the next onPageSelected refetch instead of showing old rows in the
        // new view.
        tasks.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LogUtil.LOGI(logTag, "onDestroy");

        if (adsReceiver != null) {
            LogUtil.LOGI(logTag, "unregisterReceiver");

            // Unregisters the receiver added in onCreate; nulling the field makes a second
            // onDestroy skip this step.
            activity.unregisterReceiver(adsReceiver);
            adsReceiver = null;
        }
        super.onDestroy();
        AppUtils.watch(activity, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.LOGI(logTag, "onResume");
        LocalService.publicCannelCounttimer();
        MobclickAgent.onPageStart(getClass().getName());

        // Only the visible page refreshes; a page that is not visible waits for
        // setUserVisibleHint.
        if (this.getUserVisibleHint()) {
            // Reset the task list when a stored guide ad is no longer installed
            if (ads != null && ads.size() > 0) {
                String aids = Prefs.getString(activity, "guideaids");
                if (!TextUtils.isEmpty(aids)) {
                    LogUtil.LOGI(logTag, "aids:" + aids);
                    try {
                        // A malformed pref is only logged; tasks are kept and onPageSelected still
                        // runs.
                        JSONArray jsonArray = new JSONArray(aids);
                        int length = jsonArray.length();
                        // isreset stays true unless some stored id matches an ad whose package
                        // checkApkExist reports missing; ids with no matching ad do not affect it.
                        // Example: stored [5, 7], ad 5 installed and no ad 7 clears tasks; if ad
                        // 5's package is missing, tasks are kept.
                        boolean isreset = true;
                        for (int i = 0; i < length; i++) {
                            long aid = jsonArray.getLong(i);
                            for (Ads ad : ads) {
                                if (aid == ad.getId()) {
                                    if (!PlatUtils.checkApkExist(activity, ad.getPackageName())) {
                                        isreset = false;
                                    }
                                }
                            }
                        }
                        if (isreset) {
                            // With tasks empty, the onPageSelected call below starts a fresh guide
                            // fetch.
                            tasks.clear();
                            LogUtil.LOGI(logTag, "status tasks clear");
                        }
                    } catch (JSONException e) {
                        LogUtil.LOGE(logTag, e.getMessage(), e);
                    }
                }

            }
            onPageSelected();
        }

        // Starts a cursor load on every resume unless one is already pending; the lock pairs with
        // onPause and reloadCursor.
        synchronized (this) {
            if (loadCursorTask == null) {
                loadCursorTask = new LoadCursorTask();
                loadCursorTask.execute();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        synchronized (this) {
            if (loadCursorTask != null) {
                // A cancelled load never reaches onPostExecute; its onCancelled closes the cursor
                // it produced.
                if (loadCursorTask.getStatus() != AsyncTask.Status.FINISHED) {
                    LogUtil.LOGI(logTag, "onPause mLoadCursorTask cancel:"
                            + loadCursorTask.cancel(true));
                } else {
                    LogUtil.LOGI(logTag, "onPause mLoadCursorTask.Status.FINISHED");
                }
                loadCursorTask = null;
            }
            // The field is nulled only when the cursor was still open; an already closed cursor
            // stays referenced until the next load replaces it.
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    LogUtil.LOGI(logTag, "onPause mCursor isClosed");
                    cursor.close();
                    cursor = null;
                }
            }
        }

    }

    public void setEmptyView() {
        // Hides the whole empty panel once the rows are about to show.
        emptyView.setVisibility(View.GONE);
        emptyText.setText("");
    }

    /**
     * Leaves the panel visible, replacing the spinner with the message.
     */
    public void setEmptyViewError(String text) {
        emptyProgress.setVisibility(View.GONE);
        emptyText.setText(text);
    }

    /**
     * Shows the panel with a spinner and the loading text; GuideLoadTask calls it only when no
     * tasks are held.
     */
    public void setLoadingView() {
        emptyView.setVisibility(View.VISIBLE);
        emptyProgress.setVisibility(View.VISIBLE);
        emptyText.setText(R.string.loading);
    }

    /**
     * Appends a full-width, 2-pixel-high separator to taskContainer; renderTasks calls it between
     * rows and after the ad list.
     */
    private void addDivider() {
        View view = new View(activity);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
        view.setBackgroundResource(R.drawable.custom_tab_indicator_divider);
        taskContainer.addView(view);
    }

    // Rebuilds the task rows and, for the app task, the selectable ad list.
    private void renderTasks() {
        // Every call clears the container first, so repeated calls rebuild the rows rather than
        // append to them.
        taskContainer.removeAllViews();
        for (int i = 0; i < tasks.size(); i++) {

            Task task = tasks.get(i);

            int cat = task.getCat();
            // Selects one of three styles below, for values 0, 1 and 2; any other value leaves the
            // freshly inflated row unstyled and without a click listener.
            int status = task.getDeepStatus();

            View itemView = activity.getLayoutInflater().inflate(
                    R.layout.guide_task, taskContainer, false);
            ImageView taskIndex = (ImageView) itemView.findViewById(R.id.icon);

            HtmlTextView taskDesc = (HtmlTextView) itemView.findViewById(R.id.desc);

            TextView taskAward = (TextView) itemView.findViewById(R.id.award);

            Button taskAction = (Button) itemView.findViewById(R.id.status);

            Resources res = activity.getResources();
            int light = res.getColor(R.color.velvilia_track_corange);
            int dark = res.getColor(R.color.velvilia_track_cgray);
            int white = res.getColor(android.R.color.white);

            // Both markers are 22dp white circles with a 4dp ring, one in each colour resource;
            // they are built anew for every row.
            int length = PlatUtils.dipToPixels(activity, 22.0F);
            int border = PlatUtils.dipToPixels(activity, 4.0F);
            GradientDrawable shapeLight = new GradientDrawable();
            shapeLight.setShape(GradientDrawable.OVAL);
            shapeLight.setColor(white);
            shapeLight.setSize(length, length);
            shapeLight.setStroke(border, light);

            GradientDrawable shapeDark = new GradientDrawable();
            shapeDark.setShape(GradientDrawable.OVAL);
            shapeDark.setColor(white);
            shapeDark.setSize(length, length);
            shapeDark.setStroke(border, dark);

            // The description is HTML; any images in it load over HTTP through a getter bound to
            // the same view.
            taskDesc.setHtml(task.getDescription(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(
                    taskDesc));

            String s;
            // A positive award shows as "+" followed by AppUtils.miText2's text; zero or less
            // hides the award view.
            int maward = task.getMaward();
            if (maward > 0) {
                s = "+" + AppUtils.miText2(maward);
                taskAward.setText(s);
            } else {
                taskAward.setVisibility(View.GONE);
            }
            // Status 0 is the only style with an active button: light marker, main action
            // background, a label chosen by cat (and for cat 203 by the gift channel), and a
            // TaskClickListener holding this row's index.
            if (status == 0) {
                AppUtils.setBackground(taskIndex, shapeLight);

                taskAction.setTextColor(activity.getResources().getColor(
                        android.R.color.white));
                taskAction.setBackgroundResource(R.drawable.velvilia_main_action);
                if (cat == 23) {
                    s = "安装";
                } else if (cat == 203) {
                    if (AppUtils.isGiftChannel(activity)) {
                        s = "抽奖";
                    } else {
                        s = "兑换";
                    }
                } else {
                    s = "领取";
                }
                taskAction.setText(s);
                taskAction.setOnClickListener(new TaskClickListener(i));
            } else if (status == 1) {
                AppUtils.setBackground(taskIndex, shapeDark);
                if (cat == 23) {
                    taskAction.setTextColor(Color.parseColor("#999999"));
                    AppUtils.setBackground(taskAction, null);
                    s = "";
                } else {

                    taskAction.setTextColor(Color.parseColor("#999999"));
                    AppUtils.setBackground(taskAction, null);
                    s = "已完成";
                }
                taskAction.setText(s);
            } else if (status == 2) {
                if (cat == 23) {
                    AppUtils.setBackground(taskIndex, shapeLight);
                    taskAction.setTextColor(Color.parseColor("#999999"));
                    AppUtils.setBackground(taskAction, null);

                    s = "";
                    taskAction.setText(s);
                } else if (cat == 203) {
                    taskIndex.setImageResource(R.drawable.velvilia_cks_check_lock);
                    taskAction.setTextColor(Color.parseColor("#999999"));
                    taskAction
                            .setBackgroundResource(R.drawable.award_dotted_grey_line);

                    if (AppUtils.isGiftChannel(activity)) {
                        s = "抽奖";
                    } else {
                        s = "兑换";
                    }
                    taskAction.setText(s);
                } else {
                    taskIndex.setImageResource(R.drawable.velvilia_cks_check_lock);
                    taskAction.setTextColor(Color.parseColor("#999999"));
                    taskAction
                            .setBackgroundResource(R.drawable.award_dotted_grey_line);
                    s = "领取";
                    taskAction.setText(s);
                }

            }
            taskContainer.addView(itemView);
            // Dividers go between rows, not after the last one.
            if (i != tasks.size() - 1) {
                addDivider();
            }
            // The ad list goes right after the cat 23 row, and only when ads is non-empty. Each
            // render builds a new ListView and adapter and replaces the listView and adapter
            // fields.
            if (cat == 23 && (ads != null && ads.size() > 0)) {

                listView = new ListView(getActivity());

                listView.setDrawSelectorOnTop(false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                listView.setPadding(AppUtils.dipToPixels(activity, 36.0F), 0, 0, 0);
                listView.setLayoutParams(lp);

                listView.setDivider(AppUtils.getDrawable(activity,
                        R.drawable.custom_tab_indicator_divider));

                listView.setSelector(R.drawable.list_selector_background);
                // Multiple choice lets the user tick ads; TaskClickListener reads the checked
                // state back from the child views.
                listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

                listView.setOnItemClickListener(TaskListFragment.this);
                adapter = new AdsListAdapter(activity, listView);
                listView.setAdapter(adapter);

                // The adapter gets a copy, so later changes to ads show only after another
                // renderTasks call.
                List<Ads> copy = new ArrayList<Ads>(ads);
                adapter.setList(copy, statusMap);
                // Gives the list a height that fits its rows, so the ads show inside taskContainer
                // instead of scrolling on their own.
                AppUtils.setListViewHeightBasedOnChildren(listView);
                taskContainer.addView(listView);

                addDivider();
            }
        }
    }

    /**
     * Starts a cursor load unless one is pending. A change reported while a load runs is dropped,
     * not queued, so that load's result stands until the next change or resume.
     */
    protected final void reloadCursor() {
        synchronized (this) {
            if (loadCursorTask == null) {
                LogUtil.LOGV(logTag, "onContentChanged mLoadCursorTask is null");
                loadCursorTask = new LoadCursorTask();
                loadCursorTask.execute();
            } else {
                LogUtil.LOGV(logTag, "onContentChanged mLoadCursorTask is not null");
            }
        }
    }

    private final class CursorObserver extends ContentObserver {
        public CursorObserver() {
            // The Handler is made when the fragment is constructed, so onChange is posted to that
            // thread's looper.
            super(new Handler());
        }

        @Override
        public final void onChange(boolean selfChange) {
            TaskListFragment.this.reloadCursor();
        }
    }

    /**
     * Reads the download cursor off the UI thread, then publishes its records and the ads it
     * dropped on the UI thread.
     */
    private final class LoadCursorTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected final Object doInBackground(Object[] params) {
            return queryAppList();
        }

        @Override
        protected final void onPostExecute(Object result) {
            Cursor c = (Cursor) result;

            if (c != null) {
                // statusMap is replaced wholesale from the records the background pass read, so it
                // matches the new cursor.
                statusMap.clear();
                for (int i = 0; i < newStatusMap.size(); i++) {
                    statusMap.put(newStatusMap.keyAt(i), newStatusMap.valueAt(i));
                }
                // Drops from ads every ad whose stored id queryAppList pruned.
                ads.removeAll(removedAds);
                // The old cursor is closed unless it is the same object; the observer is then
                // registered on the new cursor.
                Cursor old = cursor;
                cursor = c;
                if (old != null) {
                    if ((old != c) && !old.isClosed()) {
                        old.close();
                    }
                }
                cursor.registerContentObserver(cursorObserver);
                // With rows and an adapter present: if anything was pruned, the rows are rebuilt
                // and a guide fetch is started, whose auto-pick can top the stored ids back up to
                // needDoneCount; otherwise only the adapter's status map is refreshed.
                if (c.getCount() > 0 && adapter != null) {
                    if (removedAny) {
                        renderTasks();
                        if (!loading) {
                            loading = true;
                            loadTask = new GuideLoadTask();
                            loadTask.execute();
                        }
                    } else {

                        adapter.setStatusMap(statusMap);
                    }

                } else {
                    LogUtil.LOGV(logTag, "LoadCursorTask mAdapter is null");
                }
            } else {
                LogUtil.LOGV(logTag, "LoadCursorTask Cursor is null");
            }
            // Cleared so the next reloadCursor can start a new load.
            loadCursorTask = null;
            LogUtil.LOGI(logTag, "onLoadCursorComplete");
        }

        /**
         * Set when queryAppList prunes any stored id; it never goes back to false within one task.
         */
        private boolean removedAny;

        /** Download records read in queryAppList, copied into statusMap in onPostExecute. */
        private final LongSparseArray<DownloadInfo> newStatusMap = new LongSparseArray<DownloadInfo>();

        /** Copy of ads taken on the UI thread, read by queryAppList. */
        private List<Ads> adsCopy;

        /** Ads dropped by queryAppList, removed from ads in onPostExecute. */
        private final List<Ads> removedAds = new ArrayList<Ads>();

        @Override
        protected final void onPreExecute() {
            // The snapshot is taken on the UI thread and only the copy is read and edited in the
            // background.
            adsCopy = new ArrayList<Ads>(ads);
        }

        @Override
        protected final void onCancelled(Object result) {
            // A cancelled load still removes the ads it pruned, whose ids may already be gone from
            // the prefs, and closes its cursor; statusMap and cursor keep their earlier values.
            ads.removeAll(removedAds);
            if (result != null) {
                ((Cursor) result).close();
            }
        }

        /**
         * Runs on the background thread. Rebuilds newStatusMap, keyed by app id, from every row of
         * the download cursor. Then, only while no guide fetch is running, each id in "guideaids"
         * without a download record is dropped: its ad goes to removedAds, its id is appended to
         * "noguideaids", and both prefs are rewritten only if something was removed. Example:
         * stored [5, 7, 9] with records for 5 and 9 leaves "guideaids" as [5, 9] and adds 7 to
         * "noguideaids".
         */
        private Cursor queryAppList() {

            LogUtil.LOGI(logTag, "LoadcursorTask");

            Cursor c = PlatUtils.getAppListCursor(activity);
            if (c != null) {
                try {
                    // Called only for its effect of running the query now, on the background
                    // thread.
                    c.getCount();
                    newStatusMap.clear();
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        DownloadInfo value = new DownloadInfo(c);
                        newStatusMap.put(value.mAppId, value);
                        c.moveToNext();
                    }
                    
                    if (!loading) {
                        String aids = Prefs.getString(activity, "guideaids");
                        String noaids = Prefs.getString(activity, "noguideaids");
                        if (adsCopy != null && adsCopy.size() > 0 && !TextUtils.isEmpty(aids)) {
                            LogUtil.LOGI(logTag, "aids:" + aids);
                            LogUtil.LOGI(logTag, "noaids:" + noaids);
                            try {
                                JSONArray jsonArray = new JSONArray(aids);
                                JSONArray newjsonArray = new JSONArray();
                                // Existing "noguideaids" entries are kept and each new drop is
                                // appended; duplicates are not checked.
                                JSONArray nojsonArray = !TextUtils.isEmpty(noaids) ? new JSONArray(
                                        noaids) : new JSONArray();

                                int len = jsonArray.length();
                                for (int i = 0; i < len; i++) {
                                    long aid = jsonArray.getLong(i);
                                    DownloadInfo downInfo = newStatusMap.get(aid);
                                    if (downInfo == null) {
                                        for (int a = 0; a < adsCopy.size(); a++) {
                                            Ads ad = adsCopy.get(a);
                                            if (ad.getId()==aid) {
                                                removedAny = true;
                                                adsCopy.remove(ad);
                                                removedAds.add(ad);
                                                nojsonArray.put(ad.getId());
                                                LogUtil.LOGE(logTag, "aids remove " + aid);
                                            }
                                        }
                                    } else {
                                        // Ids that have a record are kept in their original order,
                                        // so the rewritten pref holds the survivors only.
                                        newjsonArray.put(aid);
                                    }
                                }

                                if (removedAny) {
                                    String guideAidsJson = newjsonArray.toString();
                                    String noGuideAidsJson = nojsonArray.toString();
                                    LogUtil.LOGE(logTag, "aids newjsonArray " + guideAidsJson);
                                    LogUtil.LOGE(logTag, "aids nojsonArray " + noGuideAidsJson);

                                    Prefs.putString(activity, "guideaids", guideAidsJson);
                                    Prefs.putString(activity, "noguideaids", noGuideAidsJson);
                                }
                            } catch (JSONException e) {
                                LogUtil.LOGE(logTag, e.getMessage(), e);
                            }
                        }
                    }

                } catch (RuntimeException ex) {
                    c.close();
                    LogUtil.LOGE(logTag, ex.getMessage(), ex);
                }

            }

            // Cancellation is only logged here; the cursor is still returned and onCancelled
            // closes it.
            if (isCancelled()) {
                LogUtil.LOGI(logTag, "LoadCursorTask isCancelled");
            }
            return c;
        }
    }

    /**
     * Fetches the guide list, publishes it to tasks and ads, may auto-pick ads, then renders the
     * rows and triggers a cursor reload.
     */
    private final class GuideLoadTask extends AsyncTask<String, Void, ApiResult> {

        /** Lists filled by loadGuideList, copied into tasks and ads in onPostExecute. */
        private ArrayList<Task> newTasks;
        private ArrayList<Ads> newAds;

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // The spinner shows only on a first load; a refetch keeps the current rows visible.
            if (tasks.size() == 0) {
                setLoadingView();
            }
        }

        @Override
        protected final ApiResult doInBackground(String[] params) {
            ApiResult result = loadGuideList();
            return result;
        }

        /**
         * Runs on the background thread and fills newTasks and newAds, which onPostExecute copies
         * into tasks and ads, and writes needDoneCount. Only tasks passing validTask are kept, but a cat 23 task feeds ads
         * even when it fails that check. Any parse error marks the result unsuccessful and leaves
         * tasks and ads partly filled. A cancelled fetch returns null.
         */
        private ApiResult loadGuideList() {

            LogUtil.LOGI(logTag, "loadTask");

            ApiResult result = Client.guideList(activity);
            if (isCancelled()) {
                LogUtil.LOGI(logTag, "isCancelled");
                result = null;
            } else {
                if (result.isIsok()) {
                    try {
                        newTasks = new ArrayList<Task>();
                        newAds = new ArrayList<Ads>();
                        // The payload is an array of objects, each with a "task" object; a wrong
                        // type fails the cast and the outer catch marks the result failed.
                        JSONArray tasksJson = (JSONArray) new JSONTokener(result.getData())
                                .nextValue();

                        for (int i = 0; i < tasksJson.length(); i++) {
                            JSONObject taskJson = tasksJson.getJSONObject(i)
                                    .getJSONObject("task");
                            Task task = new Task(taskJson);

                            if (AppUtils.validTask(activity, task)) {
                                newTasks.add(task);
                            }

                            if (task.getCat() == 23) {
                                JSONArray ptadsJson = taskJson.optJSONArray("ptads");
                                // optJSONArray gives null when "ptads" is absent; calling length
                                // on that throws, and the outer catch marks the result failed.
                                for (int j = 0; j < ptadsJson.length(); j++) {
                                    JSONObject adJson = ptadsJson.getJSONObject(j)
                                            .getJSONObject("ad");
                                    Ads ptAds = new Ads(adJson);
                                    // Keeps an ad that is this app itself, not installed, being
                                    // installed, or has a nonzero status; an installed, idle ad
                                    // for another package is skipped.
                                    if(activity.getPackageName().equals(ptAds.getPackageName())
                                            ||!PlatUtils.checkInstalled(activity, ptAds.getPackageName())
                                            ||PlatUtils.beingInstalled(activity, ptAds.getPackageName(),ptAds.getId())
                                            ||ptAds.getStatus()!=0){
                                        newAds.add(ptAds);
                                        
                                        LogUtil.LOGI(logTag, "aid:"+ptAds.getId()+" name:"+ptAds.getPackageName());
                                    }
                                    // Stops once five ads are kept; later entries in "ptads" are
                                    // not read.
                                    if (newAds.size() == 5)
                                        break;
                                }

                                Collections.sort(newAds, new AdsComparator());

                            }
                            // Written from the background thread; with no cat 204 task the value
                            // from before stays, starting at 3.
                            if (task.getCat() == 204) {
                                needDoneCount = taskJson.getInt("need_done_count");
                            }
                        }

                        Collections.sort(newTasks, new TaskComparator());

                    } catch (Exception e) {
                        LogUtil.LOGE(logTag, e.getMessage(), e);
                        result.setSuccess(false);
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(ApiResult result) {

            // newTasks is null when the fetch failed before parsing, and then the old lists stay;
            // after a parse error the partly filled lists are still published.
            if (newTasks != null) {
                tasks.clear();
                tasks.addAll(newTasks);
                ads.clear();
                ads.addAll(newAds);
            }
            if (result != null && result.isIsok()) {
                try {
                    if (tasks.size() > 0) {
                        String aids = Prefs.getString(activity, "guideaids");
                        if (ads.size() > 0 && !TextUtils.isEmpty(aids)) {
                            JSONArray jsonArray = new JSONArray(aids);
                            // Auto-pick runs only when fewer ids are stored than needDoneCount.
                            // Stored ads go to oldads, and the others are taken in order until
                            // stored plus picked reach needDoneCount. Example: needDoneCount 3,
                            // stored [5], ads 5, 7, 8, 9 give oldads [5] and pick 7 then 8.
                            if (jsonArray.length() < needDoneCount) {
                                LogUtil.LOGE(logTag, "aids length()< " + needDoneCount);
                                List<Ads> tempAds = new ArrayList<Ads>();
                                int size = ads.size();
                                ArrayList<Ads> oldads = new ArrayList<Ads>();
                                List<Ads> ptads = new ArrayList<Ads>();
                                JSONArray array = new JSONArray();
                                for (int i = 0; i < size; i++) {
                                    Ads item = ads.get(i);
                                    boolean alreadyPicked = false;
                                    int s2 = jsonArray.length();
                                    for (int a = 0; a < s2; a++) {
                                        long id = jsonArray.getLong(a);
                                        if (item.getId()==id) {
                                            alreadyPicked = true;
                                            break;
                                        }
                                    }

                                    if (alreadyPicked) {
                                        oldads.add(item);
                                    } else {
                                        tempAds.add(item);
                                    }
                                }

                                size = tempAds.size();

                                for (int i = 0; i < size; i++) {
                                    Ads item = tempAds.get(i);
                                    LogUtil.LOGE(logTag, "aids add aid " + item.getId());
                                    ptads.add(item);
                                    array.put(item.getId());
                                    int s = oldads.size() + ptads.size();
                                    if (s >= needDoneCount)
                                        break;
                                }

                                // ads now holds only the stored picks; SelectedStatusTask adds the
                                // new picks back when the server answers with open 1.
                                ads = oldads;
                                Collections.sort(ads, new AdsComparator());

                                new SelectedStatusTask(ptads, array).execute();

                            }
                        }
                        // Reached whether or not auto-pick ran, so the rows first show without the
                        // new picks.
                        setEmptyView();
                        renderTasks();

                    } else {
                        // A successful reply with no valid tasks shows the no-data message; parse
                        // failures in this block show the same message.
                        setEmptyViewError(activity.getString(R.string.no_data));
                    }
                } catch (Exception e) {
                    LogUtil.LOGE(logTag, e.getMessage(), e);
                    setEmptyViewError(activity.getString(R.string.no_data));
                }
            } else {
                // A null or failed result shows the no-results message and leaves the lists as
                // they were.
                setEmptyViewError(activity.getString(R.string.no_search_results));
            }
            // loading is cleared before reloadCursor so that cursor pass may prune stored ids; the
            // load also refreshes statusMap for the rebuilt adapter.
            loading = false;
            reloadCursor();
        }
    }

    /**
     * Holds the row index from renderTasks; the task is looked up in tasks at click time.
     */
    final class TaskClickListener implements View.OnClickListener {

        private int position;

        TaskClickListener(int position) {
            this.position = position;
        }

        @Override
        public final void onClick(View v) {

            try {

                if (tasks != null) {
                    Task task = tasks.get(position);
                    if (task.getCat() == 201) {
                        // Stored as loadTask, so hiding the page or destroying the view cancels a
                        // rate request too.
                        loadTask = new RateTask(activity, task);
                        loadTask.execute(String.valueOf(task.getId()));
                        return;
                    } else if (task.getCat() == 23) {
                        // For cat 23, visible child rows count as picks when they are checked;
                        // hidden rows count as already taken when the ad has a nonzero status or a
                        // download record.
                        if (listView != null) {
                            int count = listView.getChildCount();

                            List<Ads> tempAds = new ArrayList<Ads>();
                            List<Ads> oldads = new ArrayList<Ads>();
                            for (int i = 0; i < count; i++) {
                                View view = listView.getChildAt(i);
                                Ads ads = adapter.getItem(i);
                                if (view.getVisibility() == View.VISIBLE) {
                                    if (view instanceof Checkable) {
                                        Checkable cb = (Checkable) view;
                                        if (cb.isChecked()) {
                                            tempAds.add(ads);
                                        }
                                    }
                                } else {
                                    DownloadInfo downInfo = statusMap.get(ads.getId());
                                    if (ads.getStatus() > 0 || downInfo != null) {
                                        oldads.add(ads);
                                    }
                                }
                            }

                            count = tempAds.size() + oldads.size();
                            // Proceeds when at least needDoneCount ads are counted, or when every
                            // child was counted. Example: needDoneCount 3 with four rows, two
                            // checked and one hidden with a record, counts 3 and proceeds; two
                            // counted out of four shows the toast instead.
                            if ((count < needDoneCount) && (count != listView.getChildCount())) {
                                AppUtils.showToast(activity,
                                        "请选择至少" + needDoneCount + "个应用");
                            } else {
                                // Only newly checked ids go to the server; StatusTask appends the
                                // oldads ids to the pref afterwards.
                                JSONArray aidsJsonArray = new JSONArray();
                                int len = tempAds.size();
                                for (int i = 0; i < len; i++) {
                                    Ads item = tempAds.get(i);
                                    aidsJsonArray.put(item.getId());
                                }

                                // The fast double-click check keeps a quick second tap from
                                // sending the request twice.
                                if (!AppUtils.isFastDoubleClick()) {
                                    new StatusTask(activity, task, tempAds, oldads, aidsJsonArray)
                                            .execute();
                                }
                            }

                        } else {

                            // With no ad list on screen, a long toast states needDoneCount and the
                            // back stack is popped.
                            Toast.makeText(activity,
                                    "请在首页安装" + needDoneCount + "个应用", Toast.LENGTH_LONG).show();

                            TabFragmentActivity.popBackStack();
                        }
                        return;
                    } else if (task.getCat() == 46) {
                        AppUtils.startFragment(activity, task);
                        return;
                    } else if (task.getCat() == 203) {
                        AppUtils.startFragment(activity, task);
                        return;
                    } else if (task.getCat() == 204) {
                        // Opens a new Task that carries only cat 204, not the clicked task.
                        Task task2 = new Task();
                        task2.setCat(204);
                        AppUtils.startFragment(activity, task2);
                        return;
                    } else if (task.getCat() == 111) {

                        // Passes field2 as the id and 2 as the second argument, both parsed back
                        // to numbers in AgetTask.
                        new AgetTask().execute(String.valueOf(task.getField2()), "2");
                        return;
                    } else {
                        AppUtils.startFragment(activity, task);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as an index past a shrunken tasks list, is only logged.
                LogUtil.LOGE(logTag, e.getMessage(), e);
            }
        }
    }

    /**
     * Sends a rate request for the task id, credits any award, updates the task in place from the
     * reply, broadcasts it and rebuilds the rows.
     */
    private final class RateTask extends AsyncTask<String, Void, ApiResult> {

        Context context;
        Task task;
        private AlertDialog dialog = null;

        public RateTask(Context c, Task t) {
            context = c;
            task = t;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            dialog = AppUtils.dialogProgress(activity);
        }

        @Override
        protected final ApiResult doInBackground(String[] params) {
            LogUtil.LOGI(logTag, "ratetask");
            ApiResult result = Client.rate(params[0], context);

            return result;
        }

        @Override
        protected final void onPostExecute(ApiResult result) {
            if (result != null) {
                // Parsing runs only when handleResult reports success.
                if (result.handleResult(activity, "rate")) {
                    try {
                        JSONObject json = (JSONObject) new JSONTokener(result.getData())
                                .nextValue();
                        int mawarded = json.optInt("mawarded");
                        String msg = json.optString("msg");
                        if (mawarded > 0) {
                            // A positive "mawarded" value is credited through the host activity.
                            TabFragmentActivity.addDami(mawarded);
                        }
                        AppUtils.showLongToast(activity, msg);

                        JSONObject taskJson = json.getJSONObject("tasks").getJSONObject("task");
                        // task is the same object held in tasks, so updating it here is what
                        // renderTasks shows afterwards.
                        task.fromJson(taskJson);
                        Intent intent = new Intent("me.ixroza.intent.action.TASK.LOAD.DONE");
                        // The broadcast is limited to this app's package and carries the updated
                        // task under "task".
                        intent.setPackage(activity.getPackageName());
                        intent.putExtra("task", task);
                        activity.sendBroadcast(intent);

                        renderTasks();
                    } catch (Exception e) {
                        LogUtil.LOGE(logTag, e.getMessage(), e);
                    }
                }
            }

            // The dialog is dismissed whatever the outcome; onCancelled dismisses it as well.
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        protected final void onCancelled() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Reports the ids the user checked. With open 1 in the reply it starts their downloads and
     * saves the new pick list, then rerenders.
     */
    private final class StatusTask extends AsyncTask<Object, Object, ApiResult> {

        private AlertDialog dialog;
        private Context context;
        private Task task;
        private List<Ads> ads;
        private List<Ads> oldads;
        private JSONArray jsonArray;

        public StatusTask(Context c, Task t, List<Ads> ads, List<Ads> oldads, JSONArray jsonArray) {
            context = c;
            task = t;
            this.ads = ads;
            this.oldads = oldads;
            this.jsonArray = jsonArray;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            dialog = AppUtils.dialogProgress(activity);
        }

        @Override
        protected final ApiResult doInBackground(Object[] params) {
            LogUtil.LOGI(logTag, "statusTask");
            // sinstall receives the ids of the newly checked ads; its reply text becomes the
            // ApiResult.
            String urlstr = PlatUtils.getVelviliaConnect(activity).sinstall(jsonArray);
            ApiResult result = new ApiResult(urlstr);
            return result;
        }

        @Override
        protected final void onPostExecute(ApiResult result) {
            if (result != null) {
                if (result.handleResult(activity, "Status")) {
                    try {
                        JSONObject json = (JSONObject) new JSONTokener(result.getData())
                                .nextValue();
                        String msg = json.optString("msg");
                        int dlg = json.optInt("dlg");
                        int open = json.optInt("open");
                        // dlg 1 shows a dialog, dlg 2 a toast, and any other value neither.
                        if (dlg == 1) {
                            AppUtils.showErrorDlg(activity, "温馨提示", msg, false);
                        } else if (dlg == 2) {
                            AppUtils.showToast(activity, msg);
                        }

                        // Only open 1 changes state: downloads start for the new picks, the old
                        // pick ids are appended after them, and the whole array replaces
                        // "guideaids".
                        if (open == 1) {

                            ArrayList<Ads> ptads = new ArrayList<Ads>();
                            for (Ads ad : ads) {
                                PlatUtils.download(activity, ad);
                                ptads.add(ad);
                            }
                            for (Ads ad : oldads) {
                                jsonArray.put(ad.getId());
                                ptads.add(ad);
                            }
                            String s = jsonArray.toString();
                            Prefs.putString(activity, "guideaids", s);

                            // Status 2 gives the cat 23 row its light marker with an empty label
                            // on the next render.
                            task.setDeepStatus(2);

                            // ads becomes the new picks followed by the old ones, in that order
                            // and unsorted.
                            TaskListFragment.this.ads = ptads;

                            renderTasks();

                        } else {
                            LogUtil.LOGW(logTag, "not open");
                        }
                    } catch (Exception e) {
                        LogUtil.LOGE(logTag, e.getMessage(), e);
                    }
                }
            }

            if (dialog != null) {
                dialog.dismiss();
            }

        }
    }

    /**
     * Reports the ids auto-picked by GuideLoadTask. With open 1 in the reply it downloads those
     * ads, appends their ids to the stored "guideaids" and adds the ads back to ads, sorted.
     */
    private final class SelectedStatusTask extends AsyncTask<Object, Object, ApiResult> {

        private JSONArray jsonArray;
        private List<Ads> ads;

        public SelectedStatusTask(List<Ads> a,JSONArray j) {
            ads = a;
            jsonArray = j;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final ApiResult doInBackground(Object[] params) {
            LogUtil.LOGI(logTag, "selectedStatusTask");
            String urlstr = PlatUtils.getVelviliaConnect(activity).sinstall(jsonArray);
            ApiResult result = new ApiResult(urlstr);
            return result;
        }

        @Override
        protected final void onPostExecute(ApiResult result) {
            // handleResult is passed a null context here, unlike the other tasks.
            if ((result != null) && result.handleResult(null, "Status2")) {
                try {
                    JSONObject json = (JSONObject) new JSONTokener(result.getData()).nextValue();
                    String msg = json.optString("msg");
                    int dlg = json.optInt("dlg");
                    int open = json.optInt("open");

                    if (dlg == 1) {
                        AppUtils.showErrorDlg(activity, "温馨提示", msg, false);
                    } else if (dlg == 2) {
                        AppUtils.showToast(activity, msg);
                    }

                    if (open == 1) {
                            for(Ads ad:ads){
                                PlatUtils.download(activity, ad);
                            }
                        String s = Prefs.getString(activity, "guideaids");
                        // When "guideaids" is empty nothing is stored, but the ads are still added
                        // back and rendered.
                        if (!TextUtils.isEmpty(s)) {
                            JSONArray jsonArray1 = new JSONArray(s);
                            for (int a = 0; a < jsonArray.length(); a++) {
                                long aid = jsonArray.getLong(a);
                                jsonArray1.put(aid);
                                LogUtil.LOGI(logTag, "aids put aid " + aid);
                            }
                            s = jsonArray1.toString();
                            LogUtil.LOGE(logTag, "aids newptads " + s);
                            Prefs.putString(activity, "guideaids", s);
                        }

                        // Restores the picks that GuideLoadTask left out of ads, so the list shows
                        // stored and new picks together.
                        TaskListFragment.this.ads.addAll(ads);
                        Collections.sort(TaskListFragment.this.ads, new AdsComparator());

                        renderTasks();
                    } else {
                        LogUtil.LOGW(logTag, "not open");
                    }
                } catch (Exception e) {
                    LogUtil.LOGE(logTag, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Claims an award for the given id with a progress dialog, announces the new daily task and
     * refetches the guide list.
     */
    private final class AgetTask extends AsyncTask<String, Void, ApiResult> {

        private AlertDialog dialog = null;

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            dialog = AppUtils.dialogProgress(activity);
        }

        @Override
        protected final ApiResult doInBackground(String[] params) {
            // The gift-channel check picks which client call runs; both take the id and an int
            // parsed from the two strings.
            ApiResult result = AppUtils.isGiftChannel(activity) ? Client.aget2(
                    Long.parseLong(params[0]), activity, Integer.parseInt(params[1])) : Client.aget(
                    Long.parseLong(params[0]), activity, Integer.parseInt(params[1]));
            return result;
        }

        @Override
        protected final void onPostExecute(ApiResult result) {
            if (result != null) {
                if (result.handleResult(activity, "aget")) {
                    try {
                        JSONObject json = (JSONObject) new JSONTokener(result.getData())
                                .nextValue();
                        int mawarded = json.optInt("mawarded");
                        String msg = json.optString("msg");
                        int dlg = json.optInt("dlg");
                        // dlg 1 shows a dialog; any other value, including a missing one, shows a
                        // toast.
                        if (dlg == 1) {
                            AppUtils.showErrorDlg(activity, "温馨提示", msg, false);
                        } else {
                            AppUtils.showToast(activity, msg);
                        }
                        MobclickAgent.onEvent(activity, "FmtAward_showAd");
                        
                        if (mawarded > 0)
                            TabFragmentActivity.addDami(mawarded);

                        // optJSONObject gives null when "new_ct" is missing, and that null is
                        // passed to fromJson.
                        JSONObject task = json.optJSONObject("new_ct");
                        DailyTask obj = new DailyTask();
                        obj.fromJson(task);

                        Intent intent = new Intent();
                        intent.setPackage(activity.getPackageName());
                        intent.setAction(NOTIFY_AWARD_GET);
                        intent.putExtra("daily_task", obj);
                        activity.sendBroadcast(intent);

                        // Refetches the guide list unless a fetch is already running.
                        if (!loading) {
                            loading = true;
                            loadTask = new GuideLoadTask();
                            loadTask.execute();
                        }
                    } catch (Exception e) {
                        LogUtil.LOGE(logTag, e.getMessage(), e);
                    }
                }
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        @Override
        public final void onCancelled() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Holds the task rows, dividers and ad list; renderTasks clears and refills it.
     */
    private LinearLayout taskContainer;

    /**
     * Current valid tasks in TaskComparator order; the row index in renderTasks and
     * TaskClickListener is the index here.
     */
    private ArrayList<Task> tasks = new ArrayList<Task>();

    /**
     * Ads for the cat 23 list. GuideLoadTask and StatusTask replace it, LoadCursorTask trims it
     * and SelectedStatusTask appends to it; renderTasks shows a copy.
     */
    private ArrayList<Ads> ads = new ArrayList<Ads>();

    private AdsUpdateReceiver adsReceiver;

    /**
     * Number of ads that must be picked; starts at 3 and is overwritten from a cat 204 task's
     * "need_done_count".
     */
    private int needDoneCount = 3;

    private LocalBroadcastManager loaderManager;
    /**
     * Download records keyed by app id. Filled on the UI thread from the records queryAppList
     * reads, and read on the UI thread.
     */
    private LongSparseArray<DownloadInfo> statusMap = new LongSparseArray<DownloadInfo>();

    /**
     * Keeps the shown ad list current when ad status broadcasts arrive.
     */
    private final class AdsUpdateReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            LogUtil.LOGI(logTag, "action:" + intent.getAction() + " package:"
                    + intent.getPackage());
            // Only intents addressed to this app's package are handled; others are logged.
            if (context.getPackageName().equals(intent.getPackage())) {

                // Updates for ads not in the adapter's list are ignored, as is every broadcast
                // before the first list is built.
                if (adapter != null) {
                    List<Ads> ads = adapter.getList();
                    Ads temp = intent.getParcelableExtra("ads");
                    for (int i = 0; i < ads.size(); i++) {
                        Ads item = ads.get(i);
                        if (item.getId()==temp.getId()) {
                            // Removing, then inserting at i keeps the position before the sort;
                            // the loop stops at the first matching id.
                            ads.remove(item);
                            ads.add(i, temp);
                            Collections.sort(adapter.getList(), new AdsComparator());
                            adapter.notifyDataSetChanged();
                            LogUtil.LOGI(logTag, "onReceive mNotifyOnChange");
                            break;
                        }

                    }
                }

            } else {
                LogUtil.LOGE(logTag, "not equals");
            }
        }

    }

}
