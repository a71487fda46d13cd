/*
 * Checks the failure dialog of a download whose finished APK file was deleted from the card. The
 * @Before step sets up a new process and a mounted SD card. failedDialog starts the download from
 * the apps tab, runs the download service through DeviceTests, and waits for the record's status
 * to reach 8. It then deletes the file, taps install again, and returns the dialog. The home, root
 * and dao fields set there are used by both tests afterward.
 */
package me.ixroza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AppTestRunner;
import velvilia.plat.PlatTests;
import velvilia.plat.downloads.DownloadDao;

/** A download whose APK is gone offers to download it again or to delete it. */
@RunWith(AppTestRunner.class)
public class FailedDownloadTest {
    /**
     * The id under which the download record is looked up in the DAO.
     */
    private static final long AID = 1001;
    /**
     * One instance per test, so a service built by the first runServices call is reused on the
     * next.
     */
    private final DeviceTests device = new DeviceTests();
    private TabFragmentActivity home;
    private View root;
    private DownloadDao dao;

    @Before
    public void newProcess() {
        PlatTests.newProcess();
        // Mounts the card and registers free space on it, so the download has a place to write.
        DeviceTests.sdCard();
    }

    /** The task's APK is downloaded, then deleted from the card; the install button finds it gone. */
    private AlertDialog failedDialog() throws Exception {
        home = AppTests.home();
        root = home.getWindow().getDecorView();
        DeviceTests.tap(root, "应用");
        DeviceTests.waitFor(root, () -> AppTests.withText(root, "天天记账") != null, 10000);
        DeviceTests.clickRow(AppTests.withText(root, "天天记账"));
        DeviceTests.waitFor(root, () -> AppTests.withText(root, "立即安装") != null, 10000);
        AppTests.withText(root, "立即安装").performClick();
        dao = new DownloadDao(home, home.getPackageName());
        AppTests.waitFor(() -> dao.isDownload(AID) != null, 10000);
        // Services the app starts run only when runServices executes them, so the download starts
        // here.
        device.runServices();
        AppTests.waitFor(() -> dao.isDownload(AID).mTranslateStatus == 8, 10000);
        // The delete must succeed, or no missing-file case is set up.
        assertTrue(new File(dao.isDownload(AID).mFileName).delete());

        // Spaces the second tap on the install button 2 s apart from the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppTests.withText(root, "立即安装").performClick();
        // The dialog is recognised by its title view holding the download-failed text.
        AppTests.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.velvilia_activity_title) != null
                && "下载失败".equals(((TextView) ShadowAlertDialog.getLatestAlertDialog()
                        .findViewById(R.id.velvilia_activity_title)).getText().toString()), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void retryDownloadsTheApkAgain() throws Exception {
        AlertDialog dialog = failedDialog();
        AppTests.withText(dialog.getWindow().getDecorView(), "重试").performClick();
        // A retry starts the service again, so it has to be run again.
        device.runServices();
        // Passes only once a record exists again, its status is 8, and its file is back on disk.
        AppTests.waitFor(() -> dao.isDownload(AID) != null && dao.isDownload(AID).mTranslateStatus == 8
                && new File(dao.isDownload(AID).mFileName).exists(), 10000);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void deleteDropsTheDownload() throws Exception {
        AlertDialog dialog = failedDialog();
        AppTests.withText(dialog.getWindow().getDecorView(), "删除").performClick();
        device.runServices();
        // Deleting removes the record, so isDownload returns null.
        AppTests.waitFor(() -> dao.isDownload(AID) == null, 10000);
        assertTrue(!dialog.isShowing());
    }
}
