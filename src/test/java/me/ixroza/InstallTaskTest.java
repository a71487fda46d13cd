/*
 * Runs the install task from the apps tab through to payment. The download runs through the
 * download service, then come the installer and the package install broadcast, then the trial
 * timed by the local service and the server's payment. downloadAndStartInstaller brings each test
 * to just after the installer opens and fills the home, root and uid fields. Each test then
 * installs either the downloaded file or a different one. The @Before step first sets up a fresh
 * process and an SD card, and marks PKG's process as not running.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;
import velvilia.plat.PlatTests;
import velvilia.plat.downloads.DownloadDao;
import velvilia.plat.downloads.DownloadInfo;

/**
 * An install task from the apps tab is downloaded from the server,
 * installed (package broadcast), tried for the trial time and paid; the trial and MD5 rules.
 */
@RunWith(AppTestRunner.class)
public class InstallTaskTest {
    /**
     * The task id; the download record and the "doing" preference key use it together with PKG.
     */
    private static final long AID = 1001;
    private static final String PKG = "com.example.jizhang";
    /**
     * Its runServices runs the services started so far and returns strings for the starts, which
     * the refused-install test scans.
     */
    private final DeviceTests device = new DeviceTests();
    private TabFragmentActivity home;
    private View root;
    private String uid;

    @Before
    public void newProcess() {
        PlatTests.newProcess();
        DeviceTests.sdCard();
        DeviceTests.processes(PKG, false);
    }

    /** Apps tab → the task's detail → download → install button: returns the downloaded APK. */
    private String downloadAndStartInstaller() throws Exception {
        home = AppTests.home();
        root = home.getWindow().getDecorView();
        uid = UserInfo.getInstance(home).getUid();
        DeviceTests.tap(root, "应用");
        DeviceTests.waitFor(root, () -> AppTests.withText(root, "天天记账") != null, 10000);
        DeviceTests.clickRow(AppTests.withText(root, "天天记账"));
        DeviceTests.waitFor(root, () -> AppTests.withText(root, "立即安装") != null, 10000);

        AppTests.withText(root, "立即安装").performClick();
        final DownloadDao dao = new DownloadDao(home, home.getPackageName());
        // The record appears as soon as the install tap queues the download. Only the service runs
        // that follow move it on to status 8, after which the record is read as done.
        AppTests.waitFor(() -> dao.isDownload(AID) != null, 10000);
        device.runServices();
        AppTests.waitFor(() -> dao.isDownload(AID).mTranslateStatus == 8, 10000);
        DownloadInfo done = dao.isDownload(AID);
        // Makes the package manager report the downloaded file as an archive of PKG.
        shadowOf(home.getPackageManager()).setPackageArchiveInfo(done.mFileName, DeviceTests.archive(PKG, done.mFileName));
        device.runServices();
        // Drains the activity starts made so far, so later checks see only new ones.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the installer the finished download opened by itself
        }

        // A second tap on the same button, now that the file is there, opens the installer from
        // the detail.
        AppTests.withText(root, "立即安装").performClick();
        // the detail opened the installer and marked the install as its own
        AppTests.waitFor(() -> "doing".equals(velvilia.plat.util.PrefUtil.getString(home, PKG + ":" + AID)), 10000);
        while (shadowOf(home).getNextStartedActivity() != null) {
            // the installer screens
        }
        device.runServices();
        return done.mFileName;
    }

    @Test
    public void installTaskDownloadsInstallsAndPaysAfterTheTrialInFront() throws Exception {
        // The downloaded file itself is installed, so its contents match the download.
        String apk = downloadAndStartInstaller();
        DeviceTests.install(PKG, apk);
        device.runServices();
        PlatTests.idleLocalService(); // the service's own thread has taken the start
        assertTrue(PlatTests.localService().isRunning());
        // PKG's process is now marked running, which the background test never does. With the
        // clock 181 seconds on, the trial pays 1200, the award the hot list shows for 天天记账,
        // starting from a zero balance.
        DeviceTests.processes(PKG, true);
        AppTestRunner.server().advanceClock(181000);
        DeviceTests.pass(185);
        device.runServices();
        AppTests.waitFor(() -> AppTestRunner.server().points(uid) == 1200, 10000);
    }

    @Test
    public void aTrialMostlyInTheBackgroundIsNotPaid() throws Exception {
        String apk = downloadAndStartInstaller();
        DeviceTests.install(PKG, apk);
        device.runServices();
        AppTestRunner.server().advanceClock(181000);
        DeviceTests.pass(185);
        device.runServices();
        // Without the process marked running, the local service has stopped and does not count PKG
        // as in front.
        assertFalse(PlatTests.localService().isRunning());
        assertFalse(PlatTests.localService().isForeground(PKG));
        // Gives any payment still on its way time to reach the server before the zero balance is
        // checked.
        Thread.sleep(500);
        assertEquals(0, AppTestRunner.server().points(uid));
        // the install was reported (VerifyService): the apps list still offers the unfinished task
        final List<Intent> sent = shadowOf(home.getApplication()).getBroadcastIntents();
        AppTests.waitFor(() -> {
            synchronized (sent) {
                return sent.stream().anyMatch(report -> PKG.equals(report.getStringExtra("packageName")));
            }
        }, 10000);
        // Back from the detail, the task is still listed.
        home.onBackPressed();
        DeviceTests.waitFor(root, () -> AppTests.withText(root, "天天记账") != null, 5000);
    }

    @Test
    public void anInstalledPackageThatIsNotTheDownloadedOneIsRefused() throws Exception {
        downloadAndStartInstaller();
        // A file whose bytes differ from the download stands for a different build of the same
        // package.
        File other = new File(home.getCacheDir(), "repacked.apk");
        try (FileOutputStream out = new FileOutputStream(other)) {
            out.write("another build".getBytes("UTF-8"));
        }
        DeviceTests.install(PKG, other.getPath());

        Intent uninstall = shadowOf(home.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("非本平台原始安装包"));
        // No service start for the timer or the verification may follow once the package is
        // refused.
        for (String started : device.runServices()) {
            assertFalse(started, started.contains("START.COUNTTIMER") || started.contains("VERIFY"));
        }

        // back in the task's detail, trying the app again asks for a reinstall instead
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        AppTests.waitFor(() -> AppTests.withText(root, "继续体验") != null, 10000);
        AppTests.withText(root, "继续体验").performClick();
        android.app.AlertDialog reinstall = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(reinstall).getMessage().toString().contains("非本平台原始安装包"));
        // Confirming the dialog asks once more to uninstall the package.
        reinstall.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppTests.waitFor(() -> true, 0);
        assertEquals(Intent.ACTION_DELETE, shadowOf(home.getApplication()).getNextStartedActivity().getAction());
    }
}
