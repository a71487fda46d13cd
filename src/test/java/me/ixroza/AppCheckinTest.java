/*
 * Drives one app's daily check-in through the home screen, the apps tab's check-in list and the
 * local trial-time service, against the stub server's clock. Each test starts with
 * `checkInStarted`, which leaves the trial running; the tests then move the device's foreground
 * state and clock. `newProcess` resets the platform and marks `PKG` with `processes(PKG, false)`
 * before each test. The second check-in is sent straight through the connect object, off the main
 * thread, and its reply text is checked.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;
import velvilia.plat.LocalService;
import velvilia.plat.PlatTests;
import velvilia.plat.lib.MainTabsFragment;
import velvilia.plat.util.PlatUtils;

/** The install task's daily check-in from the apps tab's check-in list: paid once a day. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class AppCheckinTest {
    private static final long AID = 1001;
    private static final String PKG = "com.example.jizhang";
    private final DeviceTests device = new DeviceTests();

    @Before
    public void newProcess() {
        PlatTests.newProcess();
        // Every test starts from this `false` state; only the tests that call `processes(PKG,
        // true)` later change it.
        DeviceTests.processes(PKG, false);
    }

    /** From the start: yesterday's install paid, the check-in list's row, "马上使用": the trial runs. */
    private TabFragmentActivity checkInStarted() throws Exception {
        final TabFragmentActivity home = AppTests.home();
        // Yesterday the user installed and tried the app: today it has a check-in.
        Thread t = new Thread(() -> {
            PlatUtils.getVelviliaConnect(home).verifyInstall(AID, 2, 0, 0);
            // 181000 ms is 181 s on the server's clock between the two verifyInstall calls, one
            // past the 180 the tests below pass to `publicMillisLeft`.
            AppTestRunner.server().advanceClock(181000);
            PlatUtils.getVelviliaConnect(home).verifyInstall(AID, 9, 0, 0);
            // 86400000 ms is 24 h, so the server counts the next request as a new day with a
            // check-in open.
            AppTestRunner.server().advanceClock(86400000L);
        });
        t.start();
        t.join();
        // The shadow package manager gets the archive installed, and the resolve info below makes
        // a launcher intent for `PKG` resolve to `PKG.Main`.
        shadowOf(home.getPackageManager()).installPackage(DeviceTests.archive(PKG, "/data/app/" + PKG + ".apk"));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = PKG;
        ri.activityInfo.name = PKG + ".Main";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(launch, ri);

        HotListTest.tapTab(home, "应用");
        AppTests.waitFor(() -> HotListTest.tab(home) instanceof AdsListFragment, 5000);
        KankanTest.tap(HotListTest.tab(home).getView(), "限时任务");
        // `waitFor` triples its limit, so this may poll for up to 30000 ms of real time.
        AppTests.waitFor(() -> page(home) instanceof velvilia.plat.lib.CheckListFragment
                && AppTests.texts(page(home).getView()).contains("天天记账"), 10000);
        DeviceTests.clickRow(AppTests.withText(page(home).getView(), "天天记账"));
        final View root = home.getWindow().getDecorView();
        DeviceTests.waitFor(root, () -> AppTests.withText(root, "马上使用") != null, 10000);

        AppTests.withText(root, "马上使用").performClick();
        DeviceTests.waitFor(root, () -> {
            // Pending service starts run on each poll; without this the local service would never
            // be created and the loop would time out.
            device.runServices();
            return PlatTests.localService() != null && PlatTests.localService().isRunning();
        }, 10000);
        return home;
    }

    @Test
    public void dailyCheckInPaysOnceADay() throws Exception {
        // `uid` is read after `checkInStarted`, once the home screen has logged the user in.
        final TabFragmentActivity home = checkInStarted();
        String uid = UserInfo.getInstance(home).getUid();
        DeviceTests.processes(PKG, true);
        AppTestRunner.server().advanceClock(181000);
        DeviceTests.pass(185);
        device.runServices();
        // Points are read from the stub server, not from the app, so this passes only once the
        // award has reached the server.
        AppTests.waitFor(() -> AppTestRunner.server().points(uid) == 1300, 10000);
        // the detail no longer offers the check-in today
        final View root = home.getWindow().getDecorView();
        DeviceTests.waitFor(root, () -> AppTests.withText(root, "去使用") != null
                && AppTests.withText(root, "马上使用") == null, 10000);

        // a second check-in the same day: the server refuses it
        final String[] again = new String[1];
        // The call runs on its own thread and `join` waits for it; the reply string doubles as the
        // assertion message.
        Thread t2 = new Thread(() -> again[0] = PlatUtils.getVelviliaConnect(home).cinstall(AID, 2));
        t2.start();
        t2.join();
        assertTrue(again[0], again[0].contains("今天已经签到过了"));
    }

    /** Back to the lists, the trial keeps its remaining time only if the app was mostly in front. */
    @Test
    public void leavingTheTrialKeepsTheRemainingTimeOnlyAfterUseInFront() throws Exception {
        checkInStarted();
        DeviceTests.processes(PKG, true);
        DeviceTests.pass(60);
        TabFragmentActivity.showHome();
        AppTests.waitFor(() -> !PlatTests.localService().isRunning(), 5000);
        // 60 s of 180 passed in front leaves about 120; the bounds 100 and 130 allow slack around
        // that.
        int kept = LocalService.publicMillisLeft(AID, 180);
        assertTrue("kept " + kept, kept > 100 && kept < 130);
    }

    @Test
    public void leavingATrialMostlyInTheBackgroundStartsItOver() throws Exception {
        // `processes(PKG, true)` is never called here, so the 60 s passes with `PKG` still in its
        // starting state.
        checkInStarted();
        DeviceTests.pass(60);
        TabFragmentActivity.showHome();
        AppTests.waitFor(() -> !PlatTests.localService().isRunning(), 5000);
        // The full 180 comes back, so none of the 60 s counted.
        assertEquals(180, LocalService.publicMillisLeft(AID, 180));
    }

    /** The system stopping the trial-time service mid-trial ends the service's own thread with it. */
    @Test
    public void aStoppedTrialServiceEndsItsThread() throws Exception {
        checkInStarted();
        LocalService service = PlatTests.localService();
        // The service's private `looper` field is read by reflection, so renaming that field
        // breaks this test.
        java.lang.reflect.Field looper = LocalService.class.getDeclaredField("looper");
        looper.setAccessible(true);
        Thread thread = ((android.os.Looper) looper.get(service)).getThread();
        service.onDestroy();
        // The join is capped at 5 s; a thread that is still alive after that fails the assertion
        // instead of hanging.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    private static android.support.v4.app.Fragment page(TabFragmentActivity home) {
        // The cast holds only while the apps tab is the current tab.
        return ((MainTabsFragment) HotListTest.tab(home)).getCurrentFragment();
    }
}
