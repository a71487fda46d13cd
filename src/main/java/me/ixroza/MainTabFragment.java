/*
 * Shows four tabbed pages (hot, apps, games, yangmao) by pairing a FragmentTabHost, whose tabs
 * carry only empty DummyFragment content, with a ViewPager that holds the real page fragments. The
 * nested TabsAdapter is the pager's adapter and listens on both widgets, so tapping a tab moves
 * the pager and swiping the pager moves the tab. Page fragments live in the child fragment
 * manager, and back presses and activity results are handed to whichever page is current. The
 * pager is kept in a static field that onDestroyView clears if it still belongs to this fragment.
 */
package me.ixroza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import me.ixroza.util.AppUtils;
import velvilia.plat.lib.LogUtil;

import velvilia.plat.LocalService;

public class MainTabFragment extends Fragment implements TabFragmentActivity.KeyEventCallback {

  private static final String logTag = LogUtil.makeLogTag(MainTabFragment.class);
  private FragmentTabHost tabHost;
  /**
   * Child fragment manager set in onCreate, which runs before onCreateView builds the tab host and
   * adapter that need it.
   */
  public FragmentManager fragmentMgr;
  private TabsAdapter tabsAdapter;
  private Activity activity;
  /**
   * Static, so it is shared by every instance; onDestroyView nulls it only when it still refers to
   * this fragment's adapter pager.
   */
  static ViewPager viewPager;

  static MainTabFragment newInstance() {
    return new MainTabFragment();
  }

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = activity;
    LogUtil.LOGI(logTag, "onAttach");
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    fragmentMgr = getChildFragmentManager();
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View root = inflater.inflate(R.layout.newtabs, container, false);

    tabHost = (FragmentTabHost) root.findViewById(R.id.tabhost);
    // Setup must run before any tab is added; it ties the host to the child fragment manager.
    tabHost.setup(activity, fragmentMgr);

    // Removes the dividers between tab indicators.
    tabHost.getTabWidget().setDividerDrawable(null);
    viewPager = (ViewPager) root.findViewById(R.id.tabs_viewpager);
    // With four pages a limit of 3 keeps every page alive from any position (from page 0, pages 1
    // to 3 all lie within 3), so findFragment can find each tab's fragment by tag.
    viewPager.setOffscreenPageLimit(3);

    // The adapter registers itself on both widgets in its constructor, so it must exist before
    // tabs are added.
    tabsAdapter = new TabsAdapter(activity, fragmentMgr, tabHost, viewPager);

    // The order of these calls fixes the indexes: 0 hot, 1 apps, 2 games, 3 yangmao, the same
    // index for tab and page.
    tabsAdapter.addTab(
        tabHost.newTabSpec("hot").setIndicator(
            createTabIndicatorView(R.drawable.tabs_indicator_hot, R.string.hot)),
        HotListFragment.class, null);

    tabsAdapter.addTab(
        tabHost.newTabSpec("apps").setIndicator(
            createTabIndicatorView(R.drawable.tabs_indicator_apps, R.string.apps)),
        AdsListFragment.class, null);
    tabsAdapter.addTab(
        tabHost.newTabSpec("games").setIndicator(
            createTabIndicatorView(R.drawable.tabs_indicator_games, R.string.games)),
        GameListFragment.class, null);
    tabsAdapter.addTab(
        tabHost.newTabSpec("yangmao").setIndicator(
            createTabIndicatorView(R.drawable.tabs_indicator_yangmao, R.string.yangmao)),
        TabsFragment.class, null);

