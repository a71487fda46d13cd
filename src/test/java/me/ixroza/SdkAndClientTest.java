/*
 * Exercises the offer library's download, Client's server calls and the push receiver against the
 * stub server, each test starting from PlatTests.newProcess() and a prepared SD card. The download
 * test asks for the same task twice, runs the queued services, then compares the saved file byte
 * for byte with what the task's URL serves. The Client test checks the server's point total after
 * a sequence of calls that includes a repeated order, and the push test feeds a register result
 * straight into the receiver.
 */
package me.ixroza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import me.ixroza.receiver.MzPushMessageReceiver;
import me.ixroza.util.ApiResult;
import me.ixroza.util.Client;
import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;
import velvilia.plat.Ads;
import velvilia.plat.PlatTests;
import velvilia.plat.downloads.DownloadDao;
import velvilia.plat.downloads.DownloadInfo;
import velvilia.plat.util.PlatUtils;

/** The download, Client's calls no screen makes, the push alias. */
@RunWith(AppTestRunner.class)
public class SdkAndClientTest {
    private final DeviceTests device = new DeviceTests();

    @Before
    public void newProcess() {
        PlatTests.newProcess();
        DeviceTests.sdCard();
    }

    @Test
    public void theLibrarysDownloadQueuesTheTaskAndFetchesItsFileFromTheServer() throws Exception {
        TabFragmentActivity home = AppTests.home();
        Ads ads = PlatUtils.getVelviliaConnect(home).fetch().getTasks().get(0);
        final DownloadDao dao = new DownloadDao(home, home.getPackageName());

        PlatUtils.getVelviliaConnect(home).download(home, ads, true);
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Waits until the task has a row in the download table and the progress dialog has closed;
        // only then is the start toast checked.
        AppTests.waitFor(() -> dao.isDownload(ads.getId()) != null && !progress.isShowing(), 10000);
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // past the double-tap guard
        // A second request for a task already in the table only answers with the queued toast.
        PlatUtils.getVelviliaConnect(home).download(home, ads, true);
        assertEquals("已加入下载队列，请稍候", ShadowToast.getTextOfLatestToast());

        device.runServices();
        // Status 8 is the state the test waits for before reading the file; the byte counts are
        // then compared with each other and with the file's length.
        AppTests.waitFor(() -> dao.isDownload(ads.getId()).mTranslateStatus == 8, 10000);
        DownloadInfo done = dao.isDownload(ads.getId());
        byte[] file = Files.readAllBytes(Paths.get(done.mFileName));
        assertEquals(done.mTotalBytes, done.mCurrentBytes);
        assertEquals(file.length, done.mTotalBytes);
        // The task's URL is fetched again from the stub server to get the bytes the saved file
        // must equal.
        try (InputStream served = new URL(ads.getUrl()).openStream()) {
            assertArrayEquals(readAll(served), file);
        }
    }

    @Test
    public void clientCallsNoScreenMakesChangeTheServersRecords() throws Exception {
        TabFragmentActivity home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        long before = AppTestRunner.server().points(uid);

        // wpoints and one djpoints together must add 750, written below as 250 + 500; the 250
        // matches 350 − 100.
        assertTrue(Client.wpoints("7", "100", "350", home, "1").isIsok());
        assertTrue(Client.djpoints("7", "0", "0", "order-1", "0.5", home).isIsok());
        // The same order id a second time is refused with its message and adds nothing.
        ApiResult again = Client.djpoints("7", "0", "0", "order-1", "0.5", home);
        assertFalse(again.isIsok());
        assertEquals("该订单已入账", again.getMsg());
        assertEquals(before + 250 + 500, AppTestRunner.server().points(uid));
        // an unchanged wall balance pays nothing
        assertEquals(0, new JSONObject(Client.ypoints("7", "350", "350", "", home).getData()).getInt("mawarded"));

        assertTrue(Client.ckWalls("dianjin", "7", "com.example.wall", "测试积分墙", home).isIsok());
        assertTrue(AppTestRunner.server().events().toString().contains("测试积分墙"));

        // verifyInstall for a package that is not installed is refused; the last check shows
        // neither this call nor ckWalls changed the balance beyond before + 750.
        ApiResult verify = Client.verifyInstall("1001", "com.example.jizhang", home);
        assertFalse(verify.isIsok());
        assertTrue(verify.getMsg(), verify.getMsg().startsWith("请先下载安装"));
        assertEquals(before + 750, AppTestRunner.server().points(uid));
    }

    @Test
    public void aSuccessfulPushRegistrationSetsTheAliasToTheUid() throws Exception {
        Context app = AppTests.home().getApplication();
        MiPushCommandMessage register = new MiPushCommandMessage();
        register.setCommand("register");
        register.setResultCode(0);
        // A register command with result code 0 is treated as success, and the receiver must then
        // set the push alias to the user's uid.
        new MzPushMessageReceiver().onCommandResult(app, register);
        assertEquals(UserInfo.getInstance(app).getUid(), MiPushClient.alias);
    }

    /**
     * Reads in 8 KB chunks until read returns 0 or −1, then returns everything gathered.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
