/*
 * Shows a guide step after an invite is accepted. It displays an avatar chosen by the user's
 * gender plus an amount and a message passed in as arguments, and a single action that leaves this
 * screen and opens the tasks page. InviteCodeDialogFragment creates it with "step_rmb" and
 * "step_msg" taken from the server reply.
 */
package me.ixroza;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;
import me.ixroza.util.AppUtils;
import me.ixroza.util.UserInfo;

import com.umeng.analytics.MobclickAgent;

public class HongbaoStepFragment extends Fragment {
    private static final String logTag = LogUtil.makeLogTag(HongbaoStepFragment.class);
	Activity activity;
	private ImageView stepIcon;
	private TextView rmbText;
	private TextView msgText;

	/**
	 * Both strings go into the arguments bundle, so they survive recreation. Empty or null values
	 * leave the layout's own text in place.
	 */
	public static HongbaoStepFragment newInstance(String rmb, String msg) {
	    HongbaoStepFragment grow = new HongbaoStepFragment();
        Bundle args = new Bundle();
        args.putString("step_rmb", rmb);
        args.putString("step_msg", msg);
        grow.setArguments(args);
        return grow;
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        LogUtil.LOGI(logTag, "onAttach");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.LOGI(logTag, "onCreate");
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
	    LogUtil.LOGI(logTag, "onCreateView");
        View view = inflater.inflate(R.layout.guide_hongbao_step, group, false);
        stepIcon = (ImageView) view.findViewById(R.id.step_icon);
        rmbText = (TextView) view.findViewById(R.id.step_rmb);
        msgText = (TextView) view.findViewById(R.id.step_msg);
        
        // 返回并打开任务页面
    	View step_action = view.findViewById(R.id.step_action);
    	step_action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops this screen off the tab back stack first, then opens a task fragment with
				// category 44 through AppUtils.startFragment.
				TabFragmentActivity.popBackStack();
				// 跳转任务页面
    			Task task = new Task();
    			task.setCat(44);
    			AppUtils.startFragment(activity, task);
			}
		});
        return view;
    }
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Genders 0, 1 and 2 each map to an icon. Any other value leaves the icon that the layout
        // defines.
        int sex = UserInfo.getInstance(activity).getGender();
        if (sex == 0) {
        	stepIcon.setImageResource(R.drawable.me_default);
        } else if (sex == 1) {
        	stepIcon.setImageResource(R.drawable.me_male);
        } else if (sex == 2) {
        	stepIcon.setImageResource(R.drawable.me_female);
        }
        
        String rmb = getArguments().getString("step_rmb");
        if (!TextUtils.isEmpty(rmb)) {
        	rmbText.setText(rmb);
        }
        
        String msg = getArguments().getString("step_msg");
        if (!TextUtils.isEmpty(msg)) {
        	msgText.setText(msg);
        }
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
	
}
