/*
 * Shows one Task's details and lets the user submit it through Client.quans. newInstance stores
 * the Task in the fragment arguments. onCreateView binds the views and takes the Task from saved
 * state or from those arguments; onActivityCreated then fills the title, points, HTML guide and
 * icon and wires the two click handlers. Tapping the bottom layout starts QuansTask, which sends
 * the request off the main thread, updates the Task from the reply, broadcasts it and pops the
 * back stack. The running request is kept in asyncTask so that onDestroyView can cancel it.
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

public class GuideQuansFragment extends Fragment {

    private static final String TAG = LogUtil.makeLogTag(GuideQuansFragment.class);
    /**
     * The Task on screen; set in onCreateView and overwritten in place by QuansTask from the
     * server reply.
     */
    protected Task task;
    /**
     * Captured in onAttach and used as the context for Picasso, the progress dialog, toasts and
     * broadcasts.
     */
    Activity activity;
    /**
     * Each tap replaces this reference, so onDestroyView cancels only the most recently started
     * request.
     */
    AsyncTask<String, Void, ApiResult> asyncTask;

    private TextView titleView;
    private TextView pointView;
    private HtmlTextView ruleView;
    private ImageView backButton;
    private ImageView iconView;
    private LinearLayout bottomLayout;

    /**
     * Stores the Task under the "task" key, the same key that onCreateView and onSaveInstanceState
     * use.
     */
    public static GuideQuansFragment newInstance(Task task) {
        GuideQuansFragment fragment = new GuideQuansFragment();

        Bundle args = new Bundle();

        args.putParcelable("task", task);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.guide_quans, container, false);

        titleView = (TextView) view.findViewById(R.id.tvTitle);
        pointView = (TextView) view.findViewById(R.id.tvPoint);
        ruleView = (HtmlTextView) view.findViewById(R.id.tvRule);

        backButton = (ImageView) view.findViewById(R.id.btnBack);
        iconView = (ImageView) view.findViewById(R.id.ivIcon);
        bottomLayout = (LinearLayout) view.findViewById(R.id.linearLayoutBottom);


        // Saved state wins over the arguments, so the Task last written by onSaveInstanceState is
        // used instead of the one given to newInstance.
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


        // Depends on task having been set in onCreateView, which runs before this callback.
        titleView.setText(task.getName());
        // The points view is filled only when the inflated layout contains it.
        if (pointView != null) {
            pointView.setText(getString(R.string.pointitle, AppUtils.miText(task.getMaward())));
        }
        // Both branches install an HtmlHttpImageGetter, so images in the guide HTML are fetched
        // over HTTP.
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

                // A new QuansTask is built on every tap because an AsyncTask instance can execute
                // only once; the Task id goes in as a string.
                asyncTask = new QuansTask(activity);
                asyncTask.execute(String.valueOf(task.getId()));


            }
        });

        // Picasso shows the default icon while loading and on error; with no icon URL the default
        // is set directly.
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
        // An unfinished request is cancelled with cancel(true), so onCancelled runs instead of
        // onPostExecute after the view is gone.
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
     * Sends the Task id to Client.quans and applies the reply, covering the request with a
     * progress dialog that is closed on completion or cancellation.
     */
    final class QuansTask extends AsyncTask<String, Void, ApiResult> {
        Context context;
        private AlertDialog progressDialog = null;

        public QuansTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the dialog is showing before the
            // request goes out.
            progressDialog = AppUtils.dialogProgress(activity);
        }

        @Override
        protected ApiResult doInBackground(String... params) {
            // params[0] is the id string passed by the click handler.
            return Client.quans(params[0], context);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Reached after cancel(true) in place of onPostExecute, so the dialog has to be closed
            // here as well.
            if(progressDialog != null){
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(ApiResult ret) {

            // A null result, or one that handleResult rejects for "quans", skips straight to
            // closing the dialog.
            if(ret != null && ret.handleResult(activity, "quans")) {

                try {
                    JSONObject json = (JSONObject)new JSONTokener(ret.getData()).nextValue();

                    // optInt gives 0 when the key is absent. For example, 0 shows the no-reward
                    // toast and sends no broadcast, while 5 shows miText(5) and sends the
                    // total-change broadcast.
                    int mawarded = json.optInt("mawarded");
                    if(mawarded <= 0 ){
                        AppUtils.showToast(activity, "任务完成, 无大米奖励");
                    }else{

                        AppUtils.showToast(activity, "任务完成, 赚得大米" + AppUtils.miText(mawarded));

                        //broadcast 总大米变化
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
                                "me.ixroza.MzReceiver.TotalDami"));
                    }

                    // getJSONObject throws if "tasks" or its "task" is missing; the catch logs the
                    // error and the back stack stays as it is.
                    JSONObject jsonTasks = json.getJSONObject("tasks");

                    JSONObject jsonTask = jsonTasks.getJSONObject("task");

                    // Mutates the shared Task, so the broadcast extra and any later saved state
                    // carry the refreshed fields.
                    task.fromJson(jsonTask);

                    Intent i = new Intent("me.ixroza.intent.action.TASK.LOAD.DONE");
                    // Limiting the broadcast to this package keeps it inside the app; the updated
                    // Task travels as the "task" extra.
                    i.setPackage(activity.getPackageName());
                    i.putExtra("task", task);
                    activity.sendBroadcast(i);

                    TabFragmentActivity.popBackStack();

                } catch (Exception e) {
                    LOGE(TAG, e.getMessage(), e);
                }
            }

            // This sits outside the success branch, so the dialog closes after failures and parse
            // errors too.
            if(progressDialog != null){
                progressDialog.dismiss();
            }
        }
    }
}
