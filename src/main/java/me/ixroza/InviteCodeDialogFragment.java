/*
 * Shows a dialog for redeeming an invite code and activating a reward. With a positive flag, the
 * code is read from a bundled asset properties file and shown read-only. Otherwise the input is
 * hidden. Submitting runs one background task at a time that calls the server. On success the task
 * can show a prompt, broadcast a balance change, and replace the dialog with HongbaoStepFragment.
 */
package me.ixroza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.InputStream;
import java.util.Properties;

import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import velvilia.plat.lib.LogUtil;

import velvilia.plat.util.PlatUtils;

import org.json.JSONObject;
import org.json.JSONTokener;

import com.umeng.analytics.MobclickAgent;

public class InviteCodeDialogFragment extends DialogFragment {
    private static final String logTag = LogUtil.makeLogTag(InviteCodeDialogFragment.class);
    private HongbaoInviteTask hongbaoTask = null;

    /**
     * Stays empty unless the asset file supplies a code. attemptHongbaoSubmit then sends this
     * field, not the input's text, because the input shows the code with a label prefix.
     */
    private String inviteCode = "";
    private Activity mActivity;
    private EditText inviteCodeInput;

    public InviteCodeDialogFragment() {
    }
    
    /**
     * @param flag 大于0时预填安装包中的邀请码，否则隐藏输入框
     */
    public static InviteCodeDialogFragment newInstance(int flag) {
    	InviteCodeDialogFragment frag = new InviteCodeDialogFragment();
        Bundle args = new Bundle();
        // Only the sign of flag is kept: any value above 0 becomes true, and 0 or below becomes
        // false.
        args.putBoolean("hongbaoInviteCode", (flag > 0) ? true : false);
        frag.setArguments(args);
        return frag;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the title bar and applies the guide_dialog style. This must happen in onCreate,
        // before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.guide_dialog);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
    	View view = inflater.inflate(R.layout.guide_hongbao_invite, group, false);
    	inviteCodeInput = (EditText) view.findViewById(R.id.hongbao_invitecode);
    	
		view.findViewById(R.id.hongbao_invite_close).setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// 关闭键盘
				View root = getView().getRootView();
				AppUtils.hideKeyboardFrom(mActivity, root);
				
				InviteCodeDialogFragment.this.dismissAllowingStateLoss();
			}
		});

		view.findViewById(R.id.hongbao_action).setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				attemptHongbaoSubmit();
			}
		});
		
    	return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // 判断邀请码来源
        boolean hongbaoInviteCode = getArguments().getBoolean("hongbaoInviteCode");
        if (hongbaoInviteCode) {
        	InputStream in = null;
        	try {
        		Properties pro = new Properties();
        		in = getResources().getAssets().open("m.txt");
        		pro.load(in);
        		inviteCode = pro.getProperty("xx01");
        		if (!TextUtils.isEmpty(inviteCode)) {
        			// Parses the stored value as base 16 and keeps it in decimal, so "ff" would
        			// become "255". A parse failure jumps to the catch block. In that case
        			// inviteCode keeps the raw string, and the input is not filled.
        			inviteCode = Long.valueOf(inviteCode, 16).toString();
        			inviteCodeInput.setText("邀请码："+inviteCode);
                    inviteCodeInput.setTextColor(Color.parseColor("#999999"));
        			// Makes the prefilled code uneditable: TYPE_NULL plus a null key listener stop
        			// the user from typing into it.
        			inviteCodeInput.setInputType(InputType.TYPE_NULL);
        			inviteCodeInput.setKeyListener(null);
        		}
        	} catch (Exception e) {
        		LogUtil.LOGE(logTag, e.getMessage(), e);
        	} finally {
        		if (in != null) {
        			try {
        				in.close();
        			} catch (Exception e) {
        				LogUtil.LOGE(logTag, e.getMessage(), e);
        			}
        		}
        	}
        } else {
        	inviteCodeInput.setVisibility(View.GONE);
        }
    }
    
	/**
	 * Uses the stored asset code when present. With the asset flag on but no code loaded, it falls
	 * back to the user's trimmed input. With the flag off, the empty initial value is what gets
	 * sent.
	 */
	public void attemptHongbaoSubmit() {
		if (hongbaoTask != null) {
			return;
		}
		// 邀请码提交
		String code = inviteCode;
        if (getArguments().getBoolean("hongbaoInviteCode")) {
        	if (TextUtils.isEmpty(inviteCode)) {
        		code = inviteCodeInput.getText().toString().trim();
        	}
        }
		hongbaoTask = new HongbaoInviteTask(code);
		hongbaoTask.execute(new Void[0]);
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Taps outside the dialog do not close it, so the close button or a successful submit is
        // how it normally goes away.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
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
		// Cancels a running request so that it finishes in onCancelled, then frees the slot.
		if (hongbaoTask != null) {
			if (hongbaoTask.getStatus() != AsyncTask.Status.FINISHED) {
				LogUtil.LOGI(logTag, "mHongbaoTask cancel:" + hongbaoTask.cancel(true));
			} else {
				LogUtil.LOGI(logTag, "AsyncTask.Status.FINISHED");
			}
			hongbaoTask = null;
		}
        super.onDestroyView();
    }
	
	/**
	 * 激活红包
	 */
    public final class HongbaoInviteTask extends AsyncTask {
		private AlertDialog progressDialog = null;
        private final String inviteCode;

        HongbaoInviteTask(String inviteCode) {
        	this.inviteCode = inviteCode;
        }
        
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            try {
            	progressDialog = AppUtils.dialogProgress(mActivity);
            } catch (Exception e) {
                LogUtil.LOGE(logTag, e.getMessage(), e);
            }
        }

        @Override
        protected final void onCancelled() {
        	hongbaoTask = null;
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
        	// A non-empty message from PlatUtils.check short-circuits the request. The message is
        	// wrapped in an ApiResult, and the server call is skipped.
        	String errorMsg = PlatUtils.check(mActivity);
            if (!TextUtils.isEmpty(errorMsg)) {
                return new ApiResult(errorMsg);
            }
            ApiResult result = Client.hongbaoInvite(mActivity, inviteCode);
            return result;
        }

        @Override
        protected final void onPostExecute(Object obj) {
        	ApiResult result = (ApiResult) obj;
        	// If the view is gone, returns before any UI work and before the slot reset and dialog
        	// dismiss below.
        	if (getView() == null) {
        	    LogUtil.LOGI(logTag, "root = null onDestroyView");
        	    return;
        	}

        	// 解析数据
        	if (result != null && result.handleResult(mActivity, "invite", false)) {
			try {
				JSONObject jsonObj = (JSONObject) new JSONTokener(result.getData()).nextValue();
                String msg = jsonObj.optString("msg");
                int dlg = jsonObj.optInt("dlg");
                int open = jsonObj.optInt("open");
                // A positive mawarded sends a local broadcast with action
                // "me.ixroza.MzReceiver.TotalDami". The broadcast stays within the app's
                // LocalBroadcastManager.
                int mawarded = jsonObj.optInt("mawarded");
                
                // 提示
                if (dlg == 1) {
                    AppUtils.showErrorDlg(mActivity, "温馨提示", msg, false);
                } else if (dlg == 2) {
                    AppUtils.showToast(mActivity, msg);
                }
                
                // 大米变动
                if (mawarded > 0) {
                	Intent broadcastIntent = new Intent("me.ixroza.MzReceiver.TotalDami");	
                	LocalBroadcastManager.getInstance(mActivity).sendBroadcast(broadcastIntent);
				}
                
                // 关闭
                if (open == 1) {
					//关闭键盘
					try {
						View root = getView().getRootView();
						AppUtils.hideKeyboardFrom(mActivity, root);
					} catch (Exception e) {
				        LogUtil.LOGE(logTag, e.getMessage(), e);
					}
					InviteCodeDialogFragment.this.dismissAllowingStateLoss();
					// 跳转红包引导
					TabFragmentActivity.changeFragment(HongbaoStepFragment.newInstance(jsonObj.optString("step_rmb"), jsonObj.optString("step_msg")));
				}
			} catch (Exception e) {
                LogUtil.LOGE(logTag, e.getMessage(), e);
            }
        	}
			
			// Cleanup runs after parsing whether or not it succeeded, which frees the task slot
			// and closes the progress dialog.
			hongbaoTask = null;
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
