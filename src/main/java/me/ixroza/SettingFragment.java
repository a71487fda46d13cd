/*
 * Lets the user edit a nickname, a gender and a year-month birthday, then saves any changes both
 * through a started SettingService and to the UserInfo singleton. onCreateView binds the views,
 * fills them from UserInfo and wires the listeners. refreshActionColor compares the form with the
 * stored values, tints the save action to match, and its result gates saving. The birthday dialog
 * writes its choice into pickedBirthday, which the save handler prefers over the displayed text.
 * activity is set in onAttach and must be present before any view or listener code runs.
 */
package me.ixroza;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.umeng.analytics.MobclickAgent;

import me.ixroza.util.AppUtils;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.UserInfo;
import net.simonvt.datepicker.DatePicker;

public class SettingFragment extends Fragment {

	private static final String logTag = LogUtil.makeLogTag(SettingFragment.class);

	/**
	 * Set in onAttach; every toast, keyboard call and UserInfo lookup in this class goes through
	 * it.
	 */
	private Activity activity;

	private EditText nickEditText;
	private RadioGroup genderGroup;
	private TextView birthdayView;
	private TextView actionView;

	public static SettingFragment newInstance() {
		return new SettingFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.task_detail_setting, container, false);

		actionView = (TextView) view.findViewById(R.id.setting_action);
		nickEditText = (EditText) view.findViewById(R.id.setting_nick_edittext);
		genderGroup = (RadioGroup) view.findViewById(R.id.gender_ground);
		birthdayView = (TextView) view.findViewById(R.id.setting_birthday);

		actionView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Validates the nick, then the gender, then the birthday, and returns early if
				// nothing differs from the stored values, so an unchanged form starts no service
				// and writes nothing.
				String newNick = nickEditText.getText().toString().trim();
				int gender = genderGroup.getCheckedRadioButtonId();

				// The length is checked after trimming; for example "  ab " becomes "ab", length
				// 2, and is rejected.
				if (newNick.length() < 4) {
					AppUtils.showToast(activity, "昵称请输入4个字母或汉字");
					return;
				}

				nickEditText.clearFocus();
				AppUtils.hideKeyboard(activity);

				if (gender == -1) {
					AppUtils.showToast(activity, "请选性别");
					return;
				}

				String newBirthday = getBirthdayText();
				if (TextUtils.isEmpty(newBirthday)) {
					AppUtils.showToast(activity, "请选生日");
					return;
				}

				// Besides recoloring the action, this returns whether any field differs from
				// UserInfo.
				if (!refreshActionColor()) {
					return;
				}

				// Gender code is 1 for male, 2 for female, and stays 0 if the checked id matches
				// neither button.
				int g = 0;
				if (gender == R.id.group_male) {
					g = 1;
				} else if (gender == R.id.group_female) {
					g = 2;
				} else {
					LogUtil.LOGW(logTag, "WARN WARN WARN !!!");
				}

				// pickedBirthday may still hold the last confirmed dialog selection; when it is
				// non-empty it replaces the text read from the view.
				if (!TextUtils.isEmpty(pickedBirthday)) {
					newBirthday = pickedBirthday;
				}

				// The values go to the service under the extras nick, gender and birthday, and are
				// also saved locally right away without waiting for the service.
				Intent servIntent = new Intent(activity, SettingService.class);
				servIntent.setAction("me.ixroza.intent.action.MANAGEMENT");
				servIntent.putExtra("nick", newNick);
				servIntent.putExtra("gender", g);
				servIntent.putExtra("birthday", newBirthday);
				activity.startService(servIntent);

				UserInfo userInfo = UserInfo.getInstance(activity);
				userInfo.setNick(newNick);
				userInfo.setGender(g);
				userInfo.setBirthday(newBirthday);
				userInfo.save();

