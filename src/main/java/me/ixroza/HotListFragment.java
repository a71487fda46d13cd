/*
 * Shows the main task screen: a two-column task list under a stack of header views, which are a
 * banner pager, a check-in and daily-task card, a navigation row, and a special-task grid with its
 * title header. HotLoadTask fetches and parses the data on a background thread and stores it in
 * its own fields. Its onPostExecute strips every header through LOCAL_REMOVE_HEAD and re-adds them
 * in a fixed order, and addTaskHeader hands the adapter back to the list last. Two receivers
 * registered in onCreate keep the list, the special grid and the daily-task progress in step with
 * completion broadcasts. The shared loading flag stops page selection, pull-to-refresh and the
 * done-list broadcast from acting while a list load is running. AwardTask and CheckinTask post
 * reward and check-in requests and update checkinInfo and dailyTask, which refreshCheckinState and
 * refreshTaskState draw onto the card's buttons.
 */
package me.ixroza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.usage.mmsdk.SDKMonitoringApi;
import com.viewpagerindicator.CirclePageIndicator;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import me.ixroza.task.UpdateManager;
import me.ixroza.util.AdListManager;
import me.ixroza.util.AdManager;
import me.ixroza.util.Ads;
import me.ixroza.util.AdsPositionComparator;
import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.BannerAdManager;
import me.ixroza.util.CheckinInfo;
import me.ixroza.util.Client;
import me.ixroza.util.DailyTask;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Prefs;
import me.ixroza.util.Task;
import me.ixroza.util.TaskComparator;
import me.ixroza.util.TaskSortComparator;

import velvilia.plat.Dps;
import velvilia.plat.lib.RefreshHeaderView;
import velvilia.plat.util.DeviceUtil;
import velvilia.plat.util.PlatUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * List fragment for the task tab; as a BannerAdManager.AdHost it exposes its task list, banner
 * list, special banners and special tasks through the getters and setters near the end, so the ad
 * manager can read and replace them and ask for redraws.
 */
