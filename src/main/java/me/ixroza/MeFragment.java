/*
 * Shows the signed-in user's profile page: avatar, nickname and id, three point balances read from
 * preferences, and a column of rows that each open another screen or web page, show a toast, run
 * an update check or open market details. onAttach must run first because it sets activity and
 * broadcastManager, which onCreateView, the click listener and refreshInfo all use. onResume
 * registers successReceiver and redraws the profile, and onPause unregisters it, so a success
 * broadcast refreshes the profile only while the fragment is resumed. On mid-height screens the
 * row heights are scaled down once, when the view is built.
 */
package me.ixroza;

import static me.ixroza.util.AppUtils.dipToPixels;
import static me.ixroza.util.AppUtils.pxToDip;
import static velvilia.plat.lib.LogUtil.LOGE;
import static velvilia.plat.lib.LogUtil.LOGI;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import me.ixroza.task.UpdateManager;
import me.ixroza.util.AppUtils;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.MarketUtils;
import me.ixroza.util.Prefs;
import me.ixroza.util.Task;
import me.ixroza.util.UserInfo;

import com.umeng.analytics.MobclickAgent;

public class MeFragment extends Fragment {

	private static final String LOG_TAG = LogUtil.makeLogTag(MeFragment.class);
	
	private TextView nickView;
	private TextView uidView;
	private TextView damiView;
	private TextView nowDamiView;
	private TextView totalDamiView;
	/**
	 * Read from saved state or from the arguments in onCreateView, and written back in
	 * onSaveInstanceState.
	 */
	protected Task task;
	private ImageView iconView;
    protected Handler handler;
    private LocalBroadcastManager broadcastManager;
    private Activity activity;

