/*
 * Hosts a ViewPager of three list pages under a sliding tab strip and hands visibility down to the
 * page on screen. Pages are built lazily by TabPagerAdapter through the child fragment manager.
 * That manager is obtained in onCreate, so onCreateView and getCurrentFragment depend on onCreate
 * having run first. When the tab itself becomes visible while resumed, setUserVisibleHint finds
 * the current child page by its pager tag and marks it visible. That lets the child decide whether
 * to load.
 */
package me.ixroza;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import velvilia.plat.lib.LogUtil;

import static velvilia.plat.lib.LogUtil.LOGI;

public class TabsFragment extends Fragment {

    private static final String logTag = LogUtil.makeLogTag(TabsFragment.class);

    /**
     * Child manager so the page fragments are nested under this fragment and can read its
     * visibility through getParentFragment.
     */
    FragmentManager childFragmentManager;
    android.support.v4.app.FragmentPagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    Activity activity;

    public TabsFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        LOGI(logTag, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        childFragmentManager = getChildFragmentManager();
        LOGI(logTag, "onCreate");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LOGI(logTag, "setUserVisibleHint " + isVisibleToUser + " isResumed " + isResumed());
        // Only forwarded while resumed; before that getCurrentFragment may find no page. The child
        // also rechecks in its own onResume.
        if (getUserVisibleHint() && isResumed()) {
            Fragment fragment = getCurrentFragment();
            if (fragment != null)
                fragment.setUserVisibleHint(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LOGI(logTag, "onCreateView");
        View rootView = inflater.inflate(R.layout.ym_tab, container, false);
        tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.ym_indicator);
        int[] pages;

        // String resource ids serve both as page keys for getItem and as tab titles. The array
        // order fixes the tab order.
        pages = new int[]{R.string.ym_hot, R.string.ym_new, R.string.ym_me};
        pagerAdapter = new TabPagerAdapter(childFragmentManager, pages);
        viewPager = (ViewPager) rootView.findViewById(R.id.ym_tabs_pager);
        // With three pages, a limit of two on each side keeps every page alive from any position.
        // No page fragment loses its view when the user swipes.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.ym_indicator);
        tabLayout.setCustomTabView(R.layout.app_tabs_indicator, R.id.app_tabs_indicator_text);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
        viewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the pager still handles swiping.
                return false;
            }
        });
        return rootView;
    }

    private final class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        private int[] pageIds;

        public TabPagerAdapter(FragmentManager fm, int[] pageIds) {
            super(fm);
            this.pageIds = pageIds;
        }

        @Override
        public final Fragment getItem(int position) {
            android.support.v4.app.ListFragment fragment = null;

            // Switches on the resource id stored for the position. For example, position 1 maps to
            // R.string.ym_new and yields a YmNewFragment.
            switch (pageIds[position]) {
                case R.string.ym_hot:
                    fragment = YmHotFragment.newInstance();
                    break;
                case R.string.ym_new:
                    fragment = YmNewFragment.newInstance();
                    break;
                case R.string.ym_me:
                    fragment = YmListFragment.newInstance();
                    break;
                default:
                    break;
            }

            return fragment;
        }

        @Override
        public final int getCount() {
            return pageIds.length;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            // Resolves the same resource id used as the page key into the tab's text.
            return getString(pageIds[position]);
        }
    }

    public Fragment getCurrentFragment() {
        if (viewPager == null)
            return null;
        int index = viewPager.getCurrentItem();
        // Rebuilds the tag FragmentPagerAdapter gives each page. For example, a pager with id 7
        // showing index 2 looks up "android:switcher:7:2". The result is null until that page has
        // been created.
        String name = "android:switcher:" + viewPager.getId() + ":" + index;
        return childFragmentManager.findFragmentByTag(name);
    }
}
