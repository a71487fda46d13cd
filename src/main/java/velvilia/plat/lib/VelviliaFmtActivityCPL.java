package velvilia.plat.lib;

import android.content.Intent;
import android.support.v4.app.Fragment;

import velvilia.plat.Ads;
import velvilia.plat.AdsDetailFragment;

/**
 * Detail screen of a CPL task (extra "ads"), in the same frame as the install screen.
 */
public class VelviliaFmtActivityCPL extends VelviliaFmtActivity {
	@Override
	protected String layoutName() {
		return "velvilia_activity_install";
	}

	@Override
	protected String containerName() {
		return "velvilia_install_container";
	}

	@Override
	protected Fragment createFragment(Intent intent) {
		return AdsDetailFragment.newInstance((Ads) intent.getParcelableExtra("ads"));
	}
}
