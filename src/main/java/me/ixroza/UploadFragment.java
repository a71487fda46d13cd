/*
 * Upload screen in the tab stack that serves as its own AdsCallback. newInstance stores the task
 * under "dps" and the origin under "from". Only onBack, onDetailInstall and onDetailDeep act, each
 * popping one screen. The finished-task and remaining detail callbacks are empty, so those events
 * leave this screen in place.
 */
package me.ixroza;

import android.os.Bundle;

import velvilia.plat.Ads;
import velvilia.plat.AdsCallback;
import velvilia.plat.Dps;
import velvilia.plat.DpsUploadFragment;

public final class UploadFragment extends DpsUploadFragment implements AdsCallback{
	public static UploadFragment newInstance(Dps dps, int from) {
		UploadFragment fragment = new UploadFragment();
		fragment.setAdsCallbackListener(fragment);
		Bundle args = new Bundle();
		args.putParcelable("dps", dps);
		// The origin is stored next to the task; this class never reads it back.
		args.putInt("from", from);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public final void onBack() {
		TabFragmentActivity.popBackStack();
	}
	@Override
	public final void onAppTodayDone(Ads ads) {
		
	}
	@Override
	public final void onDeepTodayDone(Dps dps) {
		
	}
	@Override
	public final void onHandleException(Throwable e) {
	}

	@Override
	public final void onDetailInstall(Ads ads) {
		onBack();
	}
	@Override
	public final void onDetailCPL(Ads ads) {
	}
	@Override
	public final void onDetailUpload(Dps dps, int from) {
	}
	@Override
	public final void onDetailDeep(Dps dps) {
		onBack();
	}
	@Override
	public final void onDetailHtml(String url, int inside) {
	}
}
