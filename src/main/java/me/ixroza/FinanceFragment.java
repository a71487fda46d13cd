/*
 * Builds a screen with a back button, a three-page ViewPager and a sliding tab strip, where each
 * page is a FinancePageFragment created for its index. The pager adapter takes its page count and
 * tab titles from one array of string resources, and the tab strip is bound to the pager after the
 * adapter is set. getCurrentFragment looks up the shown page through the child fragment manager,
 * so it returns null until onCreateView has run.
 */
package me.ixroza;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import velvilia.plat.lib.LogUtil;

public class FinanceFragment extends Fragment {

	private static String logTag = LogUtil.makeLogTag(FinanceFragment.class);
	private Activity activity;
	private FragmentManager fragmentManager;
	private ViewPager viewPager;
	private SlidingTabLayout tabLayout;

	public FinanceFragment() {
	}

	public static FinanceFragment getInstance() {
		FinanceFragment fragment = new FinanceFragment();
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.finance_layout, container,
				false);

		// Pages live in the child manager, so they belong to this fragment, and getCurrentFragment
		// searches this same manager.
		fragmentManager = getChildFragmentManager();

		ImageButton ibtnBack = (ImageButton) root.findViewById(R.id.btn_back);
		ibtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TabFragmentActivity.popBackStack();
			}
		});
		viewPager = (ViewPager) root.findViewById(R.id.finance_viewpager);
		// With three pages, a limit of 2 keeps every page alive whichever one is shown, so swiping
		// never destroys a page's view.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setCurrentItem(0);

		// The length of this array sets getCount, so each title added here adds a page.
		int[] titles = new int[]{R.string.finance_zh, R.string.finance_sy, R.string.finance_ld};
		
		viewPager.setAdapter(new FinancePagerAdapter(fragmentManager, titles));

		tabLayout = (SlidingTabLayout) root.findViewById(R.id.indicator);
		tabLayout.setCustomTabView(R.layout.app_tabs_indicator,
				R.id.app_tabs_indicator_text);
		tabLayout.setViewPager(viewPager);

		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.LOGI(logTag, "onDestroy");
	}

	public Fragment getCurrentFragment() {
		if (viewPager == null)
			return null;
		// For example, pager id 7 at position 1 gives the tag "android:switcher:7:1".
		final int position = viewPager.getCurrentItem();
		// tag under which FragmentPagerAdapter registers its pages
		String tag = "android:switcher:" + viewPager.getId() + ":" + position;
		LogUtil.LOGI(logTag, tag);
		return fragmentManager.findFragmentByTag(tag);
	}

	private final class FinancePagerAdapter extends FragmentPagerAdapter {
		
		int[] titleResIds;
		
		public FinancePagerAdapter(FragmentManager fm, int[] titleResIds) {
			super(fm);
			this.titleResIds = titleResIds;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// Each index from 0 to 2 gets a page built from that index, which the page uses to
			// choose its sort order; any other index returns null.
			switch (position) {
			case 0:
				fragment = FinancePageFragment.instance(position);
				break;
			case 1:
				fragment = FinancePageFragment.instance(position);
				break;
			case 2:
				fragment = FinancePageFragment.instance(position);
				break;

			default:
				break;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// A null title array yields zero pages.
			return titleResIds == null ? 0 : titleResIds.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(titleResIds[position]);
		}
	}
}