				AppUtils.showLongToast(activity, "个人信息保存成功");
				// After saving, the stored values equal the form, so this call dims the action
				// again.
				refreshActionColor();
			}
		});

		nickEditText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				nickEditText.clearFocus();
				AppUtils.hideKeyboard(activity);
				refreshActionColor();
				// Returning false leaves the editor action unconsumed, so default handling still
				// runs.
				return false;
			}
		});

		genderGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				nickEditText.clearFocus();
				AppUtils.hideKeyboard(activity);
				refreshActionColor();
			}
		});

		view.findViewById(R.id.setting_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TabFragmentActivity.popBackStack();
			}
		});

		view.findViewById(R.id.birthday_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				nickEditText.clearFocus();
				AppUtils.hideKeyboard(activity);

				dialogBirthday();
			}
		});

		UserInfo userInfo = UserInfo.getInstance(activity);
		// The stored nick fills the field only if it differs from the uid-based label built here;
		// a nick equal to that label leaves the field empty.
		String tmpUid = String.format("米赚号: %s", userInfo.getUid());
		if (!tmpUid.equals(userInfo.getNick())) {
			nickEditText.setText(userInfo.getNick());
		} else {
			LogUtil.LOGI(logTag, "nick equals");
		}
		// A stored gender of 1 or 2 checks a button; any other value clears the group, so
		// getCheckedRadioButtonId later returns -1.
		if (userInfo.getGender() == 1) {
			genderGroup.check(R.id.group_male);
		} else if (userInfo.getGender() == 2) {
			genderGroup.check(R.id.group_female);
		} else {
			genderGroup.clearCheck();
		}
		// With no stored birthday the view keeps its layout text, which getBirthdayText treats as
		// the hint.
		if (!TextUtils.isEmpty(userInfo.getBirthday())) {
			birthdayView.setText(userInfo.getBirthday());
		}

		return view;
	}

	/**
	 * Year-month chosen in the dialog; null after a cancel or before any pick.
	 */
	private String pickedBirthday;

	/**
	 * 生日选择框
	 */
	public void dialogBirthday() {

		// Builds a bottom-anchored dialog holding a DatePicker whose day column is hidden; the
		// window is configured and its content set after show.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.material_alertDialog);
		final AlertDialog dialog = builder.create();

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface d) {
				// Cancelling with back clears the pick, so a later save ignores it.
				pickedBirthday = null;
			}
		});
		try {
			dialog.show();
		} catch (Exception e) {
			LogUtil.LOGE(logTag, e.getMessage(), e);
		}

		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.setting_dialog_birthday);
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		// Reset before init so only a date change or the empty-birthday default below sets it.
		pickedBirthday = null;

		final String birthday = getBirthdayText();

		final TextView dialogAction = (TextView) window.findViewById(R.id.setting_action);
		DatePicker datePicker = (DatePicker) window.findViewById(R.id.datePicker);

		int year = 1990;
		int month = 1;
		final int day = 1;

		// With no birthday the picker starts at January 1990 and the pick defaults to "1990-1", so
		// confirming without scrolling still sets a value; otherwise year and month are parsed
		// from the text, e.g. "1988-07" gives 1988 and 7.
		if (TextUtils.isEmpty(birthday)) {
			pickedBirthday = "1990-1";
		} else {
			String[] dArray = birthday.split("-");
			year = Integer.parseInt(dArray[0]);
			month = Integer.parseInt(dArray[1]);
		}
		// DatePicker 的月份从 0 开始
		month--;

		// The day is fixed at 1 because only year and month are kept.
		datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

				// Formats a zero-padded, 1-based month: year 1995 with monthOfYear 2 gives
				// "1995-03"; the dialog action is highlighted only when this differs from the
				// birthday shown when the dialog opened.
				pickedBirthday = year + "-" + String.format("%02d", (monthOfYear + 1));
				if (!pickedBirthday.equals(birthday)) {
					dialogAction.setTextColor(Color.parseColor("#dd6035"));
				} else {
					dialogAction.setTextColor(Color.parseColor("#999999"));
				}
			}
		});
		// Dates later than now cannot be picked.
		datePicker.setMaxDate(System.currentTimeMillis());
		datePicker.findViewById(R.id.day).setVisibility(View.GONE);

		window.findViewById(R.id.setting_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The cancel button clears the pick, the same as a back-cancel.
					pickedBirthday = null;
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (Exception e) {
					LogUtil.LOGE(logTag, e.getMessage(), e);
				}
			}
		});

		dialogAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Confirming only copies the pick to the view and rechecks the change state;
				// saving still needs the main action.
				if (!TextUtils.isEmpty(pickedBirthday)) {
					birthdayView.setText(pickedBirthday);
					refreshActionColor();
				}

				try {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (Exception e) {
					LogUtil.LOGE(logTag, e.getMessage(), e);
				}
			}
		});
	}

	/**
	 * 获取界面上生日信息
	 */
	private String getBirthdayText() {
		// Returns the displayed birthday, or the stored one (possibly empty) while the view still
		// shows the hint.
		String hintBirthday = activity.getString(R.string.setting_birthday_hint);
		String newBirthday = birthdayView.getText().toString();
		if (hintBirthday.equals(newBirthday)) {
			UserInfo userInfo = UserInfo.getInstance(activity);
			newBirthday = userInfo.getBirthday();
		}
		return newBirthday;
	}

	/**
	 * 修改保存按钮颜色，返回信息是否有改动
	 */
	private boolean refreshActionColor() {

		// Any field differing from UserInfo marks a change; an empty nick, unchecked gender or
		// empty birthday counts as unchanged, so clearing a field never enables saving.
		UserInfo userInfo = UserInfo.getInstance(activity);

		int flag = 0;

		String nickText = userInfo.getNick();
		String newNick = nickEditText.getText().toString().trim();
		if (!TextUtils.isEmpty(newNick) && !nickText.equals(newNick)) {
			flag = 1;
		}

		int gender = genderGroup.getCheckedRadioButtonId();
		if (gender != -1) {
			int userGender = 0;
			if (gender == R.id.group_male) {
				userGender = 1;
			} else if (gender == R.id.group_female) {
				userGender = 2;
			} else {
				LogUtil.LOGW(logTag, "WARN WARN WARN !!!");
			}
			if (userInfo.getGender() != userGender) {
				flag = 1;
			}
		}

		String birthdayText = userInfo.getBirthday();
		String newBirthday = getBirthdayText();
		if (!TextUtils.isEmpty(newBirthday) && !newBirthday.equals(birthdayText)) {
			flag = 1;
		}

		// A change gives the opaque color and true; otherwise the translucent color and false.
		if (flag == 1) {
			actionView.setTextColor(Color.parseColor("#ffffff"));
			return true;
		} else {
			actionView.setTextColor(Color.parseColor("#99ffffff"));
			return false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end analytics are paired in onResume and onPause under the class name.
		MobclickAgent.onPageStart(getClass().getName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onDestroyView() {
		LogUtil.LOGI(logTag, "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LogUtil.LOGI(logTag, "onDestroy");
		super.onDestroy();
		AppUtils.watch(activity, this);
	}

}
