/*
 * Tests the hot list tab against the stub server: its task rows and banners, the anti-fraud
 * refusal, check-in and daily task with their server credits, the shortcut row, banner routing,
 * and the merge of SDK offers into the list. The static helpers are shared with other tests.
 * current reads the activity's content frame, and tab asks the MainTabFragment there for its page,
 * so tab fails its cast unless the main tabs are showing. find walks a view tree to a view of a
 * given class; tapTab and pull use it to reach the tab bar and the pull-to-refresh layout.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dlnetwork.DevInit;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.ixroza.util.Prefs;
import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;
import velvilia.plat.util.PlatUtils;

/** The hot list, its check-in and daily task, shortcuts, banners, SDK merge. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class HotListTest {

    static Fragment current(TabFragmentActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The page the main tabs show (MainTabFragment's current tab). */
    static Fragment tab(TabFragmentActivity home) {
        return ((MainTabFragment) current(home)).getCurrentFragment();
    }

    /** Taps a main tab (the tab bar at the bottom of the home screen). */
    static void tapTab(TabFragmentActivity home, String label) {
        // Taps the label text inside the first TabWidget under the main tabs' view.
        KankanTest.tap(find(current(home).getView(), android.widget.TabWidget.class), label);
    }

    /**
     * Depth-first, pre-order search: v itself is checked first, then each child in index order, so
     * the first match in that order is returned, and null when nothing under v has the type.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A pull on the list: the list reloads. */
    static void pull(View list) throws Exception {
        final PtrFrameLayout ptr = find(list, PtrFrameLayout.class);
        // Starts a refresh at once with zero duration; the wait checks only that the refresh has
        // begun, not that the reload has finished.
        ptr.autoRefresh(true, 0);
        AppTests.waitFor(() -> ptr.isRefreshing(), 1000);
    }

    @Test
    public void hotListShowsTheServersTasksAndBannersAndOpensATask() throws Exception {
        TabFragmentActivity home = AppTests.home();
        View root = home.getWindow().getDecorView();
        // The list has loaded once the task and its +1200 award appear as consecutive texts.
        AppTests.waitFor(() -> AppTests.texts(root).contains("天天记账\n+1200"), 10000);
        String shown = AppTests.texts(tab(home).getView());
        assertTrue(shown, shown.contains("新手任务\n+3000") && shown.contains("快看天气\n+800"));
        ViewPager banners = (ViewPager) tab(home).getView().findViewById(R.id.hot_pic_pager);
        // Five banners from the server; the banner test reaches the fifth at page index 4.
        assertEquals(5, banners.getAdapter().getCount());

        KankanTest.tap(tab(home).getView(), "新手任务");
        AppTests.waitFor(() -> current(home) instanceof TaskListFragment, 10000);
    }

    @Test
    public void aFailedAntiFraudCheckShowsItsMessageInsteadOfTheList() throws Exception {
        // A package on the device that makes the app's check refuse the list.
        PackageInfo bad = new PackageInfo();
        bad.packageName = "com.cyjh.mobileanjian";
        shadowOf(DeviceTests.app().getPackageManager()).installPackage(bad);
        // The cover activity finishes and starts the next screen, and the home activity is built
        // from the very intent the cover started.
        final android.app.Activity cover = Robolectric.buildActivity(ActCover.class).setup().get();
        AppTests.waitFor(() -> cover.isFinishing(), 15000);
        TabFragmentActivity home = Robolectric.buildActivity(TabFragmentActivity.class,
                shadowOf(cover).getNextStartedActivity()).setup().get();
        View root = home.getWindow().getDecorView();
        AppTests.waitFor(() -> AppTests.texts(root).contains("检测到作弊软件"), 15000);
        // Neither the check-in nor a task row is shown while the message is.
        assertTrue(AppTests.withText(root, "每日签到") == null && AppTests.withText(root, "天天记账") == null);
    }

    @Test
    public void checkInPaysOnceAndUpdatesTheTotal() throws Exception {
        TabFragmentActivity home = AppTests.home();
        View root = home.getWindow().getDecorView();
        String uid = UserInfo.getInstance(home).getUid();
        long before = AppTestRunner.server().points(uid);
        AppTests.withText(root, "点击+100").performClick();
        // Checked in order: the server pays exactly 100, the stored "dami" total follows it, the
        // button goes away, and the total text shows the new value.
        AppTests.waitFor(() -> AppTestRunner.server().points(uid) == before + 100, 10000);
        AppTests.waitFor(() -> Prefs.getLong(home, "dami") == before + 100, 10000);
        AppTests.waitFor(() -> AppTests.withText(root, "点击+100") == null, 10000);
        assertEquals(String.valueOf(before + 100),
                ((android.widget.TextView) home.findViewById(R.id.textViewTotal)).getText().toString());
    }

    @Test
    public void onTheNextDayTheListReloadsAndTheCheckInIsOpenAgain() throws Exception {
        final TabFragmentActivity home = AppTests.home();
        final View root = home.getWindow().getDecorView();
        String uid = UserInfo.getInstance(home).getUid();
        long before = AppTestRunner.server().points(uid);
        AppTests.withText(root, "点击+100").performClick();
        AppTests.waitFor(() -> AppTestRunner.server().points(uid) == before + 100
                && AppTests.withText(root, "点击+100") == null, 10000);

        // The next day comes (the device's clock can't be moved: the list counts as loaded yesterday).
        velvilia.plat.util.PrefUtil.putLong(home, "last_update_time_" + HotListFragment.class.getName(),
                System.currentTimeMillis() - 86400000L);
        // The server's day moves on as well, so the server takes the check-in as open again.
        AppTestRunner.server().advanceClock(86400000L);
        // Leaving for the apps tab and coming back shows the hot list again, which reloads because
        // its stored load time is a day old.
        tapTab(home, "应用");
        AppTests.waitFor(() -> tab(home) instanceof AdsListFragment, 5000);
        tapTab(home, "热门");
        AppTests.waitFor(() -> AppTests.withText(root, "点击+100") != null, 10000);
        AppTests.withText(root, "点击+100").performClick();
        // A second 100, so two check-ins have paid in all, one for each day.
        AppTests.waitFor(() -> AppTestRunner.server().points(uid) == before + 200, 10000);
    }

    @Test
    public void dailyTaskLeadsToInstallsAndIsClaimedOnceDone() throws Exception {
        final TabFragmentActivity home = AppTests.home();
        View root = home.getWindow().getDecorView();
        String uid = UserInfo.getInstance(home).getUid();
        AppTests.withText(root, "去做").performClick();
        AppTests.waitFor(() -> tab(home) instanceof AdsListFragment, 5000);

        // The user installs and tries an app: the server counts it.
        Thread t = new Thread(() -> {
            PlatUtils.getVelviliaConnect(home).verifyInstall(1002, 2, 0, 0);
            AppTestRunner.server().advanceClock(181000);
            PlatUtils.getVelviliaConnect(home).verifyInstall(1002, 9, 0, 0);
        });
        // Joined, so both reports and the 181-second clock move between them are done before the
        // balance below is read.
        t.start();
        t.join();
        // Read after the reports, so the asserted 200 is the daily task's claim alone.
        long before = AppTestRunner.server().points(uid);

        tapTab(home, "热门");
        AppTests.waitFor(() -> tab(home) instanceof HotListFragment, 5000);
        // A pull reloads the list so the task's text shows (1/1).
        pull(tab(home).getView());
        AppTests.waitFor(() -> AppTests.texts(root).contains("完成后可领取额外奖励(1/1)"), 10000);
        AppTests.withText(root, "领取").performClick();
        AppTests.waitFor(() -> AppTestRunner.server().points(uid) == before + 200, 10000);
        // Once claimed, the task reads "已完成" in the hot list.
        AppTests.waitFor(() -> AppTests.withText(tab(home).getView(), "已完成") != null, 10000);
    }

    @Test
    public void shortcutRowOpensNewsLuckyDrawInviteFinanceAndGames() throws Exception {
        TabFragmentActivity home = AppTests.home();
        View root = home.getWindow().getDecorView();
        String[] shortcuts = {"新闻", "抽奖", "邀请", "理财"};
        Class<?>[] screens = {KankanListFragment.class, PackListFragment.class, InviteTabsFragment.class,
                FinanceFragment.class};
        // Each shortcut must open its screen in the content frame; showHome then brings the main
        // tabs back before the next shortcut.
        for (int i = 0; i < shortcuts.length; i++) {
            AppTests.withText(tab(home).getView(), shortcuts[i]).performClick();
            final Class<?> screen = screens[i];
            AppTests.waitFor(() -> screen.isInstance(current(home)), 10000);
            TabFragmentActivity.showHome();
            AppTests.waitFor(() -> current(home) instanceof MainTabFragment, 5000);
        }
        // Unlike the others, "游戏" switches the main tab instead of opening a screen.
        AppTests.withText(tab(home).getView(), "游戏").performClick();
        AppTests.waitFor(() -> tab(home) instanceof GameListFragment, 5000);
    }

    @Test
    public void bannersOpenTheirScreensAndAnUnknownTypeOnlyToasts() throws Exception {
        TabFragmentActivity home = AppTests.home();
        // The server's banners by position: 0 web page, 1 install ad, 5 share, 3 new-user tasks, 7 unknown.
        Class<?>[] screens = {WebPageFragment2.class, AdDetailFragment2.class, ShareTaskFragment.class,
                TaskListFragment.class};
        // Pages 0 to 3 each open a screen; page 4 only toasts and leaves the main tabs in place.
        for (int i = 0; i < screens.length; i++) {
            clickBanner(home, i);
            final Class<?> screen = screens[i];
            AppTests.waitFor(() -> screen.isInstance(current(home)), 10000);
            TabFragmentActivity.showHome();
            AppTests.waitFor(() -> current(home) instanceof MainTabFragment, 5000);
        }
        clickBanner(home, 4);
        assertEquals("暂时不支持此功能, 请耐心等待升级版", ShadowToast.getTextOfLatestToast());
        assertTrue(current(home) instanceof MainTabFragment);
    }

    /** Swipes the hot list's banner pager to the page and taps it. */
    private static void clickBanner(TabFragmentActivity home, int page) throws Exception {
        final ViewPager pager = (ViewPager) tab(home).getView().findViewById(R.id.hot_pic_pager);
        // Jumps without smooth scrolling, so the target page is already current when the children
        // are scanned.
        pager.setCurrentItem(page, false);
        // A wait whose condition already holds, run before the children's positions are read.
        AppTests.waitFor(() -> true, 0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // A ViewPager lays its pages side by side and scrolls to the current one, so the page
            // on screen is the child whose left edge equals the scroll offset.
            if (child.getLeft() == pager.getScrollX()) {
                child.performClick();
                return;
            }
        }
        // Reached when no child sits at the scroll offset, for example a page index past the
        // adapter's count.
        throw new AssertionError("no banner page " + page);
    }

    @Test
    public void sdkTaskMergeRunsAndLeavesTheServersList() throws Exception {
        // one app twice in the SDK's list: the higher award stays listed
        for (int award : new int[] {100, 300}) {
            // Two SDK offers with the same package and name that differ only in their award.
            DevInit.offers.add(SdkOfferTest.offer("pack_name", "com.example.twice", "name", "记账大师", "icon", "", "number", award));
        }
        TabFragmentActivity home = AppTests.home();
        // The broadcast the hot list sends when its task list load is done; the test looks for it
        // among all broadcasts the application has sent.
        final String merged = "me.ixroza.intent.action.hotlist.TASKLISTLOAD.DONE";
        AppTests.waitFor(() -> {
            for (Intent i : shadowOf(home.getApplication()).getBroadcastIntents()) {
                if (merged.equals(i.getAction())) {
                    return true;
                }
            }
            return false;
        }, 10000);
        AppTests.waitFor(() -> true, 0);
        String shown = AppTests.texts(tab(home).getView());
        // The server's own row stays, and no "(多)" entry is listed.
        assertTrue(shown, shown.contains("天天记账") && !shown.contains("(多)"));
        // Only the 300 offer shows, under the "(乐)" prefix.
        assertTrue(shown, shown.contains("(乐)记账大师\n体验\n+300") && !shown.contains("(乐)记账大师\n体验\n+100"));
    }
}
