/*
 * Shows a ViewPager of list pages under a sliding tab strip: two pages for admin users and three
 * for everyone else. It also draws a small red ring over the tab strip, which is hidden when the
 * third page is selected. onAttach stores the activity and user info that onCreateView and the
 * adapter constructor then read, so it must run first. The pager and child fragment manager sit in
 * static fields, so the static getCurrentFragment(int) can find a page's fragment by tag.
 * onDestroy clears both fields.
 */
package velvilia.plat.lib;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import me.ixroza.util.UserInfo;

import velvilia.plat.util.PlatUtils;

public class MainTabsFragment extends Fragment {

	private static final String logTag = LogUtil.makeLogTag(MainTabsFragment.class);

	private TabsPagerAdapter pagerAdapter;

	public static final String INTENT_ACTION_DATA_APPLISTLOAD_DONE=
			"me.ixroza.intent.action.data.APPLISTLOAD.DONE";

	public static final String INTENT_ACTION_DATA_CHECK_SUCCESS=
			"me.ixroza.intent.action.data.CHECK.SUCCESS";

	public static final String INTENT_ACTION_ADS_APPLISTLOAD_DONE=
			"me.ixroza.intent.action.ADS.APPLISTLOAD.DONE";

	public static final String INTENT_ACTION_DATA_CHECKLISTLOAD_DONE=
			"me.ixroza.intent.action.data.CHECKLISTLOAD.DONE";

	public static final String INTENT_ACTION_ADS_CHECKLISTLOAD_DONE=
			"me.ixroza.intent.action.ADS.CHECKLISTLOAD.DONE";

	public static final String INTENT_ACTION_DATA_CHECKLISTLOAD_CHECK=
			"me.ixroza.intent.action.data.CHECKLISTLOAD.CHECK";

	public static final String INTENT_ACTION_DATA_VERIFY_SUCCESS=
			"me.ixroza.intent.action.data.VERIFY.SUCCESS";

	/**
	 * Static, so all instances share one pager; the most recent onCreateView sets it, and
	 * onDestroy resets it to null.
	 */
	private static ViewPager pager;

	/**
	 * Set in onCreate to the child fragment manager, so pages are children of this fragment; both
	 * the adapter and the tag lookup rely on it.
	 */
	public static FragmentManager fragmentMgr;

	ImageView redRing;
	/**
	 * Holds the requested ring state so that addRedRing or removeRedRing calls made before the
	 * view exists still take effect when onCreateView builds the ring.
	 */
	boolean redRingVisible;

	public static MainTabsFragment newInstance() {
		MainTabsFragment f = new MainTabsFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before onCreateView, which passes this manager to the adapter.
		fragmentMgr = getChildFragmentManager();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.
	 * LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(AppResources.LayoutRes.velvilia_app_tabs,
				container, false);

		pagerAdapter = new TabsPagerAdapter(fragmentMgr);

		pager = (ViewPager) view.findViewById(AppResources.IdRes.velvilia_pager);
		pager.setAdapter(pagerAdapter);
		// Starts on the first page. The offscreen limit set next equals the page count minus one,
		// so from page 0 every page (two for admins, three otherwise) stays created.
		pager.setCurrentItem(0);

//		Admins get one page less
		if (userInfo.isAdmin())
			pager.setOffscreenPageLimit(1);
		else
			pager.setOffscreenPageLimit(2);

//		Bind the tabs to the ViewPager
		SlidingTabLayout indicator = (SlidingTabLayout)view.findViewById(AppResources.IdRes.app_indicator);
		indicator.setCustomTabView(AppResources.LayoutRes.app_tabs_indicator, AppResources.IdRes.app_tabs_indicator_text);
//		On the platform the tab indicator is wider
		if (PlatUtils.isPlat(mActivity))
			indicator.setCustomTabIndicatorWidth(true);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {}
			@Override
			public void onPageSelected(int i) {
				// Index 2 is the third page, which exists only for non-admin users; removeRedRing
				// returns early for admins anyway.
				if (i == 2)
					removeRedRing();
			}
			@Override
			public void onPageScrollStateChanged(int i) {}
		});

