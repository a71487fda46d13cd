/*
 * Runs when the reward animation ends: if the fragment still has a view, its adLayout is sized to
 * three quarters of the screen in each dimension, centered, brought to the front and handed to
 * AdManager to show an ad.
 */
package me.ixroza;

import static velvilia.plat.lib.LogUtil.LOGI;

import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import me.ixroza.util.AdManager;
import me.ixroza.util.AppUtils;

final class ClaimAnimCallback implements DamiDialogFragment.AnimEndCallback {
	final AwardListFragment fragment;

	ClaimAnimCallback(AwardListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onAnimEnd() {
		View root = fragment.getView();
		// A null view means the fragment's view is already gone, so nothing is shown.
		if (root == null) {
			LOGI(AwardListFragment.LOG_TAG, "root = null onDestroyView");
		} else {
			RelativeLayout adLayout = (RelativeLayout) root
					.findViewById(R.id.adLayout);
			Point windowSize = AppUtils.getScreenSize(fragment.getActivity());
			// On a 1080x1920 screen, the layout comes out at 810x1440.
			RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(
					(int) (windowSize.x * 0.75f), (int) (windowSize.y * 0.75f));
			// The value -1 is RelativeLayout.TRUE, which turns the centering rule on.
			adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			adLayout.setLayoutParams(adLayoutParams);
			adLayout.bringToFront();
			AdManager adManager = AdManager.getInstance(fragment.getActivity());
			adManager.showAd(adLayout);
		}
	}
}
