/*
 * Sends the account and pack-log id to the server once, showing a loading animation while the
 * request runs. It then either shows the server's message in place or replaces itself with a
 * MessageDialog. onViewCreated reads the arguments, and the first onResume starts
 * UpdatePackLogTask. The network call runs in doInBackground, and the parsed msg and success
 * values are kept on the task and read by onPostExecute on the UI thread. OK stays disabled until
 * 1.5 s after a kept result and then only closes the dialog. Back is swallowed throughout.
 */
package me.ixroza;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ProcessingDialog extends DialogFragment {

    private static final String logTag = LogUtil.makeLogTag(WinDialog.class);

    private Activity activity;

    private TextView messageView;
    private LoadingView loadingView;
    /**
     * Enabled only by the delayed runnable in onPostExecute; otherwise it stays disabled from
     * onCreateView on.
     */
    Button okButton;

    private int packLogId;
    private String account;

    /**
     * Stops onResume from submitting again when the dialog is resumed a second time. It is a plain
     * field, so a recreated fragment starts with it false.
     */
    private boolean submitted;

    public static ProcessingDialog newInstance(int packLogId, String account) {
        ProcessingDialog self = new ProcessingDialog();
        Bundle args = new Bundle();
        args.putInt("pack_log_id", packLogId);
        args.putString("account", account);
        self.setArguments(args);
        return self;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogUtil.LOGI(logTag, "onAttach");

        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.LOGI(logTag, "onCreate");

        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.LOGI(logTag, "onCreateView");

        View view = inflater.inflate(R.layout.lucky_finish, container, false);

        okButton = (Button) view.findViewById(R.id.finish_ok);
        okButton.setOnClickListener(closeListener);
        // Disabled until a result arrives, so the dialog cannot be closed while the request is
        // running.
        okButton.setEnabled(false);

        loadingView = (LoadingView) view.findViewById(R.id.finish_anim);

        messageView = (TextView) view.findViewById(R.id.finish_msg);
        // Placeholder text that stays until onPostExecute replaces it or the dialog is dismissed.
        messageView.setText("正在处理...");

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.LOGI(logTag, "onViewCreate");

        Bundle args = getArguments();
        packLogId = args.getInt("pack_log_id");
        account = args.getString("account");

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true; // 吞掉系统返回键事件
                }
                return false;
            }
        });
    }

    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ProcessingDialog.this.dismiss();

        }
    };

    /**
     * onResume follows onViewCreated, so packLogId and account are already read when the task
     * starts. Only the first resume starts a submission.
     */
    @Override
    public void onResume() {
        super.onResume();

        LogUtil.LOGI(logTag, "onResume");

        if (!submitted) {
            submitted = true;
            UpdatePackLogTask updatePackLogTask = new UpdatePackLogTask();
            updatePackLogTask.execute();
        }
    }

    /**
     * Uses Object generics. doInBackground returns an ApiResult, or null when the task was
     * cancelled.
     */
    final class UpdatePackLogTask extends AsyncTask<Object, Object, Object> {

        /**
         * Written by fetchResult on the background thread and read by onPostExecute. AsyncTask
         * makes writes in doInBackground visible to onPostExecute.
         */
        private String msg;
        private int success;

        @Override
        protected void onPreExecute() {
            ProcessingDialog.this.loadingView.startAnim();
        }

        @Override
        protected Object doInBackground(Object... params) {

            return fetchResult();
        }

        @Override
        protected void onPostExecute(Object object) {
            ApiResult br = (ApiResult) object;

            // fetchResult sets br to null when the task was cancelled.
            if (br == null) {
                LogUtil.LOGI(logTag, "br is null");

                ProcessingDialog.this.dismiss();
                MessageDialog messageDialog = MessageDialog.newInstance(null, "出现异常，请联系客服处理", "确定");
                AppUtils.showDialogFragment(messageDialog);
            }
            else if (br.isSuccess()) {
                if (br.isIsok()) {
                    // 提交成功
                    if (success == 1) {
                        ProcessingDialog.this.loadingView.stopAnim();

                        // The Handler is created in onPostExecute on the UI thread, so the
                        // runnable also runs on the UI thread.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ProcessingDialog.this.okButton.setEnabled(true);
                            }
                        }, 1500);

                        ProcessingDialog.this.messageView.setText(msg);
                    }
                    else {
                        ProcessingDialog.this.dismiss();
                        MessageDialog messageDialog = MessageDialog.newInstance(null, msg, "确定");
                        AppUtils.showDialogFragment(messageDialog);
                    }
                }
                else {
                    ProcessingDialog.this.dismiss();
                    MessageDialog messageDialog = MessageDialog.newInstance(null, br.getMsg(), "确定");
                    AppUtils.showDialogFragment(messageDialog);
                }
            }
            else {

                ProcessingDialog.this.dismiss();
                MessageDialog messageDialog = MessageDialog.newInstance(null, br.getMsg(), "确定");
                AppUtils.showDialogFragment(messageDialog);
            }
        }

        /**
         * Runs on the background thread. When isIsok is true, getData is parsed as a JSON object.
         * A missing "msg" gives "" and a missing "success" gives 0, which leads onPostExecute to
         * the MessageDialog path. A JSONException clears the success flag, so onPostExecute falls
         * into its last branch and shows br.getMsg().
         */
        private ApiResult fetchResult() {
            LogUtil.LOGI(logTag, "getResult doInBackgroud");

            ApiResult br = Client.getUpdatePackLog(activity, account, packLogId);

            if (isCancelled()) {
                LogUtil.LOGI(logTag, "isCancelled");
                br = null;
            }
            else if (br.isIsok()) {
                try {
                    JSONObject jd = (JSONObject) new JSONTokener(br.getData()).nextValue();

                    msg = jd.optString("msg");
                    success = jd.optInt("success");
                } catch (JSONException e) {
                    br.setSuccess(false);
                }
            }

            return br;
        }
    }
}
