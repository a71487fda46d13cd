/*
 * Opens the 羊毛 tab and walks its three lists: the hot list, where a row opens DetailFragment, the
 * newest list, and the user's own list, which is empty for a new user. The page helper returns the
 * view of the child fragment whose user-visible hint is set, since the pager also keeps
 * neighbouring pages with views.
 */
package me.ixroza;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import stubserver.AppTestRunner;

/** The yangmao tab with its hot, new and own lists. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class YangmaoTabTest {

    @Test
    public void yangmaoListsShowHotNewAndOwnItemsAndOpenTheirDetail() throws Exception {
        final TabFragmentActivity home = AppTests.home();
        HotListTest.tapTab(home, "羊毛");
        // The tab must be a TabsFragment and its visible page must show 关注公众号 before the list
        // counts as loaded.
        AppTests.waitFor(() -> HotListTest.tab(home) instanceof TabsFragment
                && AppTests.texts(page(home)).contains("关注公众号"), 10000);
        assertTrue(AppTests.texts(page(home)).contains("注册理财送红包"));

        DeviceTests.clickRow(AppTests.withText(page(home), "新用户领话费"));
        AppTests.waitFor(() -> HotListTest.current(home) instanceof DetailFragment, 10000);
        TabFragmentActivity.showHome();
        // showHome returns from the detail to the tab, which must still be a TabsFragment.
        AppTests.waitFor(() -> HotListTest.tab(home) instanceof TabsFragment, 5000);

        KankanTest.tap(HotListTest.tab(home).getView(), "最新");
        AppTests.waitFor(() -> AppTests.texts(page(home)).contains("新用户领话费"), 10000);
        // The newest list has 新用户领话费 but not 注册理财送红包, which shows that the visible page really
        // changed.
        assertTrue(!AppTests.texts(page(home)).contains("注册理财送红包"));

        KankanTest.tap(HotListTest.tab(home).getView(), "我的");
        AppTests.waitFor(() -> AppTests.texts(page(home)).contains("你还没有参与的羊毛活动"), 10000);
    }

    /** The view of the inner page the yangmao tab shows. */
    private static View page(TabFragmentActivity home) {
        android.support.v4.view.ViewPager pager = HotListTest.find(HotListTest.tab(home).getView(),
                android.support.v4.view.ViewPager.class);
        for (Fragment f : HotListTest.tab(home).getChildFragmentManager().getFragments()) {
            // Neighbouring pages of the pager also have views, so the user-visible hint picks the
            // one shown.
            if (f != null && f.getView() != null && f.getUserVisibleHint()) {
                return f.getView();
            }
        }
        // The pager is looked up only to name its current item in the failure message.
        throw new AssertionError("no page " + pager.getCurrentItem());
    }
}