	/**
	 * Packs the task into the arguments under "task", where onCreateView reads it when there is no
	 * saved state.
	 */
	public static MeFragment newInstance(Task task) {
		MeFragment frag = new MeFragment();
		Bundle args = new Bundle();
		args.putParcelable("task", task);
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflaterP, ViewGroup containerP,
			Bundle savedInstanceState) {

		// Clones the inflater with a themed context so the inflated views take
		// R.style.detailMeTheme instead of the host activity's theme.
		LayoutInflater inflater = inflaterP.cloneInContext(new android.support.v7.view.ContextThemeWrapper(getActivity(), R.style.detailMeTheme));
		
		View view = inflater.inflate(R.layout.task_detail_me, containerP, false);
		
		// Saved state wins over the arguments, so a recreated fragment gets back the task stored
		// by onSaveInstanceState.
		if (savedInstanceState != null) {
			LogUtil.LOGW(LOG_TAG, "recover savedInstanceState ok");
			task = savedInstanceState.getParcelable("task");
		} else {
			task = getArguments().getParcelable("task");
		}

		iconView = (ImageView) view.findViewById(R.id.me_icon);
		nickView = (TextView) view.findViewById(R.id.me_nick);
		uidView = (TextView) view.findViewById(R.id.me_uid);
		damiView = (TextView) view.findViewById(R.id.me_dami);
		nowDamiView = (TextView) view.findViewById(R.id.me_nowdami);
		totalDamiView = (TextView) view.findViewById(R.id.me_totaldami);
		
		// All these rows share clickListener, which switches on the clicked view's id.
		view.findViewById(R.id.me_setting).setOnClickListener(clickListener);
		view.findViewById(R.id.me_arrow).setOnClickListener(clickListener);
		view.findViewById(R.id.me_mobile).setOnClickListener(clickListener);
		view.findViewById(R.id.me_task).setOnClickListener(clickListener);
		view.findViewById(R.id.me_message).setOnClickListener(clickListener);
		view.findViewById(R.id.me_rank).setOnClickListener(clickListener);
		view.findViewById(R.id.me_help).setOnClickListener(clickListener);
		view.findViewById(R.id.me_update).setOnClickListener(clickListener);
		view.findViewById(R.id.me_about).setOnClickListener(clickListener);
		
		final CompoundButton pushView = (CompoundButton) view.findViewById(R.id.me_push);
		// The switch starts from the stored "receive_notice" flag, which reads as true when it has
		// never been written.
		SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("conf", Context.MODE_PRIVATE);
		boolean receive = pref.getBoolean("receive_notice", true);
		pushView.setChecked(receive);
		pushView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					final boolean isChecked) {
				
				// Each toggle starts a new thread that writes the flag and then registers or
				// unregisters push, keeping both off the UI thread. commit blocks that thread
				// until the preference is written.
				new Thread(new Runnable() {
					public void run() {
						SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("conf", Context.MODE_PRIVATE).edit();
						editor.putBoolean("receive_notice", isChecked);
						editor.commit();
						
						// Push client failures are only logged. The preference is already
						// committed, so the stored flag keeps the new value either way.
						try {
							if (!isChecked)
								com.xiaomi.mipush.sdk.MiPushClient.unregisterPush(activity);
							else
								com.xiaomi.mipush.sdk.MiPushClient.registerPush(activity,
									"YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
						} catch (Exception e) {
							LOGE(LOG_TAG, e.getMessage(), e);
						}
					}
				}).start();
			}
		});

		handler = new Handler();
		
		// Sends a local broadcast with the TotalDami action. This class registers no receiver for
		// it.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(
				new Intent("me.ixroza.MzReceiver.TotalDami"));
		
		LOGI(LOG_TAG, "resize:"+AppUtils.getSceenHeight(activity));
		// The screen height is converted to dp so the thresholds below do not depend on pixel
		// density.
		int height = pxToDip(activity, AppUtils.getSceenHeight(activity));
		LOGI(LOG_TAG, "resize height dp:"+height);
		// Only heights strictly between 580 and 670 dp are resized. Screens of 670 dp or taller,
		// and screens of 580 dp or shorter, keep the layout's own heights.
		if ((height >= 670) || (height <= 580)) {
			LOGI(LOG_TAG, "resize return");
			return view;
		}
		// Example: a 600 dp screen gives factor 600/670 ≈ 0.896. The 90 dp blocks become about
		// 80.6 dp, the 100 dp points block about 89.6 dp, and the 54 dp rows about 48.4 dp.
		float factor = height * 1.0f / 670;
		LOGI(LOG_TAG, "resize factor:"+factor);

		int h = 90;
		view.findViewById(R.id.me_userlayout).getLayoutParams().height = dipToPixels(activity, h * factor);
		// Before scaling, the points block is 10 dp taller than the other two blocks.
		view.findViewById(R.id.me_damilayout).getLayoutParams().height = dipToPixels(activity, (h + 10) * factor);
		view.findViewById(R.id.me_tasklayout).getLayoutParams().height = dipToPixels(activity, h * factor);
		
		h = 54;
		// One pixel height, computed once and shared by all five single-line rows.
		int h1 = dipToPixels(activity, h * factor);
		view.findViewById(R.id.me_mobile).getLayoutParams().height = h1;
		view.findViewById(R.id.me_help).getLayoutParams().height = h1;
		view.findViewById(R.id.me_update).getLayoutParams().height = h1;
		view.findViewById(R.id.me_about).getLayoutParams().height = h1;
		view.findViewById(R.id.me_pushlayout).getLayoutParams().height = h1;
		
		return view;
	}

	/**
	 * Three rows open WebPageFragment2 with a path that carries the user's tk and uid as query
	 * values. Other rows start a Task by category, show a toast, run an update check or open
	 * market details.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (R.id.me_task == id) {
				UserInfo user = UserInfo.getInstance(activity);
				String url = String.format("/v2/users/my_tasks2?ck=android&vk=new&tk=%s&uk=%s", user.getTk(), user.getUid());
				TabFragmentActivity.changeFragment(WebPageFragment2
		        	.newInstance(url, 203));
			} else if (R.id.me_message == id) {
				// A fresh Task carrying only category 48 is handed to AppUtils.startFragment.
				Task task = new Task();
				task.setCat(48);
				AppUtils.startFragment(activity, task);
			} else if (R.id.me_rank == id) {
				UserInfo user = UserInfo.getInstance(activity);
				String url = String.format("/v2/users/week_rank_list?ck=android&vk=new&tk=%s&uk=%s", user.getTk(), user.getUid());
				TabFragmentActivity.changeFragment(WebPageFragment2
		        	.newInstance(url, 203));
			} else if (R.id.me_setting == id ||
					R.id.me_arrow == id) {
				Task task = new Task();
				task.setCat(49);
				AppUtils.startFragment(activity, task);
			} else if (R.id.me_mobile == id) {
				UserInfo user = UserInfo.getInstance(activity);
				String mobile = user.getMobile();
				// With no stored mobile number, starts a category-205 task whose field2 holds
				// isPass as "true" or "false". Otherwise it only shows the number in a toast.
				if (TextUtils.isEmpty(mobile)) {
					Task task = new Task();
					task.setCat(205);
					task.setField2(String.valueOf(user.isPass()));
					AppUtils.startFragment(activity, task);
				} else
					AppUtils.showToast(activity, activity.getString(R.string.me_mobile, mobile));
			} else if (R.id.me_help == id) {
				UserInfo user = UserInfo.getInstance(activity);
				String url = String.format("/v2/users/feedback?ck=android&vk=new&tk=%s&uk=%s", user.getTk(), user.getUid());
				TabFragmentActivity.changeFragment(WebPageFragment2
		        	.newInstance(url, 203));
			} else if (R.id.me_update == id) {
				Toast.makeText(activity, "开始检查更新...", Toast.LENGTH_SHORT).show();
				UpdateManager manager = new UpdateManager(activity, "about");
				// Each click builds a new UpdateManager and runs its inner UpdateTask with an
				// empty argument array.
				manager.new UpdateTask().execute(new String[0]);
			} else if (R.id.me_about == id) {
				MarketUtils.details(activity);
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
		// Registered here and removed in onPause, so each resume/pause cycle keeps the
		// registration balanced.
		broadcastManager.registerReceiver(
			successReceiver,
			new IntentFilter("me.ixroza.MzReceiver.Success"));
		// Redraws on every resume, so values that changed while paused are shown.
		refreshInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		broadcastManager.unregisterReceiver(successReceiver);
	}

	private BroadcastReceiver successReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.LOGI(LOG_TAG, intent.getAction());
			// The filter carries only this action. The refresh also waits until an activity is
			// attached.
			if (intent.getAction().equals(
					"me.ixroza.MzReceiver.Success")) {
				if (activity != null)
					refreshInfo();
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity reference and the broadcast manager are set here, before onCreateView uses
		// them.
		this.activity = activity;
		broadcastManager = LocalBroadcastManager.getInstance(this.activity);
	}

	/**
	 * update user info
	 */
	private void refreshInfo() {
		// Returns early when no activity is attached, since UserInfo and Prefs both need it.
		if (activity == null) return;
		UserInfo user = UserInfo.getInstance(activity);
		
		int gender = user.getGender();
		// Gender 0, 1 and 2 each pick an image. Any other value leaves the current image
		// unchanged.
		if (gender == 0) {
			iconView.setImageResource(R.drawable.me_default);
		} else if (gender == 1) {
			iconView.setImageResource(R.drawable.me_male);
		} else if (gender == 2) {
			iconView.setImageResource(R.drawable.me_female);
		}
		
		// The formatted id label is compared with the nickname. When they match exactly, the
		// nickname view is hidden and the text is shown once in uidView; otherwise both are shown.
		String uid = String.format("米赚号: %s", user.getUid());
		if (!uid.equals(user.getNick())) {
			nickView.setVisibility(View.VISIBLE);
			nickView.setText(user.getNick());
			uidView.setText(uid);
		} else {
			nickView.setVisibility(View.GONE);
			uidView.setText(user.getNick());
			LogUtil.LOGI(LOG_TAG, "nick equals");
		}

		// The three balances come from the preference keys "dami", "ndami" and "total_dami", each
		// formatted by AppUtils.miText2.
		long minDami = Prefs.getLong(activity, "dami");
		damiView.setText(AppUtils.miText2(minDami));

		minDami = Prefs.getLong(activity, "ndami");
		nowDamiView.setText(AppUtils.miText2(minDami));
		
		minDami = Prefs.getLong(activity, "total_dami");
        totalDamiView.setText(AppUtils.miText2(minDami));
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only a non-null task is stored, so after recreation onCreateView reads null if none was
		// present.
		if (task != null)
			outState.putParcelable("task", task);

		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroyView() {
		LOGI(LOG_TAG, "onDestroyView");
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		LOGI(LOG_TAG, "onDestroy");
		super.onDestroy();
		// Hands the activity and this fragment to AppUtils.watch after super.onDestroy.
		AppUtils.watch(activity, this);
	}
}
