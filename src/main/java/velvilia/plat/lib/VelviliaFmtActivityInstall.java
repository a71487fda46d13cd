/*
 * Detail screen for an install task, whose layout and container the CPL screen inherits; the CPL
 * screen changes only the fragment it builds.
 */
package velvilia.plat.lib;

import android.content.Intent;
import android.support.v4.app.Fragment;

import velvilia.plat.Ads;
import velvilia.plat.AdsDetailFragment2;

/**
 * Detail screen of an install task (extra "ads").
 */
public class VelviliaFmtActivityInstall extends VelviliaFmtActivity {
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
		// The extra is passed on as it is; when "ads" is missing, the fragment factory receives
		// null.
		return AdsDetailFragment2.newInstance((Ads) intent.getParcelableExtra("ads"));
	}
}
