/*
 * Password-reset screen for the phone number given in the arguments: the user enters the SMS code
 * and the new password twice. A watcher on the confirm field recolors the submit button. The
 * button and the confirm field's editor action both call attemptActionSubmit, which validates the
 * input and starts a CheckCodeTask only when none is running. The task calls Client.smsCheck on a
 * background thread, then shows the returned message. When the response says to open, it either
 * saves the returned sec and pops two screens or switches to the login screen, depending on the
 * fragment type. checkCodeTask is the shared in-flight marker; it is cleared when the task
 * finishes, is cancelled, or the view is destroyed.
 */
package me.ixroza;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.UserInfo;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ForgetPasswordFragment  extends Fragment {
	private static final String logTag = LogUtil
			.makeLogTag(ForgetPasswordFragment.class);
	/**
	 * Argument key for the phone number; onCreateView reads it for the prompt and
	 * attemptActionSubmit reads it for the request.
	 */
	public static final String KEY_FRAGMENT_PHONE = "fragment_phone";
	protected Activity activity;

	private Button submitButton;
	private EditText verifyCodeEdit;
	private EditText newPwdEdit;
	private EditText confirmPwdEdit;
	private ImageView togglePwdIcon1;
	private ImageView togglePwdIcon2;

	/**
	 * Uses type 0, which sends the back button and a successful reset through ActLogin instead of
	 * TabFragmentActivity.
	 */
	public static Fragment newInstance(String phone) {
		return newInstance(phone, 0);
	}

	public static Fragment newInstance(String phone, int type) {
		Fragment fragment = new ForgetPasswordFragment();
		Bundle args = new Bundle();
		args.putString(KEY_FRAGMENT_PHONE, phone);
		// ActLogin.isFragmentType reads this value; type 1 selects TabFragmentActivity navigation
		// in the back handler and the success handler.
		args.putInt("fragment_type", type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_change, container, false);
		TextView textView = ((TextView) view.findViewById(R.id.title));
		textView.setText("找回密码");
		textView = (TextView) view.findViewById(R.id.sms_change_prompt);
		textView.setText(activity.getString(R.string.sms_change_phone_prompt,
				getArguments().getString(KEY_FRAGMENT_PHONE)));
		verifyCodeEdit = ((EditText) view.findViewById(R.id.sms_change_verifycode));
		newPwdEdit = ((EditText) view.findViewById(R.id.sms_change_pwd1));
		confirmPwdEdit = ((EditText) view.findViewById(R.id.sms_change_pwd2));
		confirmPwdEdit.addTextChangedListener(new TextWatcher() {
			public final void afterTextChanged(Editable s) {
			}

			public final void beforeTextChanged(CharSequence s,
					int start, int count, int after) {
			}

			public final void onTextChanged(CharSequence s,
					int start, int before, int count) {
				// Orange only when the confirm field and both other fields hold text. The listener
				// sits on the confirm field alone, so editing the other fields does not update the
				// color.
				if ((!TextUtils.isEmpty(s))
						&& (s.length() > 0)
						&& (!TextUtils.isEmpty(verifyCodeEdit.getText()))
						&& (!TextUtils.isEmpty(newPwdEdit.getText()))) {
					submitButton
							.setBackgroundResource(R.drawable.mobile_button_stroke_orange);
					return;
				}
				submitButton
						.setBackgroundResource(R.drawable.mobile_button_stroke_gray);
			}
		});
		confirmPwdEdit
				.setOnEditorActionListener(new EditText.OnEditorActionListener() {
					public final boolean onEditorAction(
							TextView v, int actionId,
							KeyEvent event) {
						String verifyCode = verifyCodeEdit.getText().toString()
								.trim();
						String pwd1 = newPwdEdit.getText().toString().trim();
						String pwd2 = confirmPwdEdit.getText().toString().trim();
						// Returns false, leaving the action to the system, only when all three
						// fields are empty. If any field has text, the submit runs and its
						// validation reports the first field that is missing.
						if ((TextUtils.isEmpty(verifyCode))
								&& (TextUtils.isEmpty(pwd1))
								&& (TextUtils.isEmpty(pwd2))) {
							return false;
						}
						attemptActionSubmit();
						return true;
					}
				});
		View.OnClickListener showpwdListener = new View.OnClickListener() {
			public final void onClick(View view) {
				// The tag holds the icon's current drawable id and is unboxed here, so it must be
				// set before the first click, as done after the lookup below.
				if (R.drawable.sms_password_hidepwdicon == (Integer) togglePwdIcon1
						.getTag()) {
					togglePwdIcon1.setTag(R.drawable.sms_password_showpwdicon);
					togglePwdIcon1
							.setImageResource(R.drawable.sms_password_showpwdicon);
					// Adding the visible-password variation shows the text in plain form.
					newPwdEdit
							.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD
									| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					togglePwdIcon1.setTag(R.drawable.sms_password_hidepwdicon);
					togglePwdIcon1
							.setImageResource(R.drawable.sms_password_hidepwdicon);
					newPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				// Puts the caret back at the end of the text after the input type change.
				newPwdEdit.setSelection(newPwdEdit.getText().length());
			}
		};
		togglePwdIcon1 = (ImageView) view
				.findViewById(R.id.sms_change_showpwdicon1);
		togglePwdIcon1.setTag(R.drawable.sms_password_hidepwdicon);
		togglePwdIcon1.setOnClickListener(showpwdListener);
		// Reuses the variable for a second toggle that applies the same show/hide logic to the
		// confirm field and its own icon.
		showpwdListener = new View.OnClickListener() {
			public final void onClick(View view) {
				if (R.drawable.sms_password_hidepwdicon == (Integer) togglePwdIcon2
						.getTag()) {
					togglePwdIcon2.setTag(R.drawable.sms_password_showpwdicon);
					togglePwdIcon2
							.setImageResource(R.drawable.sms_password_showpwdicon);
					confirmPwdEdit
							.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD
									| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					togglePwdIcon2.setTag(R.drawable.sms_password_hidepwdicon);
					togglePwdIcon2
							.setImageResource(R.drawable.sms_password_hidepwdicon);
					confirmPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				confirmPwdEdit.setSelection(confirmPwdEdit.getText().length());
			}
		};
		togglePwdIcon2 = (ImageView) view.findViewById(R.id.sms_change_showpwdicon2);
		togglePwdIcon2.setTag(R.drawable.sms_password_hidepwdicon);
		togglePwdIcon2.setOnClickListener(showpwdListener);
		submitButton = ((Button) view.findViewById(R.id.sms_change_action));
		submitButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				attemptActionSubmit();
			}
		});
		ImageView imageView = (ImageView) view.findViewById(R.id.btnBack);
		imageView.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				AppUtils.hideKeyboard(activity);
				// Type 1 pops back within the tab stack; any other type replaces this screen with
				// ForgetPasswordFragment2 through ActLogin.
				if (ActLogin.isFragmentType(getArguments(), 1)) {
					TabFragmentActivity.popBackStack();
				} else {
					ActLogin.changeFragment(ForgetPasswordFragment2.newInstance());
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts page timing for analytics; onPause ends it.
		MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}

	@Override
	public void onDestroyView() {
		LogUtil.LOGI(logTag, "onDestroyView");
		// Cancels an unfinished request so that onCancelled runs instead of onPostExecute and no
		// result is handled against a destroyed view. The field is then nulled so a new view can
		// submit again.
		if (checkCodeTask != null) {
			if (checkCodeTask.getStatus() != AsyncTask.Status.FINISHED) {
				LogUtil.LOGI(
						logTag,
						new StringBuilder().append("mCheckCodeTask cancel:")
								.append(checkCodeTask.cancel(true)).toString());
			} else {
				LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");
			}
			checkCodeTask = null;
		}
		super.onDestroyView();
	}

	/**
	 * Does nothing while a request is in flight, so a double tap sends one request. Checks run in
	 * order: code present, new password at least 6 characters after trimming, the same for the
	 * confirm field, then equality. The first failure focuses its field and shows a toast; for
	 * example "abc12" fails at the password step. A mismatch also clears both password fields.
	 */
	public void attemptActionSubmit() {
		if (checkCodeTask == null) {
			String phone = getArguments().getString(KEY_FRAGMENT_PHONE);
			String verifyCode = verifyCodeEdit.getText().toString().trim();
			String password = newPwdEdit.getText().toString().trim();
			String confirmPassword = confirmPwdEdit.getText().toString().trim();
			if (TextUtils.isEmpty(verifyCode)) {
				verifyCodeEdit.requestFocus();
				AppUtils.showToast(activity, "请填写短信验证码");
			} else if ((TextUtils.isEmpty(password)) || (password.length() < 6)) {
				newPwdEdit.requestFocus();
				AppUtils.showToast(activity, R.string.sms_bind_pwd_error);
			} else if ((TextUtils.isEmpty(confirmPassword))
					|| (confirmPassword.length() < 6)) {
				confirmPwdEdit.requestFocus();
				AppUtils.showToast(activity, R.string.sms_bind_pwd_error);
			} else if (!password.equals(confirmPassword)) {
				newPwdEdit.setText("");
				confirmPwdEdit.setText("");
				newPwdEdit.requestFocus();
				AppUtils.showToast(activity, "两次密码不一致，请重新输入");
			} else {
				checkCodeTask = new CheckCodeTask(phone, verifyCode, password);
				checkCodeTask.execute(new Void[0]);
			}
		}
	}

	/**
	 * Non-null exactly while a request is outstanding; attemptActionSubmit tests it and both task
	 * callbacks clear it.
	 */
	private CheckCodeTask checkCodeTask = null;

	public final class CheckCodeTask extends AsyncTask<Void, Void, Object> {
		private final String phone;
		private final String verifyCode;
		private final String password;
		/**
		 * Stays null if creating the dialog fails in onPreExecute, which is why both dismiss paths
		 * check for null.
		 */
		private AlertDialog progressDialog = null;

		CheckCodeTask(String phone, String verifyCode, String password) {
			this.phone = phone;
			this.verifyCode = verifyCode;
			this.password = password;
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			try {
				progressDialog = AppUtils.dialogProgress(activity);
			} catch (Exception e) {
				LogUtil.LOGE(ForgetPasswordFragment.logTag,
						e.getMessage(), e);
				return;
			}
		}

		@Override
		protected final Object doInBackground(Void[] params) {
			// Runs off the main thread; the constants 2 and true are passed on as they are.
			return Client.smsCheck(activity, phone, verifyCode, password,
					2, true);
		}

		@Override
		protected final void onPostExecute(Object rawResult) {
			// A null result, or one that handleResult rejects, skips parsing, but the state reset
			// and dialog dismissal below still run.
			ApiResult result = (ApiResult) rawResult;
			if ((result != null)
					&& (result.handleResult(activity, "verify",
							false))) {
				try {
					// The data must parse to a JSON object; any other value fails the cast, and
					// that exception is caught and logged below.
					JSONTokener jsonParser = new JSONTokener(result.getData());
					JSONObject jobj = (JSONObject) jsonParser.nextValue();
					String msg = jobj.optString("msg");
					int dlg = jobj.optInt("dlg");
					int open = jobj.optInt("open");
					// sec defaults to an empty string. A dlg of 1 shows a dialog, 2 shows a toast,
					// and any other value shows no message.
					String sec = jobj.optString("sec", "");
					if (dlg == 1) {
						AppUtils.showErrorDlg(activity, "温馨提示", msg, false);
					} else if (dlg == 2) {
						AppUtils.showToast(activity, msg);
					}
					// Only an open value of 1 leads to navigation; any other value leaves the user
					// on this screen.
					if (open == 1) {
						AppUtils.hideKeyboard(activity);
						if (ActLogin.isFragmentType(getArguments(),
								1)) {
							try {
								UserInfo userinfo = UserInfo
										.getInstance(activity);
								userinfo.setSec(sec);
								userinfo.save();
								// Two pops remove this screen and the one beneath it. A failure in
								// saving or popping is only logged.
								TabFragmentActivity.popBackStack();
								TabFragmentActivity.popBackStack();
							} catch (Exception e) {
								LogUtil.LOGE(logTag, e.getMessage(), e);
							}
						} else {
							ActLogin.changeFragment(LoginFragment
									.newInstance());
						}
					}
				} catch (Exception e) {
					LogUtil.LOGE(ForgetPasswordFragment.logTag,
							e.getMessage(), e);
				}
			}
			// Cleared whatever the outcome, so a later submit can start a new task.
			checkCodeTask = null;
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LogUtil.LOGE(ForgetPasswordFragment.logTag,
						e.getMessage(), e);
				return;
			}
		}
		@Override
		protected final void onCancelled() {
			// Applies the same cleanup as onPostExecute when the task is cancelled, for example
			// from onDestroyView.
			checkCodeTask = null;
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LogUtil.LOGE(ForgetPasswordFragment.logTag,
						e.getMessage(), e);
				return;
			}
		}
	}

}
