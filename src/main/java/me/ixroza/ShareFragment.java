/*
 * Lets the user share a task by tapping the bottom area, choosing by the task's package name
 * between sharing at once and first fetching an authorization URL when the stored token looks
 * absent. The authorization URL opens in ActWebView, started for result with request code 1, and a
 * RESULT_AUTHORIZED return triggers the share. Both network calls run in AsyncTasks that return
 * ApiResult objects. The share result's data is read as JSON for a message to show and an award
 * count, and a positive award sends a local broadcast.
 */
package me.ixroza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;
import me.ixroza.util.UserInfo;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ShareFragment extends BaseTaskFragment {
    private final static String logTag = LogUtil.makeLogTag(ShareFragment.class);
    /**
     * Stores the task as a parcelable argument under the key "task".
     */
    public static ShareFragment newInstance(Task task) {
        ShareFragment fragment = new ShareFragment();
        final Bundle b = new Bundle();
        b.putParcelable("task", task);
        fragment.setArguments(b);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, parent, savedInstanceState, R.layout.task_detail_share);
    }
    
    @Override
    protected final void setupContent() {
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                final UserInfo ui = UserInfo.getInstance(activity);
                // The package name picks which stored token to check. A token that is empty or the
                // literal string "false" counts as not authorized, so the auth URL flow runs
                // instead of sharing.
                if (task.getPackageName().equals("sina")) {
                    if (AppUtils.isEmpty(ui.getTsina()) || ui.getTsina().equals("false")) {
                        loadTask = new AuthUrlTask();
                        loadTask.execute("sina");
                    } else {
                        loadTask = new ShareTask2(activity);
                        loadTask.execute(String.valueOf(task.getId()));
                    }
                } else if (task.getPackageName().equals("qq")) {
                    if (AppUtils.isEmpty(ui.getTqq()) || ui.getTqq().equals("false")) {
                        loadTask = new AuthUrlTask();
                        loadTask.execute("qq");
                    } else {
                        loadTask = new ShareTask2(activity);
                        loadTask.execute(String.valueOf(task.getId()));
                    }
                } else {
                    // Any package name other than the two handled values only gets a toast, and no
                    // request is made.
                    AppUtils.showToast(activity, "不支持的分享类型");
                }
            }
        });
    }
    private final class AuthUrlTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread, where params[0] is the package name passed to execute.
            return Client.authurl((String)params[0], activity);
        }
        @Override
        protected final void onPostExecute(Object result) {
            ApiResult ar = (ApiResult)result;
            // A null or failed result, or an empty URL, ends without opening the web view or
            // telling the user.
            if (ar != null && ar.isIsok()) {
                String authurl = ar.getData();
                if (!TextUtils.isEmpty(authurl)) {
                    final Intent i = new Intent(activity, ActWebView.class);
                    final Bundle b = new Bundle();
                    b.putString("url", authurl);
                    // The web view receives the task id and package name as well as the URL.
                    b.putString("id", String.valueOf(task.getId()));
                    b.putString("field1", task.getPackageName());
                    i.putExtras(b);
                    // Request code 1 is the one onActivityResult checks for.
                    startActivityForResult(i, 1);
                }
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request or result code leaves the task unshared.
        if (requestCode == 1 && resultCode == ActWebView.RESULT_AUTHORIZED) {
            // This share starts directly and is not stored in loadTask, unlike the one started
            // from the click handler.
            new ShareTask2(activity).execute(String.valueOf(task.getId()));
        }
    }
    private final class ShareTask2 extends AsyncTask {
        Context context;
        private AlertDialog progressDialog;
        public ShareTask2(Context context) {
            this.context = context;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created on the main thread before the request and dismissed at the end
            // of onPostExecute, including when the result is null.
            progressDialog = AppUtils.dialogProgress(activity);
        }
        @Override
        protected final Object doInBackground(Object[] params) {
            return Client.share((String)params[0], context);
        }
        @Override
        protected final void onPostExecute(Object result) {
            ApiResult ar = (ApiResult)result;
            if (ar != null) {
                // The data is parsed only when handleResult returns true.
                if (ar.handleResult(activity, "share")) {
                    try {
                        // A data value that is not a JSON object makes the cast throw, and the
                        // catch only logs it, so no toast appears.
                        JSONObject jo = (JSONObject) new JSONTokener(ar.getData()).nextValue();
                        String msg = jo.optString("msg");
                        int mawarded = jo.optInt("mawarded");
                        AppUtils.showToast(activity, msg);
                        // optInt gives 0 when the key is missing, so the award broadcast goes out
                        // only for a count of at least 1.
                        if (mawarded > 0) {
                            android.support.v4.content.LocalBroadcastManager.getInstance(activity)
                                            .sendBroadcast(new Intent("me.ixroza.MzReceiver.TotalDami"));
                        }
                    } catch (Exception e) {
                        LogUtil.LOGE(logTag, e.getMessage(), e);
                    }
                }
            }
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }
}
