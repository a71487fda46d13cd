/*
 * Shows a task screen built from a JSON configuration kept in the task's field2: a banner, an HTML
 * description, an action button and one native ad. onActivityCreated parses that configuration and
 * loads either an InMobi or a GDT native ad. It then either enables the button at once or starts a
 * countdown that keeps openSec current. Once config's kankan_open is 1, a tap runs
 * KankanStatusTask, which calls Client.kankanStatus and, for category 312 tasks, merges the
 * returned fields into field2 and swaps to KankanFragment. onDestroyView writes the remaining
 * seconds and open state back into field2 and broadcasts the updated task.
 */
package me.ixroza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiNative;
import com.jalnotra.interfaces.OnAdViewListener;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.squareup.picasso.Picasso;

import java.util.List;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Serves as its own listener for the jalnotra ad-view callbacks and the GDT native ad callbacks.
 * InMobi callbacks go to the inner InMobiAdListener instead.
 */
public class KankanFragment2 extends Fragment implements OnAdViewListener, NativeAD.NativeAdListener
{
    private static final String TAG = LogUtil.makeLogTag(KankanFragment2.class);
    Activity activity;
    /**
     * Parsed from field2 in onActivityCreated, and an empty object if parsing fails. That way
     * every optInt and optString read gives 0 or an empty string rather than throwing.
     */
    private JSONObject config = null;
    private LinearLayout bannerLayout = null;
    private HtmlTextView descText = null;
    private Button actionButton = null;
    private TextView descView;
    /**
     * Created only when kankan_open is neither 1 nor 2, so it can be null, and onDestroyView
     * checks for that.
     */
    private KankanCountDownTimer countDown;
    /**
     * Seconds left on the countdown. onActivityCreated has a local of the same name, so this field
     * is assigned there only in the countdown branch. It stays 0 when the button is open from the
     * start.
     */
    private int openSec;
    private Task task;
    private View divider;
    private View bottomView;