@SuppressWarnings("deprecation")
public class HotListFragment extends ListFragment
implements TabFragmentActivity.KeyEventCallback, ColumnGridAdapter.OnGridItemClickListener, BannerAdManager.AdHost {
    /**
     * Passed to AdListManager.dataLoadList after a successful load and matched in DataReceiver,
     * where the broadcast is expected to carry a "doneList" of tasks of one category and a
     * "catArray" of categories used for de-duplication.
     */
    public static final String INTENT_ACTION_HOTLIST_TASKLISTLOAD_DONE = "me.ixroza.intent.action.hotlist.TASKLISTLOAD.DONE";

    static final String TAG = LogUtil.makeLogTag(HotListFragment.class);
    Activity activity;
    private TaskListAdapter2 listAdapter; /* the list of main tasks */
    private TaskGridView specialAdapter; /* the other special tasks list*/
    private DataReceiver dataReceiver;
    private CheckinReceiver checkinReceiver;
    /**
     * Set true before every HotLoadTask starts and reset when it finishes, is cancelled or the
     * view is torn down; while it is true onPageSelected and onRefreshBegin start no new load,
     * loadCheckinAndTask does nothing and done-list broadcasts are ignored.
     */
    private volatile boolean loading;

    /* hot list data load task */
    private CheckinTaskLoader checkinLoader;
    private HotLoadTask hotLoadTask;
    /**
     * Guards CheckinTaskLoader the same way loading guards HotLoadTask; cleared in the loader's
     * onPostExecute and onCancelled, and when a running loader is cancelled.
     */
    private boolean checkinLoading;

    /* banner */
    private View bannerHeader;
    private ViewPager bannerPager;
    private CirclePageIndicator bannerIndicator;
    private BannerPagerAdapter bannerAdapter;
    /**
     * The timer runs one countdown of this length and BannerTimer.onFinish restarts it, so it
     * works as a repeating 6-second tick that advances the pager and polls for ad and check-in
     * updates.
     */
    private long bannerIntervalMs = 6000;
    private BannerTimer bannerTimer = new BannerTimer(bannerIntervalMs, bannerIntervalMs);

    /* ad loading */
    private BannerAdManager adLoader;
    /**
     * The four statics below are overwritten from every successful hot-list response in
     * loadHotList and read in onPostExecute to choose which dialog to show; being static, their
     * values outlive this fragment instance.
     */
    public static int isnew = 0;
    public static int hongbao = 0; //0 no 1 yes
    public static JSONArray datasdk;
    public static int hongbaoInvite = 0; //0 no 1 yes
    public static int hongbaoInviteCode = 0;

    /**
     * JSON parsed from the field2 of the last task with category 5, or from a check-in response;
     * the share flow reads its "imageUrl", "comment", "summary", "siteUrl" and "sqzone" keys, and
     * it is null when parsing failed.
     */
    private static JSONObject promoExtra;
    private static Task promoTask;
    private static Task inviteTask;
    
    /**
     * True only while a load started by pull-to-refresh runs; it makes loadHotList send an
     * incremental request, makes onPreExecute keep the list visible, and tells every exit path to
     * call ptrLayout.refreshComplete.
     */
    private boolean refreshing;
    private PtrFrameLayout ptrLayout;
    private RefreshHeaderView refreshHeader;
    private FixFreshLayout refreshRoot;
    private ArrayList<JSONObject> specialBanners;
    private ArrayList<JSONObject> specialTasks;
    /**
     * True when no special task has status 0 or 20; the title header then goes in first and the
     * special grid is added as a footer, otherwise the grid is added as a header ahead of the
     * title header.
     */
    private boolean specialOnTop = true;
    /**
     * Counts BannerTimer ticks between check-in redraws; updateCheckinView(false) compares the old
     * value with 2, so starting from 0 the redraw happens on the fourth tick, about 24 seconds,
     * and a negative start such as -5 lengthens the wait.
     */
    private int refreshCounter = 0;
    protected Handler handler;

    /**
     * Ids of ads that DOING.SUCCESS broadcasts added to the special grid; a later VERIFY.SUCCESS
     * drops the grid entry only when its id is in this list, and removeSpecialList clears it.
     */
    private List<Long> doingAdIds = new ArrayList<Long>();

    /**
     * Stays -1 until a response carries "next_refresh"; onPageSelected passes it to
     * PlatUtils.nextRefresh to decide whether a non-empty list is due for reload.
     */
    private long nextRefreshTime = -1L;
    /**
     * Id taken from "tid" in the new_ct object; a type-4 daily task uses it to find the task in
     * the list, and news award broadcasts count only when their "tid" equals it.
     */
    private long taskId = -1;
        
    /* checkin related */
    private DailyTask dailyTask;
    private CheckinInfo checkinInfo;
    /**
     * Set by CheckinReceiver from NOTIFY_CHECKIN_STATUS and consumed, then cleared, by
     * setUserVisibleHint the next time the fragment becomes visible while resumed.
     */
    private String checkinJson;
    private View checkinView;
    TextView checkinTitle;
    TextView checkinDesc;
    Button checkinButton;
    TextView taskTitle;
    TextView taskDesc;
    Button taskButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handler = new Handler();
        this.dataReceiver = new DataReceiver();
        IntentFilter _if = new IntentFilter();
        _if.addAction("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS");
        _if.addAction("velvilia.plat.intent.action.DPS.UPLOAD.DONE");
        _if.addAction("me.ixroza.intent.action.TASK.ACCOUNT.SUCCESS");
        _if.addAction("velvilia.plat.intent.action.ADS.CHECK.SUCCESS");
        _if.addAction("velvilia.plat.intent.action.ADS.DOING.SUCCESS");
        _if.addAction(INTENT_ACTION_HOTLIST_TASKLISTLOAD_DONE);
        _if.addAction("me.ixroza.intent.action.data.VERIFY.SUCCESS");
        // DataReceiver updates the main list and the special grid; it drops intents whose package
        // differs from this app's.
        PlatUtils.registerAppReceiver(activity, dataReceiver, _if);
        
        this.checkinReceiver = new CheckinReceiver();
        _if = new IntentFilter();
        _if.addAction("me.ixroza.news.award");
        _if.addAction("me.ixroza.notify_award_get");
        _if.addAction(TaskDetailCheckinFragment.NOTIFY_CHECKIN_STATUS);
        _if.addAction("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS");
        _if.addAction("velvilia.plat.intent.action.ADS.CHECK.SUCCESS");
        _if.addAction("me.ixroza.intent.action.data.VERIFY.SUCCESS");
        _if.addAction("me.ixroza.intent.action.data.CHECK.SUCCESS");
        // CheckinReceiver updates the daily-task counter; it also listens to some of the same ad
        // actions as DataReceiver, so one broadcast can update both the list and the card.
        PlatUtils.registerAppReceiver(activity, checkinReceiver, _if);

        // BannerAdManager gets this fragment as its host, so it works through the AdHost methods
        // below rather than through the views.
        this.adLoader = new BannerAdManager(this);
        LogUtil.LOGI(TAG, "onCreate");
    }
    
    /* layout: R.layout.hot_list_layout */
    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, 
                             Bundle savedInstanceState) {
        // ListFragment finds its progress container, list container and empty view by fixed ids in
        // its own layout; giving the custom layout's views those ids below lets setListShown and
        // setEmptyText work on this layout.
        View v = inflator.inflate(R.layout.hot_list_layout, container, false);
        LinearLayout pframe = (LinearLayout) v.findViewById(android.R.id.progress).getParent();
        pframe.setId(16711682); // ListFragment's internal progress container id
        
        /* it is a list view layout */
        ListView mListView = (ListView) v.findViewById(android.R.id.list);
        mListView.setHeaderDividersEnabled(false);
        mListView.setDividerHeight(0);
        mListView.setItemsCanFocus(false);

        FrameLayout lframe = (FrameLayout) v.findViewById(R.id.listContainer);
        TextView tv = (TextView) v.findViewById(R.id.internalEmpty);
        lframe.setId(16711683); // ListFragment's internal list container id
        tv.setId(16711681); // ListFragment's internal empty view id
        mListView.setCacheColorHint(0);

        refreshRoot = (FixFreshLayout) v.findViewById(R.id.hot_root);
        // Turns pull-to-refresh off while a touch that started on the banner is being used to
        // swipe the pager; with an empty or missing adapter it returns at once and leaves the PTR
        // state as it was.
        refreshRoot.setCanRefresh(new FixFreshLayout.CanRefreshChecker() {

            // [CN]判断是否需要禁止PTR组建滚动
            // [US]Judgment whether to forbid PTR component scroll
            float lastX = 0;
            float lastY = 0;
            boolean touchOnHeader = false;
            @Override
            public void testCanRefresh(MotionEvent ev) {
                if (listAdapter == null || listAdapter.getCount() == 0) {
                    return;
                }
                switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = ev.getX();
                    lastY = ev.getY();
                    // check position
                    touchOnHeader = false;
                    // The touch point is tested against the header's own top, left, width and
                    // height; a touch outside that box, or no banner at all, keeps pull-to-refresh
                    // on.
                    if (bannerHeader != null) {
                        float top = bannerHeader.getTop(), bottom = bannerHeader.getHeight() + top;
                        float left = bannerHeader.getLeft(), right = bannerHeader.getWidth() + left;
                        if (lastX >= left && lastX <= right && lastY >= top && lastY <= bottom) {
                            touchOnHeader = true;
                        }
                    }
                    if (touchOnHeader) {
                        ptrLayout.setEnabled(false);
                    } else {
                        ptrLayout.setEnabled(true);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // For a touch that began on the banner, a mostly horizontal move or a move
                    // under 5 pixels both ways keeps refresh off; for example dx 30, dy 10
                    // disables it, while dx 3, dy 20 enables it because the gesture is vertical.
                    if (touchOnHeader) {
                        float dx = Math.abs(lastX - ev.getX());
                        float dy = Math.abs(lastY - ev.getY());
                        if ((dx > dy) || ((dx < 5) && (dy < 5))) {
                            ptrLayout.setEnabled(false);
                        } else {
                            ptrLayout.setEnabled(true);
                        }
                    } else {
                        ptrLayout.setEnabled(true);
                    }
                    break;
                // Up, cancel and any other action turn pull-to-refresh back on, so a blocked
                // banner swipe never leaves it disabled.
                default:
                    ptrLayout.setEnabled(true);
                    break;
                }
            }});
        
        // pull down to refresh
        ptrLayout = (PtrFrameLayout) v.findViewById(R.id.hot_refresh_frame);

        // head
        refreshHeader = new RefreshHeaderView(activity, 10, 10);
        ptrLayout.setHeaderView(refreshHeader);
        // The header view is both the drawn header and a UI handler, so it receives the pull,
        // release and complete events to animate itself.
        ptrLayout.addPtrUIHandler(refreshHeader);

        // RefreshHandler decides when a pull may start and starts the reload when it does.
        ptrLayout.setPtrHandler(new RefreshHandler());
        LogUtil.LOGI(TAG, "onCreateView");
        return v;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.LOGI(TAG, "onViewCreated");

        setListShown(true);

        if (bannerHeader != null) {
            addBannerHeader(getBannerAds().size());
        }
        
        if (checkinView != null) {
            initCheckinHeader();
        }

        if (navHeader != null) {
            addNavHeader();
        }
        
        // Recomputes specialOnTop from the surviving special tasks: any status 0 or 20 makes it
        // false, and null data leaves it true.
        if (specialOnTop) {
            if (specialAdapter != null) {
                List<Task> datas = specialAdapter.getData();
                boolean flag = true;
                if (datas != null) {
                    for (int i = 0; i < datas.size(); i++) {
                        int status = datas.get(i).getStatus();
                        if (status == 0 || status == 20) {
                            flag = false;
                            break;
                        }
                    }
                } 
                specialOnTop = flag;
            }
        }
        if (specialOnTop) {
            if (specialHeader != null) {
                // addTaskHeader also sets listAdapter on the list; it runs after the other headers
                // so they are in place when the adapter is set, since before API 19 ListView takes
                // headers only before setAdapter.
                addTaskHeader();
            }
            if (specialAdapter != null) {
                List<Task> datas = specialAdapter.getData();
                // A new TaskGridView replaces the old one, which belonged to the destroyed list,
                // and gets the same tasks re-sorted with TaskSortComparator.
                specialAdapter = new TaskGridView(activity, 4, 1);
                Collections.sort(datas, new TaskSortComparator());
                specialAdapter.setData(datas, "专属任务");
                addSpecialList(specialOnTop);
            }
        } else {
            // Here the grid goes in as a header first and the title header second, the reverse of
            // the branch above.
            if (specialAdapter != null) {
                List<Task> datas = specialAdapter.getData();
                specialAdapter = new TaskGridView(activity, 4, 1);
                Collections.sort(datas, new TaskSortComparator());
                specialAdapter.setData(datas, "专属任务");
                addSpecialList(specialOnTop);
            }
            if (specialHeader != null) {
                addTaskHeader();
            }
        }
    }

    private View specialHeader;
    /**
     * Inflates the card once and keeps it in checkinView, so later calls reuse the same views and
     * listeners; both rows are rendered from current state before the card is added as a list
     * header.
     */
    private void initCheckinHeader() {
        LayoutInflater inflater = LayoutInflater.from(activity);

        // checkin part
        if (checkinView == null) {
            checkinView = inflater.inflate(R.layout.checkin_task_layout, getListView(), false);
            checkinTitle = (TextView) checkinView.findViewById(R.id.check_title);
            checkinDesc = (TextView) checkinView.findViewById(R.id.check_desc);
            checkinButton = (Button) checkinView.findViewById(R.id.check_btn);
            checkinButton.setOnClickListener(checkinClickListener);
            taskTitle = (TextView) checkinView.findViewById(R.id.task_title);
            taskDesc = (TextView) checkinView.findViewById(R.id.task_desc);
            taskButton = (Button) checkinView.findViewById(R.id.task_btn);
            taskButton.setOnClickListener(checkinClickListener);
        }
        refreshCheckinState();
        refreshTaskState();

        getListView().addHeaderView(checkinView);
    }

    /**
     * Sets the main color, rect_o4 background and clickable state; clickability is what stops the
     * card's click listener from firing on a disabled button.
     */
    private void styleEnabledButton(Button button) {
        button.setTextColor(activity.getResources().getColor(R.color.velvilia_main_color));
        button.setBackgroundResource(R.drawable.rect_o4);
        button.setClickable(true);
    }

    /**
     * Grey text, rect_e4 background and not clickable; the static form needs no fragment state.
     */
    private static void styleDisabledButton(Button button) {
        button.setTextColor(Color.parseColor("#c9c9c9"));
        button.setBackgroundResource(R.drawable.rect_e4);
        button.setClickable(false);
    }

    /**
     * For "share" the check-in request is posted at once. For "qzone" the method checks that the
     * package named in the code is installed, shares the promoExtra content to QZONE, and posts
     * the check-in only from the success callback; other types do nothing.
     */
    public void checkinTask(final long checkinId, String type) {
        if ("share".equals(type)) {
            new CheckinTask().execute(String.valueOf(checkinId), type);
        } else if ("qzone".equals(type)) {
            boolean appInstalled = false;
            try {
                PackageManager pm = activity.getPackageManager();
                // getPackageInfo throws NameNotFoundException for a missing package, which the
                // catch turns into appInstalled false.
                PackageInfo tinfo = pm.getPackageInfo("com.tencent.mobileqq", 0);
                if (tinfo == null) {
                    appInstalled = false;
                } else {
                    appInstalled = true;
                }
            } catch (Exception e) {
                appInstalled = false;
            }

            try {
                if (!appInstalled) {
                    AppUtils.showToast(activity, activity.getString(R.string.qq_not_install));
                    return;
                }
                // Config.dialog gives the share library a progress dialog to show while it works;
                // a null promoExtra throws inside this try and ends in the log and failure toast.
                Config.dialog = AppUtils.dialogProgress(activity);
                UMImage image = new UMImage(activity, promoExtra.optString("imageUrl"));
                new ShareAction(activity).setPlatform(SHARE_MEDIA.QZONE)
                        .setCallback(new UMShareListener() {
                            @Override
                            public void onResult(SHARE_MEDIA platform) {
                                new CheckinTask().execute(String.valueOf(checkinId), "qzone");
                                Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
                            }
                            @Override
                            public void onError(SHARE_MEDIA platform, Throwable t) {
                                Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
                            }
                            @Override
                            public void onCancel(SHARE_MEDIA platform) {
                                Toast.makeText(activity, "分享取消了", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .withTitle(promoExtra.optString("comment"))
                        .withText(promoExtra.optString("summary"))
                        .withTargetUrl(promoExtra.optString("siteUrl"))
                        .withMedia(image)
                        .share();
            } catch (Exception e) {
                LogUtil.LOGE(TAG, e.getMessage(), e);
                Toast.makeText(activity, "分享失败,请稍候重试！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 刷新签到状态
     * cv_type -1: share checkin
     */
    private void refreshCheckinState() {
        LogUtil.LOGD(TAG, "setCheckin:" + (checkinInfo == null ? "null" : checkinInfo.getCVType()));
        refreshCounter = 0;
        if (checkinView == null || checkinInfo == null) {
            return;
        }

        // fixCV calls back into this method after updating state, so the card is drawn by that
        // nested call and then again by the rest of this one.
        if (!checkinInfo.isSameDay(activity)) {
            fixCV(-2);
        }
        //init
        checkinButton.setClickable(true);

        if (checkinInfo.getCVType() == -1) { //share
            checkinTitle.setText(checkinInfo.getCheckin_title());
            checkinDesc.setText(checkinInfo.getCheckin_desc());
            checkinButton.setText("点击+" + AppUtils.miText2(checkinInfo.getCheckin_award()));
            styleEnabledButton(checkinButton);
        } else {
            int time = checkinInfo.getTime(activity);
            int cvType = checkinInfo.getCVType();
            int cvState = checkinInfo.getCVState();
            checkinTitle.setText(checkinInfo.getVisit_title(activity));
            checkinDesc.setText(checkinInfo.getVisit_desc(activity));
            // No visit slot is open now; unless cvState is 1 the button is disabled and reads
            // not-yet-time when getLatestVisitTime is -1, otherwise ended. With cvState 1 the code
            // falls through to fixCV(-3).
            if (time == checkinInfo.getNoneType()) {
                if (cvState != 1) {
                    if (checkinInfo.getLatestVisitTime(activity) == -1) {
                        checkinButton.setText("未到时间");
                    } else {
                        checkinButton.setText("已结束");
                    }
                    styleDisabledButton(checkinButton);
                    return;
                }
            } else if (cvType == time && cvState == 1) {
                checkinButton.setText("点击+" + AppUtils.miText2(checkinInfo.getVisit_award(activity)));
                styleEnabledButton(checkinButton);
                return;
            } else if (cvType == (time + 1) && cvState == -9) {
                checkinButton.setText("已完成");
                styleDisabledButton(checkinButton);
                return;
            }
            // Any other combination is passed to checkinInfo.fixState as -3 and redrawn through
            // fixCV.
            fixCV(-3);
        }
    }

    /**
     * Shows the done state at once, then after 10 seconds applies cv_type through fixCV and
     * redraws; the getView check skips the delayed step when the view was destroyed meanwhile.
     */
    private void showCheckinDone(String desc, final int cvType) {
        checkinDesc.setText(desc);
        checkinButton.setText("已完成");
        styleDisabledButton(checkinButton);
        checkinView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    LogUtil.LOGI(TAG, "root = null onDestroyView");
                    return;
                }
                fixCV(cvType);
                refreshCheckinState();
            }
        }, 10000);
    }

    /**
     * Lets CheckinInfo.fixState adjust its state for the given value and redraws; checkinInfo must
     * already be set because there is no null check.
     */
    public void fixCV(int cv_type) {
        LogUtil.LOGD(TAG, "fixCV:" + cv_type);
        checkinInfo.fixState(activity, cv_type);
        refreshCheckinState();
    }

    /**
     * Skipped while a hot-list load runs, since that load also returns new_ct and updates
     * dailyTask, and skipped while a previous loader is still running.
     */
    public void loadCheckinAndTask() {
        if (loading) return;
        if (!checkinLoading) {
            checkinLoading = true;
            checkinLoader = new CheckinTaskLoader();
            checkinLoader.execute();
        }
    }

    /**
     * Returns until the card and dailyTask exist. Types 1 and 2 show progress capped at the goal,
     * so current 7 of goal 5 reads "(5/5)"; types 3 and 4 show the bare description, and other
     * types leave the text unchanged.
     */
    private void refreshTaskState() {
        if (checkinView == null || dailyTask == null) {
            return;
        }

        taskTitle.setText(dailyTask.getTask_title());
        int task_type = dailyTask.getTask_type();
        switch (task_type) {
            case 1:
            case 2:
                int current = dailyTask.getCurrent_num();
                int num = dailyTask.getTask_num();
                taskDesc.setText(dailyTask.getTask_desc() + "(" + (current > num ? num : current) + "/" + num + ")");
                break;
            case 3:
            case 4:
                taskDesc.setText(dailyTask.getTask_desc());
                break;
        }

        // State -9 disables the button; state 0 shows the claim label once progress reaches the
        // goal, except for type 3, and the go-do label otherwise; state 1 shows the claim label.
        // Other states leave the button as it was.
        if (dailyTask.getTask_state() == -9) {
            taskButton.setText("已完成");
            styleDisabledButton(taskButton);
        } else if (dailyTask.getTask_state() == 0) {
            if (task_type != 3 && (dailyTask.getCurrent_num() >= dailyTask.getTask_num())) {
                taskButton.setText("领取");
            } else {
                taskButton.setText("去做");
            }
            styleEnabledButton(taskButton);
        } else if (dailyTask.getTask_state() == 1) {
            taskButton.setText("领取");
            styleEnabledButton(taskButton);
        }
    }

    /**
     * Handles both card buttons. For the check-in button, the share type either opens promoTask
     * when promoExtra has "sqzone" true or posts a share check-in; a timed type posts AwardTask(1)
     * only when both cvType and the current slot differ from getNoneType.
     */
    private View.OnClickListener checkinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.check_btn) {
                if (checkinInfo.getCVType() == -1) {
                    refreshCounter = -5;
                    //share i.e. promoExtra
                    if (promoExtra != null && promoExtra.optBoolean("sqzone")) {
                        AppUtils.startFragment(activity, promoTask);
                    } else {
                        checkinTask(checkinInfo.getCheckin_id(), "share");
                    }
                }else if (checkinInfo.getCVType() != checkinInfo.getNoneType() && checkinInfo.getTime(activity) != checkinInfo.getNoneType()) {
                    new AwardTask(1).execute(String.valueOf(checkinInfo.getVisit_id(activity)), "1");
                }
            } else if (v.getId() == R.id.task_btn) {
                int task_type = dailyTask.getTask_type();
                switch (task_type) {
                    case 1:
                    case 2:
                    case 4:
                        if (dailyTask.getTask_state() == 0 && dailyTask.getCurrent_num() < dailyTask.getTask_num()) {
                            if (task_type == 2) {
                                TabFragmentActivity.showCheckin();
                            } else if (task_type == 4) {
                                //go task, list position not ensured
                                List<Task> tasks = listAdapter.getList();
                                Task task = null;
                                for (int i = tasks.size() - 1; i >= 0; i--) {
                                    if (tasks.get(i).getId() == HotListFragment.this.taskId) {
                                        task = tasks.get(i);
                                        break;
                                    }
                                }
                                if (task == null) {
                                    TabFragmentActivity.showGame();
                                }else {
                                    AppUtils.startFragment(activity, task);
                                }
                            } else if (task_type == 1) {
                                TabFragmentActivity.showInstall();
                            }
                        } else if(dailyTask.getTask_state() == 1 || dailyTask.getCurrent_num() >= dailyTask.getTask_num()) {
                            new AwardTask(2).execute(String.valueOf(dailyTask.getTask_id()), "2");
                        }
                        break;
                    // Type 3 ignores progress counts: state 0 opens the game tab and state 1
                    // claims the award.
                    case 3:
                        if (dailyTask.getTask_state() == 0) {
                            TabFragmentActivity.showGame();
                        } else if(dailyTask.getTask_state() == 1) {
                            new AwardTask(2).execute(String.valueOf(dailyTask.getTask_id()), "2");
                        }
                        break;
                }
            }
        }
    };

    /**
     * click handling of the nav layout
     */
    View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vId = v.getId();
            Task item;
            if (R.id.nav_lucky == vId) {
                // A fresh Task carrying only a category is enough for AppUtils.startFragment to
                // open the matching screen.
                item = new Task();
                item.setCat(204); /* lucky draw */
                AppUtils.startFragment(activity, item);
            }
            
            if (R.id.nav_invite == vId) {
                // inviteTask comes only from a category-1 task in a loaded response, so until a
                // list has loaded the user is asked to refresh.
                if (inviteTask == null) {
                    Toast.makeText(activity, "请刷新列表后重试!", Toast.LENGTH_LONG).show();
                } else {
                    AppUtils.startFragment(activity, inviteTask);
                }
            }

            if (R.id.nav_licai == vId) {
                item = new Task();
                item.setCat(109); /* licai */
                AppUtils.startFragment(activity, item);
            }
            
            if (R.id.nav_news == vId) {
                item = new Task();
                item.setCat(313); /* News */
                AppUtils.startFragment(activity, item);
            }
            
            if (R.id.nav_game == vId) {
                TabFragmentActivity.showGame();
            }
        }
    };

    /**
     * init nav layout
     */
    private View navHeader;
    /**
     * Unlike the check-in card, a new view is inflated on every call, and LOCAL_REMOVE_HEAD nulls
     * the field so the old one is not reused.
     */
    private void addNavHeader() {
        navHeader = LayoutInflater.from(activity)
                .inflate(R.layout.hot_navitems_header, getListView(), false);
        navHeader.findViewById(R.id.nav_news).setOnClickListener(navClickListener);
        navHeader.findViewById(R.id.nav_lucky).setOnClickListener(navClickListener);
        navHeader.findViewById(R.id.nav_invite).setOnClickListener(navClickListener);
        navHeader.findViewById(R.id.nav_game).setOnClickListener(navClickListener);
        navHeader.findViewById(R.id.nav_licai).setOnClickListener(navClickListener);
        getListView().addHeaderView(navHeader);
    }

    /**
     * remove banner, checkin, nav and special headers
     */
    private void LOCAL_REMOVE_HEAD() {
        LogUtil.LOGI(TAG, "removeHead");
        if (bannerHeader != null) {
            if (getListView().getAdapter() != null) {
                getListView().removeHeaderView(bannerHeader);
                LogUtil.LOGD(TAG, "removed");
            }
            bannerHeader = null;
        }
        if (bannerPager != null) {
            bannerTimer.cancel();
            // cleanFragment removes every child fragment, which clears the pages the old pager
            // adapter may have added.
            cleanFragment();
            bannerPager = null;
        }
        bannerIndicator = null;
        try {
            if (checkinView != null) {
                getListView().removeHeaderView(checkinView);
            }
        } catch (Exception e) {
            // ignore
        }
        LogUtil.LOGI(TAG, "removeNavitems");
        if (navHeader != null) {
            if (getListView().getAdapter() != null) {
                getListView().removeHeaderView(navHeader);
            }
            navHeader = null;
        }
        removeSpecialList();
        removeTaskHeader();
    }
    
    /**
     * Receives ad, upload and account completion broadcasts plus the category done-list broadcast,
     * and applies them to the main list and the special grid.
     */
    private final class DataReceiver extends BroadcastReceiver {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.LOGI(TAG, "action:" + intent.getAction() + " package:" + intent.getPackage());
            if (!context.getPackageName().equals(intent.getPackage())) {
                LogUtil.LOGE(TAG, "not equals");
                return;
            }
            // Done-list merge: ignored while a load is running, because that load will replace the
            // list. Existing tasks of the first incoming task's category are removed and the new
            // batch is appended before duplicates are resolved.
            if (INTENT_ACTION_HOTLIST_TASKLISTLOAD_DONE.equals(intent.getAction())) {
                if (loading) {
                    LogUtil.LOGD(TAG, "isLoader is:" + loading);
                    return;
                }
                List<Task> taskList = intent.getParcelableArrayListExtra("doneList");
                if (taskList == null || listAdapter == null || taskList.size() <= 0) {
                    LogUtil.LOGD(TAG, "mAdapter is null");
                    return ;
                }

                // catArray is searched with Arrays.binarySearch, which only gives correct answers
                // when the array is sorted ascending.
                int[] cats = intent.getIntArrayExtra("catArray");
                int dataCat = taskList.get(0).getCat();
                LogUtil.LOGD(TAG, "dataCat:" + dataCat);

                List<Task> mList = listAdapter.getList();
                Iterator<Task> adsIterator = mList.iterator();
                while(adsIterator.hasNext()) {
                    Task item = adsIterator.next();
                    if (item.getCat() == dataCat) {
                        adsIterator.remove();
                    }
                }
                mList.addAll(taskList);

                android.support.v4.util.ArrayMap<String, Task> hashmap = new android.support.v4.util.ArrayMap<String, Task>();
                Task item;
                Task tmp;
                String key;
                Iterator<Task> innerIterator = mList.iterator();
                while(innerIterator.hasNext()) {
                    item = innerIterator.next();
                    // Only category 3, category 30 with htype 2, and categories in cats take part
                    // in de-duplication; all other tasks are skipped and kept.
                    if (!(item.getCat() == 3 || (item.getCat() == 30 && item.getHtype() == 2) 
                            || (Arrays.binarySearch(cats, item.getCat()) >= 0))) 
                        continue;

                    // Category 30 tasks are keyed by field2 and the others by package name, so
                    // tasks from different categories clash when their keys match.
                    key = item.getCat()==30 ? item.getField2() : item.getPackageName();
                    tmp = hashmap.get(key);
                    // When the stored entry's cat is in cats, the one with the lower award is
                    // removed from the list, the current item on a tie. When only the current
                    // item's cat is in cats, it is removed.
                    // When neither is, both stay.
                    if (tmp != null) {
                        if (Arrays.binarySearch(cats, tmp.getCat()) >= 0) {
                            // Example: a stored task from cats with award 50 meets a later one
                            // with award 80, so the later task takes the stored task's slot and
                            // its own later position is removed; with award 50 against 50 the
                            // later task is dropped. Replacing with set leaves the iterator
                            // usable.
                            if (item.getMaward() > tmp.getMaward()) {
                                hashmap.put(key, item);
                                mList.set(mList.indexOf(tmp), item);
                                innerIterator.remove();
                            } else {
                                hashmap.put(key, tmp);
                                innerIterator.remove();
                            }
                        } else if (Arrays.binarySearch(cats, item.getCat()) >= 0) {
                            innerIterator.remove();
                        }
                    } else {
                        hashmap.put(key, item);
                    }
                }

                // The merged list is re-sorted with TaskComparator before the adapter is told to
                // redraw.
                Collections.sort(listAdapter.getList(), new TaskComparator());
                listAdapter.notifyDataSetChanged();
            } else if ("me.ixroza.intent.action.data.VERIFY.SUCCESS".equals(intent.getAction())) {
                // Removes the list task whose id equals the verified ad's id and stops at the
                // first match; an empty list then disables pull-to-refresh, a non-empty one
                // enables it.
                long adsId = ((velvilia.plat.Ads) intent.getParcelableExtra("ads")).getId();
                if (listAdapter != null) {
                    List<Task> taskList = listAdapter.getList();
                    Task item;
                    for (int i = 0; i < taskList.size(); i++) {
                        item = taskList.get(i);
                        if (item.getId() == adsId) {
                            taskList.remove(item);
                            Collections.sort(listAdapter.getList(), new TaskComparator());
                            listAdapter.notifyDataSetChanged();
                            LogUtil.LOGI(TAG, "onReceive mNotifyOnChange");
                            break;
                        }
                    }
                    if (taskList.size() == 0) {
                        ptrLayout.setEnabled(false);
                    } else {
                        ptrLayout.setEnabled(true);
                    }
                } else return;
            } else {
                // Each action carries its id in a different extra; adsId stays -1 for an unlisted
                // action, so nothing is removed in that case.
                long adsId = -1; 
                String action = intent.getAction(); 
                velvilia.plat.Ads adsT = null;
                if ("velvilia.plat.intent.action.ADS.DOING.SUCCESS".equals(action) || 
                        "velvilia.plat.intent.action.ADS.VERIFY.SUCCESS".equals(action) ||
                        "velvilia.plat.intent.action.ADS.CHECK.SUCCESS".equals(action)) {
                    adsT = intent.getParcelableExtra("ads");
                    adsId = adsT.getId();
                } else if ("velvilia.plat.intent.action.DPS.UPLOAD.DONE".equals(action)) {
                    Dps dps = intent.getParcelableExtra("dps");
                    adsId = dps.getId();
                } else if ("me.ixroza.intent.action.TASK.ACCOUNT.SUCCESS".equals(action)) {
                    Task tmpItem = intent.getParcelableExtra("task");
                    adsId = tmpItem.getId();
                }

                // Same removal and pull-to-refresh update as the verify branch above, done for ad,
                // upload and account events.
                if (listAdapter != null) {
                    List<Task> taskList = listAdapter.getList();
                    Task item;
                    for (int i = 0; i < taskList.size(); i++) {
                        item = taskList.get(i);
                        if (item.getId() == adsId) {
                            taskList.remove(item);
                            Collections.sort(listAdapter.getList(), new TaskComparator());
                            listAdapter.notifyDataSetChanged();
                            LogUtil.LOGI(TAG, "onReceive mNotifyOnChange");
                            break;
                        }
                    }
                    if (taskList.size() == 0) {
                        ptrLayout.setEnabled(false);
                    } else {
                        ptrLayout.setEnabled(true);
                    }
                }

                /* handle specialAdapter task */
                if (adsT == null) return;
                if (specialAdapter != null) { /* not null */
                    List<Task> tmpList = specialAdapter.getData();
                    if (tmpList == null || tmpList.size() <= 0) {
                        return;
                    }

                    Task checkin = null;
                    Task item;
                    for (int i = 0; i < tmpList.size(); i++) {
                        item = tmpList.get(i);
                        if (item.getId() == adsT.getId()) {
                            checkin = item;
                            break;
                        }
                    }
                    // An ad not yet in the grid is added only on DOING.SUCCESS, converted by
                    // AppUtils.adToTask and recorded in doingAdIds; other actions for unknown ads
                    // are ignored.
                    if (checkin == null) {
                        if ("velvilia.plat.intent.action.ADS.DOING.SUCCESS".equals(action)) {
                            doingAdIds.add(adsT.getId());
                            tmpList.add(AppUtils.adToTask(adsT));
                            Collections.sort(tmpList, new TaskSortComparator());
                            specialAdapter.setData(tmpList, "专属任务");
                            LogUtil.LOGI(TAG, "onReceive doing mNotifyOnChange");
                        }
                        return;
                    }
                    // A verified ad that a DOING event added leaves the grid; if the grid empties,
                    // it is removed from the list, or without a view the adapter is dropped and
                    // specialOnTop reset so nothing is re-added.
                    if ("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS".equals(action) 
                            && doingAdIds.contains(adsT.getId())) {
                        doingAdIds.remove(Long.valueOf(adsT.getId()));
                        tmpList.remove(checkin);
                        if (tmpList.size() > 0) {
                            specialAdapter.setData(tmpList, "专属任务");
                            LogUtil.LOGI(TAG, "onReceive checkContains mNotifyOnChange");
                        } else {
                            if (getView() == null) {
                                specialAdapter = null;
                                specialOnTop = true;
                                LogUtil.LOGI(TAG, "onReceive checkContains onDestroyView mNotifyOnChange");
                            } else {
                                removeSpecialList();
                                LogUtil.LOGI(TAG, "onReceive checkContains removeCheckin mNotifyOnChange");
                            }
                        }
                        return;
                    }
                    // Otherwise the grid entry is updated from the ad: its label changes only when
                    // the status changed, status 0 or 20 takes the plain award and others take
                    // PlatUtils.getCksAward, and any status above 25 is stored as 10, so 30
                    // becomes 10 while 25 stays.
                    int adsStatus = adsT.getStatus();
                    int checkinStatus = checkin.getStatus();
                    if (adsStatus != checkinStatus) {
                        if (adsT.getStatus() > 0) {
                            checkin.setDescr("使用");
                        } else {
                            if (adsT.getReq() == 1) {
                                checkin.setDescr("注册");
                            } else {
                                checkin.setDescr("体验");
                            }
                        }
                    }
                    if (adsStatus == 0 || adsStatus == 20) {
                        checkin.setMaward((int)adsT.getAward());
                    } else {
                        checkin.setMaward((int)PlatUtils.getCksAward(adsT));
                    }
                    if (adsStatus > 25) adsStatus = 10;
                    checkin.setStatus(adsStatus);
                    Collections.sort(tmpList, new TaskSortComparator());
                    specialAdapter.setData(tmpList, "专属任务");
                    LogUtil.LOGI(TAG, "onReceive checin mNotifyOnChange");
                } else if ("velvilia.plat.intent.action.ADS.DOING.SUCCESS".equals(action)) {
                    if (getView() == null) {
                        specialAdapter = new TaskGridView(activity, 4, 1);
                        List<Task> listcheckin = new ArrayList<Task>();
                        specialOnTop = false;
                        doingAdIds.add(adsT.getId());
                        listcheckin.add(AppUtils.adToTask(adsT));
                        specialAdapter.setData(listcheckin, "专属任务");
                        LogUtil.LOGI(TAG, "onReceive onDestroyView mNotifyOnChange");
                    } else {
                        removeSpecialList();
                        removeTaskHeader();

                        specialAdapter = new TaskGridView(activity, 4, 1);
                        List<Task> listcheckin = new ArrayList<Task>();
                        specialOnTop = false;
                        doingAdIds.add(adsT.getId());
                        listcheckin.add(AppUtils.adToTask(adsT));
                        specialAdapter.setData(listcheckin, "专属任务");

                        if (listAdapter != null) {
                            // specialOnTop was just set false, so the else branch runs: the grid
                            // becomes a header before the title header, and addTaskHeader then
                            // sets the adapter again.
                            if (specialOnTop) {
                                addTaskHeader();
                                addSpecialList(specialOnTop);
                            } else {
                                addSpecialList(specialOnTop);
                                addTaskHeader();
                            }
                        }
                        LogUtil.LOGI(TAG, "onReceive new mCheckinLayout mNotifyOnChange");
                    }
                }
            }
        }
    }

    /**
     * Advances the daily-task counter locally when a broadcast matches the current task's type, so
     * the card updates without a server round trip. Everything, including the stored check-in
     * JSON, is ignored until dailyTask has loaded.
     */
    private final class CheckinReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.LOGI(TAG, "action:" + intent.getAction() + " package:" + intent.getPackage());
            if (dailyTask == null) {
                return;
            }
            if (!context.getPackageName().equals(intent.getPackage())) {
                return;
            }
            if ("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS".equals(intent.getAction())
                    && dailyTask.getTask_type() == 1){
                velvilia.plat.Ads adsT = intent.getParcelableExtra("ads");
                // Only a verified ad with a guide award above zero counts toward a type-1 task.
                if (adsT.getGuideAward() > 0) {
                    refreshTaskProgress();
                }
            }else if ("velvilia.plat.intent.action.ADS.CHECK.SUCCESS".equals(intent.getAction())
                    && dailyTask.getTask_type() == 2){
                refreshTaskProgress();
            }else if ("me.ixroza.intent.action.data.VERIFY.SUCCESS".equals(intent.getAction())
                    && dailyTask.getTask_type() == 1){
                velvilia.plat.Ads adsT = intent.getParcelableExtra("ads");
                if (adsT.getGuideAward() > 0) {
                    refreshTaskProgress();
                }
            }else if ("me.ixroza.intent.action.data.CHECK.SUCCESS".equals(intent.getAction())
                    && dailyTask.getTask_type() == 2){
                refreshTaskProgress();
            }else if ("me.ixroza.news.award".equals(intent.getAction())
                    && dailyTask.getTask_type() == 4){
                // -2 is returned when the extra is missing, and it never equals the -1 default of
                // taskId, so an award without "tid" is not counted.
                long taskId = intent.getLongExtra("tid", -2);
                if (taskId == HotListFragment.this.taskId) {
                    refreshTaskProgress();
                }
            }else if ("me.ixroza.notify_award_get".equals(intent.getAction())) {
                // This broadcast carries a full replacement DailyTask, so no local counting is
                // done.
                dailyTask = intent.getParcelableExtra("daily_task");
                refreshTaskState();
            }else if (TaskDetailCheckinFragment.NOTIFY_CHECKIN_STATUS.equals(intent.getAction())){
                checkinJson = intent.getStringExtra("json_data");
            }
        }

        /**
         * Adds one to the current count; refreshTaskState caps the shown number at the goal.
         */
        private void refreshTaskProgress() {
            if (dailyTask != null) {
                dailyTask.setCurrent_num(dailyTask.getCurrent_num() + 1);
            }
            refreshTaskState();
        }
    }
    
    /**
     * A one-shot countdown that restarts itself in onFinish, giving a repeating tick; onTick is
     * empty because only the end of each countdown matters.
     */
    final class BannerTimer extends CountDownTimer {
        public BannerTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long arg0) {
            
        }
        
        @Override
        public void onFinish() {
            // Advances the pager one page and wraps: with 3 pages, page 2 goes to 0 and page 0 to
            // 1. A single page returns before the polling and the restart, so the timer stops; no
            // pager or no pages skip only the advance.
            if (bannerPager == null) {
                ;
            } else {
                int count2 = bannerPager.getAdapter().getCount();
                if (count2 == 1) {
                    LogUtil.LOGI(TAG, "CountDownTimer:onFinish");
                    return;
                } else if (count2 == 0) {
                    ;
                } else {
                    int start = bannerPager.getCurrentItem();
                    if (start == (count2 - 1)) {
                        bannerPager.setCurrentItem(0, false);
                    } else {
                        bannerPager.setCurrentItem(start + 1, false);
                    }
                }
            }
            // Each tick also asks the ad manager for banner and task ad updates and lets the
            // check-in card redraw on its counter.
            adLoader.checkBannerAdUpdate();
            adLoader.checkTaskAdUpdate();
            updateCheckinView(false);
            this.start();
        }
    }
    
    /**
     * init banner pager header
     * @param count
     */
    private void addBannerHeader(int count) {
        LogUtil.LOGI(TAG, "addHeader:" + count);
        LayoutInflater inflater = LayoutInflater.from(activity);
        bannerHeader = inflater.inflate(R.layout.hot_list_header,
                getListView(), false);
        bannerPager = (ViewPager) bannerHeader.findViewById(R.id.hot_pic_pager);
        bannerPager.setCurrentItem(0);

        List<Ads> adsList = null;
        if (bannerAdapter != null) {
            adsList = getBannerAds();
        }
        bannerAdapter = new BannerPagerAdapter(activity);
        bannerIndicator = (CirclePageIndicator) bannerHeader.findViewById(R.id.hot_indicator);
        if (adsList != null) {
            setBannerAds(adsList);
            if (adsList.size() < 2) {
                bannerIndicator.setVisibility(View.GONE);
                bannerTimer.cancel();
            } else {
                bannerIndicator.setVisibility(View.VISIBLE);
            }
        }
        
        bannerPager.setAdapter(bannerAdapter);
        bannerIndicator.setViewPager(bannerPager);
        bannerIndicator.setRadius(AppUtils.dipToPixels(activity, 3.0F));
        // The listener is set on the indicator because setViewPager makes the indicator the
        // pager's listener, which passes events on; restarting on idle means a manual swipe delays
        // the next auto-advance by a full interval.
        bannerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageSelected(int arg0) {}

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    bannerTimer.cancel();
                    bannerTimer.start();
                }
            }
        });
        
        // The header is added before the adapter is set again in addTaskHeader, which older
        // ListView versions require.
        getListView().addHeaderView(bannerHeader);
    }

    /* the list of the other special tasks */
    private void addSpecialList(boolean left) {
        if (specialAdapter == null) return;
        if (left) {
            getListView().addFooterView(specialAdapter);
        } else {
            getListView().addHeaderView(specialAdapter);
        }
    }

    /**
     * Clears doingAdIds even when there is no grid. Removal is tried as both header and footer
     * because the position depended on specialOnTop when it was added, and each attempt's failure
     * is only logged.
     */
    private void removeSpecialList() {
        doingAdIds.clear();
        if (specialAdapter == null) return;
        try {
            getListView().removeHeaderView(specialAdapter);
        } catch (Exception e) {
            LogUtil.LOGE(TAG, e.getMessage(), e);
        }
        try {
            getListView().removeFooterView(specialAdapter);
        } catch (Exception e) {
            LogUtil.LOGE(TAG, e.getMessage(), e);
        }
        specialAdapter = null;
    }
    
    /**
     * Reuses the inflated title header when present. Setting listAdapter again here makes ListView
     * rewrap it with the current headers and footers, so this is the step that shows the list.
     */
    private void addTaskHeader() {
        if (specialHeader != null) {
            getListView().addHeaderView(specialHeader);
        } else {
            specialHeader = LayoutInflater.from(activity).inflate(R.layout.task_title,
                    getListView(), false);
            getListView().addHeaderView(specialHeader);
        }
        specialHeader.setClickable(true);
        if (listAdapter != null) {
            getListView().setAdapter(listAdapter);
        }
    }
    
    /**
     * removeHeaderView is attempted even when the header was never added or is null; any exception
     * is logged and ignored.
     */
    private void removeTaskHeader() {
        try {
            getListView().removeHeaderView(specialHeader);
        } catch (Exception e) {
            LogUtil.LOGE(TAG, e.getMessage(), e);
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        LogUtil.LOGI(TAG, "onAttach");
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtil.LOGI(TAG, "onActivityCreated");
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtil.LOGI(TAG, "setUserVisibleHint " + isVisibleToUser 
                + " isResumed " + isResumed());
        if (getUserVisibleHint()) {
            if (isResumed()) {
                onPageSelected();
                if (!TextUtils.isEmpty(checkinJson)) {
                    try {
                        JSONObject data = (JSONObject) new JSONTokener(checkinJson).nextValue();
                        JSONObject ct = data.optJSONObject("new_ct");
                        if (ct != null) {
                            showCheckinDone(ct.optString("desc"), ct.optInt("cv_type", -1));
                        }
                        data = data.getJSONObject("task").getJSONObject("task");
                        Task tTask = new Task();
                        tTask.fromJson(data);
                        promoExtra = (JSONObject) new JSONTokener(tTask.getField2()).nextValue();
                    } catch (Exception e) {
                        LogUtil.LOGE(TAG, e.getMessage(), e);
                    } finally {
                        checkinJson = null;
                    }
                }
            }
        } else {
            // Hidden: running loads are cancelled and their flags reset, so showing the page again
            // can start a fresh load. The field is nulled before onCancelled runs, and
            // HotLoadTask.onCancelled treats a null field as its own cancellation.
            if (hotLoadTask != null) {
                if (hotLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
                    loading = false;
                    boolean fAnswer =hotLoadTask.cancel(true);
                    LogUtil.LOGI(TAG, "mAsyncTask cancel:" + fAnswer);
                } else {
                    LogUtil.LOGI(TAG, "AsyncTask.Status.FINISHED");
                }
                hotLoadTask = null;
            }
            if (checkinLoader != null) {
                if (checkinLoader.getStatus() != AsyncTask.Status.FINISHED) {
                    checkinLoading = false;
                    boolean fAnswer = checkinLoader.cancel(true);
                    LogUtil.LOGI(TAG, "ctTask cancel: " + fAnswer);
                } else {
                    LogUtil.LOGI(TAG, "ctTask finished");
                }
                checkinLoader = null;
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
        if (getUserVisibleHint()) {
            onPageSelected();
        }
        LogUtil.LOGI(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }
    
    /**
     * Polls the ad manager, then starts a HotLoadTask when no load is running and either a
     * non-empty list is stale (new day or next_refresh reached) or the list is missing or empty;
     * the check-in card is redrawn each time.
     */
    public void onPageSelected() {
        LogUtil.LOGI(TAG, "onPageSelected");

        adLoader.checkBannerAdUpdate();
        adLoader.checkTaskAdUpdate();
        
        boolean flag = false;
        // The day check uses the update time that saveLastUpdateTime stored under this class after
        // the last successful load.
        if (!PlatUtils.areSameDay(activity, HotListFragment.class) || PlatUtils.nextRefresh(nextRefreshTime)) {
            //reload if next day or refresh time reached
            LogUtil.LOGI(TAG, "onPageSelected clear 1");
            if (listAdapter != null && listAdapter.getCount() != 0 && !loading) {
                LogUtil.LOGI(TAG, "onPageSelected clear 2");
                flag = true;
            }
        }
        if ((listAdapter == null) && (!loading)) {
            flag = true;
        }else if (!loading && listAdapter.getCount() == 0) { //adapter no clear
            flag = true;
        }
        if (flag) {
            loading = true;
            hotLoadTask = new HotLoadTask();
            hotLoadTask.execute();
        }
        updateCheckinView(true);
    }
    
    @Override
    public void onStart() {
        LogUtil.LOGI(TAG, "onStart");
        List<Ads> tBanners = null;
        if (bannerAdapter != null) {
            tBanners = getBannerAds();
        }
        // The timer only starts here for two or more banners.
        if (tBanners != null && bannerIndicator != null
                && tBanners.size() >= 2) {
            bannerTimer.start();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        LogUtil.LOGI(TAG, "onStop");
        bannerTimer.cancel();
        super.onStop();
    }
    
    @Override
    public void onDestroyView() {
        LogUtil.LOGI(TAG, "onDestroyView");
        if (hotLoadTask != null) {
            if (hotLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loading = false;
                boolean fAnswer = hotLoadTask.cancel(true);
                LogUtil.LOGI(TAG, "mAsyncTask cancel:" + fAnswer);
            } else {
                LogUtil.LOGI(TAG, "AsyncTask.Status.FINISHED");
            }
            loading = false;
            hotLoadTask = null;
        }
        if (checkinLoader != null) {
            if (checkinLoader.getStatus() != AsyncTask.Status.FINISHED) {
                checkinLoading = false;
                boolean fAnswer = checkinLoader.cancel(true);
                LogUtil.LOGI(TAG, "ctTask cancel: " + fAnswer);
            } else {
                LogUtil.LOGI(TAG, "ctTask finished");
            }
            checkinLoader = null;
        }
        bannerTimer.cancel();
        super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
        LogUtil.LOGI(TAG, "onDestroy");
        if (dataReceiver != null) {
            LogUtil.LOGI(TAG, "unregisterReceiver");
            activity.unregisterReceiver(dataReceiver);
            dataReceiver = null;
        }
        if (checkinReceiver != null) {
            LogUtil.LOGI(TAG, "unregisterReceiver task_checkin");
            activity.unregisterReceiver(checkinReceiver);
            checkinReceiver = null;
        }
        super.onDestroy();
        AppUtils.watch(activity, this);
    }
    
    /**
     * update check/task titles and so forth
     * 
     * @param needRefresh
     */
    private void updateCheckinView(boolean needRefresh) {
        if (needRefresh) { //refresh
            refreshCheckinState();
        } else if (checkinInfo != null && checkinInfo.getCVType() != -1) {
            if (refreshCounter++ > 2) {
                refreshCheckinState();
            }
        }
    }
    
    /**
     * goto task desc page and report the click
     */
    @Override
    public void onGridItemClicked(View v, int position, long id) {
        Task item = listAdapter.getItem(position);
        AppUtils.startFragment(activity, item);
        String eventid = isnew == 1 ? "hot_task_new" : "hot_task";
        HashMap<String, String> map = new HashMap<String, String>();
        if (item.getCat() == 3) {
            map.put("keyid", String.format("ad_id#%s", item.getId()));
        } else {
            map.put("keyid", String.format("task_id#%s", item.getId()));
        }
        
        map.put("type", String.valueOf(item.getCat()));
        map.put("listindex", String.valueOf(position));
        map.put("status", String.valueOf(item.getStatus()));
        map.put("award", String.valueOf(item.getMaward()));
        MobclickAgent.onEvent(activity, eventid, map);
    }

    /**
     * back key is not consumed here
     */
    @Override
    public boolean onBackPressed(int keyCode, KeyEvent event) {
        return false;
    }
    
    /**
     * Removes every child fragment in one transaction, skipping null entries the list can hold;
     * commitAllowingStateLoss avoids an exception when called after state was saved.
     */
    public void cleanFragment() {
        FragmentManager childManager = getChildFragmentManager();
        FragmentTransaction trans = childManager.beginTransaction();
        List<Fragment> curFragments = childManager.getFragments();
        if (curFragments != null) {
            Fragment curFragment;
            for (int i = 0; i < curFragments.size(); i++) {
                curFragment = curFragments.get(i);
                if (curFragment != null) {
                    trans.remove(curFragment);
                }
            }
        }
        trans.commitAllowingStateLoss();
    }
    
    /**
     * Takes the child fragment at the pager's current index and returns null when it is not hosted
     * in the pager; bannerPager must be set and the child list must reach that index.
     */
    public Fragment getCurrentFragment() {
        List<Fragment> curFragments = getChildFragmentManager().getFragments();
        Fragment curFragment = curFragments.get(bannerPager.getCurrentItem());
        if (curFragment != null && curFragment.getId() != bannerPager.getId()) {
            LogUtil.LOGI(TAG, "not mPager");
            curFragment = null;
        }
        
        return curFragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data);
    }

    /* --------------- for click advertiser ------------------- */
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
        return "YOUR_GDT_TASK_POS_ID";
    }

    @Override
    public boolean isLoader() {
        return loading;
    }

    /**
     * Task list adapter
     *
     * @return
     */
    @Override
    public List<Task> getTasks() {
        return listAdapter != null ? listAdapter.getList() : null;
    }

    @Override
    public void setTasks(List<Task> tasks) {
        listAdapter.setList(tasks);
    }

    @Override
    public List<Ads> getBannerAds() {
        return bannerAdapter == null ? null : bannerAdapter.getList();
    }

    @Override
    public void setBannerAds(List<Ads> bannerAds) {
        if (bannerAdapter != null) bannerAdapter.setData(bannerAds);
    }

    @Override
    public List<JSONObject> getSpecialbanner() {
        return specialBanners;
    }

    @Override
    public List<JSONObject> getSpecialtasks() {
        return specialTasks;
    }

    @Override
    public void notifyChangedBanner() {
        if (bannerAdapter != null) bannerAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyChangedTasks() {
        if (listAdapter != null) listAdapter.notifyDataSetChanged();
    }

    /**
     * hot list data load task
     */
    final class HotLoadTask extends AsyncTask<String, Void, ApiResult> {
        private int busyFlag;
        private int dayNumber;
        private ArrayList<Ads> bannerAds = new ArrayList<Ads>();
        private ArrayList<Task> taskList = new ArrayList<Task>();
        private ArrayList<Task> specialTaskList = new ArrayList<Task>();
        private JSONObject newCt;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!refreshing) {
                setListShown(false);
            }
            if (bannerTimer != null) {//取消
                bannerTimer.cancel();
            }
        }

        @Override
        protected ApiResult doInBackground(String... params) {
            return loadHotList();
        }

        @Override
        protected void onCancelled(ApiResult result) {
            if (hotLoadTask != null && hotLoadTask != this) {
                return;
            }
            loading = false;
            if (refreshing) {
                ptrLayout.refreshComplete();
                LogUtil.LOGI(TAG, "complete refresh1");
                refreshing = false;
            }
        }

        @Override
        protected void onPostExecute(ApiResult br) {
            if (newCt != null) {
                try {
                    taskId = newCt.optLong("tid", taskId);
                    if (checkinInfo == null) {
                        checkinInfo = new CheckinInfo();
                    }
                    if (dailyTask == null) {
                        dailyTask = new DailyTask();
                    }
                    checkinInfo.fromJson(newCt, activity);
                    dailyTask.fromJson(newCt);
                } catch (Exception e) {
                    LogUtil.LOGE(TAG, e.getMessage(), e);
                    if (br != null) {
                        br.setSuccess(false);
                    }
                }
            }
            // A busy server during a pull only ends the refresh and keeps the old list; a busy
            // reply on a normal load comes back as a null result and takes the branch below that
            // removes the headers.
            if (refreshing && busyFlag == 1) {
                loading = false;
                ptrLayout.refreshComplete();
                LogUtil.LOGI(TAG, "complete refresh2");
                refreshing = false;
            } else if (getView() == null) {
                LogUtil.LOGI(TAG, "root = null onDestroyView");
                loading = false;
                if (refreshing) {
                    ptrLayout.refreshComplete();
                    LogUtil.LOGI(TAG, "complete refresh2");
                    refreshing = false;
                }
            } else if (br == null) {
                loading = false;
                LogUtil.LOGI(TAG, "br is null");
                LOCAL_REMOVE_HEAD();
                setListShown(true);
                if (refreshing) {
                    ptrLayout.refreshComplete();
                    LogUtil.LOGI(TAG, "complete refresh2");
                    refreshing = false;
                }
            } else {
                // handleResult handles server-side errors; true with isSuccess rebuilds the list.
                // Everything is detached first so the headers can be added again before
                // addTaskHeader sets the adapter.
                if (br.handleResult(activity, "hot", false)) {
                    if (br.isSuccess()) {
                        if (promoExtra != null) {
                            UMShareAPI.get(activity);
                        }
                        LOCAL_REMOVE_HEAD();
                        getListView().setAdapter(null);

                        // The banner header is rebuilt only when the reply has banners; two or
                        // more show the indicator and restart the timer from a full interval.
                        if (bannerAds.size() > 0) {
                            addBannerHeader(bannerAds.size());
                            setBannerAds(bannerAds);
                            if (bannerAds.size() < 2) {
                                bannerIndicator.setVisibility(View.GONE);
                                bannerTimer.cancel();
                            } else {
                                bannerIndicator.setVisibility(View.VISIBLE);
                                bannerTimer.cancel();
                                bannerTimer.start();
                            }
                            ptrLayout.setEnabled(true);
                        }
                        if (taskList.size() > 0) {
                            ptrLayout.setEnabled(true);
                            // Keeps the adapter ListFragment reports when there is one; otherwise
                            // a new two-column adapter is created with this fragment as its item
                            // click listener.
                            listAdapter = (TaskListAdapter2) getListAdapter();
                            if (listAdapter == null) {
                                listAdapter = new TaskListAdapter2(activity);
                                listAdapter.setNumColumns(2);
                                listAdapter.setOnGridClickListener(HotListFragment.this);
                            }
                            listAdapter.setList(taskList);
                            // Stored under this class, the key loadHotList reads for the
                            // incremental cutoff and onPageSelected uses for the same-day check.
                            PlatUtils.saveLastUpdateTime(activity, HotListFragment.class);

                            adLoader.loadBannerAD(true);
                            adLoader.loadTaskAD(true);
                            initCheckinHeader();
                            addNavHeader();
                            // Headers go in in this order: banner, check-in card, nav row, then
                            // title and special grid in the order specialOnTop selects;
                            // addTaskHeader sets the adapter last.
                            if (specialOnTop) {
                                addTaskHeader();
                                if (specialTaskList != null && specialTaskList.size() > 0) {
                                    specialAdapter = new TaskGridView(activity, 4, 1);
                                    Collections.sort(specialTaskList, new TaskSortComparator());
                                    specialAdapter.setData(specialTaskList, "专属任务");
                                    addSpecialList(specialOnTop);
                                }
                            } else {
                                if (specialTaskList != null && specialTaskList.size() > 0) {
                                    specialAdapter = new TaskGridView(activity, 4, 1);
                                    Collections.sort(specialTaskList, new TaskSortComparator());
                                    specialAdapter.setData(specialTaskList, "专属任务");
                                    addSpecialList(specialOnTop);
                                }
                                addTaskHeader();
                            }
                            // Asks for the extra category lists; their results come back through
                            // DataReceiver under the done-list action and are merged into the
                            // list.
                            AdListManager.dataLoadList(activity, INTENT_ACTION_HOTLIST_TASKLISTLOAD_DONE);
                        } else {
                            setEmptyText(getString(R.string.no_data));
                            LOCAL_REMOVE_HEAD();
                            if (listAdapter != null) {
                                listAdapter.getList().clear();
                                listAdapter.notifyDataSetChanged();
                            }
                            ptrLayout.setEnabled(false);
                        }
                    } else {
                        setEmptyText(getString(R.string.no_search_results));
                        LOCAL_REMOVE_HEAD();
                        if (listAdapter != null) {
                            listAdapter.getList().clear();
                            listAdapter.notifyDataSetChanged();
                        }
                        ptrLayout.setEnabled(false);
                    }

                    // The "sc_token" preference makes the launcher shortcut request run once per
                    // install, and "duplicate" false asks the launcher not to add a second icon.
                    if (AppUtils.isEmpty(Prefs.getString(activity, "sc_token"))) {
                        Prefs.putString(activity, "sc_token", "sc_token");

                        Intent shortcutintent = new Intent("android.intent.action.MAIN");
                        shortcutintent.addCategory("android.intent.category.LAUNCHER");
                        shortcutintent.setClassName(ActCover.class.getPackage().getName(), ActCover.class.getName());

                        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(activity, R.mipmap.icon);
                        intent.putExtra("android.intent.extra.shortcut.INTENT", shortcutintent);
                        intent.putExtra("android.intent.extra.shortcut.NAME", getString(R.string.app_name));
                        intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", iconResource);
                        intent.putExtra("duplicate", false);

                        activity.sendBroadcast(intent);
                        LogUtil.LOGI(TAG, "created broadcast!!!");
                    }

                    // The app-wide flag limits the update check to once per process; SDK
                    // monitoring starts 10 seconds later at the next idle moment of the main
                    // queue, and returning false removes the idle handler after one run.
                    MyApplication app = MyApplication.getMyApplication();
                    if (!app.isCheckUpdate()) {
                        app.setCheckUpdate(true);
                        UpdateManager um = new UpdateManager(activity, "cover");
                        um.new UpdateTask().execute(new String[0]);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                                    @Override
                                    public boolean queueIdle() {
                                        SDKMonitoringApi.Start(activity);
                                        return false;
                                    }
                                });
                            }
                        }, 10000);
                    }

                    String imei = DeviceUtil.getImei();
                    LogUtil.LOGW(TAG, "imei is:" + imei);
                    // The warning dialog appears when the device id is empty, null or "0", and the
                    // application flag limits it to once per process.
                    if ((AppUtils.isEmptyNull(imei) || imei.equals("0")) && !app.isImeiDlg()) {
                        app.setImeiDlg(true); //make sure shown only once
                        AppUtils.showErrorDlg(activity, "友好提示", "请在安全软件中设置\"允许米赚获取设备信息\"，以避免你在签到和安装应用等任务中无法赚取大米。", false);
                    }

                    // At most one dialog is chosen: the invite code first, then the red packet
                    // with dayNumber, then the first-run screen for a new user with no "dlg_1"
                    // preference; each branch writes "dlg_1", so the first-run screen appears
                    // once.
                    if (hongbaoInvite > 0) {
                        AppUtils.showDialogFragment(InviteCodeDialogFragment.newInstance(hongbaoInviteCode));
                        Prefs.putString(activity, "dlg_1", "dlg_1");
                    } else if (hongbao > 0) {
                        AppUtils.showDialogFragment(HongbaoDialogFragment.newInstance(dayNumber));
                        Prefs.putString(activity, "dlg_1", "dlg_1");
                    } else {
                        if (isnew == 1 && AppUtils.isEmpty(Prefs.getString(activity, "dlg_1"))) {
                            Prefs.putString(activity, "dlg_1", "dlg_1");
                            long tdami = Prefs.getLong(activity, "total_dami");
                            Intent intent = new Intent(activity, ActDlgFirst.class);
                            intent.putExtra("tdami", tdami);
                            activity.startActivity(intent);
                        } else {
                            Prefs.putString(activity, "dlg_1", "dlg_1");
                        }
                    }
                } else {
                    // On a failed result the network state goes to analytics and, when the
                    // platform is initialised with check 0, its HTML message replaces the generic
                    // empty text.
                    AppUtils.addUmengNetworkState(activity, "hot", br.getErr(), "HotListFragment");
                    if (PlatUtils.isInit() && PlatUtils.getCheck() == 0) {
                        setEmptyText(Html.fromHtml(PlatUtils.getCheckMsg()));
                    } else {
                        setEmptyText(getString(R.string.no_search_results));
                    }
                    LOCAL_REMOVE_HEAD();
                    if (listAdapter != null) {
                        listAdapter.getList().clear();
                        listAdapter.notifyDataSetChanged();
                    }
                    ptrLayout.setEnabled(false);
                }
                // The list is shown with animation only while resumed, otherwise without it.
                if (isResumed()) {
                    setListShown(true);
                } else {
                    setListShownNoAnimation(true);
                }

                // This ends the load on every branch above, including stopping a refresh animation
                // that may be running.
                loading = false;
                ptrLayout.refreshComplete();
                LogUtil.LOGI(TAG, "complete refresh3");
                refreshing = false;
            }
        }

        /**
         * Runs on the background thread. A null from AppUtils.check means auth passed; a pull
         * sends mode 1 with the last update time as cutoff, other loads send mode 0 with -1.
         */
        private ApiResult loadHotList() {
            ApiResult result = AppUtils.check(activity);
            if (result == null) { /* auth succeeded, authID is valid */
                if (refreshing) { //下拉刷新
                    long cut = PlatUtils.getLastUpdateTime(activity, HotListFragment.class);
                    result = Client.hot(activity, 1, cut, "[news2]");
                } else {
                    result = Client.hot(activity, 0, -1L, "[news2]");
                }
                // check task canceled
                if (isCancelled()) {
                    LogUtil.LOGI(TAG, "isCancelled");
                    if (refreshing) { //下拉刷新
                        result = null;
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() != null) {
                                    LOCAL_REMOVE_HEAD();
                                }
                            }
                        });
                        result = null;
                    }
                } else {
                    if (result.isIsok()) {
                        try {
                            specialBanners = new ArrayList<JSONObject>();
                            specialTasks = new ArrayList<JSONObject>();
                            JSONObject data = (JSONObject) new JSONTokener(result.getData()).nextValue();
                            // busy 1 turns the result into null, so onPostExecute ends a pull
                            // without touching the list.
                            busyFlag = data.optInt("busy");
                            if (busyFlag == 1) {
                                result = null;
                            } else {
                                JSONObject ct = data.optJSONObject("new_ct");
                                if (ct != null) {
                                    if (ct.has("ttp")) {
                                        // Stores server time minus local time; a server clock 1000
                                        // ms ahead stores 1000.
                                        Prefs.putLong(activity, "time_diff",
                                                ct.optLong("ttp") - System.currentTimeMillis());
                                    }
                                    // Applied on the main thread in onPostExecute.
                                    newCt = ct;
                                }

                                // If any of the three arrays is absent, the null it yields fails
                                // inside the try and the result is marked unsuccessful.
                                JSONArray taskArray = data.optJSONArray("tks");
                                JSONArray bannerArray = data.optJSONArray("ads");
                                JSONArray cksArray = data.optJSONArray("cks");
                                JSONObject tData;
                                JSONObject tBannerAd;
                                JSONObject tTask;
                                Ads tAds;
                                Task tTask2;
                                for (int i = 0; i < taskArray.length(); i++) {
                                    tData = taskArray.getJSONObject(i);
                                    tTask = tData.getJSONObject("task");
                                    tTask2 = new Task(tTask);
                                    // Categories 5 and 1 are held aside as the promotion and
                                    // invitation tasks and are not listed; 101 is kept as raw JSON
                                    // for the ad manager, and the rest are listed only when
                                    // AppUtils.validTask accepts them.
                                    if (tTask2.getCat() == 5) { /* promote Task */
                                        promoTask = tTask2;
                                        try {
                                            promoExtra = (JSONObject) new JSONTokener(promoTask.getField2()).nextValue();
                                        } catch (Exception ex) {
                                            LogUtil.LOGE(TAG, ex.getMessage(), ex);
                                            promoExtra = null;
                                        }
                                    } else if (tTask2.getCat() == 1) {/* invitation task */
                                        inviteTask = tTask2;
                                        if (!TextUtils.isEmpty(inviteTask.getPackageName())) {
                                            // The invitation task's packageName is handed to
                                            // Picasso as an image URL, so fetch only warms the
                                            // image cache.
                                            Picasso.with(activity).load(inviteTask.getPackageName()).fetch();
                                        }
                                    } else if (tTask2.getCat() == 101) {
                                        specialTasks.add(tTask);
                                    } else if (AppUtils.validTask(activity, tTask2)) {
                                        taskList.add(tTask2);
                                    }
                                }

                                for (int i = 0;i < bannerArray.length();i++){
                                    tData = bannerArray.getJSONObject(i);
                                    tBannerAd = tData.getJSONObject("banner_ad");
                                    tAds = new Ads(tBannerAd);
                                    // Type-11 banners are kept as raw JSON for the ad manager and
                                    // the rest become pager banners.
                                    if (tAds.getType() == 11) {
                                        specialBanners.add(tBannerAd);
                                    } else {
                                        bannerAds.add(tAds);
                                    }
                                }

                                // "cks" decides where the special list is placed
                                boolean flag = true;
                                for (int i = 0; i < cksArray.length(); i++) {
                                    tData = cksArray.getJSONObject(i);
                                    tTask = tData.getJSONObject("task");
                                    tTask2 = new Task(tTask);
                                    // Any special task with status 0 or 20 puts the grid below the
                                    // title header; an empty "cks" leaves specialOnTop true.
                                    if (tTask2.getStatus() == 0
                                            || tTask2.getStatus() == 20) {
                                        flag = false;
                                    }
                                    specialTaskList.add(tTask2);
                                }
                                specialOnTop = flag;

                                isnew = data.optInt("is_new");
                                hongbao = data.optInt("hongbao");
                                hongbaoInvite = data.optInt("hongbao_invite");
                                hongbaoInviteCode = data.optInt("hongbao_invite_code");
                                dayNumber = data.optInt("day");
                                if (data.has("next_refresh")) {
                                    nextRefreshTime = data.optLong("next_refresh");
                                }
                                if (data.has("dsdk")) {
                                    datasdk = data.getJSONArray("dsdk");
                                }
                                // Tasks are sorted with TaskComparator and banners by position
                                // before onPostExecute uses them.
                                Collections.sort(taskList, new TaskComparator());
                                Collections.sort(bannerAds, new AdsPositionComparator());
                            }
                        } catch (Exception e) {
                            LogUtil.LOGE(TAG, e.getMessage(), e);
                            result.setSuccess(false);
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Fetches only the check-in and daily-task data; it updates dailyTask and taskId and redraws
     * the task row, leaving checkinInfo and the list untouched.
     */
    public final class CheckinTaskLoader extends AsyncTask<Void, Void, ApiResult> {
        @Override
        protected ApiResult doInBackground(Void... aVoid) {
            return Client.checkinAndTask(activity);
        }

        @Override
        public void onPostExecute(ApiResult br) {
            try {
                checkinLoading = false;
                if (br.isIsok()) {
                    JSONObject json = (JSONObject) new JSONTokener(br.getData()).nextValue();
                    JSONObject ct = json.optJSONObject("new_ct");
                    if (ct != null) {
                        if (ct.has("ttp")) {
                            Prefs.putLong(activity, "time_diff",
                                    ct.optLong("ttp") - System.currentTimeMillis());
                        }
                        taskId = ct.optLong("tid", taskId);
                        if (dailyTask == null) {
                            dailyTask = new DailyTask();
                        }
                        dailyTask.fromJson(ct);
                        refreshTaskState();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCancelled() {
            checkinLoading = false;
        }
    }

    /**
     * Lets a pull start only when the list is at its top, and starts a refresh load when the pull
     * is released.
     */
    private final class RefreshHandler implements PtrHandler {
        @Override
        public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
            return !canChildScrollUp(content);
        }

        /**
         * A pull during a running load starts nothing and is only logged.
         */
        @Override
        public void onRefreshBegin(PtrFrameLayout frame) {
            // load list
            if (!loading) {
                refreshing = true;
                loading = true;
                hotLoadTask = new HotLoadTask();
                hotLoadTask.execute();
                LogUtil.LOGI(TAG, "start refresh");
            } else {
                LogUtil.LOGI(TAG, "isloader true");
            }
        }

        /**
         * check if the view can scroll up
         *
         * @param view
         *
         * @return true if it can scroll up, false otherwise
         */
        public boolean canChildScrollUp(View view) {
            if (android.os.Build.VERSION.SDK_INT < 14) {
                if (view instanceof AbsListView) {
                    final AbsListView absListView = (AbsListView) view;
                    return absListView.getChildCount() > 0
                            && (absListView.getFirstVisiblePosition() > 0 || absListView.getChildAt(0)
                            .getTop() < absListView.getPaddingTop());
                } else {
                    return view.getScrollY() > 0;
                }
            } else {
                return view.canScrollVertically(-1);//-1 指是否可以向上滑动
            }
        }
    }
    
    /**
     * task_type 1 claims a timed check-in visit award and 2 a daily-task award; the same value,
     * sent as the second string argument, is parsed into the request, and the gift channel uses
     * aget2.
     */
    final class AwardTask extends AsyncTask<String, Void, ApiResult> {
        private AlertDialog progressDialog = null;
        public int task_type;

        public AwardTask(int task_type) {
            this.task_type = task_type;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = AppUtils.dialogProgress(activity);
        }

        @Override
        protected ApiResult doInBackground(String... strings) {
            return AppUtils.isGiftChannel(activity) ? Client.aget2(Long.parseLong(strings[0]),
                    activity, Integer.parseInt(strings[1])) : Client.aget(Long.parseLong(strings[0]),
                    activity, Integer.parseInt(strings[1]));
        }

        @Override
        protected void onPostExecute(ApiResult br) {
            // Without a view only the dialog is dismissed; dismiss can throw
            // IllegalArgumentException when its window is already gone, which is logged.
            if (getView() == null) {
                LogUtil.LOGI(TAG, "root = null onDestroyView");
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        LogUtil.LOGE(TAG, e.getMessage(), e);
                    }
                }
            } else {
                if (br != null && br.handleResult(activity, "aget")) {
                    try {
                        JSONObject data = (JSONObject) new JSONTokener(br.getData()).nextValue();
                        // dlg 1 shows the message in a dialog and any other value in a toast; the
                        // animation listener runs after the reward animation.
                        int mawarded = data.optInt("mawarded");
                        String msg = data.optString("msg");
                        int dlg = data.optInt("dlg");
                        if (dlg == 1) {
                            AppUtils.showErrorDlg(activity, "温馨提示", msg, false);
                        } else {
                            AppUtils.showToast(activity, msg);
                        }

                        MobclickAgent.onEvent(getActivity().getApplication(),
                                "FmtAward_showAd");
                        DamiDialogFragment.AnimEndListener animEndListener;
                        animEndListener = new DamiDialogFragment.AnimEndListener() {
                            @Override
                            public void onAnimEnd() {
                                View root = HotListFragment.this.getView();
                                if (root == null) {
                                    LogUtil.LOGI(TAG, "root = null onDestroyView");
                                    return;
                                }
                                RelativeLayout adRelaLayout = (RelativeLayout) root.findViewById(R.id.adLayout);
                                Point point = AppUtils.getScreenSize(getActivity());
                                ViewGroup.LayoutParams lp = adRelaLayout.getLayoutParams();
                                // The ad area is sized to three quarters of the screen, so 1080 x
                                // 1920 gives 810 x 1440, then brought to the front for the ad.
                                lp.width = (int) (point.x * 0.75f);
                                lp.height = (int) (point.y * 0.75f);
                                adRelaLayout.bringToFront();
                                AdManager.getInstance(getActivity()).showAd(adRelaLayout);
                            }
                        };

                        // State changes only when something was awarded; mawarded 0 leaves the
                        // card as it was.
                        if (mawarded > 0) {
                            TabFragmentActivity.addDami(mawarded, animEndListener);

                            if (task_type == 1) {
                                JSONObject ct = data.optJSONObject("new_ct");
                                // Without new_ct or without its "cv_type", the visit type moves
                                // forward by one locally; otherwise checkinInfo is reloaded from
                                // the reply, and fixCV applies and redraws either result.
                                if (ct == null) {
                                    checkinInfo.setCVType(checkinInfo.getCVType() + 1);
                                } else {
                                    if (ct.has("ttp")) {
                                        Prefs.putLong(activity, "time_diff",
                                                ct.optLong("ttp") - System.currentTimeMillis());
                                    }
                                    if (!ct.has("cv_type")) {
                                        checkinInfo.setCVType(checkinInfo.getCVType() + 1);
                                    } else {
                                        if (checkinInfo == null) {
                                            checkinInfo = new CheckinInfo();
                                        }
                                        checkinInfo.fromJson(ct, activity);
                                    }
                                }
                                fixCV(checkinInfo.getCVType());
                            } else if (task_type == 2) {
                                JSONObject ct = data.optJSONObject("new_ct");
                                if (ct != null) {
                                    if (ct.has("ttp")) {
                                        Prefs.putLong(activity, "time_diff",ct.optLong("ttp")-System.currentTimeMillis());
                                    }
                                    taskId = ct.optLong("tid", taskId);
                                    if (dailyTask == null) {
                                        dailyTask = new DailyTask();
                                    }
                                    dailyTask.fromJson(ct);
                                    refreshTaskState();
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.LOGE(TAG, e.getMessage(), e);
                    }
                } else {
                    // On failure a check-in visit is passed to fixCV as -3, while a daily task
                    // reloads its state from the server through loadCheckinAndTask.
                    if (task_type == 1) {
                        fixCV(-3);
                    } else if (task_type == 2) {
                        loadCheckinAndTask();
                    }
                }

                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        LogUtil.LOGE(TAG, e.getMessage(), e);
                    }
                }
            }
        }

        @Override
        public void onCancelled() {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    LogUtil.LOGE(TAG, e.getMessage(), e);
                }
            }
        }
    }
    /* checkin request */
    final class CheckinTask extends AsyncTask<String, Void, ApiResult> {
        private AlertDialog progressDialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = AppUtils.dialogProgress(activity);
        }

        @Override
        protected ApiResult doInBackground(String... strings) {
            return Client.checkin(strings[0], activity, strings[1]);
        }

        @Override
        protected void onPostExecute(ApiResult br) {
            if (getView() == null) {
                LogUtil.LOGI(TAG, "root = null onDestroyView");
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        LogUtil.LOGE(TAG, e.getMessage(), e);
                    }
                }
            } else {
                if (br != null && br.handleResult(activity, "checkin")) {
                    try {
                        JSONObject data = (JSONObject) new JSONTokener(br.getData()).nextValue();
                        int mawarded = data.optInt("mawarded");
                        String msg = data.optString("msg");
                        int dlg = data.optInt("dlg");
                        // dlg 1 shows a dialog, dlg 2 a toast, and any other value shows nothing.
                        if (dlg == 1) {
                            AppUtils.showErrorDlg(activity, "连续签到有奖", msg, false);
                        } else if (dlg == 2) {
                            AppUtils.showToast(activity, msg);
                        }

                        MobclickAgent.onEvent(getActivity().getApplication(),
                                "FmtCheckin_showAd");
                        DamiDialogFragment.AnimEndListener animEndListener;
                        animEndListener = new DamiDialogFragment.AnimEndListener() {
                            @Override
                            public void onAnimEnd() {
                                View root = HotListFragment.this.getView();
                                if (root == null) {
                                    LogUtil.LOGI(TAG, "root = null onDestroyView");
                                    return;
                                }
                                RelativeLayout adRelaLayout = (RelativeLayout) root.findViewById(R.id.adLayout);
                                Point point = AppUtils.getScreenSize(getActivity());
                                ViewGroup.LayoutParams lp = adRelaLayout.getLayoutParams();
                                lp.width = (int) (point.x * 0.75f);
                                lp.height = (int) (point.y * 0.75f);
                                adRelaLayout.bringToFront();
                                AdManager.getInstance(getActivity()).showAd(adRelaLayout);
                            }
                        };
                        JSONObject ct = data.optJSONObject("new_ct");
                        // new_ct switches the card to done at once and applies its cv_type 10
                        // seconds later.
                        if (ct != null) {
                            showCheckinDone(ct.optString("desc"), ct.optInt("cv_type", -1));
                        }
                        if (mawarded > 0)
                            TabFragmentActivity.addDami(mawarded, animEndListener);
                        // The reply's "task"."task" object refreshes promoExtra; an unreadable
                        // field2 sets it to null, and a missing object ends the whole block in the
                        // log.
                        data = data.getJSONObject("task").getJSONObject("task");
                        Task tTask = new Task();
                        tTask.fromJson(data);
                        try {
                            promoExtra = (JSONObject) new JSONTokener(tTask.getField2()).nextValue();
                        } catch (Exception ex) {
                            LogUtil.LOGE(TAG, ex.getMessage(), ex);
                            promoExtra = null;
                        }
                    } catch (Exception ex) {
                        LogUtil.LOGE(TAG, ex.getMessage(), ex);
                    }
                }
                //release progress
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        LogUtil.LOGE(TAG, e.getMessage(), e);
                    }
                }
            }
        }

        @Override
        public void onCancelled() {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    LogUtil.LOGE(TAG, e.getMessage(), e);
                }
            }
        }
    }
}
