/*
 * Runs a two-step password login. attemptLogin checks the inputs on the main thread. LoginTask
 * then asks Client.token for a token for the number and passes the reply's "ptk" with the number
 * and password to Client.loginPassword. On success it stores the returned user data through
 * ActCover.saveUser, all in the background. The loginTask field alone keeps requests from
 * overlapping: it is set before execute and cleared in onPostExecute or onDestroyView. A result
 * that handleResult accepts opens the home screen as a new task; on any other result nothing
 * further happens here.
 */
package me.ixroza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;

/**
 * Login to an existing account by phone number and password, inside ActLogin. The number and the
 * password are checked as on the phone binding screen; the server is asked for a login token for
 * the number (Client.token) and then for the login itself (Client.loginPassword). A good login
 * keeps the user and opens TabFragmentActivity in place of the login flow.
 */
public class LoginFragment extends Fragment {
    private static final String logTag = LogUtil.makeLogTag(LoginFragment.class);
    /**
     * Set in onAttach. The task uses it as its Context for the network calls and saveUser, and for
     * the dialog and navigation.
     */
    protected Activity activity;

    private EditText mobileInput;
    private EditText passwordInput;
    /**
     * Non-null while a login request is in flight; further submits are ignored until it ends.
     */
    private LoginTask loginTask;

    public static Fragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, group, false);
        ((TextView) root.findViewById(R.id.title)).setText("登录");
        mobileInput = (EditText) root.findViewById(R.id.login_mobile);
        passwordInput = (EditText) root.findViewById(R.id.login_password);
        // Any editor action, not only "done", submits. Returning true consumes the event so the
        // keyboard does not act on it as well.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public final boolean onEditorAction(TextView view, int id, KeyEvent keyEvent) {
                attemptLogin();
                return true;
            }
        });
        root.findViewById(R.id.login_action).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                attemptLogin();
            }
        });
        root.findViewById(R.id.login_forget).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // The keyboard is hidden before the screen is replaced, since the focused field
                // goes away with this fragment.
                AppUtils.hideKeyboard(activity);
                ActLogin.changeFragment(ForgetPasswordFragment2.newInstance());
            }
        });
        root.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                AppUtils.hideKeyboard(activity);
                // Finishing ActLogin leaves the whole login flow and returns to whatever started
                // it.
                activity.finish();
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so each visit is counted as one page view.
        MobclickAgent.onPageStart(this.getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    @Override
    public void onDestroyView() {
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so a finished
        // request cannot open home or touch this fragment after its view is gone.
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
        super.onDestroyView();
    }

    public void attemptLogin() {
        // Ignores repeated taps or editor actions while a request is pending.
        if (loginTask != null) {
            return;
        }
        // Spaces anywhere are dropped, so "138 0013 8000" becomes "13800138000". The password is
        // only trimmed at its ends.
        String mobile = mobileInput.getText().toString().replace(" ", "");
        String password = passwordInput.getText().toString().trim();
        if (!AppUtils.isValidPhone(mobile)) {
            mobileInput.requestFocus();
            AppUtils.showToast(activity, "请填写正确的手机号码");
        } else if (TextUtils.isEmpty(password) || password.length() < 4) {
            passwordInput.requestFocus();
            AppUtils.showToast(activity, "请输入4位以上的密码");
        } else {
            // The field is set before execute, so a second tap in the same frame already sees a
            // pending task.
            loginTask = new LoginTask(mobile, password);
            loginTask.execute();
        }
    }

    private final class LoginTask extends AsyncTask<Void, Void, ApiResult> {
        private final String mobile;
        private final String password;
        /**
         * Stays null if dialogProgress throws; dismiss checks for that.
         */
        private AlertDialog progressDialog;

        LoginTask(String mobile, String password) {
            this.mobile = mobile;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            // A failure to show the progress dialog is only logged, and the login still goes
            // ahead.
            try {
                progressDialog = AppUtils.dialogProgress(activity);
            } catch (Exception e) {
                LogUtil.LOGE(logTag, e.getMessage(), e);
            }
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            try {
                // The token is requested for the phone number being logged in; a failing reply is
                // returned as is.
                ApiResult result = Client.token(activity, mobile);
                if (!result.isIsok()) {
                    return result;
                }
                // The "ptk" from the token reply feeds the login. optString yields an empty string
                // if the key is missing. data() throws if the reply is not a JSON object, which
                // ends in badReply.
                result = Client.loginPassword(ActCover.data(result).optString("ptk"), mobile, password, activity);
                if (result.isIsok()) {
                    // The user is saved in the background, before onPostExecute runs, so the home
                    // screen already finds the stored user.
                    ActCover.saveUser(activity, ActCover.data(result));
                }
                return result;
            } catch (Exception e) {
                // Any exception, from the network calls or from parsing, becomes an ApiResult with
                // a generic server-error message.
                return ActCover.badReply(e);
            }
        }

        @Override
        protected void onCancelled() {
            // onDestroyView has already cleared loginTask, so only the dialog needs closing.
            dismiss();
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            // Cleared first, so a failed login lets the user submit again.
            loginTask = null;
            dismiss();
            // The false third argument and "login" tag are handed to handleResult as given; only a
            // true return leads to the home screen.
            if (result.handleResult(activity, "login", false)) {
                AppUtils.hideKeyboard(activity);
                // The cover below is closed too: the app starts over from the home screen.
                ActCover.openHome(activity, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }

        /**
         * Dismiss can fail if the window is gone; the error is logged rather than thrown.
         */
        private void dismiss() {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                LogUtil.LOGE(logTag, e.getMessage(), e);
            }
        }
    }
}
