/*
 * Drives the detail screens of three task kinds from the hot list against the stub server, and
 * checks the screenshot upload. Each test first sets home; the helpers current, screen and shows
 * read the hot list's current fragment through HotListTest, and their answers serve as waitFor
 * conditions. Balances are read from the server, and the title's total is checked after the app's
 * started services run. The class runs on a 400×2000 dp screen.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import me.ixroza.util.UserInfo;
import velvilia.plat.util.PlatUtils;
import stubserver.AppTestRunner;

/** The detail screens of CPL, deep and yangmao tasks, and the screenshot upload. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class DetailScreensTest {
    /**
     * Every test sets this first, since all the helpers dereference it.
     */
    private TabFragmentActivity home;

    private Fragment current() {
        return HotListTest.current(home);
    }

    private View screen() {
        return current().getView();
    }

    /**
     * This is true only when the current fragment has the given type, already has a view, and
     * shows the text. It can therefore be polled while fragments are still being swapped.
     */
    private boolean shows(Class<?> type, String text) {
        return type.isInstance(current()) && current().getView() != null
                && AppTests.texts(current().getView()).contains(text);
    }

    /** A tap a moment after the last one (a tap right after another is taken as a double tap). */
    private void tapAfterAMoment(String text) {
        // Moves the main looper's clock on by 2 s so that this click lands well after the previous
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppTests.withText(screen(), text).performClick();
    }

    /** The user picks a screenshot from the gallery for the upload screen's slot. */
    private void pickScreenshot() throws Exception {
        Fragment upload = current();
        ViewGroup slots = (ViewGroup) screen().findViewById(R.id.velvilia_upload_container);
        ImageView slot = (ImageView) slots.getChildAt(0);
        slot.performClick();
        // The slot's click must start an ACTION_PICK activity for a result; taking it from the
        // shadow also asserts that it was launched.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File(home.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Writes a real 40×60 PNG into the cache directory, so the picked URI points at a
            // decodable file.
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the file's URI as the gallery would, by calling the upload fragment's result
        // handler directly.
        upload.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    @Test
    public void yangmaoItemJoinsOpensItsPageAndUploadsAScreenshotForReview() throws Exception {
        home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        HotListTest.tapTab(home, "羊毛");
        AppTests.waitFor(() -> AppTests.withText(HotListTest.tab(home).getView(), "注册理财送红包") != null, 10000);
        DeviceTests.clickRow(AppTests.withText(HotListTest.tab(home).getView(), "注册理财送红包"));
        AppTests.waitFor(() -> shows(DetailFragment.class, "立即参与"), 10000);

        AppTests.withText(screen(), "立即参与").performClick();
        // Joining opens a WebPageFragment2; the two back presses then lead back to the
        // MainTabFragment, as the wait below checks.
        AppTests.waitFor(() -> current() instanceof WebPageFragment2, 10000);
        home.onBackPressed();
        home.onBackPressed();
        // the join made the item the user's own: opened again, its detail offers the upload
        AppTests.waitFor(() -> HotListTest.current(home) instanceof MainTabFragment, 10000);
        // Pulls the tab's list to refresh it, so the item is reloaded after the join.
        HotListTest.pull(HotListTest.tab(home).getView());
        final PtrFrameLayout ptr = HotListTest.find(HotListTest.tab(home).getView(), PtrFrameLayout.class);
        // Each poll advances the clock by 100 ms, so the header's minimum display time can elapse
        // and refreshing can end.
        AppTests.waitFor(() -> {
            // the pull's header stays its least time on screen
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !ptr.isRefreshing();
        }, 10000);
        DeviceTests.clickRow(AppTests.withText(HotListTest.tab(home).getView(), "注册理财送红包"));
        AppTests.waitFor(() -> shows(DetailFragment.class, "上传截图得大米"), 10000);

        AppTests.withText(screen(), "上传截图得大米").performClick();
        AppTests.waitFor(() -> shows(UploadFragment.class, "提交"), 10000);
        AppTests.withText(screen(), "提交").performClick();
        // Submitting before a screenshot is picked only shows a toast.
        assertEquals("请先选择需要上传的截图", ShadowToast.getTextOfLatestToast());

        pickScreenshot();
        AppTests.withText(screen(), "提交").performClick();
        AppTests.waitFor(() -> "上传成功，等待审核".equals(ShadowToast.getTextOfLatestToast())
                && shows(DetailFragment.class, "图片审核中"), 10000);
        // The upload is only pending review, so the balance is still 0.
        assertEquals(0, AppTestRunner.server().points(uid));
    }

    @Test
    public void cplGameOpensItsCplDetailAndPaysItsRewardOnceTheTrialIsPaid() throws Exception {
        home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        // the user installed the game and tried it for the trial time
        Thread trial = new Thread(() -> {
            PlatUtils.getVelviliaConnect(home).verifyInstall(1003, 2, 0, 0);
            AppTestRunner.server().advanceClock(181000);
            PlatUtils.getVelviliaConnect(home).verifyInstall(1003, 9, 0, 0);
        });
        trial.start();
        trial.join();
        // The baseline already includes the trial's reward, so only the claim is measured.
        long before = AppTestRunner.server().points(uid);
        HotListTest.tapTab(home, "应用");
        AppTests.waitFor(() -> AppTests.withText(HotListTest.tab(home).getView(), "热门游戏") != null, 10000);
        KankanTest.tap(HotListTest.tab(home).getView(), "热门游戏");
        AppTests.waitFor(() -> AppTests.withText(HotListTest.tab(home).getView(), "消除达人") != null, 10000);
        DeviceTests.clickRow(AppTests.withText(HotListTest.tab(home).getView(), "消除达人"));
        AppTests.waitFor(() -> shows(AppAdFragment.class, "领取奖励"), 10000);
        String shown = AppTests.texts(screen());
        // of it the user got the trial's reward
        assertTrue(shown, shown.contains("总奖励 2150大米") && shown.contains("已领取奖励 1500大米") && shown.contains("第二步\n玩到第5关"));

        tapAfterAMoment("领取奖励");
        AppTests.waitFor(() -> "领取成功，获得500大米".equals(ShadowToast.getTextOfLatestToast())
                && shows(AppAdFragment.class, "已领取奖励 2000大米"), 10000);
        assertEquals(before + 500, AppTestRunner.server().points(uid));
        // Once the reward is claimed, the claim button is gone.
        assertNull(AppTests.withText(screen(), "领取奖励"));
        // the award's point broadcast has the balance refreshed into the title
        List<String> ran = new DeviceTests().runServices();
        assertTrue(ran.toString(), ran.contains("me.ixroza.SrvMonitor"));
        AppTests.waitFor(() -> String.valueOf(before + 500).equals(
                ((TextView) home.findViewById(R.id.textViewTotal)).getText().toString()), 10000);
    }

    @Test
    public void deepTaskIsRefusedBeforeItsAppIsTriedThenAcceptedForScreenshots() throws Exception {
        home = AppTests.home();
        View root = home.getWindow().getDecorView();
        AppTests.waitFor(() -> AppTests.withText(root, "记一笔账") != null, 10000);
        KankanTest.tap(HotListTest.tab(home).getView(), "记一笔账");
        // DeviceTests.waitFor puts the screen's text into the failure message on timeout.
        DeviceTests.waitFor(root, () -> shows(DeepAdFragment.class, "申请任务"), 10000);
        tapAfterAMoment("申请任务");
        AppTests.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "请先完成安装试玩任务".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);
        // Dismissing the alert keeps it from satisfying any later check for a showing alert
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // the user installs and tries the app, then asks again
        Thread trial = new Thread(() -> {
            // The same trial as the CPL test, this time for 1001, after which the same button is
            // tapped again.
            PlatUtils.getVelviliaConnect(home).verifyInstall(1001, 2, 0, 0);
            AppTestRunner.server().advanceClock(181000);
            PlatUtils.getVelviliaConnect(home).verifyInstall(1001, 9, 0, 0);
        });
        trial.start();
        trial.join();
        tapAfterAMoment("申请任务");
        DeviceTests.waitFor(root, () -> "请按要求完成任务并上传截图".equals(ShadowToast.getTextOfLatestToast())
                && shows(DeepAdFragment.class, "上传截图"), 10000);
        // Once accepted, the task no longer offers the apply button.
        assertNull(AppTests.withText(screen(), "申请任务"));
    }
}
