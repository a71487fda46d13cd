/*
 * Binds a mobile number to the user through an SMS verification code, in one of two modes read
 * from the "field2" argument: the mode picks the layout, the field that drives the submit button
 * and the order of input checks. Tapping the get-code link runs GetCodeTask; when the server
 * answers with open == 1, a 60-second ResendTimer disables the link. The submit button or the
 * keyboard action runs VerifyCodeTask; on open == 1 it stores the number in UserInfo and pops the
 * back stack. Each task field doubles as a busy flag, blocking a second run until the task clears
 * it, and onDestroyView cancels both tasks and the timer.
 */
package me.ixroza;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import me.ixroza.util.Task;
import me.ixroza.util.UserInfo;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SmsBindFragment extends Fragment {

	private static final String LOG_TAG = LogUtil.makeLogTag(SmsBindFragment.class);
	protected Activity activity;
	private TextView getCodeView;
	private EditText mobileInput;
	private EditText passwordInput;
	private ImageView showPasswordIcon;
	private EditText verifyCodeInput;
	private Button submitButton;
	private boolean passMode;
	/**
	 * Non-null while a code request is in flight; attemptSms refuses to start another until
	 * onPostExecute or onCancelled sets it back to null.
	 */
	private GetCodeTask getCodeTask = null;
	/**
	 * Same in-flight guard for verification, checked by attemptActionSubmit and cleared by the
	 * task's own callbacks.
	 */
	private VerifyCodeTask verifyTask = null;

    /**
     * Only the task's field2 string is carried over; onCreateView parses it into passMode.
     */
    public static Fragment newInstance(Task task) {
        Fragment tf = new SmsBindFragment();
        Bundle args = new Bundle();
        args.putString("field2", task.getField2());
        tf.setArguments(args);
        return tf;

    }
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
		// Kept for toasts, dialogs and the API calls, which all need a Context after the fragment
		// is attached.
		this.activity = activity;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = null;
		
		// Boolean.valueOf yields true only for "true" in any letter case; any other text, or a
		// missing argument (null), gives false.
		passMode = Boolean.valueOf(getArguments().getString("field2"));
			
		if (passMode) {
			rootView = inflater.inflate(R.layout.task_detail_mobile_pass, container, false);
		} else {
			rootView = inflater.inflate(R.layout.task_detail_mobile, container, false);
		}
		
		mobileInput = (EditText) rootView.findViewById(R.id.sms_bind_mobile);

		// Formats the mobile number as "xxx xxxx xxxx" while typing
		mobileInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {				
				// Rebuilds the text with spaces only after the 3rd and 7th digits: typing "1381"
				// gives "1", "13", "138", then the builder reaches length 4 as "1381" and a space
				// is inserted before the last digit, giving "138 1".
				if (s == null || s.length() == 0) return;
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < s.length(); i++) {
                    if (i != 3 && i != 8 && s.charAt(i) == ' ') {
                        continue;
                    } else {
                        sb.append(s.charAt(i));
                        if ((sb.length() == 4 || sb.length() == 9) &&
                                sb.charAt(sb.length() - 1) != ' ') {
                            sb.insert(sb.length() - 1, ' ');
                        }
                    }
                }
                // setText below fires this listener again, but the second pass produces identical
                // text and stops here, so there is no endless loop.
                if (!sb.toString().equals(s.toString())) {
                    // The cursor normally lands one past the edit; if the edited position now
                    // holds a space, typing skips past it and deleting steps back over it, and a
                    // one-character delete elsewhere moves back one; Math.min keeps it within the
                    // new length.
                    int index = start + 1;
                    if (start < sb.length() && sb.charAt(start) == ' ') {
                        if (before == 0) {
                            index++;
                        } else {
                            index--;
                        }
                    } else {
                        if (before == 1) {
                            index--;
                        }
                    }
                    mobileInput.setText(sb.toString());
                    mobileInput.setSelection(Math.min(index, sb.length()));
                }
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		getCodeView = (TextView) rootView.findViewById(R.id.sms_bind_no_verifycode);
		getCodeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptSms();
			}
		});
		
		passwordInput = (EditText)rootView.findViewById(R.id.sms_bind_password);
		showPasswordIcon = (ImageView)rootView.findViewById(R.id.sms_bind_showpwdicon);
		// The tag records which icon is showing, so the click handler can tell the current state;
		// it starts in the hidden-password state.
		showPasswordIcon.setTag(R.drawable.sms_password_hidepwdicon);
		showPasswordIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (R.drawable.sms_password_hidepwdicon == (Integer)showPasswordIcon.getTag()) {
					showPasswordIcon.setTag(R.drawable.sms_password_showpwdicon);
					showPasswordIcon.setImageResource(R.drawable.sms_password_showpwdicon);
					passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
				} else {
					showPasswordIcon.setTag(R.drawable.sms_password_hidepwdicon);
					showPasswordIcon.setImageResource(R.drawable.sms_password_hidepwdicon);
					passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
				}
				// Puts the cursor back at the end of the text after the input type changes.
				passwordInput.setSelection(passwordInput.getText().length());
			}
		});
		
		verifyCodeInput = (EditText) rootView.findViewById(R.id.sms_bind_verifycode);
		// In pass mode the verification-code field colours the submit button and handles the
		// keyboard action; otherwise the password field does.
		if (passMode) {
			verifyCodeInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Orange only when all three fields have text; the check runs only when this
					// field changes, so edits to the other fields alone do not recolour the
					// button.
					if (!TextUtils.isEmpty(s) && s.length() > 0 &&!TextUtils.isEmpty(passwordInput.getText()) && !TextUtils.isEmpty(mobileInput.getText())){
						submitButton.setBackgroundResource(R.drawable.mobile_button_stroke_orange);
					}
					else{
						submitButton.setBackgroundResource(R.drawable.mobile_button_stroke_gray);
					}
				}
	
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			verifyCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int i,
						KeyEvent keyEvent) {
					boolean handled = false;
					String username = mobileInput.getText().toString().trim();
					String usernameInvite = passwordInput.getText().toString().trim();
					String vcode = verifyCodeInput.getText().toString().trim();
	
					// Submits when at least one field has text (usernameInvite holds the
					// password), leaving the per-field checks to attemptActionSubmit.
					if (!TextUtils.isEmpty(username)
							|| !TextUtils.isEmpty(usernameInvite)
							|| !TextUtils.isEmpty(vcode)) {
						attemptActionSubmit();
						handled = true;
					}
					return handled;
				}
			});
		}
		else{
			passwordInput.addTextChangedListener(new TextWatcher() {
	
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					if (!TextUtils.isEmpty(s) && s.length() > 0 && !TextUtils.isEmpty(verifyCodeInput.getText()) && !TextUtils.isEmpty(mobileInput.getText())){
						submitButton.setBackgroundResource(R.drawable.mobile_button_stroke_orange);
					}
					else{
						submitButton.setBackgroundResource(R.drawable.mobile_button_stroke_gray);
					}
				}
	
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			
			passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int i,
						KeyEvent keyEvent) {
					boolean handled = false;
					String username = mobileInput.getText().toString().trim();
					String usernameInvite = passwordInput.getText().toString().trim();
					String vcode = verifyCodeInput.getText().toString().trim();
	
					if (!TextUtils.isEmpty(username)
							|| !TextUtils.isEmpty(usernameInvite)
							|| !TextUtils.isEmpty(vcode)) {
						attemptActionSubmit();
						handled = true;
					}
					return handled;
				}
			});
		}
		
		submitButton = (Button) rootView.findViewById(R.id.sms_bind_action);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptActionSubmit();
			}
		});

		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//友盟分析
		MobclickAgent.onPageStart(this.getClass().getName());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		//友盟分析
		MobclickAgent.onPageEnd(this.getClass().getName());
	}
	
	@Override
	public void onDestroyView() {
		LogUtil.LOGI(LOG_TAG, "onDestroyView");
		// cancel(true) on an unfinished task leads to its onCancelled, which dismisses its
		// progress dialog; the field is nulled here as well so a recreated view can start a new
		// request.
		if (getCodeTask != null) {
			if (getCodeTask.getStatus() !=  AsyncTask.Status.FINISHED) {
				LogUtil.LOGI(LOG_TAG, "mGetCodeTask cancel:" + getCodeTask.cancel(true));
			} else {
				LogUtil.LOGI(LOG_TAG, "AsyncTask.Status.FINISHED");
			}
			getCodeTask = null;
		}
		if (verifyTask != null) {
			if (verifyTask.getStatus() !=  AsyncTask.Status.FINISHED) {
				LogUtil.LOGI(LOG_TAG, "mCheckCodeTask mAsyncTask cancel:" + verifyTask.cancel(true));
			} else {
				LogUtil.LOGI(LOG_TAG, "AsyncTask.Status.FINISHED");
			}
			verifyTask = null;
		}
		// Stops the countdown so onTick and onFinish do not write to a destroyed view.
		if (codeTimer != null) {
			codeTimer.cancel();
		}
		super.onDestroyView();
	}

	public void attemptSms() {
		if (getCodeTask != null) {
			return;
		}
		// Strips the display spaces added by the formatter before validating and sending the
		// number.
		String mobile = mobileInput.getText().toString().replace(" ","");
		// 如果手机号码号码无效，请用户重新填写手机号码
		if (!AppUtils.isValidPhone(mobile)) {
			mobileInput.requestFocus();
			AppUtils.showToast(activity, "请填写正确的手机号码");
			return;
		}
		getCodeTask = new GetCodeTask(mobile);
		getCodeTask.execute((Void) null);
	}

	public void attemptActionSubmit() {
		if (verifyTask != null) {
			return;
		}
		String mobile = mobileInput.getText().toString().replace(" ","");
		String code = verifyCodeInput.getText().toString().trim();
		String password = passwordInput.getText().toString().trim();
		boolean cancel = false;
		View focusView = null;
		String errMsg = "";

		// Only the first failing check is reported: pass mode checks the password (at least 4
		// characters), then the phone, then the code; the other mode checks the phone, the code,
		// then a password of at least 6 characters.
		if (passMode) {
			// 检查用户密码是否合法
			if (TextUtils.isEmpty(password) || password.length() < 4) {
				focusView = passwordInput;
				errMsg = "请输入4位以上的密码";
				cancel = true;
			} else if (!AppUtils.isValidPhone(mobile)) {
				focusView = mobileInput;
				errMsg = "请填写正确的手机号码";
				cancel = true;
			} else if (TextUtils.isEmpty(code)) {
				focusView = verifyCodeInput;
				errMsg = "请填写短信验证码";
				cancel = true;
			}			
		} else {
			if (!AppUtils.isValidPhone(mobile)) {
				focusView = mobileInput;
				errMsg = "请填写正确的手机号码";
				cancel = true;
			} else if (TextUtils.isEmpty(code)) {
				focusView = verifyCodeInput;
				errMsg = "请填写短信验证码";
				cancel = true;
			} else if (TextUtils.isEmpty(password) || password.length() < 6) {
				// This branch shows its own string resource and returns at once instead of going
				// through the cancel path below.
				passwordInput.requestFocus();
				AppUtils.showToast(activity, R.string.sms_bind_pwd_error);
				return;
			}
		}

		if (cancel) {
			// focusView is always set when cancel is true, so this cannot be null.
			focusView.requestFocus();
			AppUtils.showToast(activity, errMsg);
		} else {
			verifyTask = new VerifyCodeTask(mobile, code, password);
			verifyTask.execute((Void) null);
			}
	}
	  

	//验证码计时器
	private ResendTimer codeTimer;
	/**
	 * Counts down the resend wait on the link text and makes the link usable again when the time
	 * runs out.
	 */
	final class ResendTimer extends CountDownTimer { 

	    public ResendTimer(long millisInFuture, long countDownInterval) {
	        super(millisInFuture, countDownInterval);
			LogUtil.LOGI(LOG_TAG, "MyCount");
	    }

	    @Override
	    public void onFinish() {
			// Restores the clickable state, colour and label that GetCodeTask changed when it
			// started the timer.
			getCodeView.setClickable(true);
			getCodeView.setTextColor(activity.getResources().getColor(R.color.sms_bind_track_font_color));
			getCodeView.setText(R.string.sms_bind_no_vcode);
	    }

	    @Override
	    public void onTick(long millisUntilFinished) {
			// Integer division floors the seconds, so 59,400 ms remaining shows "59s".
			getCodeView.setText("重新发送 (" + millisUntilFinished / 1000 + "s)");
	    }
	}
	
	/**
	 * Requests an SMS verification code for the given mobile number.
	 */
	public final class GetCodeTask extends AsyncTask<Void, Void, Object> {
		private final String mobile;
		private AlertDialog progressDialog = null;
		
		GetCodeTask(String mobile) {
			this.mobile = mobile;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				// A failure to create the dialog is only logged; the request still runs, and
				// dismissal is guarded by the null check.
				progressDialog = AppUtils.dialogProgress(activity);
			} catch (Exception e) {
				LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
			}
		}
		
		@Override
		protected Object doInBackground(Void... params) {
			// Runs off the main thread; onPostExecute receives whatever this returns, and a null
			// result skips straight to cleanup.
			return Client.smsReg(activity, mobile, 4);
		}

		@Override
		protected void onPostExecute(Object obj) {
			ApiResult result = (ApiResult)obj;
			// The body is used only when handleResult accepts the result; its data must parse to a
			// JSON object, otherwise the cast throws and the exception is logged.
			if (result != null && result.handleResult(activity, "verify", false)) {
				try {
					JSONObject jobj = (JSONObject) new JSONTokener(result.getData()).nextValue();
					String msg = jobj.optString("msg");
					int dlg = jobj.optInt("dlg");
					int open = jobj.optInt("open");

					// dlg 1 shows a dialog, dlg 2 a toast, and any other value shows nothing.
					if (dlg == 1) {
						AppUtils.showErrorDlg(activity, "温馨提示", msg, false);
					}
					else if (dlg == 2) {
						AppUtils.showToast(activity, msg);
					}

					if (open == 1) {
						getCodeView.setTextColor(activity.getResources().getColor(R.color.sms_bind_no_verifycode_font_color));
						// Cancels any running countdown first so two timers never update the link
						// at once.
						if (codeTimer != null) {
							codeTimer.cancel();
						}
						codeTimer = new ResendTimer(60000, 1000);
						codeTimer.start();
						// The link stays unclickable until ResendTimer.onFinish enables it again.
						getCodeView.setClickable(false);
					}
				} catch (Exception e) {
					LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
				}
			}
			// Cleared whether or not the request succeeded, so the user can try again.
			getCodeTask = null;
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
			}
		}

		@Override
		protected void onCancelled() {
			getCodeTask = null;
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
			}
		}
	}	

	/**
	 * Submits the mobile number, verification code and password for verification.
	 */
	public final class VerifyCodeTask extends AsyncTask<Void, Void, Object> {
		private final String mobile;
		private final String code;
		private final String password;
		private AlertDialog progressDialog = null;
		
		VerifyCodeTask(String mobile, String code, String password) {
			this.mobile = mobile;
			this.code = code;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				progressDialog = AppUtils.dialogProgress(activity);
			} catch (Exception e) {
				LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
			}
		}
		
		@Override
		protected Object doInBackground(Void... params) {
			// passMode is sent along, so the same call serves both layouts.
			return Client.smsCheck(activity, mobile, code, password, 4, passMode);
		}

		@Override
		protected void onPostExecute(Object obj) {
			ApiResult result = (ApiResult)obj;
			if (result != null && result.handleResult(activity, "verify", false)) {
				try {
					JSONObject jobj = (JSONObject) new JSONTokener(result.getData()).nextValue();
					String msg = jobj.optString("msg");
					int dlg = jobj.optInt("dlg");
					int open = jobj.optInt("open");
					// sec defaults to an empty string when the response lacks it.
					String sec = jobj.optString("sec","");
					if (dlg == 1) {
						AppUtils.showErrorDlg(activity, "温馨提示", msg, false);
					}
					else if (dlg == 2) {
						AppUtils.showToast(activity, msg);
					}
					if (open == 1) {
						//保存用户的手机号码
						UserInfo userInfo = UserInfo.getInstance(activity);
						// Only the non-pass mode marks the user as having a password; in pass mode
						// the existing value is left as it is.
						if (!passMode) {
							userInfo.setPass(true);
						}
						userInfo.setSec(sec);
						userInfo.setMobile(mobile);
						// Persists the values set just above; they are set on the shared UserInfo
						// instance before this save.
						userInfo.save();
						AppUtils.hideKeyboard(activity);
						//修改状态更新页面
						TabFragmentActivity.popBackStack();
					}
				} catch (Exception e) {
					LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
				}
			}
			// Cleared on every outcome so a failed verification can be retried.
			verifyTask = null;
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
			}
		}

		@Override
		protected void onCancelled() {
			verifyTask = null;
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				LogUtil.LOGE(LOG_TAG, e.getMessage(), e);
			}
		}
	}	
}
