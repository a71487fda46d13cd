/*
 * Runs the password-recovery screen, which offers two ways to recover a password: by email address
 * or by mobile number. Each input has a submit button, and the button turns orange while the input
 * holds text. The mobile input is re-spaced while typing. Each submit path starts its own
 * background request task, and a non-null task field blocks a second submission until the task
 * finishes, is cancelled, or the view is destroyed. Server replies are JSON that choose the prompt
 * to show (dialog, toast or nothing) and whether to navigate. The "fragment_type" argument picks
 * the host: type 1 navigates through TabFragmentActivity, any other value through ActLogin.
 */
package me.ixroza;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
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

import org.json.JSONObject;
import org.json.JSONTokener;

public class ForgetPasswordFragment2 extends Fragment {
	private static final String logTag = LogUtil.makeLogTag(ForgetPasswordFragment2.class);
	protected Activity activity;

	private EditText emailInput;
	private Button emailButton;
	/**
	 * Holds the email request while it runs. It is set by attemptEmailSubmit and cleared by the
	 * task's onPostExecute or onCancelled, or by onDestroyView.
	 */
	private ForgetPasswordFragment2.EmailResetTask emailTask = null;
	private EditText mobileInput;
	private Button mobileButton;
	/**
	 * Holds the SMS-code request while it runs, with the same lifecycle as emailTask but driven by
	 * attemptMobileSubmit.
	 */
	private SmsCodeTask mobileTask = null;

