/*
 * Hosts one content frame whose fragment is swapped through static helpers, and keeps a shared
 * title bar (left icon, nickname, title, right button, balance text) in step with whichever
 * fragment is showing. The views, the fragment manager and the current activity live in static
 * fields filled in onCreate, so static helpers such as changeFragment, setNick and popBackStack
 * only work after an instance has been created. replaceFragment commits a fragment, and a
 * back-stack listener then calls configureTitleBar, which picks the bar layout by fragment type.
 * Launch intents are routed by processExtraData both at creation and in onNewIntent. The balance
 * text is refreshed from preferences on resume and when a local success broadcast arrives while
 * the activity is resumed.
 */
package me.ixroza;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import me.ixroza.util.AdManager;
import me.ixroza.util.AppManager;
import me.ixroza.util.AppUtils;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Prefs;
import me.ixroza.util.Task;
import me.ixroza.util.UserInfo;

import velvilia.plat.Ads;
import velvilia.plat.AppStatusService;
import velvilia.plat.AdsDetailFragment;
import velvilia.plat.AdsDetailFragment2;
import velvilia.plat.DpsDetailFragment;
import velvilia.plat.UploadFragment;
import velvilia.plat.lib.CheckListFragment;
import velvilia.plat.lib.MainTabsFragment;
import velvilia.plat.util.FontHelper;
import velvilia.plat.util.PlatUtils;

import org.json.JSONObject;

import com.umeng.analytics.MobclickAgent;

public class TabFragmentActivity extends FragmentActivity
{
	private static final String logTag = LogUtil.makeLogTag(TabFragmentActivity.class);
	/**
	 * Shared by every static helper; it is reassigned on each onCreate, so it always belongs to
	 * the most recently created instance.
	 */
	public static FragmentManager fragmentMgr;
	/**
	 * Dialogs queued here are shown on the next onResume, in list order, and the list is then set
	 * back to null.
	 */
	public static ArrayList<DialogFragment> lossDialog;
	private static Activity currentActivity = null;
	/**
	 * True only while clearBackStack is popping, so the back-stack listener skips configuring the
	 * bar for each intermediate fragment.
	 */
	private static boolean isClearingBackStack = false;
	private static TextView nickText;
	private static View titleLayout;
	private static RelativeLayout extraContainer;
	private static TextView totalText;
	/**
	 * Set when the activity is rebuilt from saved state; popBackStack and several
	 * configureTitleBar branches set it back to false.
	 */
	private static boolean fromSavedState = false;
	public static Window window;
	private static ImageView leftMenuIcon;
	private static TextView titleText;
	private static View statusPadding;
	private static View leftBackView, rightBackView;
	/**
	 * The icon last passed to setNick; the left touch listener compares it with LEFT_MENU to
	 * choose which pressed and normal drawables to show.
	 */
	private static int leftIconRes;
	/**
	 * Normal and pressed drawable pairs for the left button: back arrow and menu.
	 */
	public static final int LEFT_BACK = R.drawable.ic_ab_back_holo_dark;
	public static final int LEFT_BACK_PRESSED = R.drawable.ic_ab_back_holo_dark_pressed;
	public static final int LEFT_MENU = R.drawable.left_menu;
	public static final int LEFT_MENU_PRESSED = R.drawable.left_menu_pressed;
	/**
	 * Read once in onCreate; when false, every onResume starts the app status service with the
	 * upload action.
	 */
	private static boolean isReceiver = false;

	protected Handler handler;

