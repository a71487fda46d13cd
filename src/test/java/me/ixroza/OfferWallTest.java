package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dlnetwork.DevInit;

import org.junit.Test;
import org.junit.runner.RunWith;

import me.ixroza.util.Prefs;
import stubserver.AppTestRunner;
import velvilia.plat.AdChannel;

/** The two offer walls over their SDK stand-ins. */
@RunWith(AppTestRunner.class)
public class OfferWallTest {

    /** Opens the wall from its link on the guide page and taps its bottom bar. */
    private static void openWall(TabFragmentActivity home, String link, Class<?> screen, int source) throws Exception {
        WebPageFragment2 guide = WebPageTest.guide(home);
        String html = WebPageTest.page(guide.getView(), link);
        WebPageTest.bridge(guide).startFragment(WebPageTest.linkTask(html, link));
        View wall = MeTest.shown(home, screen);
        assertTrue(AppTests.texts(wall).contains(link));
        assertEquals(-1, AdChannel.getFrom(home));
        long before = System.currentTimeMillis();
        wall.findViewById(R.id.linearLayoutBottom).performClick();
        // the source and the click time: an install within the hour is credited
        assertEquals(source, AdChannel.getFrom(home));
        assertTrue(Prefs.getLong(home, "click_time") >= before);
    }

    @Test
    public void dianruWallRecordsItsSourceAndClickTimeAndAnSdkAppInstalledWithinTheHourIsCredited() throws Exception {
        DevInit.offers.add(SdkOfferTest.offer("pack_name", "com.example.sdkapp", "name", "记账大师", "icon", "",
                "cate", "体验", "number", 300, "text", "装上试用", "description", "打开试用3分钟", "download_url", "",
                "size", "12M", "setup_tips", "首次安装", "thumbnail", "[\"\",\"\"]", "total_number", 500,
                "all_down_count", "1万", "tasks", "[{\"step_rmb\":200}]"));
        TabFragmentActivity home = AppTests.home();
        openWall(home, "点入积分墙", DrOfferWallFragment.class, 302);
        // back on the hot list the user starts a Dianjoy offer and its app gets installed
        home.onBackPressed();
        home.onBackPressed();
        MeTest.shown(home, MainTabFragment.class);
        HotListNav.click(home, "(乐)记账大师");
        View detail = MeTest.shown(home, AdDetailFragment.class);
        AppTests.waitFor(() -> AppTests.withText(detail, "立即安装") != null, 10000);
        AppTests.withText(detail, "立即安装").performClick();
        DeviceTests.install("com.example.sdkapp", "sdkapp.apk");
        assertEquals("com.example.sdkapp,", Prefs.getString(home, "acttaskdetaildianjoy_package_name"));
    }

    @Test
    public void diancaiWallRecordsItsSourceAndClickTime() throws Exception {
        openWall(AppTests.home(), "点财积分墙", MzOfferWallFragment.class, 304);
    }
}