	public static Fragment newInstance() {
		return newInstance(0);
	}
	/**
	 * Stores fragType under "fragment_type", which the back button and both tasks read through
	 * ActLogin.isFragmentType to decide how to navigate. The no-argument overload passes 0, which
	 * means the ActLogin path.
	 */
	public static Fragment newInstance(int fragType) {
		Fragment frag = new ForgetPasswordFragment2();
		Bundle args = new Bundle();
		args.putInt("fragment_type", fragType);
		frag.setArguments(args);
		return frag;
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
	    View root = inflater.inflate(R.layout.fragment_forget, group,false);
	    ((TextView)root.findViewById(R.id.title)).setText("找回密码");
	    
		emailInput = (EditText) root.findViewById(R.id.sms_forget_email);
		mobileInput = (EditText) root.findViewById(R.id.sms_forget_mobile);
        emailButton = (Button) root.findViewById(R.id.sms_forget_emailaction);
        mobileButton = (Button) root.findViewById(R.id.sms_forget_mobileaction);
        
        // Only changes the button's look. Submitting an empty email is still possible, and
        // attemptEmailSubmit rejects it with a toast.
        emailInput.addTextChangedListener(new TextWatcher() {
			public final void afterTextChanged(Editable s) {
			}
			public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public final void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!TextUtils.isEmpty(s) && s.length() > 0) {
					emailButton.setBackgroundResource(R.drawable.mobile_button_stroke_orange);
				} else {
					emailButton.setBackgroundResource(R.drawable.mobile_button_stroke_gray);
				}
			}
		});
        // Returning false on blank input leaves the IME action unconsumed, so the keyboard behaves
        // as it normally would. Returning true means the submit was handled here.
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public final boolean onEditorAction(TextView view, int id, KeyEvent keyEvent) {
				if (TextUtils.isEmpty(emailInput.getText().toString().trim())) {
					return false;
				}
				attemptEmailSubmit();
				return true;
			}
		});
        // Formats the number as groups of 3-4-4 digits, such as "138 1234 5678", by rebuilding the
        // text with spaces only at indices 3 and 8. Typing the fourth digit turns "1381" into "138
        // 1".
        mobileInput.addTextChangedListener(new TextWatcher() {
			public final void afterTextChanged(Editable s) {
			}
			public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public final void onTextChanged(CharSequence s, int start, int before, int count) {
		        if (s == null || s.length() == 0) {
		            return;
		        }
		        StringBuilder sb = new StringBuilder();
		        for (int i = 0; i < s.length(); i++) {
		            // Drops any space that does not sit at index 3 or 8, so stray or duplicate
		            // spaces typed by the user disappear.
		            if (i != 3 && i != 8 && s.charAt(i) == ' ') {
		                continue;
		            } else {
		                sb.append(s.charAt(i));
		                // When the builder reaches length 4 or 9, the character just appended
		                // should have been the separator. If it is not a space, one is inserted in
		                // front of it.
		                if ((sb.length() == 4 || sb.length() == 9)) {
		                    if (sb.charAt(sb.length() - 1) != ' ') {
		                        sb.insert(sb.length() - 1, ' ');
		                    }
		                }
		            }
		        }
		        // Acts as the recursion guard. Because setText below fires this watcher again, and
		        // the second pass produces identical text, the second pass stops here.
		        if (!sb.toString().equals(s.toString())) {
		        	// Works out the cursor position from the edit offset. Typing the fourth digit
		        	// gives start=3 and before=0, and sb.charAt(3) is the inserted space, so index
		        	// becomes 3+1+1=5, just after "138 1". Deleting text that lands on a space
		        	// steps back one position instead.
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
		        	// Clamped to the new length so setSelection is never handed an index past the
		        	// end of the text.
		        	mobileInput.setSelection(Math.min(index, sb.length()));
		        }
			}
		});
        // A second watcher on the same field that only colours the button. It also runs after the
        // formatting watcher's setText.
        mobileInput.addTextChangedListener(new TextWatcher() {
			public final void afterTextChanged(Editable s) {
			}
			public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public final void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!TextUtils.isEmpty(s) && s.length() > 0) {
					mobileButton.setBackgroundResource(R.drawable.mobile_button_stroke_orange);
				} else {
					mobileButton.setBackgroundResource(R.drawable.mobile_button_stroke_gray);
				}
			}
		});
        mobileInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public final boolean onEditorAction(TextView view, int id, KeyEvent keyEvent) {
				if (TextUtils.isEmpty(mobileInput.getText().toString().trim())) {
					return false;
				}
				attemptMobileSubmit();
				return true;
			}
		});
        emailButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				attemptEmailSubmit();
			}
		});
        mobileButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				attemptMobileSubmit();
			}
		});
		
		ImageView btnBack = (ImageView) root.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				AppUtils.hideKeyboard(activity);
				// Type 1 pops the tab host's back stack, and any other type swaps ActLogin back to
				// the login screen.
				if (ActLogin.isFragmentType(getArguments(), 1)) {
					TabFragmentActivity.popBackStack();
				} else {
					ActLogin.changeFragment(LoginFragment.newInstance());
				}
			}
		});
		return root;
	}

	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onPageStart(this.getClass().getName());
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd(this.getClass().getName());
	}

	@Override
	public void onDestroyView() {
		LogUtil.LOGI(logTag, "onDestroyView");
		// Cancels any running request so that its callbacks do not act on a torn-down view.
		// cancel(true) routes the task to onCancelled instead of onPostExecute.
		if (emailTask != null) {
			if (emailTask.getStatus() != AsyncTask.Status.FINISHED) {
				LogUtil.LOGI(logTag, "mEmailTask cancel:" + emailTask.cancel(true));
			} else {
				LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");
			}
			emailTask = null;
		}
		if (mobileTask != null) {
			if (mobileTask.getStatus() != AsyncTask.Status.FINISHED) {
				LogUtil.LOGI(logTag, "mGetCodeTask mAsyncTask cancel:" + mobileTask.cancel(true));
			} else {
				LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");
			}
			mobileTask = null;
		}
		super.onDestroyView();
	}
	
	/**
	 * Ignores the call while a request is pending, and treats a trimmed empty input as invalid.
	 */
	public void attemptEmailSubmit() {
		if (emailTask != null) {
			return;
		}
		// 密码重设
		String email = emailInput.getText().toString().trim();
		if (TextUtils.isEmpty(email)) {
			emailInput.requestFocus();
			AppUtils.showToast(activity, R.string.sms_forget_email_hint);
		} else {
			emailTask = new EmailResetTask(email);
			emailTask.execute(new Void[0]);
		}
	}
	public void attemptMobileSubmit() {
		if (mobileTask != null) {
			return;
		}
		// 密码重设
		String phone = mobileInput.getText().toString().replace(" ", "");
		if (!AppUtils.isValidPhone(phone)) {
			mobileInput.requestFocus();
			AppUtils.showToast(activity, R.string.sms_forget_mobile_hint);
		} else {
			mobileTask = new SmsCodeTask(phone);
			mobileTask.execute(new Void[0]);
		}
	}
	
	/**
	 * Requests an SMS code for the phone number. On success it may hand the number on to
	 * ForgetPasswordFragment to continue the reset.
	 */
	public final class SmsCodeTask extends AsyncTask {
	    private AlertDialog progressDialog = null;
	    private final String phone;

	    SmsCodeTask(String phone) {
	    	this.phone = phone;
	    }

	    @Override
	    protected final void onPreExecute() {
	        super.onPreExecute();
	        try {
	        	// Any failure while building the progress dialog is only logged. The request still
	        	// runs, and the later dismiss calls are skipped because the dialog is null.
	        	progressDialog = AppUtils.dialogProgress(activity);
	        } catch (Exception e) {
	            LogUtil.LOGE(logTag, e.getMessage(), e);
	        }
	    }

	    @Override
	    protected final void onCancelled() {
	    	// Clears the field so that, if the view still exists, a new submit can start.
	    	mobileTask = null;
	        try {
	            if (progressDialog != null) {
	                progressDialog.dismiss();
	            }
	        } catch (Exception e) {
	            LogUtil.LOGE(logTag, e.getMessage(), e);
	        }
	    }

	    @Override
	    protected final Object doInBackground(Object[] params) {
	    	ApiResult result = Client.smsReg(activity, phone, 2);
	        return result;
	    }

	    @Override
	    protected final void onPostExecute(Object obj) {
	    	ApiResult result = (ApiResult) obj;
	    	// 获取数据
			if (result != null && result.handleResult(activity, "verify", false)) {
				try {
					JSONObject jsonObj = (JSONObject) new JSONTokener(result.getData()).nextValue();
					String msg = jsonObj.optString("msg");
					int dlg = jsonObj.optInt("dlg");
					int open = jsonObj.optInt("open");
					
					// 提示
					if (dlg == 1) {
						AppUtils.showErrorDlg(activity, "温馨提示", msg, false);
					} else if (dlg == 2) {
						AppUtils.showToast(activity, msg);
					}
					
					// 跳转
					if (open == 1) {
						AppUtils.hideKeyboard(activity);
						if (ActLogin.isFragmentType(getArguments(), 1)) {
							TabFragmentActivity.changeFragment(ForgetPasswordFragment.newInstance(phone, 1));
						} else {
							ActLogin.changeFragment(ForgetPasswordFragment.newInstance(phone));
						}
					}
				} catch (Exception e) {
		        	LogUtil.LOGE(logTag, e.getMessage(), e);
				}
			}
	    	// Runs after the try block, so malformed JSON still frees the task slot and dismisses
	    	// the progress dialog.
	    	mobileTask = null;
	        try {
	            if (progressDialog != null) {
	                progressDialog.dismiss();
	            }
	        } catch (Exception e) {
	            LogUtil.LOGE(logTag, e.getMessage(), e);
	        }
	    }

	}
	
	/**
	 * Sends a password reset for the given email address. Its reply uses the same msg, dlg and
	 * open keys as the SMS reply.
	 */
	private final class EmailResetTask extends AsyncTask {
	    private AlertDialog progressDialog = null;
	    private String email;
	    
	    public EmailResetTask(String email) {
	    	this.email = email;
	    }

	    @Override
	    protected final void onPreExecute() {
	        super.onPreExecute();
	        try {
	        	progressDialog = AppUtils.dialogProgress(activity);
	        } catch (Exception e) {
	            LogUtil.LOGE(logTag, e.getMessage(), e);
	        }
	    }

	    @Override
	    protected final void onCancelled() {
	    	emailTask = null;
	        try {
	            if (progressDialog != null) {
	                progressDialog.dismiss();
	            }
	        } catch (Exception e) {
	            LogUtil.LOGE(logTag, e.getMessage(), e);
	        }
	    }

	    @Override
	    protected final Object doInBackground(Object[] params) {
	        return Client.forget(activity, email);
	    }

	    @Override
	    protected final void onPostExecute(Object object) {
	    	ApiResult result = (ApiResult) object;
	        // 获取数据
	        if (result.handleResult(activity, "email")) {
	        	try {
					JSONObject jsonObj = (JSONObject) new JSONTokener(result.getData()).nextValue();
					String msg = jsonObj.optString("msg");
					int dlg = jsonObj.optInt("dlg");
					int open = jsonObj.optInt("open");
					
					// 关闭键盘
					AppUtils.hideKeyboard(activity);
					
					// 提示
					if (dlg == 1) {
						AppUtils.showErrorDlg(activity, "温馨提示", msg, false);
					} else if (dlg == 2) {
						AppUtils.showToast(activity, msg);
					}
					
					// 关闭
					if (open == 1) {
						if (ActLogin.isFragmentType(getArguments(), 1)) {
							TabFragmentActivity.popBackStack();
						}
					}
	        	} catch (Exception e) {
	        		LogUtil.LOGE(logTag, e.getMessage(), e);
	        	}
	        }
	        emailTask = null;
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
