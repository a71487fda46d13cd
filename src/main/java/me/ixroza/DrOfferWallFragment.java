/*
 * Shows a task screen whose bottom bar opens the DRSdk offer wall. The base class inflates the
 * layout and calls setupContent. setupContent starts the SDK with the wall user info and wires the
 * click. AdChannel's source value stays -1 while the screen is idle. A click sets it to 302, and
 * onDestroy sets it back to -1.
 */
package me.ixroza;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yql.dr.sdk.DRSdk;

import velvilia.plat.AdChannel;
import me.ixroza.util.AppUtils;
import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Prefs;
import me.ixroza.util.Task;

public class DrOfferWallFragment extends BaseTaskFragment {

	private final static String LOG_TAG = LogUtil.makeLogTag(DrOfferWallFragment.class);

	public static DrOfferWallFragment newInstance(Task task) {
		DrOfferWallFragment f = new DrOfferWallFragment();
		Bundle args = new Bundle();
		args.putParcelable("task", task);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resets the shared source value so a value set by another screen does not carry into this
		// one.
		AdChannel.setFrom(activity, -1);
        com.umeng.analytics.MobclickAgent.onEvent(activity, "tk_dianru", "at_launch");
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState, R.layout.task_detail_dianru);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public TextView getButton() {
		return actionButton;
	}

	@Override
	protected final void setupContent() {
        DRSdk.initialize(activity, true, AppUtils.userInfoForWall(activity));
		bottomLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The source value is set before the wall opens, so it is already in place when
				// the wall appears. The click time goes under the same click_time key that the
				// other offer wall screen uses.
				AdChannel.setFrom(activity, 302);
				Prefs.putLong(activity, "click_time", System.currentTimeMillis());
				DRSdk.showOfferWall(activity, 1);
                com.umeng.analytics.MobclickAgent.onEvent(activity, "tk_dianru", "bt_click");
			}
		});
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
		AdChannel.setFrom(activity, -1);
	}

}
