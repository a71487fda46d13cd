/*
 * Shows the library's tabbed offer lists in one activity and adds the tab fragment to its
 * container the first time it is created.
 */
package velvilia.plat.lib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The default offers wall (VelviliaPlat.showOffers): the library's tabbed task lists.
 */
public class VelviliaAppListActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.velvilia_activity_list_app);
		// On recreation the fragment manager restores the tabs itself, so adding them again would
		// stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(AppResources.IdRes.velvilia_applist_container, MainTabsFragment.newInstance()).commit();
		}
	}
}
