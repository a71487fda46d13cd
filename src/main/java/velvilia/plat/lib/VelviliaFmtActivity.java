package velvilia.plat.lib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import velvilia.plat.Ads;
import velvilia.plat.AdsCallback;
import velvilia.plat.Dps;
import velvilia.plat.DpsUploadFragment;
import velvilia.plat.util.ResourceUtils;

/**
 * The library's own screens hosting one detail fragment. The host of the fragment's callbacks:
 * back and "done for today" close the screen, other details open their own screen, the upload
 * screen replaces the detail (back returns to it) and links open in the browser.
 */
abstract class VelviliaFmtActivity extends FragmentActivity implements AdsCallback {
	private static final String TAG = LogUtil.makeLogTag(VelviliaFmtActivity.class);

	/** Layout name and the id name of its fragment container. */
	protected abstract String layoutName();

	protected abstract String containerName();

	/** The detail fragment for this screen's intent. */
	protected abstract Fragment createFragment(Intent intent);

	private int containerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceUtils.getLayoutIdentifier(this, layoutName()));
		containerId = ResourceUtils.getIdIdentifier(this, containerName());
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(containerId, createFragment(getIntent())).commit();
		}
	}

	@Override
	public void onBack() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			finish();
		}
	}

	@Override
	public void onAppTodayDone(Ads ads) {
		finish();
	}

	@Override
	public void onDeepTodayDone(Dps dps) {
		finish();
	}

	@Override
	public void onHandleException(Throwable e) {
		LogUtil.LOGE(TAG, e.getMessage(), e);
	}

	@Override
	public void onDetailInstall(Ads ads) {
		startActivity(new Intent(this, VelviliaFmtActivityInstall.class).putExtra("ads", ads));
	}

	@Override
	public void onDetailCPL(Ads ads) {
		startActivity(new Intent(this, VelviliaFmtActivityCPL.class).putExtra("ads", ads));
	}

	@Override
	public void onDetailUpload(Dps dps, int from) {
		DpsUploadFragment fragment = new DpsUploadFragment();
		Bundle args = new Bundle();
		args.putParcelable("dps", dps);
		args.putInt("from", from);
		fragment.setArguments(args);
		fragment.setAdsCallbackListener(this);
		getSupportFragmentManager().beginTransaction().replace(containerId, fragment).addToBackStack(null).commit();
	}

	@Override
	public void onDetailDeep(Dps dps) {
		startActivity(new Intent(this, VelviliaFmtActivityDeep.class).putExtra("dps", dps));
	}

	@Override
	public void onDetailHtml(String url, int inside) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			LogUtil.LOGE(TAG, e.getMessage(), e);
		}
	}
}
