/*
 * Ad detail screen inside TabFragmentActivity's fragment stack. It serves as its own AdsCallback:
 * newInstance registers it as its listener and stores the ad. Callbacks that report a finished
 * task pop back. The detail callbacks push a follow-up screen (CPL, upload, deep task or web page)
 * and register this fragment as that screen's listener, so results from those screens come back
 * here.
 */
package me.ixroza;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import velvilia.plat.lib.LogUtil;

import velvilia.plat.Ads;
import velvilia.plat.AdsCallback;
import velvilia.plat.AdsDetailFragment2;
import velvilia.plat.Dps;
import velvilia.plat.DpsUploadFragment;

public class AdDetailFragment2 extends AdsDetailFragment2 implements AdsCallback{
	private static final String logTag = LogUtil.makeLogTag(AdDetailFragment2.class);

	public static AdDetailFragment2 newInstance(Ads ads) {
		AdDetailFragment2 fragment = new AdDetailFragment2();
		fragment.setAdsCallbackListener(fragment);
		Bundle args = new Bundle();
		args.putParcelable("ads", ads);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public void onBack() {
		TabFragmentActivity.popBackStack();
	}
	@Override
	public void onAppTodayDone(Ads ads) {
		onBack();
	}
	@Override
	public void onDeepTodayDone(Dps dps) {
		onBack();
	}
	@Override
	public void onHandleException(Throwable e) {
		
	}
	@Override
	public void onDetailInstall(Ads ads) {
		LogUtil.LOGD(logTag, "onDetailInstall");
		// Writes the ad it receives back into the arguments before leaving, under the same key
		// that newInstance used.
		getArguments().putParcelable("ads", ads);
		// How many screens get popped depends on what is on top now: an upload screen costs one
		// pop, or two for the case below, and any other screen costs one.
		Fragment fragment = TabFragmentActivity.getCurrentFragment();
		if ((fragment != null) && (fragment instanceof DpsUploadFragment)) {
			DpsUploadFragment uploadFragment = (DpsUploadFragment) fragment;
			Bundle args = uploadFragment.getArguments();
			Dps dps = (Dps) args.getParcelable("dps");
			// Upload screens with ui type 1 need one more pop.
			if ((dps != null) && (dps.getUitype() == 1)) {
				onBack();
			}
			onBack();
		} else {
			onBack();
		}
	}
	@Override
	public void onDetailCPL(Ads ads) {
		AppAdFragment fragment = AppAdFragment.newInstance(ads);
		fragment.setAdsCallbackListener(this);
		TabFragmentActivity.changeFragment(fragment);		
	}
	@Override
	public void onDetailUpload(Dps dps, int from) {
		UploadFragment fragment = UploadFragment.newInstance(dps, from);
		fragment.setAdsCallbackListener(this);
		TabFragmentActivity.changeFragment(fragment);		
	}
	@Override
	public void onDetailDeep(Dps dps) {
		DeepAdFragment fragment = DeepAdFragment.newInstance(dps);
		fragment.setAdsCallbackListener(this);
		TabFragmentActivity.changeFragment(fragment);
	}
	@Override
	public void onDetailHtml(String url, int inside) {
		// The inside flag is ignored; the web page always opens with the value 70.
		TabFragmentActivity.changeFragment(WebPageFragment2.newInstance(url, 70));
	}
}
