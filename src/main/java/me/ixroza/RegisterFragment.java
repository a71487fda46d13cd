/*
 * Collects an email, nickname and password, checks them locally, shows them in a confirmation
 * dialog, and after confirmation submits them through Client.account on a background task. The
 * layout, actionButton, activity, task and loadTask come from BaseTaskFragment, and setupContent
 * wires the action button. When the server's reply is handled, the nickname and email are saved to
 * UserInfo, the task is refilled from the reply's tasks.task object, two package-limited
 * broadcasts carry it, and the back stack is popped.
 */
package me.ixroza;

import static velvilia.plat.lib.LogUtil.LOGE;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;
import me.ixroza.util.UserInfo;

import org.json.JSONObject;
import org.json.JSONTokener;

public class RegisterFragment extends BaseTaskFragment {

    private static final String LOG_TAG = LogUtil.makeLogTag(RegisterFragment.class);

    /**
     * Packs the task into the arguments under "task" for the base class to read.
     */
    public static RegisterFragment newInstance(Task task) {
        RegisterFragment frag = new RegisterFragment();
        Bundle args = new Bundle();
        args.putParcelable("task", task);
        frag.setArguments(args);
        return frag;
    }
    
    private EditText emailInput;
    private EditText nickInput;
    private EditText passInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The base class's four-argument onCreateView inflates task_detail_reg. The input fields
        // are looked up in the returned view.
        View view = onCreateView(inflater, container, savedInstanceState, R.layout.task_detail_reg);

        emailInput = (EditText) view.findViewById(R.id.etEmail);
        nickInput = (EditText) view.findViewById(R.id.etNick);
        passInput = (EditText) view.findViewById(R.id.etPass);

        return view;
    }

    @Override
    protected void setupContent() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				// Email and nickname are trimmed, but the password is taken as typed, so spaces
				// count toward its length.
				String email = emailInput.getText().toString().trim();
				final String nick = nickInput.getText().toString().trim();
				final String pass = passInput.getText().toString();

				// Checks run in order and stop at the first failure with a toast: email format,
				// then nickname of at least 4 characters, then password of at least 4. Example:
				// nick "abc" fails, while "abcd" passes.
				if (!AppUtils.isEmail(email)) {
                    AppUtils.showToast(activity, "邮箱格式不正确，请重新输入");
					return;
				}
				
				if (nick.length() < 4) {
                    AppUtils.showToast(activity, "昵称请输入4个字母或汉字");
					return;
				}

				if (pass.length() < 4) {
                    AppUtils.showToast(activity, "请输入4位以上的字符数字组合作为密码");
					return;
				}
				
				// When AppUtils.isQQ accepts the input, "@qq.com" is appended after validation.
				// The dialog and the request both use the extended address.
				if (AppUtils.isQQ(email)) {
					email += "@qq.com";
				}

		        // show() may throw. The exception is logged and setup goes on with the dialog's
		        // window.
		        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
				try {
					dialog.show();
				} catch (Exception e) {
					LOGE(LOG_TAG, e.getMessage(), e);
				}
		        final Window window = dialog.getWindow();
		        window.setContentView(R.layout.activity_dlg);

		        TextView headerView = (TextView) window.findViewById(R.id.activity_title);
		        headerView.setText(R.string.title_dlg);

		        TextView messageView = (TextView) window.findViewById(R.id.activity_message);
		        // email_pass_dlg is filled with the email, nickname and password and rendered as
		        // HTML.
		        messageView.setText(Html.fromHtml(
		        	getString(R.string.email_pass_dlg, email, nick, pass)));

		        Button gotItBtn = (Button) window.findViewById(R.id.gotit);
		        gotItBtn.setText(R.string.ok);
		        // email is reassigned above, so the inner listener needs a final copy.
		        final String emailFinal = email;
		        gotItBtn.setOnClickListener(new View.OnClickListener() {
		        	@Override
					public void onClick(View v) {
		        		dialog.dismiss();
						// Registration starts only after confirmation. The task is kept in
						// loadTask, and the task id is passed as userId.
						loadTask = new RegisterTask(activity,
								String.valueOf(task.getId()), emailFinal, nick, pass);
						loadTask.execute();
					}
				});

		        Button actionBtn = ((Button)window.findViewById(R.id.action));
		        // The second button is relabelled as cancel and only closes the dialog.
		        actionBtn.setText(R.string.cancel);
		        actionBtn.setOnClickListener(new View.OnClickListener() {
		        	@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});
    }

    /**
     * Declared without type arguments, so doInBackground returns Object and onPostExecute casts it
     * back to ApiResult.
     */
    private final class RegisterTask extends AsyncTask {

        Context context;
        private AlertDialog progressDialog;
        private String userId;
        private String email;
		private String nick;
		private String password;

        @Override
        protected Object doInBackground(Object... params) {
            // Runs off the UI thread. Its return value is what onPostExecute receives.
            return Client.account(userId, email, nick, password, context);
		}

        @Override
        protected void onPostExecute(Object data) {
            ApiResult result = (ApiResult) data;
            // Goes on only when a result came back and ApiResult.handleResult accepts it for the
            // "account" call.
            if (result != null
                    && result.handleResult(activity, "account")) {
                try {
                    JSONObject all = (JSONObject) new JSONTokener(
                            result.getData()).nextValue();
                    // optInt returns 0 when mawarded is absent, so addDami runs only for a
                    // positive award.
                    int dami = all.optInt("mawarded");
                    String msg = all.optString("msg");
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
					if(dami > 0){
						TabFragmentActivity.addDami(dami);
					}

                    UserInfo info = UserInfo.getInstance(activity);
                    info.setNick(nick);
                    info.setEmail(email);
					info.save();
					
                    // getJSONObject throws if tasks or task is missing. The catch then skips the
                    // broadcasts and the back-stack pop, but UserInfo has already been saved.
                    JSONObject json = all.getJSONObject("tasks")
                            .getJSONObject("task");

                    task.fromJson(json);

                    // Both broadcasts carry the refreshed task, and setPackage limits them to this
                    // app.
                    Intent intent = new Intent(
                            "me.ixroza.intent.action.TASK.LOAD.DONE");
                    intent.setPackage(activity.getPackageName());
                    intent.putExtra("task", task);
                    activity.sendBroadcast(intent);

                    Intent intent2 = new Intent("me.ixroza.intent.action.TASK.ACCOUNT.SUCCESS");
                    intent2.setPackage(activity.getPackageName());
                    intent2.putExtra("task", task);
                    activity.sendBroadcast(intent2);

                    TabFragmentActivity.popBackStack();
				} catch (Exception e) {
					LOGE(LOG_TAG, e.getMessage(), e);
                }
            }
            // The progress dialog is dismissed whether or not the result was handled.
            if (progressDialog != null)
                progressDialog.dismiss();
        }

        public RegisterTask(Context context, String userId, String email,
		String nick, String password) {
            this.context = context;
            this.userId = userId;
            this.email = email;
            this.nick = nick;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is created before the request starts and kept so onPostExecute
            // can dismiss it.
            progressDialog = AppUtils.dialogProgress(activity);
		}
	}
}