    tabHost.setCurrentTab(0);
    return root;
  }

  /**
   * Uses the tab numbering set in onCreateView; the adapter's tab listener then moves the pager to
   * match.
   */
  public void setCurrentTab(int index) {
    tabHost.setCurrentTab(index);
  }

  /**
   * Returns null when the current page's fragment has not been created yet.
   */
  public Fragment getCurrentFragment() {
    return tabsAdapter.findFragment();
  }

  @Override public void onDestroy() {
    LogUtil.LOGI(logTag, "onDestroy");
    super.onDestroy();
    AppUtils.watch(activity, this);
  }

  public void onResume() {
    super.onResume();
    LogUtil.LOGI(logTag, "onResume");
    LocalService.publicCannelCounttimer();
    // Page start here and page end in onPause are keyed by this class's name for analytics.
    MobclickAgent.onPageStart(getClass().getName());
  }

  public void onPause() {
    super.onPause();
    LogUtil.LOGI(logTag, "onPause");
    MobclickAgent.onPageEnd(getClass().getName());
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Clears the shared static only when it still holds this fragment's pager, leaving a newer
    // instance's pager in place.
    if (tabsAdapter != null && viewPager == tabsAdapter.viewPager) {
      viewPager = null;
    }
  }

  @Override public void onDetach() {
    super.onDetach();
  }

  /**
   * 动态创建tab
   */
  private View createTabIndicatorView(int iconRsId, int txtRsId) {
    LayoutInflater inflater =
        (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    View indicatorView = inflater.inflate(R.layout.new_tabs_indicator, null);
    ImageView tabsIcon = (ImageView) indicatorView.findViewById(R.id.tabs_indicator_icon);
    tabsIcon.setBackgroundResource(iconRsId);
    TextView textView = (TextView) indicatorView.findViewById(R.id.tabs_indicator_text);
    textView.setText(txtRsId);
    return indicatorView;
  }

  @Override public boolean onBackPressed(int keyCode, KeyEvent event) {
    LogUtil.LOGD(logTag, "onBackPressed");
    // Delegates only when the current page handles key events; otherwise returns false so the
    // caller handles the back press.
    Fragment f = tabsAdapter.findFragment();
    if (f != null && f instanceof TabFragmentActivity.KeyEventCallback) {
      return ((TabFragmentActivity.KeyEventCallback) tabsAdapter.findFragment()).onBackPressed(keyCode, event);
    }
    return false;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    LogUtil.LOGI(logTag, "onActivityResult");
    // Pages sit in the child manager, so results reaching this fragment are forwarded to the
    // current page only; with no current page the result is only logged.
    final Fragment f = tabsAdapter.findFragment();
    if (f != null) {
      f.onActivityResult(requestCode, resultCode, data);
    } else {
      LogUtil.LOGW(logTag, "onActivityResult Fragment is null");
    }
  }

  /**
   * Keeps one page class and argument bundle per tab and acts as pager adapter, tab listener and
   * page listener at once.
   */
  public static final class TabsAdapter extends FragmentPagerAdapter
      implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    private final Context context;
    private final FragmentTabHost tabHost;
    private final ViewPager viewPager;
    /**
     * Index i here matches tab index i in the host, because addTab appends to both together.
     */
    private final ArrayList<TabInfo> tabInfos = new ArrayList<TabInfo>();
    FragmentManager fragmentManager;

    // Empty tab content; the real pages are shown by the ViewPager
    public static class DummyFragment extends Fragment {
      @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
        return null;
      }
    }

    static final class TabInfo {
      private final Class<?> clazz;
      private final Bundle args;

      TabInfo(Class<?> _class, Bundle _args) {
        clazz = _class;
        args = _args;
      }
    }

    public TabsAdapter(Context context, FragmentManager fragmentManager,
        FragmentTabHost tabHost, ViewPager pager) {
      super(fragmentManager);
      this.context = context;
      this.fragmentManager = fragmentManager;
      this.tabHost = tabHost;
      this.viewPager = pager;
      // Listening on both widgets lets tab changes and page selections update each other.
      this.tabHost.setOnTabChangedListener(this);
      this.viewPager.setAdapter(this);
      this.viewPager.addOnPageChangeListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clz, Bundle args) {
      TabInfo info = new TabInfo(clz, args);
      tabInfos.add(info);
      // The host tab gets only an empty DummyFragment; the page class goes into tabInfos for the
      // pager.
      tabHost.addTab(tabSpec, DummyFragment.class, null);
      notifyDataSetChanged();
    }

    @Override public int getCount() {
      return tabInfos.size();
    }

    /**
     * FragmentPagerAdapter calls this only when no fragment exists yet under the position's tag;
     * it makes a new instance from the stored class and args.
     */
    @Override public Fragment getItem(int position) {
      TabInfo info = tabInfos.get(position);
      return Fragment.instantiate(context, info.clazz.getName(), info.args);
    }

    /**
     * Reports a "tab_click" analytics event with the tab's id, then moves the pager to the tab's
     * index.
     */
    @Override public void onTabChanged(String tabId) {
      HashMap<String, String> map = new HashMap<String, String>();
      map.put("tab", tabId);
      MobclickAgent.onEvent(context, "tab_click", map);
      int position = tabHost.getCurrentTab();
      viewPager.setCurrentItem(position);
    }

    @Override public void onPageScrolled(int position, float positionOffset,
                                         int positionOffsetPixels) {
    }

    /**
     * Mirrors a swipe onto the tab host; descendant focus is blocked during the switch so the tab
     * widget does not take focus, then the old setting is restored. An IllegalStateException from
     * the switch is logged, not thrown. The two listeners stop calling each other once tab and
     * page agree, since each widget ignores a change to its current index.
     */
    @Override public void onPageSelected(int position) {
      TabWidget widget = tabHost.getTabWidget();
      int oldFocusability = widget.getDescendantFocusability();
      widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
      try {
        tabHost.setCurrentTab(position);
      } catch (IllegalStateException exp) {
        LogUtil.LOGE(logTag, exp.getMessage(), exp);
      }
      widget.setDescendantFocusability(oldFocusability);
    }

    @Override public void onPageScrollStateChanged(int state) {
    }

    public Fragment findFragment() {
      // For example, pager id 42 and tab 2 give "android:switcher:42:2"; the lookup returns null
      // if that page has not been created.
      int position = tabHost.getCurrentTab();
      // Tag under which FragmentPagerAdapter stores its page fragments
      final String tag = "android:switcher:" + viewPager.getId() + ":" + position;
      Fragment f = fragmentManager.findFragmentByTag(tag);
      return f;
    }
  }
}
