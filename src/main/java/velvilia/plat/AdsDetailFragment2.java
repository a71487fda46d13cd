/*
 * Renders one Ads on a detail screen and drives its install-and-reward flow: an unloaded ad is
 * fetched from the server, then title, gift packs, statistics, images and a timeline of Cks and
 * Dps rows are filled in. The ProcessButton gets an integer tag from install state, ad status and
 * stored launch times, and buttonClickListener dispatches on it to open the app, check in, verify,
 * download, or hand a Dps to the AdsCallback. Server tasks share the asyncTask field and
 * LocalService.instance.busy; LoadCursorTask keeps download progress current. onAttach must run
 * first, as every later step reads its activity.
 */
package velvilia.plat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.UUID;

import velvilia.plat.downloads.DownloadContract;
import velvilia.plat.downloads.DownloadDao;
import velvilia.plat.downloads.DownloadInfo;
import velvilia.plat.downloads.DownloadReceiver;
import velvilia.plat.util.AdNotifications;
import velvilia.plat.util.ApiResponse;
import velvilia.plat.util.DeviceUtil;
import velvilia.plat.util.FileUtil;
import velvilia.plat.lib.LogUtil;
import velvilia.plat.util.PlatUtils;
import velvilia.plat.util.PrefUtil;
import velvilia.plat.util.ResourceUtils;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * <p>The fragment which handles the detail screen of ads(Installed Detail).</p>
 */
public class AdsDetailFragment2 extends Fragment implements AdNotifications.HostActivity {
    /**
     * Tag string passed to every LogUtil call in this class and its inner tasks.
     */
    static final String logTag = LogUtil.makeLogTag(AdsDetailFragment2.class);

    /**
     * The ad on screen. It starts from the arguments and is replaced from saved state, a new
     * activity intent or an UPDATE.UI broadcast, and is filled in place by fromJson after server
     * replies. bindAds and every task read it at the moment they run, not when they were created.
     */
    protected Ads ads;//bundle savedInstanceState

    /**
     * Holds only the most recently started AppDetailTask, CheckInTask or VerifyInstallTask;
     * SinstallTask is never stored here. onResume and onDestroyView cancel whatever this points
     * at.
     */
    private AsyncTask<String, Void, ApiResponse> asyncTask;
    /**
     * True from the moment an AppDetailTask is started until its onPostExecute finishes, so
     * onActivityCreated and onResume, which can both start a fetch, start at most one. Cancelling
     * the task in onResume or onDestroyView clears it so the next resume can fetch again.
     */
    private boolean taskPending;

    private NotificationManager notificationManager;
    /**
     * Bottom ProcessButton. Its Integer tag (3 to 8) selects the branch in buttonClickListener, so
     * each branch of bindAds and setupActionButton that sets its text also sets a tag and the
     * listener; LoadCursorTask drives its progress and loading text during a download.
     */
    private ProcessButton actionButton;
    /**
     * Host activity stored by onAttach; used as the Context for resources, preferences, services
     * and broadcasts throughout, including in onCreate, which runs after onAttach.
     */
    private Activity activity;
    /**
     * Download table access for this app's package, built in onCreateView; isDownload with an ad
     * id gives that ad's DownloadInfo row or null.
     */
    private DownloadDao downloadHelper;
    /**
     * Main content; hidden by setLoadingView and setEmptyViewError and shown again by setEmptyView
     * or bindAds.
     */
    private ScrollView bodyScroll;
    /**
     * Loading and error panel; it, emptyProgress and emptyText are switched only by the three
     * set*View methods.
     */
    private LinearLayout emptyLayout;
    private ProgressBar emptyProgress;
    private TextView emptyText;

    private TextView titleView;

    /**
     * For status 0 these show size, download count and total award; for other statuses appView1
     * shows the total award, appView2 the earned award, and appView3 is hidden.
     */
    private HtmlTextView appView1, appView2, appView3;
    /**
     * bindAds shows these only for status 0.
     */
    private View safeIcon1, safeIcon2;

    /**
     * bindAds shows this in place of detailLayout when the status is not 0.
     */
    private TextView warningText;

    private HtmlTextView detailText;

    /**
     * Receives back, CPL, deep, upload and today-done events. If it is still null in
     * onActivityCreated it falls back to the activity, then to this fragment, when either
     * implements AdsCallback; every call checks it for null first.
     */
    private AdsCallback adsCallback;

    /**
     * giftLayout holds the collapsible gift section; detailLayout holds the guide text, is shown
     * by bindAds for status 0, and is also forced visible by setupCksList when no step rows exist.
     */
    private LinearLayout giftLayout, detailLayout;
    private HtmlTextView giftTitle, giftPacks;
    private ImageButton giftArrow;

    /**
     * At most one cursor load at a time: CursorObserver and startLoadCursorTask create one only
     * when this is null, LoadCursorTask.onPostExecute nulls it when done, and cancelLoadCursorTask
     * cancels and nulls it. The observer, startLoadCursorTask and cancelLoadCursorTask all lock
     * the fragment while touching it.
     */
    LoadCursorTask loadCursorTask;

    /**
     * Latest download cursor for this ad; LoadCursorTask replaces it and closes the previous one,
     * cancelLoadCursorTask closes it on pause, and CursorObserver is registered on it.
     */
    private Cursor cursor;

    /**
     * Built in bindAds as the package name followed directly by package_installed_time, e.g.
     * com.example.app becomes com.example.apppackage_installed_time. The preference holds
     * SystemClock.elapsedRealtime in milliseconds from when the app was launched or its installer
     * opened, and -1 once bindAds has consumed it.
     */
    private String installTimeKey = "";//保存安装时间的key

    /**
     * Whether LocalService reports the ad's package in the foreground, refreshed in bindAds; the
     * timed verify and check-in paths run only when it is true. With no LocalService.instance it
     * keeps its previous value, false at first.
     */
    private boolean foreground = false;

    /**
     * 设置回调接口.
     *
     * @param t
     */
    public void setAdsCallbackListener(AdsCallback t) {
        // Replaces any listener; onActivityCreated fills adsCallback only when it is still null,
        // so a listener set before then is kept.
        this.adsCallback = t;
    }

    private LinearLayout taskLayout;// 计数 顶部容器

    private LinearLayout cksContainer;// 计数 主体容器

    /**
     * Two screenshots; when a bitmap arrives the matching borderLayout gets the border color,
     * otherwise the border layout stays as inflated.
     */
    private ImageView picFirst, picSecond;

    private LinearLayout borderLayout1, borderLayout2;

    private ImageView iconView;

    /**
     * Create ads detail fragment.
     *
     * @param object
     * @return
     */
    public static AdsDetailFragment2 newInstance(Ads object) {
        // The ad travels in the arguments under "ads", the key onActivityCreated reads and that
        // updateReceiver and onResume overwrite, so a recreated fragment restores the latest ad it
        // was given.
        AdsDetailFragment2 f = new AdsDetailFragment2();
        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putParcelable("ads", object);
        f.setArguments(args);
        return f;
    }

    /**
     * Reacts to UPDATE.UI broadcasts for the ad on screen. Only broadcasts whose explicit package
     * is this app and whose "id" equals the current ad id are applied; others are logged. Any
     * exception inside, such as an absent "ads" extra failing at setFrom, is logged instead of
     * propagating.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // intent.getPackage() is null for broadcasts sent without setPackage, so those fail
            // this check and reach the "not equals" log.
            if (context.getPackageName().equals(intent.getPackage())) {
                if ("velvilia.plat.intent.action.UPDATE.UI".equals(intent.getAction())) {
                    try {
                        // An absent "id" extra reads as 0 and only matches an ad whose id is 0.
                        long id = intent.getLongExtra("id", 0);
                        if (id == ads.getId()) {
                            int from = ads.getFrom();
                            ads = intent.getParcelableExtra("ads");
                            // The incoming ad's from value is replaced by the one the screen
                            // already had, because several requests, callbacks and tracking calls
                            // in this class send ads.getFrom().
                            ads.setFrom(from); // 重要

                            int status = intent.getIntExtra("status", -1);

                            // Writing the new ad into both the arguments and, when it already
                            // carries one, the activity intent keeps onActivityCreated and
                            // onResume from later restoring the stale copy.
                            getArguments().putParcelable("ads", ads);
                            Intent tIntent = activity.getIntent();
                            if (tIntent != null) {
                                if (tIntent.hasExtra("ads")) {
                                    tIntent.putExtra("ads", ads);
                                }
                            }

                            // bindAds draws nothing unless the received ad is loaded.
                            bindAds();
                        } else {
                            LogUtil.LOGD(logTag, "id not equals");
                        }
                    } catch (Exception e1) {
                        LogUtil.LOGE(logTag, e1.getMessage(), e1);
                    }
                }
            } else {
                LogUtil.LOGE(logTag, "not equals");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("velvilia.plat.intent.action.UPDATE.UI");
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // fragment instance, across view recreation; activity is already set because onAttach
        // precedes onCreate.
        PlatUtils.registerAppReceiver(activity, updateReceiver, filter);
        LogUtil.LOGI(logTag, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Every layout, id and drawable is looked up by name through ResourceUtils instead of R
        // constants, so the names used here must match the resources shipped with the host app.
        View v = inflater.inflate(ResourceUtils.getLayoutIdentifier(activity, "velvilia_detail_install"), container, false);

        bodyScroll = (ScrollView) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_body"));
        // The ProcessButton is the view registered under velvilia_linearLayoutBottom.
        actionButton = (ProcessButton) v.findViewById(ResourceUtils.getIdIdentifier(activity,
                "velvilia_linearLayoutBottom"));
        emptyLayout = (LinearLayout) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_empty"));
        emptyProgress = (ProgressBar) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_emptyProgress"));
        emptyText = (TextView) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_emptyText"));

        titleView = (TextView) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_tvTitle"));
        safeIcon1 = v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_icon_safe1"));
        safeIcon2 = v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_icon_safe2"));

        appView1 = (HtmlTextView) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_app_view1"));
        appView2 = (HtmlTextView) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_app_view2"));
        appView3 = (HtmlTextView) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_app_view3"));

        warningText = (TextView) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_warning"));

        taskLayout = (LinearLayout) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_task_layout"));
        cksContainer = (LinearLayout) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_cks_container"));

        giftLayout = (LinearLayout) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_gift_layout"));

        giftTitle = (HtmlTextView) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_gift_title"));
        giftPacks = (HtmlTextView) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_gift_packs"));
        giftArrow = (ImageButton) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_gif_arrow"));

        detailLayout = (LinearLayout) v.findViewById(ResourceUtils.getIdIdentifier(activity,
                "velvilia_relativeLayoutDetail"));
        detailText = (HtmlTextView) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_detailText"));
        iconView = (ImageView) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_ivIcon"));

        // 图1和图2
        borderLayout1 = (LinearLayout) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_borderLinear1"));
        borderLayout2 = (LinearLayout) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_borderLinear2"));
        picFirst = (ImageView) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_pic1"));
        picSecond = (ImageView) v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_pic2"));

        // Back navigation is left entirely to the callback; with no callback the button does
        // nothing.
        v.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_btnBack")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(adsCallback != null){
                    adsCallback.onBack();
                }
            }
        });

        // Created here rather than in onCreate; onResume, which follows onCreateView, and the
        // clicks and tasks all use them.
        downloadHelper = new DownloadDao(activity, activity.getPackageName());

        // Used only in onResume, to cancel the point notification.
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        return v;
    }

    /**
     * Chooses the callback, picks the ad and, when it is not loaded yet, starts the AppDetailTask.
     * A restored instance uses the saved ad in preference to the arguments; if none was saved it
     * calls onBack and returns without fetching.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DeviceUtil.getDeviceInfo(activity);

        // Fallback order: an explicitly set listener wins, then the activity, then the fragment
        // itself.
        if (this.adsCallback == null) {
            if(activity instanceof AdsCallback){
                setAdsCallbackListener((AdsCallback) activity);
            }else if(this instanceof AdsCallback){
                setAdsCallbackListener((AdsCallback) this);
            }
        }

        ads = getArguments().getParcelable("ads");

        if (savedInstanceState != null) {
            LogUtil.LOGE(logTag, "recover savedInstanceState ok");
            // Saved state overrides the arguments read just above.
            ads = savedInstanceState.getParcelable("ads");
            if(ads == null){
                LogUtil.LOGW(logTag, "recover savedInstanceState ok ads is null");
                if(adsCallback != null){
                    adsCallback.onBack();
                }
                return;
            } else {
                LogUtil.LOGW(logTag, "recover savedInstanceState ok ads is not null");
            }
            // A restored ad has its detail value reset to 0 before use.
            ads.setDetail(0);
        }

        // taskPending stops a second fetch if one is already running; a loaded ad needs no fetch,
        // and onResume will bind it.
        if (!taskPending) {
            if(!ads.isLoader()){
                taskPending = true;
                asyncTask = new AppDetailTask();
                asyncTask.execute(String.valueOf(ads.getId()));
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored before onCreate so that the receiver registration there has a context.
        this.activity = activity;
        LogUtil.LOGI(logTag, "onAttach");
    }

    /**
     * Fills every view from ads and then sets the action button. Returns at once when the ad is
     * not loaded; AppDetailTask calls it again after fromJson. For an installed app it compares
     * the stored launch time with the ad's expiry time and either starts a timed verify or
     * check-in, shows the continue button with a remaining-time toast, or falls back to
     * setupActionButton; an app that is not installed always goes to setupActionButton.
     */
    private void bindAds(){
        LogUtil.LOGI(logTag, "init");
        if(!ads.isLoader()){
            LogUtil.LOGI(logTag, "init is not isLoader");
            return;
        }

        // LocalService.instance is a static reference that is null when the service has not set
        // it; then the countdown is left alone and foreground keeps its old value.
        if(LocalService.instance != null){
            foreground = LocalService.instance.isForeground(ads.getPackageName());
            LocalService.instance.cannelCounttimer(foreground);
        }
        LogUtil.LOGI(logTag, "mBoundService isForeground:"+foreground+" LocalService.serviceSignal:"+LocalService.instance);

        // Made visible here because setLoadingView hid them while the ad was being fetched.
        bodyScroll.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);

