/*
 * Deep-task detail screen in the tab stack that serves as its own AdsCallback and keeps its task
 * under "dps". Finished-task callbacks and onDetailDeep pop one screen. An upload request pushes
 * an UploadFragment that reports back here, and an HTML request opens a web page.
 */
package me.ixroza;

import android.os.Bundle;

import velvilia.plat.Ads;
import velvilia.plat.AdsCallback;
import velvilia.plat.Dps;
import velvilia.plat.DpsDetailFragment;

public final class DeepAdFragment extends DpsDetailFragment implements AdsCallback{
	public static DeepAdFragment newInstance(Dps dps) {
		DeepAdFragment fragment = new DeepAdFragment();
		fragment.setAdsCallbackListener(fragment);
		Bundle args = new Bundle();
		args.putParcelable("dps", dps);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public final void onBack() {
		TabFragmentActivity.popBackStack();
	}
	@Override
	public final void onAppTodayDone(Ads ads) {
		onBack();
	}

	@Override
	public final void onDeepTodayDone(Dps dps) {
		onBack();
	}
	@Override
	public final void onHandleException(Throwable e) {
		
	}

	@Override
	public final void onDetailInstall(Ads ads) {
	}
	@Override
	public final void onDetailCPL(Ads ads) {
	}
	@Override
	public final void onDetailUpload(Dps dps, int from) {
		UploadFragment fragment = UploadFragment.newInstance(dps, from);
		fragment.setAdsCallbackListener(this);
		TabFragmentActivity.changeFragment(fragment);		
	}
	@Override
	public final void onDetailDeep(Dps dps) {
		// Stores the task it receives under the key newInstance used before popping.
		getArguments().putParcelable("dps", dps);
		onBack();
	}
	@Override
	public final void onDetailHtml(String url, int inside) {
		// The inside flag is ignored; 70 is always passed.
		TabFragmentActivity.changeFragment(WebPageFragment2.newInstance(url, 70));
	}
}
