/*
 * Puts offers into the DevInit and DOW classes' static lists before the app starts, opens them
 * from the hot list, the app list and the check-in list, then fires the SDK's reward call and
 * checks the announced dialog text. offer builds the key/value map these lists hold. rewardDialog
 * and started read Robolectric's records of sent broadcasts and started services: a reward counts
 * only once the success broadcast carries a positive "awarded" and both SrvMonitor and
 * DialogService were started. The qualifier runs every test on a 400 by 2000 dp screen.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import cn.dow.android.DOW;

import com.dlnetwork.DevInit;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import me.ixroza.service.DialogService;
import stubserver.AppTestRunner;
import velvilia.plat.lib.CheckListFragment;
import velvilia.plat.lib.MainTabsFragment;

/** The SDK ad detail, the SDK check-in dialog, the SDK reward callbacks. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class SdkOfferTest {

    /**
     * Pairs arguments as key then value, so ("a", 1, "b", 2) gives {a=1, b=2}. An odd count throws
     * on the last key, a non-String key throws ClassCastException, and a repeated key keeps its
     * last value.
     */
    static HashMap<String, Object> offer(Object... keysAndValues) {
        HashMap<String, Object> offer = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            offer.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return offer;
    }

    /**
     * The message of the reward's dialog (DialogService), once the reward's broadcasts went out and
     * the points were asked for again (SrvMonitor).
     */
    private static String rewardDialog(TabFragmentActivity home, String success) throws Exception {
        // Both services must have started before the broadcasts are scanned.
        AppTests.waitFor(() -> started(home, SrvMonitor.class) != null && started(home, DialogService.class) != null, 5000);
        boolean succeeded = false;
        for (Intent sent : shadowOf(home.getApplication()).getBroadcastIntents()) {
            // Any broadcast with the given action and a positive "awarded" extra is enough; a
            // missing extra reads as 0 and does not count.
            succeeded |= success.equals(sent.getAction()) && sent.getIntExtra("awarded", 0) > 0;
        }
        assertTrue(succeeded);
        // started returns the last matching start, so the message comes from the most recent
        // DialogService start.
        return started(home, DialogService.class).getStringExtra("dialog_message");
    }

    /**
     * Scans every recorded service start in order and keeps the last whose component class
     * matches; starts without a component are skipped, and null comes back if none match.
     */
    private static Intent started(TabFragmentActivity home, Class<?> service) {
        Intent last = null;
        for (Intent started : shadowOf(home.getApplication()).getAllStartedServices()) {
            if (started.getComponent() != null && service.getName().equals(started.getComponent().getClassName())) {
                last = started;
            }
        }
        return last;
    }

    @Test
    public void aDianjoyTaskOfTheHotListOpensItsDetailAndItsRewardIsAnnounced() throws Exception {
        DevInit.offers.add(offer("pack_name", "com.example.sdkapp", "name", "记账大师", "icon", "", "cate", "体验",
                "number", 300, "text", "装上试用", "description", "打开试用3分钟", "download_url", "",
                "size", "12M", "setup_tips", "首次安装", "thumbnail", "[\"\",\"\"]", "total_number", 500,
                "all_down_count", "1万", "tasks", "[{\"step_rmb\":200}]"));
        TabFragmentActivity home = AppTests.home();
        View root = home.getWindow().getDecorView();
        // The Dianjoy offer appears in the hot list under its name with the "(乐)" prefix.
        AppTests.waitFor(() -> AppTests.texts(root).contains("(乐)记账大师"), 10000);
        HotListNav.click(home, "(乐)记账大师");
        AppTests.waitFor(() -> HotListNav.current(home) instanceof AdDetailFragment
                && AppTests.texts(root).contains("12M"), 10000);

        AppTests.withText(root, "立即安装").performClick();
        // The award is keyed by the offer's name; its 300 is the amount the dialog must announce.
        DevInit.award("记账大师", 300);
        assertEquals("感谢使用 记账大师, 你已获得 300大米 奖励",
                rewardDialog(home, "me.ixroza.intent.action.data.VERIFY.SUCCESS"));

        // the SDK's detail closes itself when the user comes back
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        // Pausing and then resuming home is what the SDK detail reacts to by closing.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        AppTests.waitFor(() -> !(HotListNav.current(home) instanceof AdDetailFragment), 5000);
    }

    @Test
    public void aDomobAppOfTheHotListAndTheAppListLoadsItsDetailAndItsMissionIsRewarded() throws Exception {
        // The offer has two tasks worth 150 and 50 with task_index 0; the reward announced below
        // is 150, the first task's points, not the 200 total.
        DOW.offers.add(offer("id", 7001, "name", "多盟天气", "brife_desc", "看天气", "logo", "",
                "pack_name", "com.example.dmweather", "description", "打开试用", "size", "8M",
                "setup_tips", "首次安装", "thumbnail", "[\"\",\"\"]", "task_index", 0, "tasks", "[{\"point\":150},{\"point\":50}]", "point", 200));
        TabFragmentActivity home = AppTests.home();
        View root = home.getWindow().getDecorView();
        // right after the start (no app list loaded yet) the hot list's cell opens the detail too
        AppTests.waitFor(() -> AppTests.texts(root).contains("(多)多盟天气"), 10000);
        HotListNav.click(home, "(多)多盟天气");
        AppTests.waitFor(() -> HotListNav.current(home) instanceof AdDetailFragment
                && AppTests.texts(root).contains("8M"), 10000);
        // Back to the hot list first, so the second detail is opened through the app list's own
        // row.
        home.onBackPressed();
        MainTabsFragment apps = AppsTabTest.appsTab(home, "任务");
        AppTests.waitFor(() -> AppTests.withText(apps.getCurrentFragment().getView(), "(多)多盟天气") != null, 10000);
        DeviceTests.clickRow(AppTests.withText(apps.getCurrentFragment().getView(), "(多)多盟天气"));
        AppTests.waitFor(() -> HotListNav.current(home) instanceof AdDetailFragment
                && AppTests.texts(root).contains("8M"), 10000);

        AppTests.withText(root, "立即安装").performClick();
        DOW.getInstance(home).completeMission("com.example.dmweather");
        assertEquals("感谢使用 (多)多盟天气, 你已获得 150大米 奖励",
                rewardDialog(home, "me.ixroza.intent.action.data.VERIFY.SUCCESS"));
    }

    @Test
    public void aDianjoyCheckInOfTheCheckInListIsDoneFromItsDialog() throws Exception {
        // This offer goes to taskOffers, the list the check-in tab reads, not to offers.
        DevInit.taskOffers.add(offer("pack_name", "com.example.sdkcheck", "name", "签到宝", "date_diff", 0,
                "text", "明天再来", "icon", "", "download_url", "", "size", "5M", "number", 20,
                "task_type", 0, "task_id", "task-42"));
        TabFragmentActivity home = AppTests.home();
        MainTabsFragment apps = AppsTabTest.appsTab(home, "限时任务");
        AppTests.waitFor(() -> apps.getCurrentFragment() instanceof CheckListFragment
                && AppTests.withText(apps.getCurrentFragment().getView(), "签到宝") != null, 10000);
        // the due check-in's row opens the SDK's check-in dialog
        DeviceTests.clickRow(AppTests.withText(apps.getCurrentFragment().getView(), "签到宝"));
        AppTests.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(AppTests.texts(dialog).contains("试用10秒即可完成"));
        AppTests.withText(dialog, "马上使用").performClick();
        // The check-in award is keyed by the task id rather than the name and must be answered
        // with the CHECK.SUCCESS action.
        DevInit.award("task-42", 20);
        assertEquals("感谢使用 签到宝, 你已获得 20大米 奖励",
                rewardDialog(home, "me.ixroza.intent.action.data.CHECK.SUCCESS"));
    }
}
