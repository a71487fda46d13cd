/*
 * Shows the detail screen for one ad task passed in under the "ads" argument. The screen has a
 * header, info lines, two screenshots, a step list built from the task's Cks entries and an action
 * button that starts a download. For category 39 the ad may arrive without its detail, so the
 * fragment requests it through DOW's getAdDetail and binds when dataListener answers; other
 * categories bind straight from onResume. Download progress reaches the button by two paths: a
 * broadcast receiver registered in onCreate and, for category 39, a DOW download listener. Both
 * write the shared progress field, which bindAds reads whenever it rebuilds the button.
 */
package me.ixroza;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.dow.android.DOW;
import cn.dow.android.listener.DataListener;
import cn.dow.android.listener.DownloadListener;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;

import java.util.List;
import java.util.Map;

import me.ixroza.util.AdListManager;
import velvilia.plat.lib.LogUtil;
import velvilia.plat.Ads;
import velvilia.plat.AdsCallback;
import velvilia.plat.Cks;
import velvilia.plat.ProcessButton;
import velvilia.plat.AdChannel;
import velvilia.plat.util.DeviceUtil;
import velvilia.plat.util.PrefUtil;
import velvilia.plat.util.ResourceUtils;
import velvilia.plat.util.PlatUtils;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * 任务详情
 *
 */
public class AdDetailFragment extends Fragment  {
    /**
     * Log tag built from this class, used by every log call here.
     */
    private static final String TAG = LogUtil
            .makeLogTag(AdDetailFragment.class);

    /**
     * Broadcast action that only sets stopSelf, so the next onResume pops this fragment off the
     * back stack instead of acting at once while it may be paused.
     */
    public final static String ACTION_MZ_DIANJOY_STOPSELF = "me.ixroza.intent.action.dianjoy.STOPSELF";

    /**
     * When a callback is set here, onActivityCreated keeps it and does not fall back to the
     * activity or to this fragment; its onBack is the exit path when restored state holds no ads.
     */
    public void setAdsCallbackListener(AdsCallback listener) {
        this.adsCallback = listener;
    }

    /**
     * The ad travels in the arguments bundle under the key "ads". onCreate, onActivityCreated and
     * onResume all read that key, and onResume may overwrite it with an ad from a new intent.
     */
    public static AdDetailFragment newInstance(Ads ads) {
        AdDetailFragment f = new AdDetailFragment();

        Bundle args = new Bundle();
        args.putParcelable("ads", ads);
        f.setArguments(args);

        return f;
    }

    /**
     * True while a getAdDetail request is outstanding, so onActivityCreated and onResume never
     * issue a second one; both dataListener callbacks and onDestroyView clear it.
     */
    private boolean loading;
    /**
     * Records whether onCreate registered downloadListener, so onDestroy unregisters only what was
     * registered.
     */
    private boolean downloadListenerRegistered;
    /**
     * Host activity stored in onAttach and used as the Context everywhere else, so every lifecycle
     * step that reads it relies on onAttach having run first.
     */
    private Activity activity;

    /**
     * Both action names are prefixed with the host package name; for package "me.ixroza"
     * progressAction becomes "me.ixroza.action_app_download_progress".
     */
    private String progressAction;
    private String statusAction;
    /**
     * Last known download percent for this ad, set by the receiver, the download listener and
     * onDownloadSuccess. bindAds shows it as a bar only when it lies strictly between 0 and 100,
     * and onDestroyView resets it to 0.
     */
    private int progress;
    private AdsCallback adsCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resets the channel origin to -1; bindAds and onDestroy repeat the same reset.
        AdChannel.setFrom(activity, -1);

        progressAction = activity.getPackageName()
                + ".action_app_download_progress";
        statusAction = activity.getPackageName()
                + ".action_download_status";
        // One receiver serves all three actions, and onReceive tells them apart by comparing the
        // action string.
        IntentFilter filter = new IntentFilter();
        filter.addAction(progressAction);
        filter.addAction(statusAction);
        filter.addAction(ACTION_MZ_DIANJOY_STOPSELF);
        // The receiver is registered here and unregistered in onDestroy, so it spans the
        // fragment's whole life rather than the life of its view.
        PlatUtils.registerAppReceiver(activity, receiver, filter);

        // The ads field is not assigned until onActivityCreated, so the category is read straight
        // from the arguments here. The download listener is registered only for cat 39, and
        // onDestroy unregisters it only if it was registered here.
        Ads tmpAds = getArguments().getParcelable("ads");
        int cat = tmpAds.getCat();
        if (cat == 39) {
            DOW.getInstance(activity).registerDownLoadListener(
                    downloadListener);
            downloadListenerRegistered = true;
        }