    /**
     * The task travels as a parcelable argument so it survives fragment re-creation; it is read
     * back in onActivityCreated.
     */
    public static KankanFragment2 newInstance(Task task)
    {
        KankanFragment2 f = new KankanFragment2();

        Bundle args = new Bundle();
        args.putParcelable("task", task);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = activity;
        LogUtil.LOGI(TAG, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogUtil.LOGI(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LogUtil.LOGI(TAG, "onCreateView");
        View root = inflater.inflate(R.layout.task_kankan, container, false);

        bannerLayout = (LinearLayout) root.findViewById(R.id.banner_layout);
        descText = (HtmlTextView) root.findViewById(R.id.kankan_desc);
        actionButton = (Button) root.findViewById(R.id.kankan_action);
        // config is read at click time, so a button that onFinish opens (by putting kankan_open 1)
        // starts working without being rebuilt. With kankan_open 2 the gray button does nothing
        // when tapped.
        actionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                if (config.optInt("kankan_open") == 1)
                {
                    // A new task object is built per tap because an AsyncTask instance can be
                    // executed only once.
                    new KankanStatusTask(activity, task).execute(new String[0]);
                }
            }
        });
        divider = root.findViewById(R.id.kankan_divider);
        bottomView = root.findViewById(R.id.kankan_bottom);
        return root;
    }

    /**
     * Non-null only when the config carries kankan_inmobi_placement_id. onResume, onPause and
     * onDestroyView forward to it only in that case.
     */
    InMobiNative inmobiNative;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        task = getArguments().getParcelable("task");
        try
        {
            // field2 must hold a JSON object; everything below reads config. A parse failure is
            // logged and leaves an empty config.
            config = new JSONObject(task.getField2());
        }
        catch (JSONException e)
        {
            LogUtil.LOGE(TAG, e.getMessage(), e);
            config = new JSONObject();
        }

        // The InMobi placement id wins when present; otherwise GDT is used with the appid and
        // taskposId keys. Long.valueOf throws NumberFormatException on a non-numeric id, and
        // nothing here catches it.
        if (config.has("kankan_inmobi_placement_id"))
        {
            // The SDK is initialised before the InMobiNative is constructed and loaded.
            MyApplication.getMyApplication().initInmobiSDK(activity);
            inmobiNative = new InMobiNative(activity, Long.valueOf(config.optString("kankan_inmobi_placement_id")), new InMobiAdListener());
            inmobiNative.load();
        }
        else
        {
            // Requests a single ad; the result arrives in onADLoaded or onNoAD on this fragment.
            new NativeAD(activity, config.optString("kankan_gdt_appid"), config.optString("kankan_gdt_taskposId"), this).loadAD(1);
        }

        TabFragmentActivity.setNick(R.drawable.ic_ab_back_holo_dark, null, TabFragmentActivity.popBack, task.getName(), false);

        JSONObject headBanner = config.optJSONObject("head_banner");
        // Paired with AppUtils.unInitBanner in onDestroyView.
        AppUtils.initBanner(activity, headBanner, bannerLayout, null);
        descText.setHtml(config.optString("kankan_desc"), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(descText));

        int open = config.optInt("kankan_open");// 1: open, 2: open with gray button, otherwise count down
        int openSec = config.optInt("kankan_open_sec");

        // Example: kankan_open 0 with kankan_open_sec 90 gives a 90000 ms timer ticking each
        // second, and the button shows the remaining time until onFinish. If kankan_open_sec is
        // missing, optInt gives 0 and the timer is 0 ms.
        if (open == 1)
        {
            actionButton.setText(config.optString("kankan_guide"));
        }
        else if (open == 2)
        {
            actionButton.setText(config.optString("kankan_guide"));
            actionButton.setBackgroundResource(R.drawable.mobile_button_stroke_gray);
        }
        else
        {
            // Assigns the field explicitly because the local variable shadows it.
            this.openSec = openSec;
            countDown = new KankanCountDownTimer(openSec * 1000, 1000);
            countDown.start();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Analytics page start and end are paired here and in onPause, with the class name as the
        // page name.
        com.umeng.analytics.MobclickAgent.onPageStart(getClass().getName());
        if (inmobiNative != null)
            inmobiNative.resume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getClass().getName());
        if (inmobiNative != null)
            inmobiNative.pause();
    }

    @Override
    public void onDestroyView()
    {
        LogUtil.LOGI(TAG, "onDestroyView");

        // Cancelling first stops further onTick calls, so the openSec written below is the final
        // value.
        if (countDown != null)
        {
            countDown.cancel();
        }

        try
        {
            JSONObject data = new JSONObject(task.getField2());
            // Only the remaining seconds are saved, re-read from field2 rather than taken from
            // config. The kankan_open stored here is derived from openSec, keeping a gray button
            // (kankan_open 2) as it was.
            data.put("kankan_open_sec", openSec);
            // openSec is set by the count-down branch, by onTick and by onFinish. When no count-down
            // is left it is 0, so kankan_open is stored as 1, or as 2 when it came in as 2.
            if (openSec == 0)
            {
                data.put("kankan_open", config.optInt("kankan_open") == 2 ? 2 : 1);
            }
            else
            {
                // Example: leaving with 42 seconds to go stores kankan_open_sec 42 and kankan_open
                // 0, so the next screen built from this field2 restarts the countdown at 42.
                data.put("kankan_open", 0);
            }
            task.setField2(data.toString());

            // setPackage limits delivery to this app. The extra carries the task with its
            // rewritten field2.
            Intent intent_kankan_count_down = new Intent();
            intent_kankan_count_down.setAction("me.ixroza.intent.action.kankancount.down");
            intent_kankan_count_down.setPackage(activity.getPackageName());
            intent_kankan_count_down.putExtra("task", task);
            activity.sendBroadcast(intent_kankan_count_down);
        }
        catch (JSONException e)
        {
            LogUtil.LOGE(TAG, e.getMessage(), e);
        }

        AppUtils.unInitBanner(bannerLayout);

        if (inmobiNative != null)
        {
            inmobiNative.destroy();
            inmobiNative = null;
        }

        super.onDestroyView();
    }

    /**
     * Inner (non-static) so it can write the fragment's openSec, actionButton and config.
     */
    final class KankanCountDownTimer extends CountDownTimer
    {
        public KankanCountDownTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
            LogUtil.LOGI(TAG, "MyCount");
        }

        @Override
        public final void onTick(long millisUntilFinished)
        {
            // Integer division truncates, so 59500 ms left shows and stores 59 seconds.
            long second = millisUntilFinished / 1000;
            openSec = (int) second;
            String str = AppUtils.formatElapsedTime(second) + "以后可以赚钱";
            actionButton.setText(str);
        }

        @Override
        public final void onFinish()
        {
            LogUtil.LOGI(TAG, "onFinish");
            // Setting openSec to 0 makes onDestroyView store the open state instead of a
            // countdown.
            openSec = 0;
            actionButton.setText(config.optString("kankan_guide"));
            try
            {
                // Updating config is what lets the click listener start accepting taps.
                config.put("kankan_open", 1);
            }
            catch (JSONException e)
            {
                LogUtil.LOGE(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Static nested, holding its own activity and task references. It uses the raw AsyncTask type,
     * so the result is cast in onPostExecute.
     */
    private static final class KankanStatusTask extends AsyncTask
    {
        private Activity activity;
        private Task task;
        private AlertDialog dialog;

        @Override
        protected final Object doInBackground(Object[] arrayOfParams)
        {
            // Runs on a worker thread; its return value is handed to onPostExecute on the main
            // thread.
            return Client.kankanStatus(String.valueOf(task.getId()), activity);
        }

        public KankanStatusTask(Activity activity, Task task)
        {
            this.activity = activity;
            this.task = task;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            ApiResult apiResult = (ApiResult) result;
            // The response body is parsed only when the result is non-null and handleResult
            // returns true.
            if (apiResult != null && apiResult.handleResult(activity, "kankanStatus"))
            {
                try
                {
                    // nextValue returns whatever JSON value comes first, so a non-object body
                    // fails the cast with ClassCastException, which the generic catch below logs.
                    JSONObject response = (JSONObject) new JSONTokener(apiResult.getData()).nextValue();

                    String msg = response.optString("msg");
                    //0:nothing,1:dlg,2:toast
                    int dlg = response.optInt("dlg");
                    int open = response.optInt("open");

                    // Any dlg value other than 1 or 2 shows nothing, but open is still acted on.
                    if (dlg == 1)
                    {
                        AppUtils.showErrorDlg(activity, "温馨提示", msg, false);
                    }
                    else if (dlg == 2)
                    {
                        AppUtils.showToast(activity, msg);
                    }

                    if (open == 1)
                    {
                        // Only category 312 is acted on; for other categories open 1 has no effect
                        // here.
                        switch (task.getCat())
                        {
                            case 312:
                                String task_json = response.optString("task_json");
                                // Merges onto the current field2: other keys are kept, and these
                                // six are overwritten from task_json. Keys missing there become an
                                // empty string or 0. A missing kankan_adarray yields null, and
                                // putting null removes that key.
                                JSONObject data = (JSONObject) new JSONTokener(task.getField2()).nextValue();
                                JSONObject data_update = (JSONObject) new JSONTokener(task_json).nextValue();
                                data.put("kankan_detail_guide", data_update.optString("kankan_detail_guide"));
                                data.put("kankan_sec", data_update.optInt("kankan_sec"));
                                data.put("kankan_clicked", data_update.optInt("kankan_clicked"));
                                data.put("kankan_tips", data_update.optString("kankan_tips"));
                                data.put("count_down_time", data_update.optInt("count_down_time"));
                                data.put("kankan_adarray", data_update.optJSONArray("kankan_adarray"));
                                task.setField2(data.toString());

                                // Pops this fragment before opening KankanFragment with the merged
                                // task.
                                TabFragmentActivity.popBackStack();
                                TabFragmentActivity.changeFragment(KankanFragment.newInstance(task));
                                break;
                            default:
                                break;
                        }
                    }
                    else
                    {
                        LogUtil.LOGW(TAG, "not open");
                    }
                }
                catch (Exception e)
                {
                    LogUtil.LOGE(TAG, e.getMessage(), e);
                }
            }

            // Outside the success branch, so the progress dialog from onPreExecute is dismissed on
            // a null result or a parse failure too.
            if (dialog != null)
            {
                dialog.dismiss();
            }
        }

        @Override
        protected final void onPreExecute()
        {
            super.onPreExecute();
            dialog = AppUtils.dialogProgress(activity);
        }
    }

    // ----------------------jalnotra ad view

    @Override
    public void onAdClicked(View view)
    {
        // This and the other seven OnAdViewListener callbacks below only log.
        LogUtil.LOGI(TAG, "onAdClicked");
    }

    @Override
    public void onAdDisplayed(View view)
    {
        LogUtil.LOGI(TAG, "onAdDisplayed");
    }

    @Override
    public void onAdRecieved(View view)
    {
        LogUtil.LOGI(TAG, "onAdRecieved");
    }


    @Override
    public void onAdRecieveFailed(View view, String reason)
    {
        LogUtil.LOGI(TAG, "onAdRecieveFailed:" + reason);

    }

    @Override
    public void onAdClosedAd(View view)
    {
        LogUtil.LOGI(TAG, "onAdClosedAd");
    }

    @Override
    public void onAdSpreadPrepareClosed()
    {
        LogUtil.LOGI(TAG, "onAdSpreadPrepareClosed");
    }

    @Override
    public void onAdClosedByUser()
    {
        LogUtil.LOGI(TAG, "onAdClosedByUser");
    }


    @Override
    public void onAdNotifyCustomCallback(ViewGroup viewGroup, int first, int second)
    {
        LogUtil.LOGI(TAG, "onAdNotifyCustomCallback");
    }

    // -----------------------------gdt ad

    NativeADDataRef adData;

    @Override
    public void onADLoaded(List<NativeADDataRef> ads)
    {
        // Only the first ad in the list is used.
        if (ads.size() > 0)
        {
            adData = ads.get(0);
            // The load can finish after the view is gone; isRootDetached guards every findViewById
            // below.
            if (adData != null && !isRootDetached())
            {
                View view = getView();

                // The divider and bottom area become visible only once an ad is bound.
                divider.setVisibility(View.VISIBLE);
                bottomView.setVisibility(View.VISIBLE);

                ImageView img_logo = (ImageView) view.findViewById(R.id.img_logo);
                ImageView img_poster = (ImageView) view.findViewById(R.id.img_poster);
                TextView text_name = (TextView) view.findViewById(R.id.text_name);
                descView = (TextView) view.findViewById(R.id.text_desc);

                if (!TextUtils.isEmpty(adData.getIconUrl()))
                {
                    Picasso.with(activity).load(adData.getIconUrl()).placeholder(R.drawable.detailicon_default).
                            error(R.drawable.detailicon_default).into(img_logo);
                }
                if (!TextUtils.isEmpty(adData.getImgUrl()))
                {
                    Picasso.with(activity).load(adData.getImgUrl()).placeholder(R.drawable.detailicon_default).
                            error(R.drawable.detailicon_default).into(img_poster);
                }

                text_name.setText(adData.getTitle());
                descView.setText(adData.getDesc());
                // Reports the impression on the container; the click listener below forwards taps
                // to the same ad object.
                adData.onExposured(view.findViewById(R.id.nativeADContainer));
                view.findViewById(R.id.nativeADContainer).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View view)
                    {
                        adData.onClicked(view);
                    }
                });
            }
            LogUtil.LOGI(TAG, "原生广告加载成功");
        }
        else
        {
            LogUtil.LOGI(TAG, "NOADReturn");
        }
    }

    @Override
    public void onNoAD(int errorCode)
    {
        LogUtil.LOGI(TAG, "onNoAD:" + errorCode);
    }

    @Override
    public void onADStatusChanged(NativeADDataRef nativeADDataRef)
    {
        // Replaces the ad description with an action label built from the adData field.
        descView.setText(updateAdAction(adData));
    }

    /**
     * Maps app status codes to a label. Example: status 4 with progress 35 gives the downloading
     * label plus "35%", while progress 0 gives the label alone. Non-app ads and unlisted statuses
     * fall through to the final label.
     */
    private String updateAdAction(NativeADDataRef ad)
    {
        if (adData == null)
        {
            return "……";
        }
        else if (adData.isAPP())
        {
            switch (adData.getAPPStatus())
            {
                case 0:
                    return "点击下载";
                case 1:
                    return "点击启动";
                case 2:
                    return "点击更新";
                case 4:
                    return "下载中" + ((adData.getProgress() > 0) ? (adData.getProgress() + "%") : "");
                case 8:
                    return "下载完成";
                case 16:
                    return "下载失败,点击重试";
            }
        }
        return "查看详情";
    }

    @Override
    public void onADError(NativeADDataRef adRef, int errorCode)
    {
        LogUtil.LOGI(TAG, "onADError:" + errorCode);
    }

    /**
     * True when getView() is null, that is, before onCreateView or after onDestroyView. That case
     * is logged.
     */
    private boolean isRootDetached()
    {
        boolean isDetached = getView() == null;
        if (isDetached)
        {
            LogUtil.LOGI(TAG, "root = null onDestroyView");
        }
        return isDetached;
    }

    // inmobi
    class InMobiAdListener implements InMobiNative.NativeAdListener
    {
        /**
         * Shadows the outer TAG so InMobi log lines carry this listener's own tag.
         */
        private final String TAG = LogUtil.makeLogTag(InMobiAdListener.class);

        @Override
        public void onAdLoadSucceeded(InMobiNative inMobiNative)
        {
            Log.e(TAG, "onAdLoadSucceeded");
            // The ad view is bound only when the callback supplies an ad and the fragment still
            // has its root view.
            if (inMobiNative != null)
            {
                if (!isRootDetached())
                {

                    View root = getView();
                    final LinearLayout vAdContainer = (LinearLayout) root.findViewById(R.id.video_ad_container);
                    divider.setVisibility(View.VISIBLE);

                    vAdContainer.setVisibility(View.VISIBLE);
                    // Clearing the container first keeps a repeated load from stacking a second ad
                    // view.
                    vAdContainer.removeAllViews();
                    vAdContainer.addView(inMobiNative.getPrimaryViewOfWidth(vAdContainer, vAdContainer, 0));
                    vAdContainer.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public final void onClick(View view)
                        {
                            // Uses the fragment's inmobiNative field rather than the callback
                            // argument.
                            inmobiNative.reportAdClickAndOpenLandingPage();
                        }
                    });
                }
            }
        }

        @Override
        public void onAdLoadFailed(InMobiNative inMobiNative, InMobiAdRequestStatus inMobiAdRequestStatus)
        {
            Log.e(TAG, "onAdLoadFailed : " + inMobiAdRequestStatus.getMessage() + " " + inMobiAdRequestStatus.getMessage() + " " + inMobiAdRequestStatus.getStatusCode());
        }

        @Override
        public void onAdFullScreenDismissed(InMobiNative inMobiNative)
        {
            // This and the remaining InMobi callbacks only log.
            Log.e(TAG, "onAdFullScreenDismissed");
        }

        @Override
        public void onAdFullScreenDisplayed(InMobiNative inMobiNative)
        {
            Log.e(TAG, "onAdFullScreenDisplayed");
        }

        @Override
        public void onUserWillLeaveApplication(InMobiNative inMobiNative)
        {
            Log.e(TAG, "onUserWillLeaveApplication");
        }

        @Override
        public void onAdImpressed(InMobiNative inMobiNative)
        {
            Log.e(TAG, "onAdImpressed");
        }

        @Override
        public void onAdClicked(InMobiNative inMobiNative)
        {
            Log.e(TAG, "onAdClicked");
        }

        @Override
        public void onMediaPlaybackComplete(InMobiNative inMobiNative)
        {
            Log.e(TAG, "onMediaPlaybackComplete");
        }
    }
}