        installTimeKey = ads.getPackageName() + "package_installed_time";

        titleView.setText(ads.getName());

        // 礼包
        if (PlatUtils.isDeepUp(ads) == null && !TextUtils.isEmpty(ads.getGiftPacks())) {
            // Reached only when PlatUtils.isDeepUp returns null and the ad has gift pack text;
            // otherwise the section is hidden.
            giftArrow.setImageResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_allday_expand_small_holo_light"));
            giftLayout.setOnClickListener(new View.OnClickListener() {
                // Per-listener state starting collapsed; bindAds installs a new listener each run,
                // and the arrow is set to the expand drawable just above to match.
                private boolean collapsed = true;

                @Override
                public void onClick(View v) {
                    if (collapsed) {
                        // 200 lines serves as the expanded state and 1 line as the collapsed one.
                        giftPacks.setMaxLines(200);
                    } else {
                        giftPacks.setMaxLines(1);
                    }
                    collapsed = !collapsed;
                    giftArrow.setImageResource((collapsed ? ResourceUtils.getDrawableIdentifier(activity, "velvilia_allday_expand_small_holo_light")
                            : ResourceUtils.getDrawableIdentifier(activity, "velvilia_allday_collapse_small_holo_light")));
                }
            });
            giftTitle.setHtml(ads.getGiftPacksTitle(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(giftTitle));
            giftPacks.setHtml(ads.getGiftPacks(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(giftPacks));
            giftLayout.setVisibility(View.VISIBLE);
        } else {
            giftLayout.setVisibility(View.GONE);
        }

        // Status 0 shows detailLayout with the guide; any other status shows warningText instead.
        if (ads.getStatus() == 0) {
            warningText.setVisibility(View.GONE);
            detailLayout.setVisibility(View.VISIBLE);
        } else {
            warningText.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.GONE);
        }

        if (ads.getStatus() == 0) {
            appView1.setHtml(ads.getSize(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(appView1));
            appView2.setHtml(ads.getDownloadCount(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(appView2));
            if (ads.getTotalAward() > 0) {
                // The award is formatted by PlatUtils.miText2 and wrapped in a colored font tag
                // that HtmlTextView renders.
                appView3.setHtml("总奖励 <font color=\"#FF6a36\">" + PlatUtils.miText2(ads.getTotalAward()) + "</font>", new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(appView3));
                appView3.setVisibility(View.VISIBLE);
            } else {
                appView3.setVisibility(View.GONE);
            }
            safeIcon1.setVisibility(View.VISIBLE);
            safeIcon2.setVisibility(View.VISIBLE);
        } else {
            if (ads.getTotalAward() > 0) {
                appView1.setHtml("总奖励 <font color=\"#FF6a36\">" + PlatUtils.miText2(ads.getTotalAward()) + "</font>", new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(appView1));
            } else {
                appView1.setVisibility(View.GONE);
            }
            if (ads.getEaward() > 0) {
                appView2.setHtml("已赚 <font color=\"#4E8542\">" + PlatUtils.miText2(ads.getEaward()) + "</font>", new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(appView2));
            } else {
                appView2.setVisibility(View.GONE);
            }
            appView3.setVisibility(View.GONE);
            safeIcon1.setVisibility(View.GONE);
            safeIcon2.setVisibility(View.GONE);
        }

        // 说明
        if (ads.getGuide() != null) {
            // Without a guide, detailText keeps whatever it showed before.
            detailText.setHtml(ads.getGuide(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(detailText));
        }

        // icon
        if (!TextUtils.isEmpty(ads.getIcon())) {
            // Picasso shows the default thumbnail while loading and on failure; an empty icon URL
            // shows it directly.
            Picasso.with(activity)
                    .load(ads.getIcon())
                    .placeholder(ResourceUtils.getDrawableIdentifier(activity, "velvilia_ic_vm_thumbnail_big_apps"))
                    .error(ResourceUtils.getDrawableIdentifier(activity, "velvilia_ic_vm_thumbnail_big_apps"))
                    .into(iconView);
        } else {
            iconView.setImageResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_ic_vm_thumbnail_big_apps"));
        }

        // 图一
        if (!TextUtils.isEmpty(ads.getPicFirst())) {
            // A Target receives the bitmap so the scale type and border color change only on
            // success; onPrepareLoad and onBitmapFailed ignore their drawables, so the view keeps
            // its current image until a bitmap arrives.
            Target target = new Target() {

                @Override
                public void onPrepareLoad(Drawable arg0) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    picFirst.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    picFirst.setImageBitmap(bitmap);
                    borderLayout1.setBackgroundColor(activity.getResources().getColor(ResourceUtils.getColorIdentifier(activity, "velvilia_track_pic_border")));
                }

                @Override
                public void onBitmapFailed(Drawable arg0) {
                }
            };
            // Picasso holds Target objects only weakly, so the tag keeps this anonymous Target
            // reachable until the load completes.
            picFirst.setTag(target);
            Picasso.with(activity)
                    .load(ads.getPicFirst())
                    .placeholder(ResourceUtils.getDrawableIdentifier(activity, "velvilia_ic_vm_thumbnail_big_apps"))
                    .error(ResourceUtils.getDrawableIdentifier(activity, "velvilia_ic_vm_thumbnail_big_apps"))
                    .into(target);
        } else {
            picFirst.setImageResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_ic_vm_thumbnail_big_apps"));
        }

        // 图2
        if (!TextUtils.isEmpty(ads.getPicSecond())) {
            // Same handling as the first picture, for picSecond and borderLayout2.
            Target target = new Target() {
                @Override
                public void onPrepareLoad(Drawable arg0) {
                }

                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    picSecond.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    picSecond.setImageBitmap(bitmap);
                    borderLayout2.setBackgroundColor(activity.getResources().getColor(ResourceUtils.getColorIdentifier(activity, "velvilia_track_pic_border")));
                }

                @Override
                public void onBitmapFailed(Drawable arg0) {
                }
            };
            picSecond.setTag(target);
            Picasso.with(activity)
                    .load(ads.getPicSecond())
                    .placeholder(ResourceUtils.getDrawableIdentifier(activity, "velvilia_ic_vm_thumbnail_big_apps"))
                    .error(ResourceUtils.getDrawableIdentifier(activity, "velvilia_ic_vm_thumbnail_big_apps"))
                    .into(target);
        } else {
            picSecond.setImageResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_ic_vm_thumbnail_big_apps"));
        }

        // Each bind resets the from_package preference and AdChannel to -1; within this class they
        // become 3 only when CheckInTask or VerifyInstallTask opens an installer.
        PrefUtil.putInt(activity, "from_package", -1);
        AdChannel.setFrom(activity, -1);

        LogUtil.LOGI(logTag, "check");

        if (PlatUtils.checkApkExist(activity, ads.getPackageName())) {// 已安装
            // Stored milliseconds become seconds. A stored -1 gives -1 / 1000 = 0 in Java integer
            // division, so t == 0 means no launch record is pending.
            long t = PrefUtil.getLong(activity, installTimeKey) / 1000;
            // Current uptime in seconds plus 10 seconds of slack. Example: stored 100000 ms gives
            // t = 100; at 160500 ms ut = 160 + 10 = 170, so ut - t = 70, which passes an expTime
            // of 60 but not one of 70.
            long ut = SystemClock.elapsedRealtime() / 1000 + 10;
            // The ad's required run time, compared below against a difference in seconds.
            int expTime = PlatUtils.getExpTime(ads);

            // Within this class the package:id preference is written as "doing" by
            // VerifyInstallTask type 1 for a status-0 ad and removed by VerifyInstallTask type 9.
            if ("doing".equals(PrefUtil.getString(activity, ads.getPackageName() + ":" + ads.getId()))
                    && ads.getStatus() == 0) {// 安装中
                // The step list is drawn before the button is decided, so it appears in each
                // outcome of this branch.
                setupCksList();

                LogUtil.LOGW(logTag, " time:" + t + " ut:" + ut + " expTime:" + expTime + " isForeground:" + foreground);
                LogUtil.LOGW(logTag, " ut>time:" + (ut > t) + " ut-time:" + (ut - t));

                // All four must hold: a launch was recorded, uptime moved past it, more than
                // expTime seconds passed, and the app is in front.
                if (t != 0 && ut > t && (ut - t) > expTime && foreground) { //超过时间 & 前台
                    // busy is taken with compareAndSet before a timed verify or check-in, so a
                    // second timed request is refused while one holds it; the task releases it in
                    // onPostExecute or onCancelled, and onDestroyView releases it for a cancelled
                    // task.
                    if (LocalService.instance.busy.compareAndSet(false, true)) {
                        // With no download row the request sends from 1 and did 0; otherwise it
                        // sends the row's stored cks number and did.
                        DownloadInfo info = downloadHelper.isDownload(ads.getId());
                        int from = 1;
                        long did = 0;
                        if (info != null) {
                            from = info.mAppCksNum;
                            did = info.mAppDid;
                        }
                        asyncTask = new VerifyInstallTask(activity, 9, null, from, did);
                        asyncTask.execute();
                    } else {
                        // Another request holds the lock, so the button only offers to open the
                        // app (tag 5).
                        LogUtil.LOGW(logTag, "checkLock ignored");
                        actionButton.setText("去使用");
                        actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_gray_action"));
                        actionButton.setTag(5);
                        actionButton.setOnClickListener(buttonClickListener);
                    }
                } else {
                    // Run time not yet reached: tag 8 reopens the app and restarts the countdown
                    // from the time already spent.
                    actionButton.setText("继续体验");
                    actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_action"));

                    actionButton.setTag(8);

                    int leftTime = expTime;
                    if (LocalService.instance != null) {
                        // getMillisLeft receives expTime, and its result is compared with expTime
                        // just below.
                        leftTime = LocalService.instance.getMillisLeft(ads.getId(), expTime);
                    }

                    // A value equal to expTime is treated as no recorded progress, so the ad's own
                    // expiry text is toasted instead of a formatted remaining time.
                    if (leftTime == expTime) {
                        LogUtil.LOGW(logTag, "WARN WARN WARN !!!");
                        if (!TextUtils.isEmpty(ads.getExpTimeText())) {
                            PlatUtils.showToast(activity, ads.getExpTimeText());
                        }
                    } else {
                        // 用时间提示
                        PlatUtils.showToast(activity, AdNotifications.getExptimeformatElapsedTime(activity, leftTime));
                    }

                    actionButton.setOnClickListener(buttonClickListener);

                    // In this class the install tracking event is sent only on this continue path.
                    PlatUtils.sendTrackEventInstall(activity, ads.getId(), ads.getFrom(), ads.getDid());
                }
            } else if (ads.getStatus() == 20) {
                LogUtil.LOGW(logTag, " time:" + t + " ut:" + ut + " expTime:" + expTime + " isForeground:" + foreground);
                LogUtil.LOGW(logTag, " ut>time:" + (ut > t) + " ut-time:" + (ut - t));
                // Same timing rule as the status-0 path, but status 20 draws the list and starts a
                // CheckInTask of type 9.
                if (t != 0 && ut > t && (ut - t) > expTime && foreground) { //超过时间 & 前台
                    setupCksList();
                    if (LocalService.instance.busy.compareAndSet(false, true)) {
                        asyncTask = new CheckInTask(activity, 9, null);
                        asyncTask.execute();
                    } else {
                        LogUtil.LOGW(logTag, "checkLock ignored");
                        actionButton.setText("去使用");
                        actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_gray_action"));
                        actionButton.setTag(5);
                        actionButton.setOnClickListener(buttonClickListener);
                    }
                } else if (LocalService.instance != null && LocalService.instance.getAid() == ads.getId()) {
                    setupCksList();

                    actionButton.setText("继续体验");
                    actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_action"));

                    actionButton.setTag(8);

                    int leftTime = LocalService.instance.getMillisLeft(ads.getId(), expTime);
                    if (leftTime == expTime) {
                        LogUtil.LOGW(logTag, "WARN WARN WARN !!!");
                        if (!TextUtils.isEmpty(ads.getExpTimeText())) {
                            PlatUtils.showToast(activity, ads.getExpTimeText());
                        }
                    } else {
                        // 用时间提示
                        PlatUtils.showToast(activity, AdNotifications.getExptimeformatElapsedTime(activity, leftTime));
                    }

                    actionButton.setOnClickListener(buttonClickListener);
                } else {
                    setupActionButton();
                }
            } else {
                setupActionButton();
            }

            // Runs after every installed-app path, so a recorded launch is consumed by one bind;
            // the next bind sees t == 0 until a new launch or install writes the key again.
            PrefUtil.putLong(activity, installTimeKey, -1);//清数据
        } else {// 未安装
            setupActionButton();
        }
    }

    /**
     * Maps install state and ad status to the button's label, background and tag. Installed:
     * status 0 gives tag 3, status 20 tag 4, statuses 10, 25, 30, 35 and 99 tag 5 on the gray
     * background. Not installed: status 0 gives tag 6, and 10, 20, 25, 30, 35 and 99 all give tag
     * 7. Any other status leaves text, tag and listener as they were. The step list is rebuilt
     * first.
     */
    private void setupActionButton() {
        LogUtil.LOGI(logTag, "setupTask");
        boolean isInstalled = PlatUtils.checkApkExist(activity, ads.getPackageName());

        setupCksList();

        PlatUtils.isDeepUp(ads);

        int adStatus = ads.getStatus();

        if (isInstalled) {
            switch (adStatus) {
                case 0:
                    actionButton.setText("已安装");
                    actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_action"));

                    actionButton.setTag(3);

                    actionButton.setOnClickListener(buttonClickListener);
                    break;
                case 25:
                case 35:
                case 10:
                case 30:
                case 99:
                    actionButton.setText("去使用");
                    actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_gray_action"));

                    actionButton.setTag(5);

                    actionButton.setOnClickListener(buttonClickListener);
                    break;
                case 20:
                    actionButton.setText("马上使用");
                    actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_action"));

                    actionButton.setTag(4);

                    actionButton.setOnClickListener(buttonClickListener);
                    break;
            }
        } else {//未安装
            switch (adStatus) {
                case 0:
                    actionButton.setText("立即安装");
                    actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_action"));

                    actionButton.setTag(6);

                    actionButton.setOnClickListener(buttonClickListener);
                    break;
                case 10:
                case 25:
                case 30:
                case 35:
                case 99:
                    actionButton.setText("重新安装");
                    actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_gray_action"));

                    actionButton.setTag(7);

                    actionButton.setOnClickListener(buttonClickListener);
                    break;
                case 20:
                    actionButton.setText("重新安装");
                    actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_action"));

                    actionButton.setTag(7);

                    actionButton.setOnClickListener(buttonClickListener);
                    break;
            }
        }
    }

    /**
     * Rebuilds cksContainer as a vertical timeline. For a status-0 ad with a guide award it first
     * adds an install row, then one row per Cks in list order; Dps rows are inserted just before
     * the first Cks whose status is 0, or appended at the end when there is none. Each row has a
     * connector above (loo) and below (lot): loo is hidden on the first row and lot on the row
     * meant to end the list. With no rows the task area is hidden and detailLayout shown.
     */
    private void setupCksList() {
        Resources res = activity.getResources();

        int lgrayColor = res.getColor(ResourceUtils.getColorIdentifier(activity, "velvilia_track_lgray"));
        int cgrayColor = res.getColor(ResourceUtils.getColorIdentifier(activity, "velvilia_track_cgray"));
        int whiteColor = res.getColor(android.R.color.white);
        int corangeColor = res.getColor(ResourceUtils.getColorIdentifier(activity, "velvilia_track_corange"));

        // 设置shape
        int dpSize = 22;
        // 22 dp circles with a 4 dp ring, converted to pixels for the device density.
        int hzSize = PlatUtils.dipToPixels(activity, dpSize);
        int pfxSize = PlatUtils.dipToPixels(activity, 4);

        // gd is the gray upper connector, ogd a white circle with an orange ring for open steps,
        // lgd the same circle with a gray ring for finished or closed steps; the same three
        // instances are shared by several rows.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(lgrayColor);

        GradientDrawable ogd = new GradientDrawable();
        ogd.setShape(GradientDrawable.OVAL);
        ogd.setColor(whiteColor);
        ogd.setSize(hzSize, hzSize);
        ogd.setStroke(pfxSize, corangeColor);

        GradientDrawable lgd = new GradientDrawable();
        lgd.setShape(GradientDrawable.OVAL);
        lgd.setColor(whiteColor);
        lgd.setSize(hzSize, hzSize);
        lgd.setStroke(pfxSize, cgrayColor);

        // 容器
        cksContainer.removeAllViews();

        // setup guide
        if (ads.getStatus() == 0) {
            // The leading install row appears only for status 0 with a positive guide award; it
            // shows the install text with the award and the precondition.
            if (ads.getGuideAward() > 0) { //获得步骤的钻数
                View cksFirstView = activity.getLayoutInflater().inflate(
                        ResourceUtils.getLayoutIdentifier(activity, "velvilia_cks_first_layout"), null);

                TextView rof = (TextView) cksFirstView.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_rof"));

                View loo = cksFirstView.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_loo"));
                View lot = cksFirstView.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_lot"));

                HtmlTextView middle = (HtmlTextView) cksFirstView.findViewById(
                        ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextOne"));

                HtmlTextView right = (HtmlTextView) cksFirstView.findViewById(
                        ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextTwo"));
                middle.setHtml(ads.getGuideInstall() + " <font color=\"#FF6a36\">+" + PlatUtils.miText2(ads.getGuideAward()) + "</font>", new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(middle));
                right.setHtml(ads.getPreCondition(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(right));

                middle.setTextColor(Color.parseColor("#333333"));// 钻数 标题
                right.setTextColor(Color.parseColor("#333333"));
                middle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                GradientDrawable tgd = new GradientDrawable();
                tgd.setShape(GradientDrawable.RECTANGLE);
                tgd.setColor(lgrayColor);

                // This is always the first child, because the container was just emptied, so
                // nothing sits above it.
                loo.setVisibility(View.INVISIBLE);// 顶部奖励不显示
                List<Cks> cks = ads.getCksList(); // 判断 是否按步骤抢完 是否也有deeptask
                List<Dps> dps = ads.getDpsList();
                int cksSize = cks == null ? 0 : cks.size();
                int dpsSize = dps == null ? 0 : dps.size();
                // The lower connector stays only when Cks or Dps rows will follow.
                if (cksSize <= 0 && dpsSize <= 0) {
                    lot.setVisibility(View.INVISIBLE);
                }

                PlatUtils.setBackground(rof, ogd);
                PlatUtils.setBackground(loo, gd);
                PlatUtils.setBackground(lot, tgd);

                cksContainer.addView(cksFirstView);
            }
        }

        // Decides below whether the last Cks row keeps its lower connector for Dps rows appended
        // after it.
        boolean isDeepUp = PlatUtils.isDeepTrack(ads);

        // 按步骤抢完的
        boolean isHaseDps = false;
        List<Cks> cks = ads.getCksList();
        if (cks != null && cks.size() > 0) {
            for (int i = 0; i < cks.size(); i++) {
                Cks mSignTask = cks.get(i);
                View cksView = null;
                // Status 0 steps are locked: a lock icon and gray award, using the wait layout
                // with the 未到时间 label when the step has wait text.
                if (mSignTask.getStatus() == 0) {
                    // dps rows go in front of the first locked step
                    if (!isHaseDps) {
                        // Inserts the Dps rows once, right before the first locked step; passing
                        // false keeps the connector below the last Dps row, since Cks rows follow
                        // it.
                        isHaseDps = true;
                        setupDpsList(false);
                    }

                    if (TextUtils.isEmpty(mSignTask.getWaitText())) {
                        cksView = activity.getLayoutInflater().inflate(
                                ResourceUtils.getLayoutIdentifier(activity, "velvilia_cks_check_layout"), null);

                        ImageView rof = (ImageView) cksView.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_rof"));
                        HtmlTextView middle = (HtmlTextView) cksView.findViewById(
                                ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextOne"));
                        middle.setHtml(mSignTask.getGuide() + " <font color=\"#999999\">+" + PlatUtils.miText2(mSignTask.getAward()) + "</font>", new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(middle));
                        rof.setImageResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_cks_check_lock"));
                    } else {
                        cksView = activity.getLayoutInflater().inflate(
                                ResourceUtils.getLayoutIdentifier(activity, "velvilia_cks_check_wait_layout"), null);

                        ImageView rof = (ImageView) cksView.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_rof"));
                        HtmlTextView middle = (HtmlTextView) cksView.findViewById(
                                ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextOne"));

                        TextView right = (TextView) cksView.findViewById(
                                ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextTwolabel")); //未到时间

                        HtmlTextView http = (HtmlTextView) cksView.findViewById(
                                ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextTwo")); // 等待文字

                        middle.setHtml(mSignTask.getGuide() + " <font color=\"#999999\">+" + PlatUtils.miText2(mSignTask.getAward()) + "</font>", new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(middle));
                        right.setText("未到时间");
                        http.setHtml(mSignTask.getWaitText(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(http));
                        rof.setImageResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_cks_check_lock"));
                    }
                } else if (mSignTask.getStatus() == 2) {
                    cksView = activity.getLayoutInflater().inflate(
                            ResourceUtils.getLayoutIdentifier(activity, "velvilia_cks_check_wait_layout"), null);

                    ImageView rof = (ImageView) cksView.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_rof"));

                    HtmlTextView middle = (HtmlTextView) cksView.findViewById(
                            ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextOne"));

                    TextView right = (TextView) cksView.findViewById(
                            ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextTwolabel"));

                    HtmlTextView http = (HtmlTextView) cksView.findViewById(
                            ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextTwo"));

                    middle.setHtml(mSignTask.getGuide() + " <font color=\"#999999\">+" + PlatUtils.miText2(mSignTask.getAward()) + "</font>", new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(middle));
                    right.setText("已抢完");
                    http.setHtml(mSignTask.getWaitText(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(http));
                    PlatUtils.setBackground(rof, lgd);
                } else if (mSignTask.getStatus() == 1) {
                    if (TextUtils.isEmpty(mSignTask.getWaitText())) {
                        cksView = activity.getLayoutInflater().inflate(
                                ResourceUtils.getLayoutIdentifier(activity, "velvilia_cks_check_layout"), null);

                        ImageView rof = (ImageView) cksView.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_rof"));

                        HtmlTextView middle = (HtmlTextView) cksView.findViewById(
                                ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextOne"));
                        middle.setHtml(mSignTask.getGuide() + " <font color=\"#FF6a36\">+" + PlatUtils.miText2(mSignTask.getAward()) + "</font>", new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(middle));
                        middle.setTextColor(Color.parseColor("#333333"));// 标题
                        middle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        middle.setMinimumHeight(PlatUtils.dipToPixels(activity, 25));// 填满背景
                        PlatUtils.setBackground(rof, ogd);
                    } else {
                        cksView = activity.getLayoutInflater().inflate(
                                ResourceUtils.getLayoutIdentifier(activity, "velvilia_cks_first_layout"), null);

                        TextView rof = (TextView) cksView.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_rof"));

                        HtmlTextView middle = (HtmlTextView) cksView.findViewById(
                                ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextOne"));

                        HtmlTextView right = (HtmlTextView) cksView.findViewById(
                                ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextTwo"));

                        middle.setHtml(mSignTask.getGuide() + " <font color=\"#FF6a36\">+" + PlatUtils.miText2(mSignTask.getAward()) + "</font>", new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(middle));
                        right.setHtml(mSignTask.getWaitText(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(right));

                        middle.setTextColor(Color.parseColor("#333333"));// 标题
                        right.setTextColor(Color.parseColor("#333333"));
                        middle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        PlatUtils.setBackground(rof, ogd);
                    }
                } else if (mSignTask.getStatus() == 4 || mSignTask.getStatus() == 9) {//超时或成功领取
                    cksView = activity.getLayoutInflater().inflate(
                            ResourceUtils.getLayoutIdentifier(activity, "velvilia_cks_check_layout"), null);

                    ImageView rof = (ImageView) cksView.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_rof"));

                    HtmlTextView middle = (HtmlTextView) cksView.findViewById(
                            ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextOne"));
                    if (mSignTask.getStatus() == 4) {
                        middle.setHtml(mSignTask.getGuide() + " <font color=\"#4E8542\">+" + PlatUtils.miText2(mSignTask.getAward()) + "</font>（已超时）", new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(middle));
                    } else {
                        middle.setHtml(mSignTask.getGuide() + " <font color=\"#4E8542\">+" + PlatUtils.miText2(mSignTask.getAward()) + "</font>（已领取）", new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(middle));
                    }
                    middle.setMinimumHeight(PlatUtils.dipToPixels(activity, 25));// 填满背景
                    PlatUtils.setBackground(rof, lgd);
                }
                // A status outside 0, 1, 2, 4 and 9 inflates nothing and is only logged, so it
                // takes no place in the timeline.
                if (cksView != null) {
                    View loo = cksView.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_loo"));
                    View lot = cksView.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_lot"));

                    // The upper connector shows only when some row already sits above this one.
                    if (cksContainer.getChildCount() > 0) {
                        loo.setVisibility(View.VISIBLE);
                    } else {
                        loo.setVisibility(View.INVISIBLE);
                    }

                    // Each lower connector gets a fresh drawable, while every upper connector
                    // reuses gd.
                    GradientDrawable tgd = new GradientDrawable();
                    tgd.setShape(GradientDrawable.RECTANGLE);
                    tgd.setColor(lgrayColor);

                    PlatUtils.setBackground(loo, gd);
                    PlatUtils.setBackground(lot, tgd);

                    // The last Cks row hides its lower connector unless a deep track is present
                    // and the Dps rows are still to be appended below it. Example: isDeepUp true
                    // with no locked step means Dps rows follow, so the line continues.
                    if (i == cks.size() - 1 && (!isDeepUp || isHaseDps)) {
                        lot.setVisibility(View.INVISIBLE);
                    }

                    cksContainer.addView(cksView);
                } else {
                    LogUtil.LOGE(logTag, "cks error status:" + mSignTask.getStatus());
                }
            }
        }
        // No locked step was found, so the Dps rows go after all Cks rows and the final Dps row
        // ends the line.
        if (!isHaseDps) {
            setupDpsList(true);
        }

        // With no rows the guide area is shown instead, even for a status for which bindAds had
        // hidden it.
        if (cksContainer.getChildCount() > 0) {
            taskLayout.setVisibility(View.VISIBLE);
        } else {
            detailLayout.setVisibility(View.VISIBLE);
            taskLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Appends one row per Dps to cksContainer, building rows for statuses 0, 1, 2, 3 and 5 and
     * logging any other. The row's button depends on the Dps: a CPL entry always offers details, a
     * deep entry offers details unless its status is 0, and any other entry offers upload at
     * status 1 and re-upload at status 3, with the warning text also clickable. When end is true
     * the final row hides its lower connector.
     */
    private void setupDpsList(boolean end) {
        Resources res = activity.getResources();

        int lgrayColor = res.getColor(ResourceUtils.getColorIdentifier(activity, "velvilia_track_lgray"));
        int cgrayColor = res.getColor(ResourceUtils.getColorIdentifier(activity, "velvilia_track_cgray"));
        int whiteColor = res.getColor(android.R.color.white);
        int corangeColor = res.getColor(ResourceUtils.getColorIdentifier(activity, "velvilia_track_corange"));

        // 设置shape
        int dpSize = 22;
        int hzSize = PlatUtils.dipToPixels(activity, dpSize);
        int pfxSize = PlatUtils.dipToPixels(activity, 4);

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(lgrayColor);

        GradientDrawable ogd = new GradientDrawable();
        ogd.setShape(GradientDrawable.OVAL);
        ogd.setColor(whiteColor);
        ogd.setSize(hzSize, hzSize);
        ogd.setStroke(pfxSize, corangeColor);

        GradientDrawable lgd = new GradientDrawable();
        lgd.setShape(GradientDrawable.OVAL);
        lgd.setColor(whiteColor);
        lgd.setSize(hzSize, hzSize);
        lgd.setStroke(pfxSize, cgrayColor);

        // A null or empty list adds nothing, so callers can call this unconditionally.
        List<Dps> dps = ads.getDpsList();
        if (dps != null && dps.size() > 0) {
            for (int i = 0; i < dps.size(); i++) {
                Dps mDps = dps.get(i);

                View dpsView = null;
                if (mDps.getStatus() == 0 || 1 == mDps.getStatus()
                        || 2 == mDps.getStatus() || 3 == mDps.getStatus()
                        || 5 == mDps.getStatus()) {
                    dpsView = activity.getLayoutInflater().inflate(
                            ResourceUtils.getLayoutIdentifier(activity, "velvilia_cks_dps_layout"), null);

                    TextView rof = (TextView) dpsView.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_rof"));

                    HtmlTextView middle = (HtmlTextView) dpsView.findViewById(
                            ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextOne")); // 文字

                    HtmlTextView middleBottom = (HtmlTextView) dpsView.findViewById(
                            ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextTwo")); // 文字下的一行

                    HtmlTextView right = (HtmlTextView) dpsView.findViewById(
                            ResourceUtils.getIdIdentifier(activity, "velvilia_rowTextThree")); // 未满足的条件

                    TextView center = (TextView) dpsView.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_warning"));

                    Button bot = (Button) dpsView.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_btnaction")); // 动作

                    middle.setHtml(mDps.getDescription() + " <font color=\"#FF6a36\">+" + PlatUtils.miText2(mDps.getAward()), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(middle));

                    if (mDps.isCpl()) {
                        bot.setText("查看详情");
                        bot.setVisibility(View.VISIBLE);
                        center.setVisibility(View.GONE);

                        // The plain tag 9 routes the click to case 9 of buttonClickListener, and
                        // the keyed tag carries the Dps that case reads back; both have to be set
                        // together.
                        bot.setTag(9);

                        bot.setTag(ResourceUtils.getIdIdentifier(activity, "VELVILIA_TAG_DPS_ID"), mDps);
                        bot.setOnClickListener(buttonClickListener);
                    } else if (mDps.getPdeep() == 1) {
                        if (mDps.getStatus() == 0) {
                            bot.setVisibility(View.GONE);
                            center.setVisibility(View.GONE);
                        } else {
                            bot.setText("查看详情");
                            bot.setVisibility(View.VISIBLE);
                            center.setVisibility(View.GONE);

                            bot.setTag(9);

                            bot.setTag(ResourceUtils.getIdIdentifier(activity, "VELVILIA_TAG_DPS_ID"), mDps);
                            bot.setOnClickListener(buttonClickListener);
                        }
                    } else {
                        if (mDps.getStatus() == 0) {
                            bot.setVisibility(View.GONE);
                            center.setVisibility(View.GONE);
                        } else if (1 == mDps.getStatus()) {
                            bot.setText("上传截图");
                            bot.setVisibility(View.VISIBLE);
                            center.setVisibility(View.VISIBLE);

                            bot.setTag(9);

                            bot.setTag(ResourceUtils.getIdIdentifier(activity, "VELVILIA_TAG_DPS_ID"), mDps);
                            bot.setOnClickListener(buttonClickListener);
                            // The warning text takes the same two tags, so tapping it acts like
                            // the button.
                            center.setTag(9);
                            center.setTag(ResourceUtils.getIdIdentifier(activity, "VELVILIA_TAG_DPS_ID"), mDps);
                            center.setOnClickListener(buttonClickListener);
                        } else if (2 == mDps.getStatus()) {
                            bot.setVisibility(View.GONE);
                            center.setVisibility(View.GONE);
                        } else if (3 == mDps.getStatus()) {
                            bot.setText("重新上传");
                            bot.setVisibility(View.VISIBLE);
                            center.setVisibility(View.VISIBLE);

                            bot.setTag(9);

                            bot.setTag(ResourceUtils.getIdIdentifier(activity, "VELVILIA_TAG_DPS_ID"), mDps);
                            bot.setOnClickListener(buttonClickListener);
                            center.setTag(9);
                            center.setTag(ResourceUtils.getIdIdentifier(activity, "VELVILIA_TAG_DPS_ID"), mDps);
                            center.setOnClickListener(buttonClickListener);
                        } else if (5 == mDps.getStatus()) {
                            bot.setVisibility(View.GONE);
                            center.setVisibility(View.GONE);
                        }
                    }

                    // The status guide line and the precondition are hidden when empty; each row
                    // is freshly inflated, so hiding needs no matching show.
                    if (!TextUtils.isEmpty(mDps.getStatusGuide())) {
                        middleBottom.setHtml(mDps.getStatusGuide(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(middleBottom));
                        middleBottom.setVisibility(View.VISIBLE);
                    } else {
                        middleBottom.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(mDps.getPreCondition())) {
                        right.setHtml(mDps.getPreCondition(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(right));
                    } else {
                        right.setVisibility(View.GONE);
                    }

                    // Status 5 gets the gray ring like finished Cks rows; statuses 0 to 3 get the
                    // orange ring.
                    if (5 == mDps.getStatus()) {
                        PlatUtils.setBackground(rof, lgd);
                    } else {
                        PlatUtils.setBackground(rof, ogd);
                    }
                }

                if (dpsView != null) {
                    View loo = dpsView.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_loo"));
                    View lot = dpsView.findViewById(ResourceUtils.getIdIdentifier(activity, "velvilia_lot"));

                    if (cksContainer.getChildCount() > 0) {
                        loo.setVisibility(View.VISIBLE);
                    } else {
                        loo.setVisibility(View.INVISIBLE);
                    }

                    GradientDrawable tgd = new GradientDrawable();
                    tgd.setShape(GradientDrawable.RECTANGLE);
                    tgd.setColor(lgrayColor);

                    PlatUtils.setBackground(loo, gd);
                    PlatUtils.setBackground(lot, tgd);

                    // Only the list's last row, and only when the Dps block ends the timeline.
                    if (end && i == dps.size() - 1) {
                        lot.setVisibility(View.INVISIBLE);
                    }

                    cksContainer.addView(dpsView);
                } else {
                    LogUtil.LOGE(logTag, "dps error status:" + mDps.getStatus());
                }
            }
        }
    }

    /**
     * Handles a relaunch carrying a new ad, then either fetches an unloaded ad or redraws a loaded
     * one and resumes progress tracking.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtil.LOGI(logTag, "onResume");

        Intent intent = activity.getIntent();
        // The flag is cleared below, so a given new intent swaps the ad only once.
        boolean isNewIntent = intent.getBooleanExtra("isNewIntent", false);
        if (isNewIntent) {
            LogUtil.LOGI(logTag, "onResume newIntent");
            if (asyncTask != null) {
                if (asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                    // Clearing taskPending before cancelling lets the fetch for the new ad start a
                    // few lines below.
                    taskPending = false;
                    boolean cancel = asyncTask.cancel(true);
                    LogUtil.LOGI(logTag, "onResume mAsyncTask cancel:" + cancel);
                } else {
                    LogUtil.LOGI(logTag, "onResume AsyncTask.Status.FINISHED");
                }
                asyncTask = null;
            }
            // The new ad replaces the old one in the arguments too, so a later restore uses it.
            ads = intent.getParcelableExtra("ads");
            getArguments().putParcelable("ads", ads);
            intent.putExtra("isNewIntent", false);
        }

        // Only logged; nothing is drawn for a null ad.
        if(ads == null){
            LogUtil.LOGW(logTag, "WARN WARN WARN !!!");
        } else if(!ads.isLoader()){
            LogUtil.LOGI(logTag, "onResume is not isLoader");
            if (!taskPending) {
                LogUtil.LOGI(logTag, "onResume LoadTask");
                taskPending = true;
                asyncTask = new AppDetailTask();
                asyncTask.execute(String.valueOf(ads.getId()));
            }
        } else {
            // Clears the point notification, whose id is resolved from a resource name, each time
            // a loaded ad comes to the front.
            notificationManager.cancel(ResourceUtils.getIdIdentifier(activity, "VELVILIA_TAG_POINT_NOTIFY_ID"));
            bindAds();
            // Restarts the progress tracking that onPause stopped.
            startLoadCursorTask();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The cursor is closed here and reloaded by startLoadCursorTask in onResume, so no cursor
        // load stays active while paused.
        cancelLoadCursorTask();
    }

    /**
     * Set empty view.
     */
    public void setEmptyView() {
        // Called by AppDetailTask once the ad is loaded; bindAds then fills the views shown here.
        emptyLayout.setVisibility(View.GONE);
        emptyProgress.setVisibility(View.GONE);
        emptyText.setText("");
        bodyScroll.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Set empty error view, with error message.
     *
     * @param message
     */
    public void setEmptyViewError(String message) {
        // Leaves emptyLayout as it is; in this class it is called only from AppDetailTask, whose
        // onPreExecute already made the panel visible.
        emptyProgress.setVisibility(View.GONE);
        emptyText.setText(message);
        bodyScroll.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
    }

    /**
     * Set loading view.
     */
    public void setLoadingView() {
        // Run from AppDetailTask.onPreExecute on the main thread, before the request.
        emptyLayout.setVisibility(View.VISIBLE);
        emptyProgress.setVisibility(View.VISIBLE);
        emptyText.setText(ResourceUtils.getString(activity, "velvilia_loading"));
        bodyScroll.setVisibility(View.GONE);
        actionButton.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtil.LOGI(logTag, "onSaveInstanceState");
        // Only a non-null ad is saved; onActivityCreated treats a restored state without one as a
        // reason to go back.
        if (ads != null) {
            outState.putParcelable("ads", ads);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        LogUtil.LOGI(logTag, "onDestroyView");
        // Cancels the stored task so it does not keep working for views that are gone.
        if (asyncTask != null) {
            if (asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                taskPending = false;
                boolean cancel = asyncTask.cancel(true);
                LogUtil.LOGI(logTag, "mAsyncTask cancel:" + cancel);
            } else {
                LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");
            }
            // A cancelled verify or check-in task would otherwise hold LocalService.instance.busy
            // until its onCancelled ran, so the lock is released at once; a finished task already
            // released it in onPostExecute.
            if (asyncTask.isCancelled()
                    && (asyncTask instanceof VerifyInstallTask || asyncTask instanceof CheckInTask)) {
                if (LocalService.instance != null) {
                    LocalService.instance.busy.set(false);
                }
                LogUtil.LOGI(logTag, "mAsyncTask cancel checkLock");
            }
            asyncTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LogUtil.LOGI(logTag, "onDestroy");

        // Resets the same install-origin values bindAds resets, so they do not outlive the screen.
        PrefUtil.putInt(activity, "from_package", -1);
        AdChannel.setFrom(activity, -1);

        // Pairs with the registration in onCreate.
        activity.unregisterReceiver(updateReceiver);

        super.onDestroy();
        PlatUtils.watch(activity, this);
    }

    /**
     * Fetches the ad details with the current id, from and did, showing the loading view before
     * the request and the content or an error after it.
     */
    private final class AppDetailTask extends AsyncTask<String, Void, ApiResponse> {
        @Override
        protected ApiResponse doInBackground(String... params) {
            String res = PlatUtils.getVelviliaConnect(activity).appDetail(ads.getId(), ads.getFrom(), ads.getDid());
            ApiResponse mApiResponse = new ApiResponse(res);
            // A cancel during the request turns the result into null.
            if (isCancelled()) {
                LogUtil.LOGI(logTag, "isCancelled");
                mApiResponse = null;
            }
            return mApiResponse;
        }

        @Override
        protected void onPostExecute(ApiResponse br) {
            // A null result only clears taskPending and leaves the loading view as it was.
            if (br == null) {
                taskPending = false;
                LogUtil.LOGI(logTag, "br is null");
                return;
            }

            boolean success = false;
            // handleResult is not used here; isIsok alone gates parsing of the msg, dlg and open
            // fields.
            if (br.isIsok()) {
                try {
                    // Example reply: {"dlg":2,"msg":"...","open":1,"ad":{"ad":{...}}} toasts msg
                    // and loads the nested ad object. A reply that is not a JSON object, or open 1
                    // without ad.ad, throws, is logged, and leaves success false so the error view
                    // appears.
                    Object json = new JSONTokener(br.getData()).nextValue();
                    JSONObject jsonObject = (JSONObject) json;

                    String msg = jsonObject.optString("msg");
                    int popupflag = jsonObject.optInt("dlg");
                    int opened = jsonObject.optInt("open");

                    // dlg 1 shows msg in an error dialog, dlg 2 as a toast; other values show
                    // nothing.
                    if (popupflag == 1) {
                        PlatUtils.showErrorDlg(activity, "温馨提示", msg, false);
                    } else if (popupflag == 2) {
                        PlatUtils.showToast(activity, msg);
                    }

                    if (opened == 1) {
                        JSONObject json2 = jsonObject.getJSONObject("ad");
                        JSONObject jsonObject2 = json2.getJSONObject("ad");

                        // The existing Ads is updated in place, and bindAds below draws only if
                        // that leaves it loaded.
                        ads.fromJson(jsonObject2);
                        setEmptyView();
                        bindAds();
                        // Other screens are told about the loaded ad only when from is 1.
                        if (ads.getFrom() == 1) {
                            Intent ai = new Intent("velvilia.plat.intent.action.ADS.LOAD.DONE");
                            ai.setPackage(activity.getPackageName());
                            ai.putExtra("ads", ads);
                            activity.sendBroadcast(ai);
                        }
                        // Starts progress tracking in case a download for this ad is already
                        // running.
                        startLoadCursorTask();
                    } else {
                        // Any open value other than 1 still counts as success but hands the ad to
                        // onAppTodayDone instead of rendering it.
                        if (adsCallback != null) {
                            adsCallback.onAppTodayDone(ads);
                        }
                    }
                    success = true;

                } catch (Exception e) {
                    LogUtil.LOGE(logTag, e.getMessage(), e);
                }
            }

            if (!success) {
                setEmptyViewError(ResourceUtils.getString(activity, "velvilia_no_search_results"));
            }
            // Cleared in every outcome so onResume may fetch again.
            taskPending = false;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoadingView();
        }
    }

    /**
     * Runs for tags 6 and 7: asks the server, then acts on the ad's download row by reporting a
     * queued or running download, checking and installing a finished file, or showing the failure
     * dialog; with no row it starts a new download when storage allows. A progress dialog covers
     * the request and is dismissed at the end of onPostExecute.
     */
    private final class SinstallTask extends AsyncTask<String, Void, ApiResponse> {
        private Context context;

        private AlertDialog dialog;

        public SinstallTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request and dismissed at the end of onPostExecute.
            dialog = PlatUtils.dialogProgress(activity);
        }

        @Override
        protected ApiResponse doInBackground(String... params) {
            // Sends id, from and did; handleResult below decides whether the reply is used.
            String res = PlatUtils.getVelviliaConnect(activity).sinstall(ads.getId(), ads.getFrom(), ads.getDid());
            return new ApiResponse(res);
        }

        @Override
        protected void onPostExecute(ApiResponse br) {
            if (br != null) {
                if (br.handleResult(activity, "Status")) {
                    try {
                        Object json = new JSONTokener(br.getData()).nextValue();
                        JSONObject jsonObject = (JSONObject) json;

                        String msg = jsonObject.optString("msg");
                        int popupflag = jsonObject.optInt("dlg");
                        int opened = jsonObject.optInt("open");

                        if (popupflag == 1) {
                            PlatUtils.showErrorDlg(activity, "温馨提示", msg, false);
                        } else if (popupflag == 2) {
                            PlatUtils.showToast(activity, msg);
                        }

                        if (opened == 1) {
                            DownloadInfo download = downloadHelper.isDownload(ads.getId());
                            if (download != null) {
                                // The translated download status decides the action.
                                switch (download.mTranslateStatus) {
                                    case DownloadContract.TRANSLATED_PENDING:
                                    case DownloadContract.TRANSLATED_PAUSED:
                                        Toast.makeText(activity, ResourceUtils.getString(activity, "velvilia_download_queued"), Toast.LENGTH_LONG).show();
                                        break;
                                    case DownloadContract.TRANSLATED_RUNNING:
                                        if (download.mTotalBytes > 0) {
                                            // Percentage for the toast. Example: 512 of 2048 bytes
                                            // gives 0.25, formatted as 25% in an English locale.
                                            String percentText = NumberFormat.getPercentInstance().format(
                                                    (double) download.mCurrentBytes / (double) download.mTotalBytes);
                                            String text = ResourceUtils.getString(activity, "velvilia_download_running_percent", percentText);
                                            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(activity, ResourceUtils.getString(activity, "velvilia_download_running"), Toast.LENGTH_LONG).show();
                                        }
                                        break;
                                    case DownloadContract.TRANSLATED_SUCCESSFUL:
                                        {
                                            try {
                                                // Opening and closing the file at once proves the
                                                // download is still on disk; a FileNotFoundException
                                                // hides the download notification, shows the failure
                                                // dialog and leaves the switch.
                                                downloadHelper.openDownloadedFile(download.mId).close();
                                            } catch (FileNotFoundException e) {
                                                LogUtil.LOGD(logTag, "Failed to open download " + download.mId, e);
                                                Uri hideUri = ContentUris.withAppendedId(DownloadContract.ALL_DOWNLOADS_CONTENT_URI, download.mId);
                                                Intent hideIntent = new Intent("android.intent.action.DOWNLOAD_HIDE", hideUri, activity, DownloadReceiver.class);
                                                activity.sendBroadcast(hideIntent);
                                                LogUtil.LOGE(logTag, "STATUS_SUCCESSFUL:" + PlatUtils.getErrorMessage(activity, download));
                                                AdNotifications.showFailedDialog(downloadHelper, AdsDetailFragment2.this, download, PlatUtils.getErrorMessage(activity, download), ads);
                                                break;
                                            } catch (IOException e) {
                                                LogUtil.LOGE(logTag, e.getMessage(), e);
                                                break;
                                            }

                                            // Reads the package info from the APK archive; null
                                            // means the file could not be parsed as an APK.
                                            PackageInfo packageInfo = PlatUtils.getApkArchiveInfo(activity, download.mFileName);
                                            if (packageInfo != null) {
                                                // The file must contain the package the row was made
                                                // for; otherwise the row is marked deleted and the
                                                // mismatch tracked with the file's package name.
                                                if (download.mAppPack.equals(packageInfo.packageName)) {
                                                    // A path without a scheme becomes a file URI for the
                                                    // installer.
                                                    Uri uri = Uri.parse(download.mFileName);
                                                    if (uri.getScheme() == null) {
                                                        uri = Uri.fromFile(new File(download.mFileName));
                                                    }

                                                    if (ads.getStatus() == 0) {
                                                        // Brings the row's stored status, expiry and cks
                                                        // number in line with the current ad before the
                                                        // install flow reads them back.
                                                        if (download.mAppStatus != ads.getStatus() || download.mAppExptime != PlatUtils.getExpTime(ads) || download.mAppCksNum != ads.getFrom()) {
                                                            LogUtil.LOGI(logTag, "updateApp");
                                                            downloadHelper.updateApp(download.mId, PlatUtils.getExpTime(ads), ads.getStatus(), ads.getFrom());
                                                        }
                                                        // For status 0 the install goes through
                                                        // VerifyInstallTask type 1 with the row's did, which
                                                        // opens the installer once the server agrees.
                                                        asyncTask = new VerifyInstallTask(activity, 1, uri, ads.getFrom(), download.mAppDid);
                                                        asyncTask.execute();
                                                    } else if (ads.getStatus() == 20) {
                                                        if (download.mAppStatus != ads.getStatus() || download.mAppExptime != PlatUtils.getExpTime(ads) || download.mAppCksNum != ads.getFrom()) {
                                                            LogUtil.LOGI(logTag, "updateApp");
                                                            downloadHelper.updateApp(download.mId, PlatUtils.getExpTime(ads), ads.getStatus(), ads.getFrom());
                                                        }
                                                        // For status 20 it goes through CheckInTask type 2
                                                        // with the file, which opens the installer.
                                                        asyncTask = new CheckInTask(activity, 2, uri);
                                                        asyncTask.execute();
                                                    } else {
                                                        // Any other status opens the system installer
                                                        // directly.
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                                        startActivity(intent);
                                                    }
                                                } else {// packageName not equals
                                                    PlatUtils.showToast(activity, ResourceUtils.getString(activity, "velvilia_download_pkg_net"));

                                                    // markRowDeleted returns the number of rows marked;
                                                    // the count is only logged.
                                                    int count = downloadHelper.markRowDeleted(download.mId);
                                                    LogUtil.LOGV(logTag, "packageName equals markRowDeleted count:" + count);

                                                    try {
                                                        JSONObject json3 = new JSONObject();
                                                        json3.put("filepackagename", packageInfo.packageName);
                                                        download.logVerboseInfo(json3);
                                                        PlatUtils.sendTrackEvent(activity, "packagename", "notequals", json3);
                                                    } catch (Exception e) {
                                                        LogUtil.LOGE(logTag, e.getMessage(), e);
                                                    }
                                                }
                                            } else {// uninatll apk
                                                PlatUtils.showToast(activity, ResourceUtils.getString(activity, "velvilia_download_pkg"));
                                                int c = downloadHelper.markRowDeleted(download.mId);
                                                LogUtil.LOGV(logTag, "Uninatll markRowDeleted count:" + c);
                                                PlatUtils.sendTrackEvent(activity, "packagename", "requiressdk", download);
                                            }

                                            // The download notification is hidden after each of
                                            // the three outcomes above: matching, mismatching or
                                            // unparseable file.
                                            Uri hideUri = ContentUris.withAppendedId(DownloadContract.ALL_DOWNLOADS_CONTENT_URI, download.mId);
                                            Intent hideIntent = new Intent("android.intent.action.DOWNLOAD_HIDE", hideUri, activity, DownloadReceiver.class);
                                            activity.sendBroadcast(hideIntent);
                                        }
                                        break;
                                    // A failed download hides its notification and offers the
                                    // failure dialog, which receives this fragment as its host.
                                    case DownloadContract.TRANSLATED_FAILED:// 取消下载 notification
                                        Uri uri = ContentUris.withAppendedId(DownloadContract.ALL_DOWNLOADS_CONTENT_URI, download.mId);
                                        Intent intent = new Intent("android.intent.action.DOWNLOAD_HIDE", uri, activity, DownloadReceiver.class);
                                        activity.sendBroadcast(intent);
                                        LogUtil.LOGE(logTag, "STATUS_FAILED:" + PlatUtils.getErrorMessage(activity, download));
                                        AdNotifications.showFailedDialog(downloadHelper, AdsDetailFragment2.this, download, PlatUtils.getErrorMessage(activity, download), ads);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (PlatUtils.checkSDCard(activity, ads.getSize())) {
                                PlatUtils.download(activity, ads);
                                startLoadCursorTask();
                            }
                        } else {
                            LogUtil.LOGW(logTag, "not open");
                        }
                    } catch (Exception e) {
                        LogUtil.LOGE(logTag, e.getMessage(), e);
                    }
                }
            }
            if (dialog != null)
                dialog.dismiss();
        }
    }

    /**
     * Calls cinstall with the ad id and type. Type 2 either launches the installed app (no uri) or
     * opens the installer for the given file, recording times and starting a LocalService
     * countdown; type 9 verifies elapsed run time and may refresh the ad after an award. Every
     * completion, including cancellation, releases LocalService.instance.busy and closes the
     * progress dialog.
     */
    private final class CheckInTask extends AsyncTask<String, Void, ApiResponse> {
        private Context context;
        private int type;
        private AlertDialog dialog;
        private Uri uri;

        public CheckInTask(Context context, int type, Uri uri) {
            this.context = context;
            this.type = type;
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = PlatUtils.dialogProgress(activity);
        }

        @Override
        protected ApiResponse doInBackground(String... params) {
            String res = PlatUtils.getVelviliaConnect(activity).cinstall(ads.getId(), type);
            return new ApiResponse(res);
        }

        @Override
        protected void onPostExecute(ApiResponse br) {
            if (br != null) {
                if (br.handleResult(activity, "CheckIn")) {
                    try {
                        Object json = new JSONTokener(br.getData()).nextValue();
                        JSONObject jsonObject = (JSONObject) json;

                        // A value above 0 means points were granted; only type 9 uses it.
                        int awared = jsonObject.optInt("awarded");

                        String msg = jsonObject.optString("msg");
                        int popupflag = jsonObject.optInt("dlg");
                        int opened = jsonObject.optInt("open");

                        if (popupflag == 1) {
                            PlatUtils.showErrorDlg(activity, "温馨提示", msg, false);
                        } else if (popupflag == 2) {
                            PlatUtils.showToast(activity, msg);
                        }

                        if (type == 2) {// install
                            if (opened == 1) {
                                if (uri == null) {// 启动
                                    // The countdown starts only if the app actually launched;
                                    // otherwise a not-installed toast is shown.
                                    boolean success = PlatUtils.openApp(activity, ads.getPackageName());
                                    if (success) {// success count_timer
                                        // This launch uptime is what bindAds later compares with
                                        // expTime.
                                        PrefUtil.putLong(activity, installTimeKey, SystemClock.elapsedRealtime());
                                        // 启动后服务启动倒计时
                                        Intent intent = new Intent(activity, LocalService.class);
                                        intent.setAction("velvilia.plat.intent.action.COUNTTIMER");
                                        intent.putExtra("aid", ads.getId());
                                        intent.putExtra("packageName", ads.getPackageName());
                                        intent.putExtra("millisInFuture", PlatUtils.getExpTime(ads));
                                        intent.putExtra("status", ads.getStatus());
                                        intent.putExtra("elapsedRealtime", SystemClock.elapsedRealtime());
                                        // In this class every COUNTTIMER start carries a fresh
                                        // random token.
                                        intent.putExtra("identityToken", UUID.randomUUID().toString());
                                        activity.startService(intent);
                                    } else {
                                        PlatUtils.showToast(activity, ResourceUtils.getString(activity, "velvilia_appinstalled_not"));
                                    }
                                } else {// 安装
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                    startActivity(intent);
                                    // Marks the install as started from this screen; bindAds and
                                    // onDestroy reset from_package and AdChannel to -1.
                                    PrefUtil.putInt(activity, "from_package", 3);
                                    AdChannel.setFrom(activity, 3);
                                    PrefUtil.putString(activity, "install_package_name", ads.getPackageName());
                                    // The key takes the form package:id:md5 and holds the MD5 of
                                    // the APK just handed to the installer.
                                    PrefUtil.putString(activity, String.format("%s:%s:md5", ads.getPackageName(), ads.getId()), FileUtil.getFileMD5(new File(uri.getPath())));
                                    // click_time uses wall-clock time, unlike installTimeKey,
                                    // which holds uptime.
                                    PrefUtil.putLong(activity, "click_time", System.currentTimeMillis());
                                    // 记录点了安装时的时间
                                    PrefUtil.putLong(activity, installTimeKey, SystemClock.elapsedRealtime());

                                    // 安装后服务启动倒计时
                                    Intent intent2 = new Intent(activity, LocalService.class);
                                    // PENDING.COUNTTIMER carries the same extras as COUNTTIMER
                                    // except the identity token.
                                    intent2.setAction("velvilia.plat.intent.action.PENDING.COUNTTIMER");
                                    intent2.putExtra("aid", ads.getId());
                                    intent2.putExtra("packageName", ads.getPackageName());
                                    intent2.putExtra("millisInFuture", PlatUtils.getExpTime(ads));
                                    intent2.putExtra("status", ads.getStatus());
                                    intent2.putExtra("elapsedRealtime", SystemClock.elapsedRealtime());
                                    activity.startService(intent2);
                                }
                            } else {
                                LogUtil.LOGW(logTag, "not open");
                            }
                        } else if (type == 9) {// verify
                            // setMillisLeft is called with no arguments before the award is
                            // handled.
                            if (LocalService.instance != null)
                                LocalService.instance.setMillisLeft();
                            if (awared > 0) {
                                // Sent before fromJson, so the broadcast carries the ad as it was
                                // before the server's update.
                                Intent intent = new Intent("velvilia.plat.intent.action.ADS.UPDATE.POINT");
                                intent.setPackage(activity.getPackageName());
                                intent.putExtra("ads", ads);
                                activity.sendBroadcast(intent);

                                // The nested ad.ad holds the refreshed ad. bindAds redraws while
                                // busy is still held, so a timed check reached during that bind
                                // fails compareAndSet and falls back to the tag 5 button.
                                JSONObject json2 = jsonObject.getJSONObject("ad");
                                JSONObject ad = json2.getJSONObject("ad");
                                ads.fromJson(ad);
                                bindAds();
                            }
                            // context is the activity this task was built with, so this writes the
                            // same preference as the other calls.
                            PrefUtil.putLong(context, installTimeKey, -1);
                            // Sent after each type 9 reply that got this far, whether or not
                            // points were awarded.
                            Intent ai = new Intent("velvilia.plat.intent.action.ADS.CHECK.SUCCESS");
                            ai.setPackage(activity.getPackageName());
                            ai.putExtra("ads", ads);
                            activity.sendBroadcast(ai);
                        }
                    } catch (Exception e) {
                        LogUtil.LOGE(logTag, e.getMessage(), e);
                    }
                }
            }
            // Released after every reply, accepted or not, so one failed request does not block
            // the next timed check.
            if (LocalService.instance != null) {
                LocalService.instance.busy.set(false);
            }
            if (dialog != null)
                dialog.dismiss();
        }

        /**
         * Runs instead of onPostExecute after a cancel; it releases the lock and closes the
         * dialog, guarding dismiss because the window may already be gone.
         */
        @Override
        protected void onCancelled() {
            if (LocalService.instance != null) {
                LocalService.instance.busy.set(false);
            }
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    LogUtil.LOGE(logTag, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Calls verifyInstall with ad id, type, cks number and did. Type 1 opens the installer for the
     * given file once the server agrees, marks a status-0 install as "doing" and starts the
     * pending countdown; type 9 verifies elapsed run time, may refresh the ad, and removes the
     * "doing" marker. Type 2 replies cause nothing beyond the message popup. busy is released and
     * the dialog closed on every completion or cancellation.
     */
    private final class VerifyInstallTask extends AsyncTask<String, Void, ApiResponse> {
        private Context context;
        private int type;
        private AlertDialog dialog;
        private Uri uri;
        private int cksNum;
        private long did;

        public VerifyInstallTask(Context context, int type, Uri uri, int cksNum, long did) {
            this.context = context;
            this.type = type;
            this.uri = uri;
            this.cksNum = cksNum;
            this.did = did;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = PlatUtils.dialogProgress(activity);
        }

        @Override
        protected ApiResponse doInBackground(String... params) {
            // The request sends the cks number and did given to the constructor, not values read
            // from ads.
            String res = PlatUtils.getVelviliaConnect(activity).verifyInstall(ads.getId(), type, cksNum, did);
            return new ApiResponse(res);
        }

        @Override
        protected void onPostExecute(ApiResponse br) {
            if (br != null) {
                if (br.handleResult(activity, "install")) {
                    try {
                        Object json = new JSONTokener(br.getData()).nextValue();
                        JSONObject jsonObject = (JSONObject) json;

                        int awared = jsonObject.optInt("awarded");

                        String msg = jsonObject.optString("msg");
                        int popupflag = jsonObject.optInt("dlg");
                        int opened = jsonObject.optInt("open");

                        if (popupflag == 1) {
                            PlatUtils.showErrorDlg(activity, "温馨提示", msg, false);
                        } else if (popupflag == 2) {
                            PlatUtils.showToast(activity, msg);
                        }

                        // uri has to be set for type 1; the only caller, in SinstallTask, passes
                        // the downloaded file.
                        if (type == 1) {// install
                            if (opened == 1) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                startActivity(intent);

                                PrefUtil.putInt(activity, "from_package", 3);
                                AdChannel.setFrom(activity, 3);
                                PrefUtil.putString(activity, "install_package_name", ads.getPackageName());
                                PrefUtil.putString(activity, String.format("%s:%s:md5", ads.getPackageName(), ads.getId()), FileUtil.getFileMD5(new File(uri.getPath())));

                                if (ads.getStatus() == 0) {
                                    // This marker is what bindAds checks to choose the timed
                                    // verify path for a status-0 ad.
                                    PrefUtil.putString(activity, ads.getPackageName() + ":" + ads.getId(), "doing");

                                    // 安装后服务启动倒计时
                                    Intent intent2 = new Intent(activity, LocalService.class);
                                    intent2.setAction("velvilia.plat.intent.action.PENDING.COUNTTIMER");
                                    intent2.putExtra("aid", ads.getId());
                                    intent2.putExtra("packageName", ads.getPackageName());
                                    intent2.putExtra("millisInFuture", PlatUtils.getExpTime(ads));
                                    intent2.putExtra("status", ads.getStatus());
                                    intent2.putExtra("elapsedRealtime", SystemClock.elapsedRealtime());
                                    activity.startService(intent2);
                                }

                                PrefUtil.putLong(activity, "click_time", System.currentTimeMillis());
                                // 记录点了安装时的时间
                                PrefUtil.putLong(activity, installTimeKey, SystemClock.elapsedRealtime());
                            } else {
                                LogUtil.LOGW(logTag, "not open");
                            }
                        } else if (type == 2) {

                        } else if (type == 9) {// verify
                            // Same type 9 handling as CheckInTask, plus removing the "doing"
                            // marker so bindAds stops treating the install as in progress.
                            if (LocalService.instance != null)
                                LocalService.instance.setMillisLeft();
                            if (awared > 0) {
                                Intent intent = new Intent("velvilia.plat.intent.action.ADS.UPDATE.POINT");
                                intent.setPackage(activity.getPackageName());
                                intent.putExtra("ads", ads);
                                activity.sendBroadcast(intent);

                                JSONObject json2 = jsonObject.getJSONObject("ad");
                                JSONObject ad = json2.getJSONObject("ad");
                                ads.fromJson(ad);
                                bindAds();
                            }

                            // verify remove count list
                            PrefUtil.remove(activity, ads.getPackageName() + ":" + ads.getId());
                            // Clears the launch record so the next bind does not verify again.
                            PrefUtil.putLong(context, installTimeKey, -1);
                            Intent ai = new Intent("velvilia.plat.intent.action.ADS.VERIFY.SUCCESS");
                            ai.setPackage(activity.getPackageName());
                            ai.putExtra("ads", ads);
                            activity.sendBroadcast(ai);
                        }
                    } catch (Exception e) {
                        LogUtil.LOGE(logTag, e.getMessage(), e);
                    }
                }
            }
            // Releasing in every completion path keeps one failed verify from blocking later ones.
            if (LocalService.instance != null) {
                LocalService.instance.busy.set(false);
            }
            if (dialog != null)
                dialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            if (LocalService.instance != null) {
                LocalService.instance.busy.set(false);
            }
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    LogUtil.LOGE(logTag, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Shared by the action button and the Dps row views; each view's Integer tag picks the case.
     * Tags 3 and 5 open the app, 4 starts a launch check-in, 6 and 7 start or report a download, 8
     * resumes the timed run, and 9 hands a Dps to the callback. A view without an Integer tag
     * fails the cast.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch ((Integer) v.getTag()) {
                case 3:
                case 5:// 已安装 打开应用
                    if (!PlatUtils.openApp(activity, ads.getPackageName())) {
                        PlatUtils.showToast(activity, ResourceUtils.getString(activity, "velvilia_appinstalled_not"));
                    }
                    break;
                case 4:
                    // Type 2 with no uri makes CheckInTask launch the installed app and start its
                    // countdown.
                    asyncTask = new CheckInTask(activity, 2, null);
                    asyncTask.execute();
                    break;
                case 7:
                case 6:
                    // An existing pending, paused or running download is only reported; any other
                    // state, or no row at all, asks the server through SinstallTask.
                    DownloadInfo info = downloadHelper.isDownload(ads.getId());
                    if (info != null) {
                        switch (info.mTranslateStatus) {
                            case DownloadContract.TRANSLATED_PENDING:
                            case DownloadContract.TRANSLATED_PAUSED:
                                Toast.makeText(activity, ResourceUtils.getString(activity, "velvilia_download_queued"), Toast.LENGTH_LONG).show();
                                break;
                            case DownloadContract.TRANSLATED_RUNNING:
                                if (info.mTotalBytes > 0) {
                                    String percentText = NumberFormat.getPercentInstance().format(
                                            (double) info.mCurrentBytes / (double) info.mTotalBytes);
                                    String text = ResourceUtils.getString(activity, "velvilia_download_running_percent", percentText);
                                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(activity, ResourceUtils.getString(activity, "velvilia_download_running"), Toast.LENGTH_LONG).show();
                                }
                                break;
                            default:
                                new SinstallTask(activity).execute(String.valueOf(ads.getId()));
                                break;
                        }
                    } else {
                        new SinstallTask(activity).execute(String.valueOf(ads.getId()));
                    }
                    break;
                case 8:
                    // When the install_jc preference is 1 and the per-app check flag reads false
                    // (true is passed as its fallback), a dialog about a replaced install package
                    // is shown and the app is not opened.
                    if(PrefUtil.getInt(activity,"install_jc")==1&&!PrefUtil.getBoolean(
                            activity,
                            String.format(
                                    "install_%s_%s_check",
                                    ads.getPackageName(),
                                    ads.getId()
                            ),
                            true
                    )){
                        PlatUtils.showJCDlg(
                                activity,
                                "温馨提示",
                                "当前安装的\""+ads.getName()+"\"非本平台原始安装包,无法得分,请卸载后重新安装！注意不要选择\"软件商店安装\", \"升级安装\",\"安全安装\"等可能替换原始安装包的选项。",
                                ads
                        );
                        break;
                    }
                    if (PlatUtils.openApp(activity, ads.getPackageName())) {
                        // Resuming keeps the time already spent. Example: expTime 300 and leftTime
                        // 120 give loseTime 180, so the stored launch time is now minus 180000 ms
                        // and bindAds will see about 180 seconds already elapsed. Without
                        // LocalService leftTime stays 0, so the whole expTime counts as spent.
                        int statusExpTime = PlatUtils.getExpTime(ads);
                        int leftTime = 0;
                        if (LocalService.instance != null) {
                            leftTime = LocalService.instance.getMillisLeft(ads.getId(), statusExpTime);
                        }
                        int loseTime = statusExpTime - leftTime;//已经跑过的时间
                        // The factor 1000 treats loseTime as seconds, matching the seconds-based
                        // comparison in bindAds.
                        PrefUtil.putLong(activity, installTimeKey, SystemClock.elapsedRealtime() - loseTime * 1000);//需要减去已经跑过的时间
                        // 启动后服务启动倒计时
                        Intent intent = new Intent(activity, LocalService.class);
                        intent.setAction("velvilia.plat.intent.action.COUNTTIMER");
                        intent.putExtra("aid", ads.getId());
                        intent.putExtra("packageName", ads.getPackageName());
                        // The service counts down only the remaining time.
                        intent.putExtra("millisInFuture", leftTime);
                        intent.putExtra("status", ads.getStatus());
                        intent.putExtra("elapsedRealtime", SystemClock.elapsedRealtime());
                        intent.putExtra("identityToken", UUID.randomUUID().toString());
                        activity.startService(intent);
                    } else {
                        PlatUtils.showToast(activity, ResourceUtils.getString(activity, "velvilia_appinstalled_not"));
                    }
                    break;
                case 9: {
                    if (adsCallback != null) {
                        // Reads the Dps stored under the keyed tag in setupDpsList; without a
                        // callback nothing happens.
                        Dps dps = (Dps) v.getTag(ResourceUtils.getIdIdentifier(activity, "VELVILIA_TAG_DPS_ID"));
                        if (dps.isCpl()) {
                            // A CPL entry is opened as a new minimal Ads carrying the entry's aid
                            // as id, cpl 1 and the entry's id as did.
                            Ads tAds = new Ads();
                            tAds.setId(dps.getAid());
                            tAds.setCpl(1);
                            tAds.setDid(dps.getId());
                            adsCallback.onDetailCPL(tAds);
                        } else if (dps.getPdeep() == 1) {
                            // A deep entry is passed as a copy holding only id, aid, dtype and
                            // pdeep, with uitype 1.
                            Dps tDps = new Dps();
                            tDps.setId(dps.getId());
                            tDps.setAid(dps.getAid());
                            tDps.setDtype(dps.getDtype());
                            tDps.setPdeep(dps.getPdeep());
                            tDps.setUitype(1);
                            adsCallback.onDetailDeep(tDps);
                        } else {
                            // Any other entry is tracked and sent to upload with the current ad's
                            // from value.
                            PlatUtils.sendTrackEventUpload(activity, dps);
                            adsCallback.onDetailUpload(dps, ads.getFrom());//上传照片
                        }
                    }
                }
                break;
            }
        }
    };

    /**
     * One observer shared by every cursor LoadCursorTask loads.
     */
    private CursorObserver cursorObserver = new CursorObserver();

    private final class CursorObserver extends ContentObserver {

        public CursorObserver() {
            // new Handler() binds to the looper of the thread constructing the fragment, and
            // onChange is posted there.
            super(new Handler());
        }

        @Override
        public final void onChange(boolean selfChange) {
            // Locks the fragment like startLoadCursorTask and cancelLoadCursorTask, so a change
            // starts a reload only when none is in flight; a change during a load is ignored.
            synchronized (AdsDetailFragment2.this) {
                if (loadCursorTask == null) {
                    LogUtil.LOGV(logTag, "onContentChanged mLoadCursorTask is null");
                    loadCursorTask = new LoadCursorTask();
                    loadCursorTask.execute();
                } else {
                    LogUtil.LOGV(logTag, "onContentChanged mLoadCursorTask is not null");
                }
            }
        }
    }

    /**
     * Starts download progress tracking, but only for a status-0 ad whose app is not installed and
     * whose download row is pending, running or paused; the button switches to the progress
     * background first and a running load is not restarted. Other states leave the button as
     * setupActionButton drew it.
     */
    @Override
    public synchronized void startLoadCursorTask() {
        if (ads.getStatus() == 0 && !PlatUtils.checkApkExist(activity, ads.getPackageName())) {
            DownloadInfo download = downloadHelper.isDownload(ads.getId());
            if (download != null) {
                switch (download.mTranslateStatus) {
                    case DownloadContract.TRANSLATED_PENDING:
                    case DownloadContract.TRANSLATED_RUNNING:
                    case DownloadContract.TRANSLATED_PAUSED:
                        actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_processbutton_action"));
                        if (loadCursorTask == null) {
                            loadCursorTask = new LoadCursorTask();
                            loadCursorTask.execute();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Cancels an unfinished load, forgets it, and closes the current cursor; onResume starts
     * tracking again.
     */
    public synchronized void cancelLoadCursorTask() {
        // cursor
        if (loadCursorTask != null) {
            if (loadCursorTask.getStatus() != AsyncTask.Status.FINISHED) {
                boolean cancel = loadCursorTask.cancel(true);
                LogUtil.LOGI(logTag, "onPause mLoadCursorTask cancel:" + cancel);
            } else {
                LogUtil.LOGI(logTag, "onPause mLoadCursorTask.Status.FINISHED");
            }
            loadCursorTask = null;
        }
        if (cursor != null && !cursor.isClosed()) {
            LogUtil.LOGI(logTag, "onPause mCursor isClosed");
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Loads this ad's download cursor off the main thread, makes it the fragment's cursor with the
     * observer attached, and sets the button's progress from the first row.
     */
    private final class LoadCursorTask extends AsyncTask<String, Void, Cursor> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible
         * to the main thread.
         */
        private DownloadInfo download;

        @Override
        protected Cursor doInBackground(String... params) {
            return loadAppCursor();
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            if (cursor != null) {
                Cursor oldCursor = AdsDetailFragment2.this.cursor;
                AdsDetailFragment2.this.cursor = cursor;
                // The previous cursor is closed only when it differs from the new one and is still
                // open.
                if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
                    oldCursor.close();
                }

                // Registering on each new cursor means later changes to the download row trigger
                // another load.
                AdsDetailFragment2.this.cursor.registerContentObserver(cursorObserver);

                if (cursor.getCount() > 0 && download != null) {
                    if (download != null) {
                        switch (download.mTranslateStatus) {
                            case DownloadContract.TRANSLATED_PENDING:
                            case DownloadContract.TRANSLATED_PAUSED:
                            case DownloadContract.TRANSLATED_RUNNING:
                                if (download.mTotalBytes > 0) {
                                    // A complete byte count means the file is ready, so the button
                                    // returns to the install label.
                                    if (download.mTotalBytes == download.mCurrentBytes) {
                                        actionButton.setProgress(0);
                                        actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_action"));
                                        actionButton.setText("立即安装");
                                    } else {
                                        // Example: 3145728 of 12582912 bytes gives progress 25 and
                                        // percentText 25% in an English locale;
                                        // PlatUtils.percentInt picks the value actually shown from
                                        // both.
                                        int progress = (int) ((download.mCurrentBytes * 100) / download.mTotalBytes);
                                        String percentText = NumberFormat.getPercentInstance().format(
                                                (double) download.mCurrentBytes / (double) download.mTotalBytes);
                                        int pi = PlatUtils.percentInt(percentText, progress);
                                        actionButton.setLoadingText(percentText);
                                        actionButton.setProgress(pi);
                                    }
                                } else {
                                    // An unknown total shows 0%.
                                    actionButton.setLoadingText("0%");
                                    actionButton.setProgress(0);
                                }
                                break;
                            // Any other download status resets the button to the install label.
                            default:
                                actionButton.setProgress(0);
                                actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_action"));
                                actionButton.setText("立即安装");
                                break;
                        }
                    }
                } else {
                    // No rows or no DownloadInfo resets the button the same way.
                    LogUtil.LOGV(logTag, "LoadCursorTask mAdapter is null");
                    actionButton.setProgress(0);
                    actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_action"));
                    actionButton.setText("立即安装");
                }
            } else {
                LogUtil.LOGV(logTag, "LoadCursorTask Cursor is null");
                actionButton.setProgress(0);
                actionButton.setBackgroundResource(ResourceUtils.getDrawableIdentifier(activity, "velvilia_main_action"));
                actionButton.setText("立即安装");
            }
            // Cleared so the observer can start the next load.
            loadCursorTask = null;

            LogUtil.LOGI(logTag, "onLoadCursorComplete");
        }

        @Override
        protected void onCancelled(Cursor cursor) {
            // A cancelled task never stores its cursor in the fragment, so it closes it here.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        private Cursor loadAppCursor() {
            // A null cursor from PlatUtils.getAppCursor reaches onPostExecute, which treats it as
            // no download.
            Cursor cursor = PlatUtils.getAppCursor(activity, ads.getId());
            if (cursor != null) {
                try {
                    // getCount makes the query run here on the worker thread rather than later on
                    // the main thread.
                    cursor.getCount();
                    // Only the first row becomes a DownloadInfo.
                    if (cursor.moveToFirst()) {
                        download = new DownloadInfo(cursor);
                    }
                } catch (RuntimeException e) {
                    // A failing query closes the cursor and returns null.
                    cursor.close();
                    cursor = null;
                    LogUtil.LOGE(logTag, e.getMessage(), e);
                }
            }

            // Cancellation is only logged; the cursor is still returned, and onCancelled closes
            // it.
            if (isCancelled()) {
                LogUtil.LOGI(logTag, "LoadCursorTask isCancelled");
            }
            return cursor;
        }
    }
}
