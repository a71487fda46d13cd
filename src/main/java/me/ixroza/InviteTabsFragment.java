/*
 * Shows three invite pages in a ViewPager with a SlidingTabLayout strip above it. Page 0 is an
 * InviteFragment built from the Task in this fragment's arguments. Pages 1 and 2 are
 * WebPageFragments whose query strings carry the tk and uid read from UserInfo. The pages live in
 * the child fragment manager obtained in onCreate, and getCurrentFragment finds the shown one
 * through the tag FragmentPagerAdapter gives it. Visibility hints and activity results that reach
 * this fragment are passed on to that page, which is how a WebPageFragment learns it is on screen
 * and receives its file chooser result.
 */
package me.ixroza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import velvilia.plat.lib.LogUtil;
import me.ixroza.util.Task;
import me.ixroza.util.UserInfo;

import static velvilia.plat.lib.LogUtil.LOGI;
import static velvilia.plat.lib.LogUtil.LOGW;

/**
 * 邀请好友标签
 */
public class InviteTabsFragment extends Fragment {
    private static final String LOG_TAG = LogUtil.makeLogTag(InviteTabsFragment.class);
    private ViewPager viewPager;
    /**
     * Set in onCreate and used by both the adapter and getCurrentFragment, so onCreateView and any
     * tag lookup must run after onCreate.
     */
    FragmentManager childFragmentManager;
    FragmentPagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;
    /**
     * Kept from onAttach; getItem and getPageTitle in the adapter read it, so pages can only be
     * built and titled while the fragment is attached.
     */
    Activity activity;

    /**
     * Stores the Task under "task", where getItem for page 0 reads it back; an instance built with
     * the plain constructor has no arguments bundle for that lookup.
     */
    public static InviteTabsFragment newInstance(Task task) {
        InviteTabsFragment fragment = new InviteTabsFragment();
        Bundle args = new Bundle();
        args.putParcelable("task", task);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        LOGI(LOG_TAG, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        childFragmentManager = getChildFragmentManager();
        LOGI(LOG_TAG, "onCreate");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LOGI(LOG_TAG, "setUserVisibleHitn " + isVisibleToUser);
        Fragment curFragment = getCurrentFragment();
        if (curFragment != null) {
            curFragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOGI(LOG_TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.invite_tab, container, false);

        pagerAdapter = new InvitePagerAdapter(childFragmentManager);
        viewPager = (ViewPager) rootView.findViewById(R.id.invite_tabs_pager);
        // With three pages, a limit of 2 keeps every page within reach of any position, so all
        // three child fragments are created on first layout and stay alive while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        // Page 0 is shown first, so its fragment is the one getCurrentFragment returns until the
        // user switches tabs.
        viewPager.setCurrentItem(0);

        tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.invite_indicator);
        // Each tab is inflated from app_tabs_indicator, and its title from getPageTitle goes into
        // the app_tabs_indicator_text view.
        tabLayout.setCustomTabView(R.layout.app_tabs_indicator, R.id.app_tabs_indicator_text);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        return rootView;
    }

    /**
     * FragmentPagerAdapter tags each page "android:switcher:<pager view id>:<item id>", and the
     * item id defaults to the position. So current item 1 in a pager with id N is found under
     * "android:switcher:N:1". Returns null before the view exists or when that page has not been
     * added yet.
     */
    public Fragment getCurrentFragment() {
        if (viewPager == null) {
            return null;
        }
        int id = viewPager.getCurrentItem();
        String name = "android:switcher:" + viewPager.getId() + ":" + id;
        return childFragmentManager.findFragmentByTag(name);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LOGI(LOG_TAG, "onActivityResult");
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        } else {
            LOGW(LOG_TAG, "onActivityResult Fragment is null");
        }
    }

    /**
     * Builds fixed pages for positions 0 to 2. pageCount starts at 3, and setCount accepts only
     * values from 1 to 10, ignoring any other value and refreshing the pager after a change.
     */
    private final class InvitePagerAdapter extends FragmentPagerAdapter {
        private int pageCount = 3;

        public InvitePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            // Return specific fragment instance here
            switch (position) {
                case 0:
                    Bundle bundle = getArguments();
                    Task task = bundle.getParcelable("task");
                    return InviteFragment.newInstance(task);
                case 1:
                    UserInfo user = UserInfo.getInstance(activity);
                    // tk and uk are read from UserInfo when the page is built, and the finished
                    // string is stored in the page's arguments, so later changes to the user do
                    // not alter this URL.
                    String vipUrl = String.format("/v2/users/vip?ck=android&vk=new&tk=%s&uk=%s", user.getTk(), user.getUid());
                    return WebPageFragment.newInstance(vipUrl);
                case 2:
                    UserInfo u = UserInfo.getInstance(activity);
                    String invitesUrl = String.format("/v2/users/my_invites2?ck=android&vk=new&tk=%s&uk=%s", u.getTk(), u.getUid());
                    return WebPageFragment.newInstance(invitesUrl);
            }
            return null;
        }

        // get the amount of views available
        @Override
        public final int getCount() {
            return pageCount;
        }

        public final void setCount(int count) {
            if (count > 0 && count <= 10) {
                pageCount = count;
                notifyDataSetChanged();
            }
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return activity.getResources().getString(R.string.invite_rule);
                case 1:
                    return activity.getResources().getString(R.string.invite_vip);
                case 2:
                    return activity.getResources().getString(R.string.invite_invites);
            }
            return null;
        }
    }
}
