/*
 * Tests the new-user task list reached from the hot list's 新手任务 cell: row button states, picking
 * apps for the install task, and the rating, guide-award and quans tasks, whose rewards are
 * checked as point changes on the test server. taskList opens the list and stores the home
 * activity in a field that the other helpers and the checks read, so it runs first in each test
 * except the push test, which sets the field itself. Row buttons are found by climbing from a
 * description text to the ancestor that holds an R.id.status view.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.ixroza.util.Prefs;
import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;

/** The new-user task list, its app picking, rate and award claims, the rating and quans tasks. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class TaskListTest {

    /**
     * Set by taskList or directly by the push test; read by taskListAgain and by the Prefs and
     * DownloadDao checks, so it is null until one of them sets it.
     */
    private TabFragmentActivity home;

    /** From the start through the hot list's "新手任务" cell to the task list. */
    private View taskList() throws Exception {
        home = AppTests.home();
        KankanTest.tap(HotListTest.tab(home).getView(), "新手任务");
        // Waiting for 天天记账, an entry of the embedded app list, as well as for the fragment type
        // means the list's data has loaded, not just that the screen is shown.
        AppTests.waitFor(() -> HotListTest.current(home) instanceof TaskListFragment
                && AppTests.texts(HotListTest.current(home).getView()).contains("天天记账"), 10000);
        return HotListTest.current(home).getView();
    }

    private View taskListAgain() throws Exception {
        // The hot list's cell can only be tapped again once the shown fragment is back to
        // MainTabFragment; the home field from taskList is reused.
        AppTests.waitFor(() -> HotListTest.current(home) instanceof MainTabFragment, 5000);
        KankanTest.tap(HotListTest.tab(home).getView(), "新手任务");
        AppTests.waitFor(() -> HotListTest.current(home) instanceof TaskListFragment
                && AppTests.texts(HotListTest.current(home).getView()).contains("天天记账"), 10000);
        return HotListTest.current(home).getView();
    }

    /** The button of the task row whose description is the text. */
    private static View button(View list, String desc) {
        View row = AppTests.withText(list, desc);
        // findViewById also matches the view itself, so the loop stops at the first ancestor whose
        // subtree holds a status view. A text that is absent makes withText yield null and the
        // loop throw.
        while (row.findViewById(R.id.status) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.status);
    }

    /** Ticks the app's check box in the embedded app list. */
    private static void pick(View list, String app) {
        View row = AppTests.withText(list, app);
        // Climbs to the ListView's direct child, the row, so that this row's own status view is
        // clicked and not another row's.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.status).performClick();
        // The next frame lays the list out again, checking the picked row.
        ListView apps = (ListView) row.getParent();
        // Measuring with the list's current size as exact specs, then laying it out in place,
        // makes the ListView rebind its rows at once instead of waiting for a frame.
        apps.measure(View.MeasureSpec.makeMeasureSpec(apps.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(apps.getHeight(), View.MeasureSpec.EXACTLY));
        apps.layout(apps.getLeft(), apps.getTop(), apps.getRight(), apps.getBottom());
    }

    /** The guide screen's bottom bar, after checking that it says what it does and a finger can hit it. */
    private static View fingerSizeButton(View screen, String word) {
        View bar = screen.findViewById(R.id.linearLayoutBottom);
        // The texts of the bar must be exactly this one text followed by a newline, so the bar
        // holds no other text.
        assertEquals(word + "\n", AppTests.texts(bar));
        // 48 dp converted to pixels through the display density; at density 2, for example, the
        // bar must be at least 96 px tall.
        assertTrue("bar height " + bar.getHeight(), bar.getHeight() >= 48 * bar.getResources().getDisplayMetrics().density);
        return bar;
    }

    @Test
    public void rowsShowTheirStateAndPickedAppsAreStarted() throws Exception {
        View list = taskList();
        assertEquals("安装", ((android.widget.TextView) button(list, "在下方选择3个应用下载安装")).getText().toString());
        assertEquals("领取", ((android.widget.TextView) button(list, "去应用市场给我们五星好评")).getText().toString());
        // The lottery row has no click listener until three tasks are done.
        assertTrue(!button(list, "完成3个任务后可抽奖").hasOnClickListeners());

        pick(list, "天天记账");
        pick(list, "快看天气");
        pick(list, "消除达人");
        button(list, "在下方选择3个应用下载安装").performClick();
        // guideaids stays empty until the install task accepts the picks, then holds a JSON array
        // of the picked app ids.
        AppTests.waitFor(() -> !Prefs.getString(home, "guideaids").isEmpty(), 10000);
        JSONArray aids = new JSONArray(Prefs.getString(home, "guideaids"));
        assertEquals(3, aids.length());
        final velvilia.plat.downloads.DownloadDao dao = new velvilia.plat.downloads.DownloadDao(home, home.getPackageName());
        // The third picked app id must show up in DownloadDao, meaning the app has started
        // downloading that app.
        AppTests.waitFor(() -> dao.isDownload(aids.getLong(2)) != null, 10000);
    }

    @Test
    public void pickingFewerAppsThanTheTaskNeedsIsRefused() throws Exception {
        View list = taskList();
        pick(list, "天天记账");
        button(list, "在下方选择3个应用下载安装").performClick();
        // With one pick the task answers only with a toast and stores nothing, so guideaids stays
        // empty.
        assertEquals("请选择至少3个应用", ShadowToast.getTextOfLatestToast());
        assertEquals("", Prefs.getString(home, "guideaids"));
    }

    @Test
    public void ratingPaysOnceAndUnlocksTheGuideAward() throws Exception {
        View list = taskList();
        String uid = UserInfo.getInstance(home).getUid();
        long before = AppTestRunner.server().points(uid);
        button(list, "去应用市场给我们五星好评").performClick();
        // The rating task pays 300 points once on the server, after which its row, in whatever
        // fragment is current by then, reads 已完成.
        AppTests.waitFor(() -> AppTestRunner.server().points(uid) == before + 300, 10000);
        AppTests.waitFor(() -> "已完成".contentEquals(((android.widget.TextView)
                button(HotListTest.current(home).getView(), "去应用市场给我们五星好评")).getText()), 10000);

        // Back on the list later, the guide award is open.
        TabFragmentActivity.showHome();
        // taskListAgain needs the hot list shown again, which the showHome call before it brings
        // about.
        list = taskListAgain();
        assertTrue(button(list, "完成以上任务后领取").hasOnClickListeners());
        button(list, "完成以上任务后领取").performClick();
        // The guide award adds 2000 on top of the earlier 300, so the server must reach before
        // plus 2300.
        AppTests.waitFor(() -> AppTestRunner.server().points(uid) == before + 300 + 2000, 10000);
    }

    @Test
    public void quansTaskPaysItsAward() throws Exception {
        View list = taskList();
        String uid = UserInfo.getInstance(home).getUid();
        long before = AppTestRunner.server().points(uid);
        button(list, "了解大米券的用法").performClick();
        AppTests.waitFor(() -> HotListTest.current(home) instanceof GuideQuansFragment, 10000);
        View screen = HotListTest.current(home).getView();
        // The quans screen states its award of 100 points, the same amount the server check below
        // expects.
        assertEquals("完成任务可得 100大米", ((android.widget.TextView) screen.findViewById(R.id.tvPoint)).getText().toString());
        fingerSizeButton(screen, "我已了解，领取大米").performClick();
        AppTests.waitFor(() -> AppTestRunner.server().points(uid) == before + 100, 10000);
        AppTests.waitFor(() -> "任务完成, 赚得大米100".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void ratingTaskOpenedFromAPushPaysAndCloses() throws Exception {
        // Starts from the cover instead of AppTests.home because the test needs the
        // ActivityController to deliver a new intent later.
        final android.app.Activity cover = Robolectric.buildActivity(ActCover.class).setup().get();
        AppTests.waitFor(() -> cover.isFinishing(), 15000);
        ActivityController<TabFragmentActivity> started = Robolectric.buildActivity(TabFragmentActivity.class,
                shadowOf(cover).getNextStartedActivity()).setup();
        home = started.get();
        AppTests.waitFor(() -> AppTests.texts(home.getWindow().getDecorView()).contains("每日签到"), 15000);
        String uid = UserInfo.getInstance(home).getUid();
        long before = AppTestRunner.server().points(uid);
        // The user taps a push notification that carries the rating task.
        started.newIntent(new Intent("me.ixroza.intent.action.Push.Category.TASK", null, home, TabFragmentActivity.class)
                .putExtra("actionJson", "{\"id\":4402,\"cat\":201,\"name\":\"给我们好评\",\"maward\":300}"));
        // The TASK action with actionJson of cat 201 opens GuideRateFragment; its maward of 300 is
        // the amount expected on the server.
        AppTests.waitFor(() -> HotListTest.current(home) instanceof GuideRateFragment, 10000);
        fingerSizeButton(HotListTest.current(home).getView(), "我已好评，领取大米").performClick();
        AppTests.waitFor(() -> AppTestRunner.server().points(uid) == before + 300, 10000);
        // Once paid, the rating screen closes back to MainTabFragment and leaves the award toast
        // behind.
        AppTests.waitFor(() -> HotListTest.current(home) instanceof MainTabFragment, 10000);
        assertEquals("任务完成, 赚得大米300", ShadowToast.getTextOfLatestToast());
    }
}
