package me.ixroza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;

import com.alldk.juhe_sdk.interfaces.AdViewBannerListener;
import com.inmobi.ads.InMobiBanner;
import com.jalnotra.interfaces.OnAdViewListener;
import com.qq.e.ads.banner.BannerADListener;
import com.umeng.socialize.ShareAction;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.zenrimex.android.sdk.ads.publish.listener.IYumiBannerListener;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import me.ixroza.receiver.MzPushMessageReceiver;
import me.ixroza.util.ApiResult;
import me.ixroza.util.AppUtils;
import me.ixroza.util.Client;
import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;
import velvilia.plat.Ads;
import velvilia.plat.PlatTests;
import velvilia.plat.downloads.DownloadDao;
import velvilia.plat.downloads.DownloadInfo;
import velvilia.plat.util.PlatUtils;

/** J80 download, J83 Client's calls no screen makes, J85 the SDK entry points, J74 push alias. */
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
        AppTests.waitFor(() -> dao.isDownload(ads.getId()) != null && !progress.isShowing(), 10000);
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // past the double-tap guard
        PlatUtils.getVelviliaConnect(home).download(home, ads, true);
        assertEquals("已加入下载队列，请稍候", ShadowToast.getTextOfLatestToast());

        device.runServices();
        AppTests.waitFor(() -> dao.isDownload(ads.getId()).mTranslateStatus == 8, 10000);
        DownloadInfo done = dao.isDownload(ads.getId());
        byte[] file = Files.readAllBytes(Paths.get(done.mFileName));
        assertEquals(done.mTotalBytes, done.mCurrentBytes);
        assertEquals(file.length, done.mTotalBytes);
        try (InputStream served = new URL(ads.getUrl()).openStream()) {
            assertArrayEquals(readAll(served), file);
        }
    }

    @Test
    public void clientCallsNoScreenMakesChangeTheServersRecords() throws Exception {
        TabFragmentActivity home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        long before = AppTestRunner.server().points(uid);

        assertTrue(Client.wpoints("7", "100", "350", home, "1").isIsok());
        assertTrue(Client.djpoints("7", "0", "0", "order-j83", "0.5", home).isIsok());
        ApiResult again = Client.djpoints("7", "0", "0", "order-j83", "0.5", home);
        assertFalse(again.isIsok());
        assertEquals("该订单已入账", again.getMsg());
        assertEquals(before + 250 + 500, AppTestRunner.server().points(uid));

        assertTrue(Client.ckWalls("dianjin", "7", "com.example.wall", "积分墙J83", home).isIsok());
        assertTrue(AppTestRunner.server().events().toString().contains("积分墙J83"));

        ApiResult verify = Client.verifyInstall("1001", "com.example.jizhang", home);
        assertFalse(verify.isIsok());
        assertTrue(verify.getMsg(), verify.getMsg().startsWith("请先下载安装"));
        assertEquals(before + 750, AppTestRunner.server().points(uid));
    }

    @Test
    public void theSdksSetUpBannersAndShareRunAndCallBack() throws Exception {
        final TabFragmentActivity home = AppTests.home();
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getMyApplication());

        // a share that fails at the platform comes back to the invite screen as its failure
        HotListNav.click(home, "邀请");
        AppTests.waitFor(() -> HotListNav.current(home) instanceof InviteTabsFragment
                && ((InviteTabsFragment) HotListNav.current(home)).getCurrentFragment() instanceof InviteFragment
                && ((InviteTabsFragment) HotListNav.current(home)).getCurrentFragment().getView() != null, 5000);
        ShareAction.nextOutcome = ShareAction.Outcome.ERROR;
        ((InviteTabsFragment) HotListNav.current(home)).getCurrentFragment().getView()
                .findViewWithTag(R.drawable.invite_new_wechat).performClick();
        AppTests.waitFor(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast()), 5000);

        // the banners of the networks the news screens name (1, 3–6; 2 is the news screens' own)
        final List<String> calls = new ArrayList<String>();
        LinearLayout box = new LinearLayout(home);
        Class<?>[] listeners = {OnAdViewListener.class, AdViewBannerListener.class, IYumiBannerListener.class,
                InMobiBanner.BannerAdListener.class, BannerADListener.class};
        int[] types = {1, 3, 4, 5, 6};
        for (int i = 0; i < types.length; i++) {
            AppUtils.initBanner(home, new JSONObject().put("kankan_adtype", types[i]).put("kankan_adview_key", "key")
                    .put("kankan_inmobi_placement_id", 1L), box, recorder(listeners[i], calls));
        }
        assertEquals(5, box.getChildCount());
        AppTests.waitFor(() -> calls.size() == 5, 5000);
        assertEquals("[onAdRecieveFailed, onAdFailed, onBannerPreparedFailed, onAdLoadFailed, onNoAD]", calls.toString());
        AppUtils.unInitBanner(box);
        assertEquals(0, box.getChildCount());
    }

    @Test
    public void aSuccessfulPushRegistrationSetsTheAliasToTheUid() throws Exception {
        Context app = AppTests.home().getApplication();
        MiPushCommandMessage register = new MiPushCommandMessage();
        register.setCommand("register");
        register.setResultCode(0);
        new MzPushMessageReceiver().onCommandResult(app, register);
        assertEquals(UserInfo.getInstance(app).getUid(), MiPushClient.alias);
    }

    /** A network's listener that notes which callback came. */
    private static Object recorder(Class<?> type, final List<String> calls) {
        return java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == args[0]
                        : m.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : type.getName();
            }
            calls.add(m.getName());
            return null;
        });
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
