/*
 * Handles the result of the SDK authorization that ShareTaskFragment starts for the sina icon. On
 * completion it shows a toast and calls shareTo(3); on error or cancel it shows a toast and makes
 * the tapped icon usable again.
 */
package me.ixroza;

import android.widget.Toast;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

final class ShareAuthListener implements UMAuthListener {

	final ShareTaskFragment fragment;

	ShareAuthListener(ShareTaskFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onComplete(SHARE_MEDIA platform, int eCode, Map<String, String> data) {

		Toast.makeText(fragment.activity, "授权完成", Toast.LENGTH_SHORT).show();
		fragment.shareTo(3);
	}

	@Override
	public void onError(SHARE_MEDIA platform, int eCode, Throwable t) {

		Toast.makeText(fragment.activity, "授权错误", Toast.LENGTH_SHORT).show();
		// The tapped icon was disabled on click, so without this the user could not retry.
		fragment.clickedView.setClickable(true);
	}

	@Override
	public void onCancel(SHARE_MEDIA platform, int eCode) {

		Toast.makeText(fragment.activity, "授权取消", Toast.LENGTH_SHORT).show();
		fragment.clickedView.setClickable(true);
	}

}
