/*
 * Hosts a ViewPager with two message-list pages, page 0 for type 1 and page 1 for type 2, titled
 * from string resources, with a SlidingTabLayout as its tab strip. The child fragment manager and
 * the pager are kept in static fields, so the static getCurrentFragment(int) can find a page by
 * the tag FragmentPagerAdapter gives it. When this fragment becomes visible while resumed, it
 * passes a true visibility hint to the current page; that page loads only once both it and this
 * parent are visible.
 */
package me.ixroza;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import velvilia.plat.lib.LogUtil;

public class MessageTabsFragment extends Fragment {

	private static final String TAG = LogUtil.makeLogTag(MessageTabsFragment.class);

	/**
	 * Set in onCreate and shared by every instance, so the most recently created one wins.
	 */
	public static FragmentManager fragmentMgr;

	private Handler handler;

	private SlidingTabLayout tabLayout;
	private TabsPagerAdapter pagerAdapter;
	private static ViewPager pager;
	private Activity activity;

	public static MessageTabsFragment newInstance() {
		return new MessageTabsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragmentMgr = getChildFragmentManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View vRoot = inflater.inflate(R.layout.message_tabs, container, false);

		pagerAdapter = new TabsPagerAdapter(fragmentMgr);
		pager = (ViewPager) vRoot.findViewById(R.id.message_pager);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(0);

		tabLayout = (SlidingTabLayout) vRoot.findViewById(R.id.indicator);
		tabLayout.setCustomTabView(R.layout.app_tabs_indicator, R.id.app_tabs_indicator_text);

		tabLayout.setViewPager(pager);
		handler = new Handler();

		return vRoot;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.activity = activity;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		LogUtil.LOGI(TAG, "setUserVisibleHint " + isVisibleToUser + " isResumed " + isResumed());
		// Pass the visibility on to the current page once resumed
		if (getUserVisibleHint() && isResumed()) {
			Fragment pagerViewFragment = getCurrentFragment();
			if (pagerViewFragment != null) {
				pagerViewFragment.setUserVisibleHint(true);
			}
		}
	}

	public Fragment getCurrentFragment() {
		return pager == null ? null : getCurrentFragment(pager.getCurrentItem());
	}

	public static Fragment getCurrentFragment(int position) {
		// Builds the tag FragmentPagerAdapter uses, "android:switcher:" plus the pager's id, a
		// colon and the position. It returns null when that page has not been created yet.
		return pager == null ? null : fragmentMgr.findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
	}

	@Override
	public void onDestroyView() {
		// Only clear the static pager if it still belongs to this fragment's view.
		if (pager != null && getView() != null && getView().findViewById(R.id.message_pager) == pager) {
			pager = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/** ViewPager adapter for pagers */
	final class TabsPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Starts at 2, matching the two cases in getItem and getPageTitle, which return null for
		 * any other position. setCount accepts only values from 1 to 10, so 0 or 11 is ignored.
		 */
		private int count = 2;

		public TabsPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fragment = null;
			switch (position) {
				case 0:
					fragment = MessageListFragment.newInstance(1);
					break;

				case 1:
					fragment = MessageListFragment.newInstance(2);
					break;
			}
			return fragment;
		}

		@Override
		public int getCount() {

			return count;
		}

		public void setCount(int count) {
			if ((count > 0) && (count <= 10)) {
				this.count = count;
				this.notifyDataSetChanged();
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;

			switch (position) {
				case 0:
					title = activity.getResources().getString(R.string.message_person);
					break;

				case 1:
					title = activity.getResources().getString(R.string.message_broadcast);
					break;
			}
			return title;
		}

	}

}
