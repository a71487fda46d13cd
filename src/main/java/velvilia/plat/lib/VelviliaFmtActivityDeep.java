/*
 * Detail screen for a deep task: it gives the base screen its layout and container names and
 * builds the detail fragment from the intent's "dps" parcelable.
 */
package velvilia.plat.lib;

import android.content.Intent;
import android.support.v4.app.Fragment;

import velvilia.plat.Dps;
import velvilia.plat.DpsDetailFragment;

/**
 * Detail screen of a deep task (extra "dps").
 */
public class VelviliaFmtActivityDeep extends VelviliaFmtActivity {
	@Override
	protected String layoutName() {
		// Resolved by name at runtime in the base onCreate, so it must match a layout resource
		// name exactly.
		return "velvilia_activity_deep";
	}

	@Override
	protected String containerName() {
		return "velvilia_deep_container";
	}

	@Override
	protected Fragment createFragment(Intent intent) {
		return DpsDetailFragment.newInstance((Dps) intent.getParcelableExtra("dps"));
	}
}
