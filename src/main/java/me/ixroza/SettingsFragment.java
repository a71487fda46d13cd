/*
 * Settings screen with a back button and a single push-notification toggle. The toggle starts from
 * "receive_notice" in the private "conf" preferences. Each change writes that flag back and then
 * registers or unregisters push. onAttach stores the activity before onCreateView reads the
 * preferences, and the back handler is attached in onActivityCreated, once the views exist.
 */
package me.ixroza;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.xiaomi.mipush.sdk.MiPushClient;

import me.ixroza.util.AppUtils;
import velvilia.plat.lib.LogUtil;

public class SettingsFragment extends Fragment{
	private static final String logTag = LogUtil.makeLogTag(SettingsFragment.class);
	private ImageView backButton;
	private ImageView iconView;
	private Activity activity;
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.conf, container, false);
		backButton = (ImageView) linearLayout.findViewById(R.id.btnBack);
		iconView = (ImageView) linearLayout.findViewById(R.id.ivIcon);
		TextView titleView = (TextView) linearLayout.findViewById(R.id.title);
		titleView.setText("设置");
		ToggleButton receivePush = (ToggleButton) linearLayout
				.findViewById(R.id.conf_receive_notice);
		// A missing key counts as on, so the toggle shows enabled until the user first turns it
		// off.
		boolean receiveNotice = activity.getApplicationContext()
				.getSharedPreferences("conf", Context.MODE_PRIVATE)
				.getBoolean("receive_notice", true);
		receivePush.setChecked(receiveNotice);
		receivePush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public final void onCheckedChanged(
					CompoundButton compoundButton,
					boolean isChecked) {
				// The button already has this state, so setting it again does not fire the
				// listener a second time.
				compoundButton.setChecked(isChecked);
				SharedPreferences.Editor editor = activity.getApplicationContext()
						.getSharedPreferences("conf",
								Context.MODE_PRIVATE).edit();
				editor.putBoolean("receive_notice", isChecked);
				// commit writes synchronously, so the flag is stored before push registration
				// changes.
				editor.commit();
				if (!isChecked) {
					// Turning the toggle off unregisters push, and turning it on registers again
					// with the app id and key.
					MiPushClient.unregisterPush(SettingsFragment.this.activity);
				} else {
					MiPushClient.registerPush(SettingsFragment.this.activity, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
				}

			}});
		return linearLayout;
	}

	@Override
	public void onDestroy() {
		LogUtil.LOGI(logTag, "onDestroy");
		super.onDestroy();
		AppUtils.watch(activity, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Attached here because backButton is assigned in onCreateView, which runs earlier.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TabFragmentActivity.popBackStack();
			}});

	}
}