        LogUtil.LOGI(TAG, "onCreate");
    }

    /**
     * Fills every view from ads and does nothing until ads.isLoader() is true, so a category 39 ad
     * stays blank until the fetched detail replaces it. Both onResume and dataListener call it,
     * and each call rebuilds the step list and the action button from scratch.
     */
    private void bindAds() {
        LogUtil.LOGI(TAG, "init");
        if (!ads.isLoader()) {
            LogUtil.LOGI(TAG, "init is not isLoader");
            return;
        }
        bodyScroll.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        titleView.setText(ads.getName());
        // Status 0 shows the detail block and safety icons, with the info lines holding size,
        // download count and total award. Any other status hides them and uses the lines for total
        // award and earned award.
        if (ads.getStatus() == 0) {
            detailLayout.setVisibility(View.VISIBLE);
        } else {
            detailLayout.setVisibility(View.GONE);
        }
        if (ads.getStatus() == 0) {
            appView1.setHtml(
                    ads.getSize(),
                    new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(appView1));
            appView2.setHtml(ads.getDownloadCount(),
                    new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(appView2));
            // The total award line appears only for a positive amount; miText2 formats it, and the
            // font tag colours it once HtmlTextView renders the HTML.
            if (ads.getTotalAward() > 0) {
                appView3.setHtml(
                        "总奖励 <font color=\"#FF6a36\">"
                                + PlatUtils.miText2(ads.getTotalAward())
                                + "</font>",
                        new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(appView3));
                appView3.setVisibility(View.VISIBLE);
            } else {
                appView3.setVisibility(View.GONE);
            }
            safeIcon1.setVisibility(View.VISIBLE);
            safeIcon2.setVisibility(View.VISIBLE);
        } else {
            // In this branch the first two info lines turn GONE when their amount is zero or less,
            // and the third is always hidden.
            if (ads.getTotalAward() > 0) {
                appView1.setHtml("总奖励 <font color=\"#FF6a36\">"
                                + PlatUtils.miText2(ads.getTotalAward())
                                + "</font>",
                        new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(appView1));
            } else {
                appView1.setVisibility(View.GONE);
            }
            if (ads.getEaward() > 0) {
                appView2.setHtml("已赚 <font color=\"#4E8542\">"
                                + PlatUtils.miText2(ads.getEaward()) + "</font>",
                        new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(appView2));
            } else {
                appView2.setVisibility(View.GONE);
            }
            appView3.setVisibility(View.GONE);
            safeIcon1.setVisibility(View.GONE);
            safeIcon2.setVisibility(View.GONE);
        }
        // A null guide leaves detailText with whatever it already showed.
        if (ads.getGuide() != null) {
            detailText.setHtml(ads.getGuide(),
                    new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(detailText));
        }

        // An empty or null icon URL skips Picasso and shows the placeholder at once; otherwise the
        // same drawable covers both the wait and the failure.
        if (!TextUtils.isEmpty(ads.getIcon())) {
            Picasso.with(activity).load(ads.getIcon())
                    .placeholder(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
                    .error(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
                    .into(iconView);
        } else {
            iconView.setImageResource(R.drawable.velvilia_ic_vm_thumbnail_big_apps);
        }
        if (!TextUtils.isEmpty(ads.getPicFirst())) {

            // A Target is used instead of loading into the ImageView so that scale type, bitmap
            // and border colour change together only on success; on failure nothing changes.
            final Target target1 = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, LoadedFrom loadedFrom) {
                    picView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    picView1.setImageBitmap(bitmap);
                    borderLayout1.setBackgroundColor(activity
                            .getResources()
                            .getColor(R.color.velvilia_track_pic_border));
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                }
            };

            // Picasso keeps only a weak reference to a Target, so storing it in the view's tag
            // keeps it reachable until the load completes.
            picView1.setTag(target1);
            Picasso.with(activity).load(ads.getPicFirst())
                    .placeholder(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
                    .error(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
                    .into(target1);
        } else {
            picView1.setImageResource(R.drawable.velvilia_ic_vm_thumbnail_big_apps);
        }
        // Second screenshot follows the same rules as the first, with its own Target, view and
        // border.
        if (!TextUtils.isEmpty(ads.getPicSecond())) {

            final Target target2 = new Target() {

                @Override
                public void onBitmapLoaded(Bitmap bitmap, LoadedFrom loadedFrom) {
                    picView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    picView2.setImageBitmap(bitmap);
                    borderLayout2.setBackgroundColor(activity
                            .getResources()
                            .getColor(R.color.velvilia_track_pic_border));
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                }

                @Override
                public void onBitmapFailed(Drawable drawable) {
                }
            };
            picView2.setTag(target2);

            Picasso.with(activity).load(ads.getPicSecond())
                    .placeholder(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
                    .error(R.drawable.velvilia_ic_vm_thumbnail_big_apps)
                    .into(target2);
        } else {
            picView2.setImageResource(R.drawable.velvilia_ic_vm_thumbnail_big_apps);
        }

        // Writes -1 under "from_package" and resets the channel origin, the same pair onDestroy
        // writes.
        PrefUtil.putInt(activity, "from_package", -1);
        AdChannel.setFrom(activity, -1);

        LogUtil.LOGI(TAG, "check");

        LogUtil.LOGI(TAG, "setupTask");
        // The step list is built before the button so that its fallback can force the detail block
        // visible after the status check above.
        bindCksList();

        // A download in flight keeps its bar: progress 42 shows "42%" with the bar at 42. Values
        // 0, 100 or -1 show the install label, tag 6 and clickListener, and hide the second
        // button. The in-progress branch attaches no click listener.
        if (progress > 0 && progress < 100) {
            String processText = progress + "%";
            actionButton
                    .setBackgroundResource(R.drawable.velvilia_main_processbutton_action);
            actionButton.setLoadingText(processText);
            actionButton.setProgress(progress);
        } else {
            actionButton.setText("立即安装");
            actionButton
                    .setBackgroundResource(R.drawable.velvilia_main_action);
            actionButton.setTag(Integer.valueOf(6));
            actionButton.setOnClickListener(clickListener);
            secondButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the step list as a vertical chain: an optional leading row, then one row per Cks.
     * Each row has a marker with a line segment above it (loo) and below it (lot). If no row
     * results, it shows the plain detail block instead.
     */
    private void bindCksList() {
        Resources r = activity.getResources();
        int lGray = r.getColor(R.color.velvilia_track_lgray);
        int oColor = r.getColor(R.color.velvilia_track_corange);
        int gColor = r.getColor(R.color.velvilia_track_cgray);
        int white = r.getColor(android.R.color.white);
        // Marker size 22dp and ring width 4dp are converted to pixels once and shared by both ring
        // drawables.
        int s_px = PlatUtils.dipToPixels(activity, 22f);
        int w_px = PlatUtils.dipToPixels(activity, 4f);
        // The line and ring drawables are built once and shared by every row, while each row's
        // lower segment gets a freshly built rectangle.
        GradientDrawable gDrawableline = new GradientDrawable();
        gDrawableline.setShape(GradientDrawable.RECTANGLE);
        gDrawableline.setColor(lGray);

        GradientDrawable gDrawableOrange = new GradientDrawable();
        gDrawableOrange.setShape(GradientDrawable.OVAL);
        gDrawableOrange.setColor(white);
        gDrawableOrange.setSize(s_px, s_px);
        gDrawableOrange.setStroke(w_px, oColor);

        GradientDrawable gDrawableGray = new GradientDrawable();
        gDrawableGray.setShape(GradientDrawable.OVAL);
        gDrawableGray.setColor(white);
        gDrawableGray.setSize(s_px, s_px);
        gDrawableGray.setStroke(w_px, gColor);
        // Clearing first keeps repeated bindAds calls from stacking duplicate rows.
        cksContainer.removeAllViews();
        // The leading row exists only for status 0 with a positive guide award. It shows
        // guideInstall plus the award in orange over the precondition text.
        if (ads.getStatus() == 0
                && ads.getGuideAward() > 0) {
            View row = activity.getLayoutInflater()
                    .inflate(R.layout.velvilia_cks_first_layout, null);
            TextView rowIconFirst = (TextView) row.findViewById(R.id.velvilia_rof);
            View loo = row.findViewById(R.id.velvilia_loo);
            View lot = row.findViewById(R.id.velvilia_lot);
            HtmlTextView rowTextFirst = (HtmlTextView) row
                    .findViewById(R.id.velvilia_rowTextOne);
            HtmlTextView rowTextTwo = (HtmlTextView) row
                    .findViewById(R.id.velvilia_rowTextTwo);
            final String firstText = ads.getGuideInstall()
                    + " <font color=\"#FF6a36\">+"
                    + PlatUtils.miText2(ads.getGuideAward())
                    + "</font>";
            rowTextFirst.setHtml(
                    firstText,
                    new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(rowTextFirst));
            rowTextTwo.setHtml(ads.getPreCondition(),
                    new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(rowTextTwo));

            rowTextFirst.setTextColor(Color.parseColor("#333333"));
            rowTextTwo.setTextColor(Color.parseColor("#333333"));
            rowTextFirst.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            GradientDrawable gDrawablelot = new GradientDrawable();
            gDrawablelot.setShape(GradientDrawable.RECTANGLE);
            gDrawablelot.setColor(lGray);
            // As the leading row is always first, its upper segment is hidden; its lower one is
            // hidden only when no task rows follow.
            loo.setVisibility(View.INVISIBLE);
            List<Cks> tasks = ads.getCksList();
            if (tasks == null || tasks.size() <= 0) {
                lot.setVisibility(View.INVISIBLE);
            }
            PlatUtils.setBackground(rowIconFirst, gDrawableOrange);
            PlatUtils.setBackground(loo, gDrawableline);
            PlatUtils.setBackground(lot, gDrawablelot);
            cksContainer.addView(row);
        }
        // Each task row is chosen by status. Status 0 is locked, with grey award text and a lock
        // icon. Status 2 uses the wait layout with a taken label and the grey ring. Status 1 uses
        // orange text and the orange ring. A non-empty waitText picks the two-line layout for
        // status 0 and 1.
        List<Cks> tasks = ads.getCksList();
        if (tasks != null && tasks.size() > 0) {
            for (int i = 0; i < tasks.size(); i++) {
                final Cks task = tasks.get(i);
                int status = task.getStatus();
                View row = null;
                // Status 0 with no wait text uses the single-line check layout; with wait text it
                // adds a time-not-reached label and the wait text under the guide.
                if (status == 0) {
                    // 0 锁定标记
                    if (TextUtils.isEmpty(task.getWaitText())) {
                        row = activity
                                .getLayoutInflater()
                                .inflate(
                                        R.layout.velvilia_cks_check_layout,
                                        null);
                        ImageView rowIcon = (ImageView) row
                                .findViewById(R.id.velvilia_rof);
                        HtmlTextView rowTextFirst = (HtmlTextView) row
                                .findViewById(R.id.velvilia_rowTextOne);
                        rowTextFirst.setHtml(
                                task.getGuide()
                                        + " <font color=\"#999999\">+"
                                        + PlatUtils.miText2(task.getAward())
                                        + "</font>",
                                new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(rowTextFirst));

                        rowIcon.setImageResource(R.drawable.velvilia_cks_check_lock);
                    } else {
                        row = activity
                                .getLayoutInflater()
                                .inflate(
                                        R.layout.velvilia_cks_check_wait_layout,
                                        null);
                        ImageView rowIcon = (ImageView) row
                                .findViewById(R.id.velvilia_rof);
                        HtmlTextView rowTextFirst = (HtmlTextView) row
                                .findViewById(R.id.velvilia_rowTextOne);
                        TextView rowTextOneLabel = (TextView) row
                                .findViewById(R.id.velvilia_rowTextTwolabel);
                        HtmlTextView rowtextTwo = (HtmlTextView) row
                                .findViewById(R.id.velvilia_rowTextTwo);
                        rowTextFirst.setHtml(
                                task.getGuide()
                                        + " <font color=\"#999999\">+"
                                        + PlatUtils.miText2(task.getAward())
                                        + "</font>",
                                new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(rowTextFirst));
                        rowTextOneLabel.setText("未到时间");
                        rowtextTwo.setHtml(task.getWaitText(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(rowtextTwo));
                        rowIcon.setImageResource(R.drawable.velvilia_cks_check_lock);
                    }
                } else if (status == 2) {
                    row = activity
                            .getLayoutInflater()
                            .inflate(R.layout.velvilia_cks_check_wait_layout,
                                    null);
                    ImageView rowIcon = (ImageView) row
                            .findViewById(R.id.velvilia_rof);
                    HtmlTextView rowTextFirst = (HtmlTextView) row
                            .findViewById(R.id.velvilia_rowTextOne);
                    TextView rowTextOneLabel = (TextView) row
                            .findViewById(R.id.velvilia_rowTextTwolabel);
                    HtmlTextView rowtextTwo = (HtmlTextView) row
                            .findViewById(R.id.velvilia_rowTextTwo);
                    rowTextFirst.setHtml(
                            task.getGuide()
                                    + " <font color=\"#999999\">+"
                                    + PlatUtils.miText2(task.getAward())
                                    + "</font>",
                            new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(rowTextFirst));
                    rowTextOneLabel.setText("已抢完");
                    rowtextTwo.setHtml(task.getWaitText(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(rowtextTwo));
                    PlatUtils.setBackground(rowIcon, gDrawableGray);
                } else if (status == 1) {
                    if (TextUtils.isEmpty(task.getWaitText())) {
                        row = activity
                                .getLayoutInflater()
                                .inflate(
                                        R.layout.velvilia_cks_check_layout,
                                        null);
                        ImageView rowIcon = (ImageView) row
                                .findViewById(R.id.velvilia_rof);
                        HtmlTextView rowTextFirst = (HtmlTextView) row
                                .findViewById(R.id.velvilia_rowTextOne);
                        rowTextFirst.setHtml(
                                task.getGuide()
                                        + " <font color=\"#FF6a36\">+"
                                        + PlatUtils.miText2(task.getAward())
                                        + "</font>",
                                new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(rowTextFirst));
                        rowTextFirst.setTextColor(Color
                                .parseColor("#333333"));
                        rowTextFirst.setTextSize(
                                TypedValue.COMPLEX_UNIT_SP, 16);
                        rowTextFirst.setMinimumHeight(PlatUtils.dipToPixels(
                                activity, 25f));
                        PlatUtils.setBackground(rowIcon, gDrawableOrange);
                    } else {
                        row = activity
                                .getLayoutInflater()
                                .inflate(
                                        R.layout.velvilia_cks_first_layout,
                                        null);
                        TextView rowIcon = (TextView) row
                                .findViewById(R.id.velvilia_rof);
                        HtmlTextView rowTextFirst = (HtmlTextView) row
                                .findViewById(R.id.velvilia_rowTextOne);
                        HtmlTextView rowtextTwo = (HtmlTextView) row
                                .findViewById(R.id.velvilia_rowTextTwo);
                        rowTextFirst.setHtml(
                                task.getGuide()
                                        + " <font color=\"#FF6a36\">+"
                                        + PlatUtils.miText2(task.getAward())
                                        + "</font>",
                                new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(rowTextFirst));
                        rowtextTwo.setHtml(task.getWaitText(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(rowtextTwo));
                        rowTextFirst.setTextColor(Color
                                .parseColor("#333333"));
                        rowtextTwo.setTextColor(Color
                                .parseColor("#333333"));
                        rowTextFirst.setTextSize(
                                TypedValue.COMPLEX_UNIT_SP, 16);
                        PlatUtils.setBackground(rowIcon, gDrawableOrange);
                    }
                }
                // A status outside 0, 1 and 2 leaves row null, so the row is skipped and logged
                // rather than added.
                if (row != null) {
                    View loo = row.findViewById(R.id.velvilia_loo);
                    View lot = row.findViewById(R.id.velvilia_lot);
                    // The upper segment shows only when a row already sits in the container, so
                    // whichever row lands first has none. With two tasks and no leading row, row 0
                    // hides its upper segment and row 1 hides its lower one.
                    if (cksContainer.getChildCount() > 0) {
                        loo.setVisibility(View.VISIBLE);
                    } else {
                        loo.setVisibility(View.INVISIBLE);
                    }

                    GradientDrawable gDrawablelot = new GradientDrawable();
                    gDrawablelot.setShape(GradientDrawable.RECTANGLE);
                    gDrawablelot.setColor(lGray);

                    PlatUtils.setBackground(loo, gDrawableline);
                    PlatUtils.setBackground(lot, gDrawablelot);

                    // Only the last task hides its lower segment, so the chain stops at the final
                    // marker.
                    if (i == tasks.size() - 1) {
                        lot.setVisibility(View.INVISIBLE);
                    }
                    cksContainer.addView(row);
                } else {
                    LogUtil.LOGE(TAG, "cks error status:" + status);
                }
            }
        }

        // With no rows at all, the detail block is forced visible even for a nonzero status, where
        // bindAds had hidden it.
        if (cksContainer.getChildCount() > 0) {
            taskLayout.setVisibility(View.VISIBLE);
        } else {
            // 没有内容，直接显示原始内容
            detailLayout.setVisibility(View.VISIBLE);
            taskLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the layout and stores every view reference that bindAds and the listeners use; no
     * data is bound here, which is left to onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.task_detail_data,
                container, false);

        bodyScroll = (ScrollView) root.findViewById(R.id.velvilia_body);
        bottomLayout = (LinearLayout) root
                .findViewById(R.id.velvilia_linearLayoutBottom);
        emptyView = (LinearLayout) root.findViewById(R.id.velvilia_empty);
        emptyProgress = (ProgressBar) root
                .findViewById(R.id.velvilia_emptyProgress);
        emptyText = (TextView) root.findViewById(R.id.velvilia_emptyText);
        titleView = (TextView) root.findViewById(R.id.velvilia_tvTitle);
        safeIcon1 = root.findViewById(R.id.velvilia_icon_safe1);
        safeIcon2 = root.findViewById(R.id.velvilia_icon_safe2);
        appView1 = (HtmlTextView) root.findViewById(R.id.velvilia_app_view1);
        appView2 = (HtmlTextView) root.findViewById(R.id.velvilia_app_view2);
        appView3 = (HtmlTextView) root.findViewById(R.id.velvilia_app_view3);
        taskLayout = (LinearLayout) root
                .findViewById(R.id.velvilia_task_layout);
        cksContainer = (LinearLayout) root
                .findViewById(R.id.velvilia_cks_container);
        detailLayout = (LinearLayout) root
                .findViewById(R.id.velvilia_relativeLayoutDetail);
        detailText = (HtmlTextView) root.findViewById(R.id.velvilia_detailText);
        iconView = (ImageView) root.findViewById(R.id.velvilia_ivIcon);
        borderLayout1 = (LinearLayout) root
                .findViewById(R.id.velvilia_borderLinear1);
        borderLayout2 = (LinearLayout) root
                .findViewById(R.id.velvilia_borderLinear2);
        picView1 = (ImageView) root.findViewById(R.id.velvilia_pic1);
        picView2 = (ImageView) root.findViewById(R.id.velvilia_pic2);
        actionButton = (ProcessButton) root
                .findViewById(R.id.velvilia_btnaction_one);
        secondButton = (Button) root
                .findViewById(R.id.velvilia_btnaction_two);

        // click listener
        root.findViewById(R.id.velvilia_btnBack).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TabFragmentActivity.popBackStack();
                    }
                });
        return root;
    }

    private ScrollView bodyScroll;
    private LinearLayout detailLayout;
    private LinearLayout taskLayout;
    private LinearLayout bottomLayout;
    private HtmlTextView appView1;
    private HtmlTextView appView2;
    private HtmlTextView appView3;
    private LinearLayout emptyView;
    private ProgressBar emptyProgress;
    private TextView emptyText;
    private View safeIcon1;
    private View safeIcon2;
    private TextView titleView;
    private HtmlTextView detailText;
    private ImageView iconView;
    private ImageView picView1;
    private ImageView picView2;
    private LinearLayout borderLayout1;
    private LinearLayout borderLayout2;
    private LinearLayout cksContainer;
    private ProcessButton actionButton;

    private Button secondButton;

    /**
     * Current ad, first read from the arguments. Restored state, a new intent in onResume or a
     * successful detail fetch may replace it.
     */
    protected Ads ads;
    /**
     * Set only by the stop-self broadcast and read in onResume.
     */
    private boolean stopSelf = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        DeviceUtil.getDeviceInfo(activity);

        // The fallback order is the host activity first, then this fragment, and neither is tried
        // when a callback was already supplied.
        if (adsCallback == null) {
            if (activity instanceof AdsCallback) {
                setAdsCallbackListener((AdsCallback) activity);
            } else if (this instanceof AdsCallback) {
                setAdsCallbackListener((AdsCallback) this);
            }
        }

        // Saved state overrides the arguments. If it holds no ad, the callback's onBack runs and
        // the method returns with ads null, which onResume then stops at.
        ads = getArguments().getParcelable("ads");
        if (savedInstanceState != null) {
            LogUtil.LOGE(TAG, "recover savedInstanceState ok");
            ads = savedInstanceState.getParcelable("ads");
            if (ads == null) {
                LogUtil.LOGW(TAG,
                        "recover savedInstanceState ok ads is null");
                if (adsCallback != null) {
                    adsCallback.onBack();
                }
                return;
            } else {
                LogUtil.LOGW(TAG,
                        "recover savedInstanceState ok ads is not null");
                // A restored ad has its URL set to an empty string before use.
                ads.setUrl("");
            }
        }

        // Only category 39 fetches, and only when not loaded and no request is pending; the
        // loading flag stops the onResume that follows from starting a second request.
        if (ads.getCat() == 39 && !loading) {
            if (!ads.isLoader()) {
                loading = true;
                setLoadingView();
                DOW.getInstance(activity).getAdDetail(activity,
                        (int) ads.getId(), dataListener);
            }
        }
    }

    /**
     * Stores the activity before onCreate runs, since onCreate reads it at once.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
        LogUtil.LOGI(TAG, "onAttach");
    }

    /**
     * Hides the overlay and clears its text; called after a fetched ad converts.
     */
    public void setEmptyView() {
        emptyView.setVisibility(View.GONE);
        emptyText.setText("");
    }

    /**
     * Hides only the spinner and leaves the overlay's visibility as it is, so an overlay shown by
     * setLoadingView now shows the message in place of the content.
     */
    public void setEmptyViewError(String msg) {
        emptyProgress.setVisibility(View.GONE);
        emptyText.setText(msg);
    }

    /**
     * This shows the overlay with the spinner and the loading text.
     */
    public void setLoadingView() {
        emptyView.setVisibility(View.VISIBLE);
        emptyProgress.setVisibility(View.VISIBLE);
        emptyText.setText(R.string.velvilia_loading);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.LOGI(TAG, "onResume");
        LogUtil.LOGI(TAG, "stopSelf:" + stopSelf);
        // stopSelf comes from the stop-self broadcast received while this fragment was away.
        if (stopSelf) {
            TabFragmentActivity.popBackStack();
        }
        // The isNewIntent extra is consumed once. The intent's ad replaces ads and is written back
        // into the arguments, then the flag is reset so later resumes do not reload it.
        boolean isNewIntent = activity.getIntent().getBooleanExtra(
                "isNewIntent", false);
        if (isNewIntent) {
            LogUtil.LOGI(TAG, "onResume newIntent");
            ads = activity.getIntent().getParcelableExtra("ads");
            getArguments().putParcelable("ads", ads);
            activity.getIntent().putExtra("isNewIntent", false);
        }

        // ads is null here only when restored state lacked it or a new intent carried none.
        if (ads == null) {
            LogUtil.LOGW(TAG, "WARN WARN WARN !!!");
            return;
        }

        // Category 39 binds once loaded; otherwise it starts a fetch unless one is pending. Every
        // other category binds at once.
        if (ads.getCat() == 39) {
            if (ads.isLoader()) {
                bindAds();
            } else {
                LogUtil.LOGI(TAG, "onResume is not isLoader");
                if (!loading) {
                    LogUtil.LOGI(TAG, "onResume LoadTask");
                    loading = true;
                    setLoadingView();
                    DOW.getInstance(activity).getAdDetail(activity,
                            (int) ads.getId(), dataListener);
                }
            }
        } else {
            bindAds();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Receives the getAdDetail result. A response after the view is gone is dropped before loading
     * is touched, since onDestroyView has already reset it.
     */
    private DataListener dataListener = new DataListener() {

        @Override
        public void onResponse(Object... responses) {
            if (getView() == null) {
                LogUtil.LOGI(TAG, "root = null onDestroyView");
                return;
            }
            loading = false;
            try {
                // responses[0] must be a Map. A null map means the task is offline today, so a
                // toast shows and the screen pops. A map that AdListManager.domobAds cannot
                // convert, an empty response and any exception all show the no-results message.
                if (responses != null && responses.length > 0) {
                    Map map = (Map) responses[0];
                    if (map == null) {
                        PlatUtils.showToast(activity,
                                "此任务今日已下线，请试试别的任务(39)");
                        TabFragmentActivity.popBackStack();
                    } else {
                        // The current ad's list order is passed through so the rebuilt ad keeps
                        // its place.
                        Ads entity = AdListManager.domobAds(
                                map, ads.getListorder());
                        if (entity != null) {
                            setEmptyView();
                            ads = entity;
                            bindAds();
                        } else {
                            setEmptyViewError(ResourceUtils.getString(activity,
                                    "velvilia_no_search_results"));
                        }
                        LogUtil.LOGI(TAG, "getData onResponse:" + map);
                    }
                } else {
                    setEmptyViewError(ResourceUtils.getString(activity,
                            "velvilia_no_search_results"));
                }
            } catch (Exception e) {
                LogUtil.LOGE(TAG, e.getMessage(), e);
                setEmptyViewError(ResourceUtils.getString(activity,
                        "velvilia_no_search_results"));
            }
        }

        // Shows the no-results message and clears loading, so a later onResume can request again.
        @Override
        public void onError(String error) {
            LogUtil.LOGE(TAG, "onError:" + error);
            setEmptyViewError(ResourceUtils.getString(activity,
                    "velvilia_no_search_results"));
            loading = false;
        }
    };

    /**
     * Keeps the current ad, not the original argument, so onActivityCreated can restore it after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtil.LOGI(TAG, "onSaveInstanceState");
        if (ads != null) {
            outState.putParcelable("ads", ads);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Resets progress and loading with the view, so a recreated view starts with the install
     * button and may fetch again.
     */
    @Override
    public void onDestroyView() {
        LogUtil.LOGI(TAG, "onDestroyView");
        super.onDestroyView();
        progress = 0;
        loading = false;
    }

    @Override
    public void onDestroy() {
        LogUtil.LOGI(TAG, "onDestroy");

        // The receiver is nulled after unregistering so a second onDestroy does not unregister it
        // twice.
        if (receiver != null) {
            LogUtil.LOGI(TAG, "unregisterReceiver");
            activity.unregisterReceiver(receiver);
            receiver = null;
        }

        // Clears the same origin markers that bindAds clears.
        PrefUtil.putInt(activity, "from_package", -1);
        AdChannel.setFrom(activity, -1);
        super.onDestroy();
        PlatUtils.watch(activity, this);
        // Unregisters the download listener only when onCreate registered it, which happens only
        // for category 39.
        if (downloadListenerRegistered) {
            DOW.getInstance(activity).unRegisterDownloadListener(
                    downloadListener);
            downloadListenerRegistered = false;
        }
    }

    /**
     * Handles the three actions registered in onCreate; progress and status broadcasts are applied
     * only when pack_name matches the ad's package.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(progressAction)) {
                try {
                    String pkg = intent.getStringExtra("pack_name");
                    if (ads.getPackageName().equals(pkg)) {
                        actionButton
                                .setBackgroundResource(R.drawable.velvilia_main_processbutton_action);
                        String status_text = "0%";
                        // This local progress shadows the field, which is updated through the
                        // outer reference so bindAds can restore the bar later.
                        int progress = intent
                                .getIntExtra("progress", 0);
                        AdDetailFragment.this.progress = progress;
                        // Progress -1 or 100 resets the button to the install label with no bar. A
                        // value from 1 to 99 shows that percent, such as 37 giving "37%". Zero
                        // shows "0%".
                        if (progress == -1) {
                            actionButton.setProgress(0);
                            actionButton
                                    .setBackgroundResource(R.drawable.velvilia_main_action);
                            actionButton.setText("立即安装");
                            return;
                        } else if (progress > 0) {
                            if (progress == 100) {
                                actionButton.setProgress(0);
                                actionButton
                                        .setBackgroundResource(R.drawable.velvilia_main_action);
                                actionButton.setText("立即安装");
                                return;
                            }
                            status_text = progress + "%";
                        }
                        actionButton.setLoadingText(status_text);
                        actionButton.setProgress(progress);
                    } else {
                        LogUtil.LOGD(TAG, "pack_name not equals");
                    }
                } catch (Exception e) {
                    LogUtil.LOGE(TAG, e.getMessage(), e);
                }
            } else if (intent.getAction().equals(statusAction)) {
                try {
                    String pkg = intent.getStringExtra("pack_name");
                    if (ads.getPackageName().equals(pkg)) {
                        int status = intent.getIntExtra("status", -1);
                        String id = intent.getStringExtra("ad_id");
                    } else {
                        LogUtil.LOGD(TAG, "pack_name not equals");
                    }

                } catch (Exception e) {
                    LogUtil.LOGE(TAG, e.getMessage(), e);
                }
            } else if (ACTION_MZ_DIANJOY_STOPSELF.equals(intent
                    .getAction())) {
                stopSelf = true;
            }

        }
    };

    /**
     * DOW's progress callbacks, matched to this ad by id. The percent is fileSize * 100 /
     * totalSize in integer arithmetic, so 3,000,000 of 12,000,000 bytes gives 25.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onProgressChange(int id, long totalSize, long fileSize) {
            if (ads.getId() == id) {
                String prog = (fileSize * 100 / totalSize) + "%";
                LogUtil.LOGD(TAG, "onProgressChange id:" + id
                        + " Progress:" + prog);
                actionButton
                        .setBackgroundResource(R.drawable.velvilia_main_processbutton_action);
                String status_text = "0%";
                // The same quotient is stored both locally and in the field, so the bar and a
                // later bindAds agree.
                int progress = (int) (fileSize * 100 / totalSize);
                AdDetailFragment.this.progress = (int) (fileSize * 100 / totalSize);
                if (progress == -1) {
                    actionButton.setProgress(0);
                    actionButton
                            .setBackgroundResource(R.drawable.velvilia_main_action);
                    actionButton.setText("立即安装");
                    return;
                } else if (progress > 0) {
                    // A full 100 resets the button to install, as in the broadcast handler.
                    if (progress == 100) {
                        actionButton.setProgress(0);
                        actionButton
                                .setBackgroundResource(R.drawable.velvilia_main_action);
                        actionButton.setText("立即安装");
                        return;
                    }
                    status_text = progress + "%";
                }
                actionButton.setLoadingText(status_text);
                actionButton.setProgress(progress);
            } else {
                LogUtil.LOGD(TAG, "id not equals");
            }
        }

        @Override
        public void onInstallSuccess(int id) {
            LogUtil.LOGD(TAG, "onInstallSuccess id:" + id);
        }

        // Sets progress to 100 so a later bindAds shows the install button rather than a bar.
        @Override
        public void onDownloadSuccess(int id) {
            LogUtil.LOGD(TAG, "onDownloadSuccess id:" + id);
            if (ads.getId() == id) {
                progress = 100;
                actionButton.setProgress(0);
                actionButton
                        .setBackgroundResource(R.drawable.velvilia_main_action);
                actionButton.setText("立即安装");
            } else {
                LogUtil.LOGD(TAG, "id not equals");
            }
        }

        @Override
        public void onDownloadStart(int id) {
            LogUtil.LOGD(TAG, "onDownloadStart id:" + id);
        }

        @Override
        public void onDownloadFailed(int id, String errorMsg) {
            LogUtil.LOGW(TAG, "onDownloadFailed id:" + id + " error:" + errorMsg);
        }

    };

    /**
     * Attached only in bindAds, and only when no download is in progress.
     */
    OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the Integer set in bindAds. Tag 6 starts the download through AdListManager,
            // and any other tag is ignored.
            int action = (Integer) v.getTag();
            switch (action) {
                case 6: {
                    AdListManager
                            .download(
                                    activity, ads);
                    break;
                }
                default:
                    break;
            }
        }
    };
}
