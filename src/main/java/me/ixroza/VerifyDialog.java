/*
 * Asks for a password, checks it with the server in VerifyPwdTask, and reports the outcome through
 * a MessageDialog. Empty input sends nothing and instead flashes the field background for one
 * second. While the request runs, the progress bar replaces the content view. Close only
 * dismisses, while forget opens a fragment through a Task with cat 206 and then dismisses.
 * Failures use the VERIFY category, whose OK creates a new VerifyDialog, so the user can retry in
 * a loop.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;

public class VerifyDialog extends DialogFragment {

    private static final String logTag = LogUtil.makeLogTag(VerifyDialog.class);

    private Activity activity;

    private TextView msgView;
    private EditText pwdInput;
    private Button okButton;
    private ImageButton closeButton;
    private Button forgetButton;
    private ProgressBar progressBar;
    private View content;

    /**
     * msg may be null, in which case onCreateView leaves the layout's own text in place.
     */
    public static VerifyDialog newInstance(String msg) {
        VerifyDialog self = new VerifyDialog();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        self.setArguments(args);
        return self;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lucky_verify, container, false);

        msgView = (TextView) view.findViewById(R.id.verify_msg);
        String msg = getArguments().getString("msg");
        if (msg != null) {
            msgView.setText(msg);
        }

        pwdInput = (EditText) view.findViewById(R.id.verify_pwd);
        okButton = (Button) view.findViewById(R.id.verify_ok);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pwd = pwdInput.getText().toString();

                // Each tap with non-empty text starts a new task. onPreExecute reads the field
                // again on the UI thread.
                if (!AppUtils.isEmpty(pwd)) {
                    VerifyPwdTask verifyPwdTask = new VerifyPwdTask();
                    verifyPwdTask.execute();
                }
                else {
                    // 闪烁表单
                    pwdInput.setBackgroundResource(R.drawable.lucky_input_notice);
                    // The Handler is created on the UI thread, and 1000 ms later it restores the
                    // normal input background. Repeated empty taps each schedule their own
                    // restore.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pwdInput.setBackgroundResource(R.drawable.lucky_account_input);
                        }
                    }, 1000);
                }
            }
        });

        // Close only dismisses; no request is made.
        closeButton = (ImageButton) view.findViewById(R.id.verify_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VerifyDialog.this.dismiss();
            }
        });

        forgetButton = (Button) view.findViewById(R.id.verify_forget);
        forgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Task task = new Task();
                // The Task carries only cat 206 before AppUtils.startFragment opens it.
                task.setCat(206);
                AppUtils.startFragment(activity, task);
                VerifyDialog.this.dismiss();
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.verify_progress);
        content = view.findViewById(R.id.verify_content);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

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

    private final class VerifyPwdTask extends AsyncTask<Object, Object, Object> {

        /**
         * Captured in onPreExecute on the UI thread, so doInBackground never touches the EditText.
         */
        String password;

        @Override
        protected void onPreExecute() {
            password = pwdInput.getText().toString();
            // The progress bar and content are never switched back, because onPostExecute always
            // dismisses the dialog.
            progressBar.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        }

        @Override
        protected Object doInBackground(Object... params) {

            // Blocking server call on the background thread. A result that arrives after
            // cancellation is replaced by null.
            ApiResult br = Client.verifyPwd(activity, password);
            if (isCancelled()) {
                LogUtil.LOGI(logTag, "isCancelled");
                br = null;
            }

            return br;
        }

        @Override
        protected void onPostExecute(Object object) {
            ApiResult br = (ApiResult) object;
            MessageDialog messageDialog;

            // A null result (cancelled) or a rejection produces a VERIFY dialog, whose OK reopens
            // VerifyDialog. Success produces a NORMAL dialog, which only closes.
            if (br == null || !br.isIsok()) {
                VerifyDialog.this.dismiss();
                // A cancelled task gets a fixed retry message; a rejection shows the server's
                // message instead.
                String info = (br == null) ? "密码验证失败，请重新尝试" : br.getMsg();
                messageDialog = MessageDialog.newInstance(null, info, "重新验证", MessageDialog.VERIFY);
            }
            else {
                // The three-argument newInstance gives NORMAL, so OK on this dialog only closes
                // it.
                messageDialog = MessageDialog.newInstance(null, "验证成功", "去抽奖");
            }

            // The result dialog is shown before this one is dismissed.
            AppUtils.showDialogFragment(messageDialog);

            VerifyDialog.this.dismiss();
        }
    }
}