	/**
	 * Default action of the left button, which opens a Task with category 47. setNick also falls
	 * back to it when it is given a null listener.
	 */
	private static View.OnClickListener taskClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			Task task = new Task();
			task.setCat(47);
			AppUtils.startFragment(currentActivity, task);
		}
	};

	private static View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			popBackStack();
		}
	};

	/**
	 * Same behaviour as backClickListener but public, so other classes can pass it to setNick.
	 */
	public static View.OnClickListener popBack = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			popBackStack();
		}
	};

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Registered in onResume and unregistered in onPause, so balance updates from this broadcast
	 * only arrive while the activity is in the foreground.
	 */
	private BroadcastReceiver successReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			LogUtil.LOGI(logTag, intent.getAction());
			if (intent.getAction().equals("me.ixroza.MzReceiver.Success")) {
				if (currentActivity != null) {
					updateTotalMoney();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Kept statically so applyStatusBarColor can set the status bar color from static code.
		window = getWindow();
		currentActivity = this;
		getWindow().setBackgroundDrawableResource(R.color.status_bg);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.home);
		statusPadding = findViewById(R.id.status_padding);
		// On API 19 and 20 the status bar is made translucent and a padding view sized to the
		// status bar height shows through it. From API 21 the window draws the bar background
		// itself and the padding view is hidden. Below 19 nothing is changed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == 20) {
				statusPadding.setVisibility(View.VISIBLE);
				statusPadding.getLayoutParams().height = AppUtils.getStatusBarHeight(this);
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			} else {
				statusPadding.setVisibility(View.GONE);
				statusPadding.getLayoutParams().height = AppUtils.getStatusBarHeight(this);
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			}
		} else {
			statusPadding.setVisibility(View.GONE);
		}

		localBroadcastManager = LocalBroadcastManager.getInstance(currentActivity);
		// A non-null bundle means the fragment manager is restoring the previous fragments, so no
		// new root is added below.
		if (savedInstanceState != null) {
			LogUtil.LOGE(logTag, "from saved instance");
			fromSavedState = true;
		}
		// Must be assigned before the back-stack listener, initFragment and processExtraData use
		// it further down.
		fragmentMgr = getSupportFragmentManager();

		leftBackView = findViewById(R.id.left_back);
		leftBackView.setOnClickListener(taskClickListener);
		leftMenuIcon = (ImageView) findViewById(R.id.btn_lmenu);

		// Returns false so the click listener still fires. It shows the pressed drawable on down
		// and move, and the normal one on any other action such as up or cancel.
		leftBackView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					if (leftIconRes == LEFT_MENU) {
						leftMenuIcon.setImageResource(R.drawable.left_menu_pressed);
					} else {
						leftMenuIcon.setImageResource(R.drawable.ic_ab_back_holo_dark_pressed);
					}
					break;
				default:
					if (leftIconRes == LEFT_MENU) {
						leftMenuIcon.setImageResource(R.drawable.left_menu);
					} else {
						leftMenuIcon.setImageResource(LEFT_BACK);
					}
					break;
				}
				return false;
			}
		});
		final ImageView rightMenuIcon = (ImageView) findViewById(R.id.btn_rmenu);
		rightBackView = findViewById(R.id.right_back);
		// Opens a web page whose query carries the signed-in user's token and uid.
		rightBackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				UserInfo uinfo = UserInfo.getInstance(currentActivity);
				String forward = String.format("/v2/igifts2?ck=android2&vk=new&tk=%s&uk=%s",
						uinfo.getTk(), uinfo.getUid());
				changeFragment(WebPageFragment2.newInstance(forward));
			}

		});

		rightBackView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					rightMenuIcon.setImageResource(R.drawable.right_menu_pressed);
					break;
				default:
					rightMenuIcon.setImageResource(R.drawable.right_menu);
					break;
				}
				return false;
			}
		});

		nickText = (TextView) findViewById(R.id.nick);
		extraContainer = (RelativeLayout) findViewById(R.id.extra_container);
		totalText = (TextView) findViewById(R.id.textViewTotal);
		FontHelper.TYPEFACE.setImpactTypeface(totalText);
		// Reconfigures the bar after every back-stack change except during clearBackStack. The
		// null check covers an empty content frame.
		fragmentMgr.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged()
			{
				if (!isClearingBackStack) {
					Fragment currFrag = fragmentMgr.findFragmentById(R.id.content_frame);
					if (currFrag != null) {
						configureTitleBar(currFrag);
					}
				}
			}
		});
		titleText = (TextView) findViewById(R.id.title);
		titleText.setText("");
		titleLayout = findViewById(R.id.relativeLayoutTitle);

		// On a fresh start MainTabFragment becomes the root without a back-stack entry. On restore
		// only the bar needs configuring for the restored fragment.
		if (savedInstanceState == null) {
			initFragment(MainTabFragment.newInstance());
		} else {
			configureTitleBar(fragmentMgr.findFragmentById(R.id.content_frame));
		}
		AppManager.getAppManager().addActivity(this);
		handler = new Handler();

		isReceiver = PlatUtils.isReceiver(this);
		processExtraData();

		// An idle handler that returns false runs once, the first time the main queue goes idle
		// after creation.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle()
			{
				AppUtils.checkProcess(currentActivity);
				return false;
			}
		});
		AdManager.create(this);
	}

	/**
	 * On API 19 and 20 the color goes onto the padding view behind the translucent bar; from 21 it
	 * is set on the window. Below 19 the call does nothing.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void applyStatusBarColor(int colorResources)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == 20) {
				statusPadding.setBackgroundColor(MyApplication.getMyApplication().getResources().getColor(colorResources));
			} else {
				window.setStatusBarColor(MyApplication.getMyApplication().getResources().getColor(colorResources));
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		LogUtil.LOGI(logTag, "onNewIntent:action:" + intent.getAction());
		super.onNewIntent(intent);
		 // The new intent must be installed before processExtraData, because that method reads
		 // getIntent.
		 setIntent(intent);
		 processExtraData();
	}

	/**
	 * Handles the ad-notifier actions and the push-task action; any other action, including none,
	 * does nothing. For an ad action, if an ad detail fragment is already showing, the intent is
	 * marked with isNewIntent and passed on instead of opening another fragment. Otherwise the Ads
	 * parcelable extra is opened.
	 */
	private void processExtraData()
	{
		Intent intent = getIntent();
		LogUtil.LOGI(logTag, "processExtraData:action:" + intent.getAction());
		if ("velvilia.plat.intent.action.ADS.NOTIFIER.CLICKED".equals(intent.getAction()) 
				|| "velvilia.plat.intent.action.CPL.ADS.NOTIFIER.CLICKED".equals(intent.getAction())) {
			Fragment currFrag = fragmentMgr.findFragmentById(R.id.content_frame);
			if (currFrag instanceof AdsDetailFragment2) {
				intent.putExtra("isNewIntent", true);
				super.onNewIntent(intent);
				setIntent(intent);
				LogUtil.LOGI(logTag, "onNewIntent:current:VelviliaFmtDetailInstall");
			} else if (currFrag instanceof AdsDetailFragment) {
				intent.putExtra("isNewIntent", true);
				super.onNewIntent(intent);
				setIntent(intent);
				LogUtil.LOGI(logTag, "onNewIntent:current:VelviliaFmtDetailCPL");
			} else {
				super.onNewIntent(intent);
				setIntent(intent);
				LogUtil.LOGI(logTag, "onNewIntent:startFragment");
				Ads ads = (Ads) getIntent().getParcelableExtra("ads");
				AppUtils.startFragment(currentActivity, ads);
			}
		} else if ("me.ixroza.intent.action.Push.Category.TASK".equals(intent.getAction())) {
			try {
				String actionJson = getIntent().getStringExtra("actionJson");
				JSONObject actionObj = new JSONObject(actionJson);
				Task task = new Task(actionObj);
				AppUtils.startFragment(currentActivity, task);
				HashMap<String, String> taskData = new HashMap<String, String>();
				// Category 3 tasks are keyed as ads. Example: cat 3 with id 12 gives "ad_id#12";
				// cat 5 with id 12 gives "task_id#12".
				if (task.getCat() == 3) {
					taskData.put("keyid", String.format("ad_id#%s", task.getId()));
				} else {
					taskData.put("keyid", String.format("task_id#%s", task.getId()));
				}
				taskData.put("type", task.getCat() + "");
				taskData.put("status", task.getStatus() + "");
				taskData.put("award", task.getMaward() + "");
				MobclickAgent.onEvent(currentActivity, "mipush_task", taskData);
			} catch (Exception e) {
				LogUtil.LOGE(logTag, e.getMessage(), e);
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		LogUtil.LOGI(logTag, "onStart");
		AdManager.startLoad(this);
		 
	}

	@Override
	public void onResume()
	{
		LogUtil.LOGI(logTag, "onResume");
		// Shows the dialogs queued in lossDialog. If one show throws, the remaining ones are
		// skipped, but the list is still cleared.
		if (lossDialog != null) {
			try {
				for (DialogFragment dialog : lossDialog) {
					dialog.show(fragmentMgr, dialog.getClass().getName());
				}
			} catch (Exception e) {
				LogUtil.LOGE(logTag, e.getMessage(), e);
			}
			lossDialog = null;
		}
		// Posted so the check runs after resume finishes. A stored total from 100000 up to 149999
		// (for example 120000) opens the cash dialog once; the dlg_2 preference then stops it from
		// opening again. A total of 150000 does not open it.
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				long dami = Prefs.getLong(TabFragmentActivity.this, "total_dami");
				if (dami >= 100000 && dami < 150000) {
					String dlg2 = Prefs.getString(TabFragmentActivity.this, "dlg_2");
					if (AppUtils.isEmpty(dlg2)) {
						Intent intent = new Intent(TabFragmentActivity.this, ActDlgCash.class);
						startActivity(intent);
						Prefs.putString(TabFragmentActivity.this, "dlg_2", "dlg_2");
					}
				}
			}
		});
		super.onResume();
		
		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
		// Paired with the unregister in onPause; both calls must stay in these two callbacks to
		// remain balanced.
		localBroadcastManager.registerReceiver(successReceiver, new IntentFilter("me.ixroza.MzReceiver.Success"));
		updateTotalMoney();
		
		
		if (!isReceiver) {
			Intent serviceIntent = new Intent(getApplicationContext(), AppStatusService.class);
			serviceIntent.setAction("velvilia.plat.intent.action.APP.UPLOAD");
			startService(serviceIntent);
		}
		// Sent on every resume, asking any listener for this action to stop itself.
		LocalBroadcastManager.getInstance(currentActivity).sendBroadcast(new Intent("me.ixroza.intent.action.DataDialogActivity.STOPSELF"));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		LogUtil.LOGI(logTag, "onPause");

		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
		localBroadcastManager.unregisterReceiver(successReceiver);

	}

	@Override
	public void onStop()
	{
		super.onStop();
		LogUtil.LOGI(logTag, "onStop");
		
		AdManager.stopLoad(this);
	}

	/**
	 * A current fragment that implements KeyEventCallback gets first refusal on every key, and
	 * returning true consumes the key. Otherwise Back with an empty back stack opens the exit
	 * dialog, carrying total_dami, instead of leaving the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean rval = false;
		LogUtil.LOGD(logTag, "onBackPressed");
		Fragment currFrag = fragmentMgr.findFragmentById(R.id.content_frame);
		if (currFrag instanceof KeyEventCallback) {
			LogUtil.LOGD(logTag, "onBackPressed KeyEventCallback");
			rval = ((KeyEventCallback) currFrag).onBackPressed(keyCode, event);
		}
		if (rval) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && fragmentMgr.getBackStackEntryCount() == 0) {
			long totalDami = Prefs.getLong(this, "total_dami");
			Intent intent = new Intent(this, ActDlgExit.class);
			intent.putExtra("tdami", totalDami);
			startActivity(intent);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		window = null;
		LogUtil.LOGI(logTag, "onDestroy");
		AdManager.destory(this);
		AppManager.getAppManager().finishActivity(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		LogUtil.LOGE(logTag,"on save instance");
		super.onSaveInstanceState(outState);
	}

	public static void changeFragment(Fragment fragment)
	{
		// Pushes a back-stack entry, so Back returns to the previous fragment and the listener
		// updates the bar.
		replaceFragment(fragment, false);
	}

	public static void initFragment(Fragment fragment)
	{
		// Replaces the content without a back-stack entry, so the back-stack listener does not
		// fire and the bar is configured directly.
		replaceFragment(fragment, true);
	}

	/**
	 * Each listed type gets a fade animation and every other type gets none. A WebPageFragment2
	 * back-stack entry is named after its "url" argument, so that fragment needs an arguments
	 * bundle. commitAllowingStateLoss lets the commit go through even after the state has been
	 * saved.
	 */
	private static void replaceFragment(Fragment fragment, boolean initialize)
	{
		FragmentTransaction transaction = fragmentMgr.beginTransaction();
		transaction.replace(R.id.content_frame, fragment);
		if (fragment instanceof AdsDetailFragment2) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof AdsDetailFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof DpsDetailFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof UploadFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof CheckListFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof AdDetailFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof BaseTaskFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof KankanFragment2) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof KankanFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof TaskHongbaoFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof TaskDetailCheckinFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof InviteTabsFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof MeFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof MessageTabsFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof SettingFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof GuideRateFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof GuideQuansFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof SmsBindFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof ForgetPasswordFragment2) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof ForgetPasswordFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		} else if (fragment instanceof HongbaoStepFragment) {
			transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
		}
		if (!initialize) {
			if (fragment instanceof WebPageFragment2) {
				String url = fragment.getArguments().getString("url");
				transaction.addToBackStack(url);
			} else {
				transaction.addToBackStack(null);
			}
		} else {
			configureTitleBar(fragment);
		}
		transaction.commitAllowingStateLoss();
	}

	/**
	 * The status bar color is reset before the fragment-specific branch can override it. The first
	 * matching instanceof wins, so a type that extends another listed type must stay above it.
	 * Some branches leave the bar exactly as it was. Unlisted types get the visible bar with the
	 * nickname, the task listener and the balance.
	 */
	private static void configureTitleBar(Fragment fragment)
	{
		LogUtil.LOGD(logTag, "setBottom");
    	applyStatusBarColor(R.color.status_bg);
		
		if (fragment instanceof AdsDetailFragment2) {
			titleLayout.setVisibility(View.GONE);
		} else if (fragment instanceof AdsDetailFragment) {
			titleLayout.setVisibility(View.GONE);
		} else if (fragment instanceof AdDetailFragment) {
			titleLayout.setVisibility(View.GONE);
		} else if (fragment instanceof DpsDetailFragment) {
			titleLayout.setVisibility(View.GONE);
		} else if (fragment instanceof DetailFragment) {
			titleLayout.setVisibility(View.GONE);
		} else if (fragment instanceof UploadFragment) {
			titleLayout.setVisibility(View.GONE);
		} else if (fragment instanceof CheckListFragment) {
			titleLayout.setVisibility(View.GONE);
		} else if (fragment instanceof SettingsFragment) {
			titleLayout.setVisibility(View.GONE);
		} else if (fragment instanceof ShareTaskFragment) {
			setNick(R.drawable.ic_ab_back_holo_dark, "分享详情", backClickListener, null, true);
		} else if (fragment instanceof ShareTaskFragment) {
			titleLayout.setVisibility(View.GONE);
		} else if (fragment instanceof WebPageFragment2) {
			// setNick runs its body at once when called on the UI thread, so the hides that follow
			// take effect after it.
			fromSavedState = false;
			titleLayout.setVisibility(View.VISIBLE);
			setNick(LEFT_MENU, "", taskClickListener);
			updateTotalMoney();
			nickText.setVisibility(View.INVISIBLE);
			leftMenuIcon.setVisibility(View.INVISIBLE);
		} else if (fragment instanceof NewsDetailFragment) {

		} else if (fragment instanceof PackListFragment) {
			titleLayout.setVisibility(View.GONE);
			applyStatusBarColor(R.color.dark_white);
		} else if (fragment instanceof KankanFragment2) {

		} else if (fragment instanceof KankanListFragment) {
			setNick(R.drawable.ic_ab_back_holo_dark, null, popBack, "看看赚", false);
		} else if (fragment instanceof KankanFragment) {
		} else if (fragment instanceof TaskHongbaoFragment) {
		} else if (fragment instanceof SmsBindFragment) {
			setNick(R.drawable.ic_ab_back_holo_dark, null, popBack, "绑定手机号", false);
		} else if (fragment instanceof LuckyPageFragment) {
			titleLayout.setVisibility(View.GONE);
			applyStatusBarColor(R.color.dark_white);
		} else if (fragment instanceof FinanceFragment) {
			titleLayout.setVisibility(View.GONE);
		} else if (fragment instanceof BaseTaskFragment) {
			setNick(R.drawable.ic_ab_back_holo_dark, null, popBack, "任务", true);
		} else if (fragment instanceof TaskDetailCheckinFragment) {
			setNick(R.drawable.ic_ab_back_holo_dark, null, backClickListener, "签到", true);
		} else if (fragment instanceof InviteTabsFragment) {
			setNick(R.drawable.ic_ab_back_holo_dark, null, new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					popBackStack();
				}
			}, "邀请", false);
		} else if (fragment instanceof MeFragment) {
			setNick(R.drawable.ic_ab_back_holo_dark, null, backClickListener, "我", true);
		} else if (fragment instanceof MessageTabsFragment) {
			setNick(R.drawable.ic_ab_back_holo_dark, "", popBack, "消息", false);
		} else if (fragment instanceof SettingFragment) {
			titleLayout.setVisibility(View.GONE);
		} else if (fragment instanceof MainTabFragment) {
			fromSavedState = false;
			titleLayout.setVisibility(View.VISIBLE);
			setNick(LEFT_MENU, UserInfo.getInstance(currentActivity).getNick(), taskClickListener);
			updateTotalMoney();
		} else if (fragment instanceof WxFollowFragment) {
			setNick(LEFT_BACK, null, popBack, "兑换微信红包，请先关注公众号", false);
		} else if (fragment instanceof TaskListFragment) {
			fromSavedState = false;
			setNick(LEFT_BACK, null, popBack, "新手任务", true);
		} else if (fragment instanceof GuideRateFragment) {
			titleLayout.setVisibility(View.GONE);
		} else if (fragment instanceof GuideQuansFragment) {
			titleLayout.setVisibility(View.GONE);
		} else if (fragment instanceof SimpleFragment) {
			fromSavedState = false;
			titleLayout.setVisibility(View.GONE);
		} else if (fragment instanceof AwardListFragment) {
			fromSavedState = false;
			setNick(LEFT_BACK, null, popBack, "奖励", true);
		} else if (fragment instanceof ShareListFragment) {
			fromSavedState = false;
			titleLayout.setVisibility(View.VISIBLE);
			setNick(LEFT_BACK, "分享", new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					popBackStack();
				}
			});
		} else if (fragment instanceof ForgetPasswordFragment2) {
			titleLayout.setVisibility(View.GONE);
		} else if (fragment instanceof ForgetPasswordFragment) {
			titleLayout.setVisibility(View.GONE);
		} else if (fragment instanceof HongbaoStepFragment) {
			setNick(R.drawable.ic_ab_back_holo_dark, null, popBack, "米赚新人红包", false);

		} else {
			fromSavedState = false;
			titleLayout.setVisibility(View.VISIBLE);
			LogUtil.LOGD(logTag, "setBottom other");
			setNick(LEFT_MENU, UserInfo.getInstance(currentActivity).getNick(), taskClickListener);
			updateTotalMoney();
		}
	}

	/**
	 * Clearing suppresses the back-stack listener, so the root fragment's bar is configured
	 * explicitly afterwards.
	 */
	public static void showHome()
	{
		clearBackStack();
		Fragment currentFragment = fragmentMgr.findFragmentById(R.id.content_frame);
		configureTitleBar(currentFragment);
	}

	/**
	 * Pops one entry at a time with the immediate variant, so the count drops on each pass. A
	 * failing pop stops the loop, and the flag is reset in every case.
	 */
	public static void clearBackStack()
	{
		isClearingBackStack = true;
		while (fragmentMgr.getBackStackEntryCount() > 0) {
			try {
				fragmentMgr.popBackStackImmediate();
			} catch (Exception e) {
				LogUtil.LOGE(logTag, e.getMessage(), e);
				break;
			}
		}
		isClearingBackStack = false;
	}

	/**
	 * Asynchronous pop; the listener updates the bar once the pop is applied. An
	 * IllegalStateException from the fragment manager is logged rather than thrown.
	 */
	public static void popBackStack()
	{
		try {
			fragmentMgr.popBackStack();
			fromSavedState = false;
		} catch (IllegalStateException e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
	}

	/**
	 * Shorthand with no title and the right button shown.
	 */
	public static void setNick(int iconRes, String icon, View.OnClickListener listener)
	{
		setNick(iconRes, icon, listener, null, true);
	}

	public static void addExtraView(View v, RelativeLayout.LayoutParams params)
	{
		extraContainer.addView(v, params);
	}

	public static void removeExtraView()
	{
		extraContainer.removeAllViews();
	}

	/**
	 * Work is marshalled onto the UI thread, so it can be called from any thread. Empty nickname
	 * or title text clears the view, a null listener falls back to taskClickListener, and
	 * rightBack shows or hides the right button.
	 */
	public static void setNick(final int iconRes, final String icon,
			final View.OnClickListener listener, final String title,
			final boolean rightBack) {
		currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				titleLayout.setVisibility(View.VISIBLE);
				// Updated even when nickText is null, so the touch listener's drawable choice
				// follows the latest call.
				leftIconRes = iconRes;
				if (nickText != null) {
					if (TextUtils.isEmpty(icon)) {
						nickText.setText("");
					} else {
						nickText.setText(icon);
					}
					leftMenuIcon.setImageResource(iconRes);
					leftBackView
							.setOnClickListener(listener == null ? taskClickListener
									: listener);
					nickText.setVisibility(View.VISIBLE);
					leftMenuIcon.setVisibility(View.VISIBLE);
				} else {
					LogUtil.LOGW(logTag, "nick is null");
				}
				if (TextUtils.isEmpty(title)) {
					titleText.setText("");
				} else {
					titleText.setText(title);
				}
				if (rightBack) {
					rightBackView.setVisibility(View.VISIBLE);
				} else {
					rightBackView.setVisibility(View.GONE);
				}
			}
		});
		LogUtil.LOGI(logTag, "set nick");
	}

	/**
	 * Shows the stored "dami" value (not "total_dami") formatted by showMoney; it does nothing
	 * before onCreate has set the views.
	 */
	private static void updateTotalMoney()
	{
		if (totalText != null && currentActivity != null) {
			long dami = Prefs.getLong(currentActivity, "dami");
			totalText.setText(AppUtils.showMoney(dami));
		}

	}

	public static Fragment getCurrentFragment()
	{
		return fragmentMgr.findFragmentById(R.id.content_frame);
	}

	/**
	 * Assumes that after clearing, the root is a MainTabFragment whose tab 1 holds a
	 * MainTabsFragment; tab 1 is chosen, then its inner tab 2.
	 */
	public static void showCheckin()
	{
		clearBackStack();
		Fragment currentFragment = getCurrentFragment();
		MainTabFragment mainTabs = (MainTabFragment) currentFragment;
		mainTabs.setCurrentTab(1);
		MainTabsFragment mainTab1 = (MainTabsFragment) mainTabs.getCurrentFragment();
		mainTab1.setCurrentTab(2);
	}

	/**
	 * Same path as showCheckin but selects inner tab 0, and catches only IllegalStateException.
	 */
	public static void showInstall()
	{
		try {
			clearBackStack();
			Fragment currentFragment = getCurrentFragment();
			MainTabFragment mainTabs = (MainTabFragment) currentFragment;
			mainTabs.setCurrentTab(1);
			MainTabsFragment mainTab1 = (MainTabsFragment) mainTabs.getCurrentFragment();
			mainTab1.setCurrentTab(0);
		} catch (IllegalStateException e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}
	}

	/**
	 * After clearing the back stack, selects outer tab 2 of the root MainTabFragment.
	 */
	public static void showGame()
	{
		clearBackStack();
		Fragment currentFragment = getCurrentFragment();
		MainTabFragment mainTabs = (MainTabFragment) currentFragment;
		mainTabs.setCurrentTab(2);
	}

	/**
	 * Results are forwarded only to the listed fragment types. For MainTabFragment the result goes
	 * to its current tab, and only when that tab is a HotListFragment. If forwarding throws, a
	 * share-failure dialog is shown.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Fragment currentFragment = getCurrentFragment();
		if (currentFragment instanceof TaskDetailCheckinFragment
				|| currentFragment instanceof ShareTaskFragment
				|| currentFragment instanceof InviteTabsFragment
				|| currentFragment instanceof MainTabFragment) {
			if (currentFragment instanceof MainTabFragment) {
				MainTabFragment mainTabs = (MainTabFragment) currentFragment;
				currentFragment = mainTabs.getCurrentFragment();
				if (!(currentFragment instanceof HotListFragment)) {
					return;
				}
			}
			try {
				currentFragment.onActivityResult(requestCode, resultCode, data);
			} catch (Exception e) {
				LogUtil.LOGE(logTag, e.getMessage(), e);
				AppUtils.showErrorDlg(currentActivity, "分享失败",
						"手机应用打开过多导致程序在分享过程中被结束，请结束多余程序并清理内存后再分享!", false);
			}
		}
	}

	public static void addDami(int dami)
	{
		addDami(dami, null);
	}

	/**
	 * Shows the dami dialog for the given amount; the callback may be null.
	 */
	public static void addDami(int dami, DamiDialogFragment.AnimEndCallback callback)
	{
		AppUtils.showDialogFragment(DamiDialogFragment.getInstance(dami, callback));
	}

	/**
	 * Implemented by fragments that want first handling of key presses in onKeyDown.
	 */
	public interface KeyEventCallback
	{
		public boolean onBackPressed(int keyCode, KeyEvent event);
	}

	/**
	 * Posts to the balance view's queue, so it can be called off the UI thread; it shows the given
	 * value without storing it.
	 */
	public static void damiAnim(final long dami)
	{
		totalText.post(new Runnable() {
			@Override
			public void run()
			{
				totalText.setText(AppUtils.showMoney(dami));
			}
		});
	}
}