//		Setup the red ring on the last tab
//		Got the tab container
		FrameLayout tabContainer = (FrameLayout)view.findViewById(AppResources.IdRes.app_tabs_container);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// widthPixels / 6 is the distance from the right edge to the centre of the last third of
		// the width. For example, at 1080 px wide and density 3: 180 − 120 = 60 px right margin,
		// measured from the END edge.
		int rightMargin = (int) (displayMetrics.widthPixels / 6.0f - dipToPx(40.0f));
		// 10 dp becomes 30 px at density 3.
		int topMargin = (int)dipToPx(10.0f);

		redRing = new ImageView(mActivity);
		redRing.setImageResource(AppResources.DrawableRes.velvilia_red_ring);
		FrameLayout.LayoutParams params =
				new FrameLayout.LayoutParams((int)dipToPx(8), (int)dipToPx(8));
		params.rightMargin = rightMargin;
		params.topMargin = topMargin;
		params.gravity = Gravity.END;
		tabContainer.addView(redRing, params);
		// Applies a hidden state requested before the view existed; the ring is visible by
		// default.
		if (!redRingVisible)
			redRing.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		// userInfo stays null until this runs; onCreateView, the adapter constructor and the red
		// ring methods all dereference it.
		userInfo = UserInfo.getInstance(mActivity);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#setUserVisibleHint(boolean)
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LogUtil.LOGI(logTag, "setUserVisibleHint " + isVisibleToUser + " isResumed " + isResumed());

		// The hint is forwarded only once this fragment is resumed; a hint that arrives earlier is
		// only recorded by super.
		if (getUserVisibleHint() && isResumed()) {
			Fragment fragment = getCurrentFragment();
			if (fragment != null) {
				// Tells the child page on screen that it is visible as well.
				fragment.setUserVisibleHint(true);
				}
		}
	}

	public Activity mActivity;
	private UserInfo userInfo;

	/**
	 * Adapter for the viewpager which displays VelviLia tabs.
	 *
	 */
	final class TabsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Set by the constructor from the admin flag and changeable through setCount.
		 */
		private int pageCount;

		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
			if (MainTabsFragment.this.userInfo.isAdmin())
				pageCount = 2;
			else
				pageCount = 3;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
		 */
		@Override
		public Fragment getItem(int position) {
			// Any position other than 0–2 returns null.
			Fragment marketListFragment = null;
			switch (position) {
			case 0:
				marketListFragment = AdsListFragment2.newInstance();
				break;
			case 1:
				marketListFragment = AdsListFragment.newInstance();
				break;
			case 2:
				marketListFragment = CheckListFragment.newInstance(false, false);
				break;
			}
			return marketListFragment;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.support.v4.view.PagerAdapter#getCount()
		 */

		@Override
		public int getCount() {
			return pageCount;
		}

		/**
		 * Change the count of the tab numbers
		 */
		public final void setCount(int count) {
			// Counts outside 1–10 are ignored without notifying the pager.
			if ((count <= 10) && (count > 0)) {
				pageCount = count;
				notifyDataSetChanged();
			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.support.v4.view.PagerAdapter#getPageTitle(int)
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			// Any position other than 0–2 gets a null title.
			String pageTitle = null;
			switch (position) {
			case 0:
				pageTitle = mActivity.getResources().getString(
						AppResources.StringRes.velvilia_task);
				break;
			case 1:
				pageTitle = mActivity.getResources().getString(
						AppResources.StringRes.velvilia_hot_game);
				break;
			case 2:
				pageTitle = mActivity.getResources().getString(
						AppResources.StringRes.velvilia_ltd);
				break;
			}
			return pageTitle;
		}
	}

	/**
	 * Return the fragment of the current page
	 */
	public Fragment getCurrentFragment() {
		if (pager == null)
			return null;
		return getCurrentFragment(pager.getCurrentItem());
	}

	public static Fragment getCurrentFragment(int position) {
		// Null before onCreateView and after onDestroy, and in both cases this returns null
		// instead of throwing.
		if (pager == null)
			return null;
		// Rebuilds the tag FragmentPagerAdapter gives each page, which works because the default
		// item id is the position; for example, pager id 42 and position 1 give
		// "android:switcher:42:1".
		String tag = "android:switcher:" + pager.getId() + ":" + position;
		return fragmentMgr.findFragmentByTag(tag);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (pager != null)
			pager = null;
		if (fragmentMgr != null)
			fragmentMgr = null;
		PlatUtils.watch(mActivity, this);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onDetach()
	 */
	@Override
	public void onDetach() {
		super.onDetach();
	}

	public void addRedRing() {
		// Admins never show the ring, and their flag is left unchanged.
		if (userInfo.isAdmin())
			return;
		if (redRing != null) {
			redRing.setVisibility(View.VISIBLE);
		}
		redRingVisible = true;
	}

	public void removeRedRing() {
		if (userInfo.isAdmin())
			return;
		if (redRing != null) {
			redRing.setVisibility(View.GONE);
		}
		redRingVisible = false;
	}

	private float dipToPx(float dip) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		this.mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Multiplies dip by the display density; for example, the 8 dp ring becomes 16 px at
		// density 2.
		float pixels = (float)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, displayMetrics);
		return pixels;
	}

	public void setCurrentTab(int tabIndex) {
		// Requires onCreateView to have run; otherwise pager is null and this throws a
		// NullPointerException.
		pager.setCurrentItem(tabIndex);
	}
}
