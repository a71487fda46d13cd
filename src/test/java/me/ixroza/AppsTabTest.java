/*
 * Opens the apps tab and checks each of its three inner pages: the app list, hot games and the
 * check-in list. The instance `appsTab` sets `home` and then calls the static overload. The static
 * overload taps the outer tab, waits for `AdsListFragment`, then taps the inner label. `page()`
 * reads the shown inner fragment through `home`, so it works only after `home` is set. The red-dot
 * test installs and tries app 1002 a day earlier on the stub server, so the check-in list has an
 * open row.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import stubserver.AppTestRunner;
import velvilia.plat.lib.MainTabsFragment;
import velvilia.plat.util.PlatUtils;

/** The apps tab with its app list, hot games and check-in list. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class AppsTabTest {

    /**
     * Set by `appsTab(String)` or directly by a test before `page()` is called; it is null until
     * then.
     */
    private TabFragmentActivity home;

    /** From the start to the apps tab, on the inner tab with the given label. */
    private void appsTab(String inner) throws Exception {
        home = AppTests.home();
        appsTab(home, inner);
    }

    /** From the home screen to the apps tab, on the inner tab with the given label. */
    static MainTabsFragment appsTab(TabFragmentActivity home, String inner) throws Exception {
        // The static overload needs an already started home screen and leaves the apps tab on the
        // inner page whose label it tapped.
        HotListTest.tapTab(home, "应用");
        AppTests.waitFor(() -> HotListTest.tab(home) instanceof AdsListFragment, 5000);
        KankanTest.tap(HotListTest.tab(home).getView(), inner);
        // The outer tab is cast only after the wait above has confirmed it is an
        // `AdsListFragment`.
        return (MainTabsFragment) HotListTest.tab(home);
    }

    /** The inner page the apps tab shows. */
    private Fragment page() {
        return ((MainTabsFragment) HotListTest.tab(home)).getCurrentFragment();
    }

    @Test
    public void appListShowsTheWallsAppsAndItsRowsOpenTheirDetail() throws Exception {
        appsTab("任务");
        // The `+1400` award text shows that the server's list has loaded, so the text dump below
        // is complete.
        AppTests.waitFor(() -> AppTests.withText(page().getView(), "+1400") != null, 10000);
        String shown = AppTests.texts(page().getView());
        // Apps must appear here, and a game from the hot games list must not.
        assertTrue(shown, shown.contains("天天记账") && shown.contains("快看天气") && !shown.contains("消除达人"));

        DeviceTests.clickRow(AppTests.withText(page().getView(), "天天记账"));
        AppTests.waitFor(() -> HotListTest.current(home) instanceof AdDetailFragment2, 10000);
        // `showHome` leaves the detail and returns to the list, so the second row can be tapped on
        // the same page.
        TabFragmentActivity.showHome();
        AppTests.waitFor(() -> AppTests.withText(page().getView(), "+880") != null, 5000);
        // The award label itself opens the detail too, not only a tap on the row.
        AppTests.withText(page().getView(), "+880").performClick();
        AppTests.waitFor(() -> HotListTest.current(home) instanceof AdDetailFragment2, 10000);
    }

    @Test
    public void hotGamesListShowsTheWallsGames() throws Exception {
        appsTab("热门游戏");
        AppTests.waitFor(() -> page() instanceof velvilia.plat.lib.AdsListFragment
                && AppTests.texts(page().getView()).contains("跑酷英雄"), 10000);
        String shown = AppTests.texts(page().getView());
        // The reverse split of the app list: a game is shown and the app list's app is not.
        assertTrue(shown, shown.contains("消除达人") && !shown.contains("天天记账"));
        DeviceTests.clickRow(AppTests.withText(page().getView(), "跑酷英雄"));
        AppTests.waitFor(() -> HotListTest.current(home) instanceof AdDetailFragment2, 10000);
    }

    @Test
    public void checkInListAsksForDownloadsFirst() throws Exception {
        appsTab("限时任务");
        // With nothing downloaded yet, the check-in list shows only this prompt.
        AppTests.waitFor(() -> page() instanceof velvilia.plat.lib.CheckListFragment
                && AppTests.texts(page().getView()).contains("请先去应用列表下载应用"), 10000);
    }

    @Test
    public void redDotMarksAnOpenCheckInUntilTheCheckInListIsShown() throws Exception {
        home = AppTests.home();
        // Yesterday the user installed and tried an app: today it has a check-in.
        final TabFragmentActivity h = home;
        // The two verifyInstall calls sit 181 s apart on the server's clock, then a 24 h jump
        // makes a check-in due; `join` finishes them before the tab is opened.
        Thread t = new Thread(() -> {
            PlatUtils.getVelviliaConnect(h).verifyInstall(1002, 2, 0, 0);
            AppTestRunner.server().advanceClock(181000);
            PlatUtils.getVelviliaConnect(h).verifyInstall(1002, 9, 0, 0);
            AppTestRunner.server().advanceClock(86400000L);
        });
        t.start();
        t.join();
        HotListTest.tapTab(home, "应用");
        AppTests.waitFor(() -> HotListTest.tab(home) instanceof AdsListFragment
                && AppTests.texts(page().getView()).contains("天天记账"), 10000);
        MainTabsFragment apps = (MainTabsFragment) HotListTest.tab(home);
        // The ring shows as soon as the apps tab opens, before the check-in list is visited.
        assertEquals(View.VISIBLE, redRing(apps).getVisibility());

        KankanTest.tap(apps.getView(), "限时任务");
        AppTests.waitFor(() -> page() instanceof velvilia.plat.lib.CheckListFragment
                && AppTests.texts(page().getView()).contains("快看天气"), 10000);
        // Showing the check-in list is enough to hide the ring; no row has to be tapped.
        assertEquals(View.GONE, redRing(apps).getVisibility());
        // The row offers the award of its next check-in and says how many are left.
        String row = AppTests.texts((View) AppTests.withText(page().getView(), "快看天气").getParent().getParent());
        assertTrue(row, row.contains("剩余1次") && row.contains("+80大米"));
        DeviceTests.clickRow(AppTests.withText(page().getView(), "快看天气"));
        AppTests.waitFor(() -> HotListTest.current(home) instanceof AdDetailFragment2, 10000);
    }

    /** The red ring the apps tab puts on its tab bar. */
    private static View redRing(MainTabsFragment apps) {
        // The ring is taken to be the last child of the tab container, so adding a view after it
        // would break this lookup.
        android.view.ViewGroup bar = (android.view.ViewGroup) apps.getView().findViewById(R.id.app_tabs_container);
        return bar.getChildAt(bar.getChildCount() - 1);
    }
}
