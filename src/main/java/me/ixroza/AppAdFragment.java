/*
 * App ad detail screen in the tab stack that serves as its own AdsCallback. newInstance sets the
 * ad's origin to 3 before parcelling it. Only the finished-task, CPL and upload callbacks do
 * anything; the install, deep and HTML callbacks are empty.
 */
package me.ixroza;

import android.os.Bundle;

import velvilia.plat.lib.LogUtil;

import velvilia.plat.Ads;
import velvilia.plat.AdsCallback;
import velvilia.plat.AdsDetailFragment;
import velvilia.plat.Dps;

public class AppAdFragment extends AdsDetailFragment implements AdsCallback{
	private static final String logTag = LogUtil.makeLogTag(AppAdFragment.class);
	public static AppAdFragment newInstance(Ads ads) {
		AppAdFragment fragment = new AppAdFragment();
		fragment.setAdsCallbackListener(fragment);
		// Sets origin 3 before the ad is written into the arguments, so the parcelled copy the
		// detail screen reads carries it.
		ads.setFrom(3);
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
	}
	@Override
	public void onDetailCPL(Ads ads) {
		LogUtil.LOGD(logTag, "onDetailCPL");
		// Stores the ad it receives in the arguments and then pops this screen.
		getArguments().putParcelable("ads", ads);
		onBack();
	}
	@Override
	public void onDetailUpload(Dps dps, int from) {
		UploadFragment fragment = UploadFragment.newInstance(dps, from);
		fragment.setAdsCallbackListener(this);
		TabFragmentActivity.changeFragment(fragment);		
	}
	@Override
	public void onDetailDeep(Dps dps) {
	}
	@Override
	public void onDetailHtml(String url, int inside) {
	}

}
