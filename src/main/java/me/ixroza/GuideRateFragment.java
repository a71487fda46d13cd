/*
 * Shows one Task's details and lets the user submit a rating for it through Client.rate.
 * newInstance puts the Task into the fragment arguments. onCreateView binds the views and restores
 * the Task from saved state or from the arguments; onActivityCreated fills title, points, HTML
 * guide and icon and sets up the back and submit handlers. The submit tap runs RateTask in the
 * background, which shows the server's message, refreshes the Task, broadcasts it and pops the
 * back stack. The pending task is held in asyncTask for cancellation in onDestroyView.
 */
package me.ixroza;

import static velvilia.plat.lib.LogUtil.LOGE;
import static velvilia.plat.lib.LogUtil.LOGI;
import static velvilia.plat.lib.LogUtil.LOGW;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class GuideRateFragment extends Fragment {

    private static final String TAG = LogUtil.makeLogTag(GuideRateFragment.class);
    /**
     * The displayed Task; RateTask rewrites its fields from the reply before broadcasting it.
     */
    protected Task task;
    /**
     * Set in onAttach; serves as the context for image loading, dialogs, toasts and broadcasts.
     */
    Activity activity;
    /**
     * Replaced on each submit tap, so only the latest RateTask can be cancelled when the view is
     * destroyed.
     */
    AsyncTask<String, Void, ApiResult> asyncTask;

    private TextView titleView;
    private TextView pointView;
    private HtmlTextView ruleView;
    private ImageView backButton;
    private ImageView iconView;
    private LinearLayout bottomLayout;

    /**
     * The "task" argument key matches the key read in onCreateView and written in
     * onSaveInstanceState.
     */
    public static GuideRateFragment newInstance(Task task) {
        GuideRateFragment fragment = new GuideRateFragment();

        Bundle args = new Bundle();

        args.putParcelable("task", task);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.guide_rate, container, false);

        titleView = (TextView) view.findViewById(R.id.tvTitle);
        pointView = (TextView) view.findViewById(R.id.tvPoint);
        ruleView = (HtmlTextView) view.findViewById(R.id.tvRule);

        backButton = (ImageView) view.findViewById(R.id.btnBack);
        iconView = (ImageView) view.findViewById(R.id.ivIcon);
        bottomLayout = (LinearLayout) view.findViewById(R.id.linearLayoutBottom);


        // Prefers the saved Task over the arguments, so state written by onSaveInstanceState
        // survives re-creation.
        if (savedInstanceState != null) {
            LOGW(TAG, "recover savedInstanceState ok");
            task = savedInstanceState.getParcelable("task");

        } else {
            Task t = getArguments().getParcelable("task");
            if (t != null) {
                task = t;
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // task must already be set, which onCreateView guarantees by running first.
        titleView.setText(task.getName());
        // The points text is written only if the layout provides that view.
        if (pointView != null) {
            pointView.setText(getString(R.string.pointitle, AppUtils.miText(task.getMaward())));
        }
        // Guide HTML is rendered with an image getter that loads pictures over HTTP; the same
        // getter is used when the guide is empty.
        if (!TextUtils.isEmpty(task.getGuide())) {
            ruleView.setHtml(task.getGuide(), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(ruleView));
        } else {
            ruleView.setHtml("", new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(ruleView));
        }


        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                TabFragmentActivity.popBackStack();


            }
        });

        bottomLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // An AsyncTask runs only once, so each tap creates a new RateTask and passes the
                // Task id as a string.
                asyncTask = new RateTask(activity);
                asyncTask.execute(String.valueOf(task.getId()));


            }
        });

        // The default drawable serves as Picasso's placeholder and error image, and is set
        // directly when no icon URL is given.
        if(!TextUtils.isEmpty(task.getIcon())){
            Picasso.with(activity)
                    .load(task.getIcon())
                    .placeholder(R.drawable.detailicon_default)
                    .error(R.drawable.detailicon_default)
                    .into(iconView);
        }else{
            iconView.setImageResource(R.drawable.detailicon_default);
        }


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (task != null) {
            outState.putParcelable("task", task);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        LOGI(TAG, "onDestroyView");
        // cancel(true) on an unfinished task makes it end in onCancelled rather than
        // onPostExecute; the reference is then dropped.
        if (asyncTask != null) {
            AsyncTask.Status st = asyncTask.getStatus();
            if (st != AsyncTask.Status.FINISHED) {
                LOGI(TAG, "mAsyncTask cancel:" + asyncTask.cancel(true));
            } else {
                LOGI(TAG, "AsyncTask.Status.FINISHED");
            }
            asyncTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LOGI(TAG, "onDestroy");
        super.onDestroy();
        AppUtils.watch(activity, this);
    }

    /**
     * 评分
     */
    final class RateTask extends AsyncTask<String, Void, ApiResult> {
        Context context;
        private AlertDialog progressDialog = null;

        public RateTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the main thread before the background call starts.
            progressDialog = AppUtils.dialogProgress(activity);
        }

        @Override
        protected ApiResult doInBackground(String... params) {
            // params[0] is the Task id supplied by the click handler.
            return Client.rate(params[0], context);
        }

        @Override
        protected void onPostExecute(ApiResult ret) {

            // Only a non-null result that handleResult accepts for "rate" is parsed; otherwise the
            // code goes straight to closing the dialog.
            if(ret != null && ret.handleResult(activity, "rate")) {

                try {
                    JSONObject json = (JSONObject)new JSONTokener(ret.getData()).nextValue();

                    // A missing "mawarded" reads as 0. For example, 0 sends no total-change
                    // broadcast and 3 sends one; the server message is toasted in both cases.
                    int mawarded = json.optInt("mawarded");
                    String msg = json.optString("msg");

                    if(mawarded > 0){

                        //broadcast 总大米变化
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                                "me.ixroza.MzReceiver.TotalDami"));
                    }


                    AppUtils.showToast(activity, msg);

                    // A missing "tasks" or "task" object throws, which is logged below and leaves
                    // the screen in place.
                    JSONObject jsonTasks = json.getJSONObject("tasks");

                    JSONObject jsonTask = jsonTasks.getJSONObject("task");

                    // Updates the same Task instance this fragment holds, so the broadcast sends
                    // the refreshed data.
                    task.fromJson(jsonTask);

                    Intent i = new Intent("me.ixroza.intent.action.TASK.LOAD.DONE");
                    // The package restriction keeps this broadcast inside the app; listeners get
                    // the Task in the "task" extra.
                    i.setPackage(activity.getPackageName());
                    i.putExtra("task", task);
                    activity.sendBroadcast(i);

                    TabFragmentActivity.popBackStack();


                } catch (Exception e) {
                    LOGE(TAG, e.getMessage(), e);
                }
            }

            // Runs whether or not the reply was handled, so the dialog is always closed once a
            // result arrives.
            if(progressDialog != null){
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Needed because onPostExecute is skipped after cancellation, and it is the only other
            // place the dialog is dismissed.
            if(progressDialog != null){
                progressDialog.dismiss();
            }
        }
    }
}
