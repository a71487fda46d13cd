/*
 * Reacts to app broadcasts that drive an ad list and opens an ad when a row is tapped. onCreate
 * registers one receiver for three actions and onDestroy unregisters it, so broadcasts are handled
 * only between those two calls. Each load-done action is passed on to AdListManager.dataLoadList
 * as the matching data action. The check action hands its "ads" extra to AdListManager.download.
 * mActivity comes from MainTabsFragment.
 */
package me.ixroza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import me.ixroza.util.AdListManager;
import me.ixroza.util.AppUtils;
import velvilia.plat.lib.LogUtil;

import velvilia.plat.Ads;
import velvilia.plat.lib.MainTabsFragment;
import velvilia.plat.util.PlatUtils;

import static velvilia.plat.lib.LogUtil.LOGE;
import static velvilia.plat.lib.LogUtil.LOGI;

public class AdsListFragment extends MainTabsFragment implements
		AdapterView.OnItemClickListener {

	private static final String logTag = LogUtil
			.makeLogTag(AdsListFragment.class);

	private AdsReceiver receiver;

	public static AdsListFragment newInstance() {
		AdsListFragment f = new AdsListFragment();
		return f;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		receiver = new AdsReceiver();
        IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("me.ixroza.intent.action.ADS.APPLISTLOAD.DONE");
		intentFilter.addAction("me.ixroza.intent.action.ADS.CHECKLISTLOAD.DONE");
		intentFilter.addAction("me.ixroza.intent.action.data.CHECKLISTLOAD.CHECK");
		// Registered through PlatUtils against the activity, so onDestroy has to unregister it on
		// mActivity as well.
		PlatUtils.registerAppReceiver(mActivity, receiver, intentFilter);
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position,
			long id) {

		// The list's rows are expected to be Ads objects; any other row type fails this cast.
		Ads item = (Ads) l.getItemAtPosition(position);
		AppUtils.startFragment(getActivity(), item);

	}

	@Override
	public void onDestroy() {
		LOGI(logTag, "onDestroy");
		// The null check and the reset below make a second onDestroy skip the unregister, which
		// would otherwise fail for a receiver that is already gone.
		if (receiver != null) {
			LOGI(logTag, "unregisterReceiver");
			mActivity.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	private final class AdsReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {

			LOGI(logTag, "action:" + intent.getAction() + " package:"
					+ intent.getPackage());
			// Only intents addressed to this app's own package are acted on; any other intent is
			// logged and ignored.
			if (context.getPackageName().equals(intent.getPackage())) {
				if ("me.ixroza.intent.action.ADS.APPLISTLOAD.DONE".equals(intent.getAction())) {
					AdListManager.dataLoadList(mActivity,
							"me.ixroza.intent.action.data.APPLISTLOAD.DONE");
				} else if ("me.ixroza.intent.action.ADS.CHECKLISTLOAD.DONE".equals(intent
						.getAction())) {
					AdListManager.dataLoadList(mActivity,
							"me.ixroza.intent.action.data.CHECKLISTLOAD.DONE");
				} else if ("me.ixroza.intent.action.data.CHECKLISTLOAD.CHECK".equals(intent
						.getAction())) {
					Ads item = intent.getParcelableExtra("ads");
					AdListManager.download(mActivity, item);
				}
			} else {
				LOGE(logTag, "not equals");
			}
		}
	}

}
