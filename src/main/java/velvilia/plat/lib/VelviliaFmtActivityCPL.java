package velvilia.plat.lib;

import android.content.Intent;
import android.support.v4.app.Fragment;

import velvilia.plat.Ads;
import velvilia.plat.AdsDetailFragment;

/**
 * Detail screen of a CPL task (extra "ads"), in the same frame as the install screen.
 */
public class VelviliaFmtActivityCPL extends VelviliaFmtActivityInstall {
	@Override
	protected Fragment createFragment(Intent intent) {
		return AdsDetailFragment.newInstance((Ads) intent.getParcelableExtra("ads"));
	}
}
