package velvilia.plat.lib;

import android.app.Activity;

/**
 * Adapter of the check-in list: the check-in rows of AppListAdapter, with button clicks it does
 * not handle passed to the host list's item click listener (the CheckListFragment).
 */
public class AdsAdapter extends AppListAdapter {
	public AdsAdapter(Activity activity, CheckListFragment host) {
		super(activity, host.getListView());
	}
}
