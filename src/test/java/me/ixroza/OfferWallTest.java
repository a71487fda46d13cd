package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import me.ixroza.util.Prefs;
import stubserver.AppTestRunner;
import velvilia.plat.AdChannel;

/** J60–J62: the two offer walls over their SDK stand-ins. */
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
        // the source and the click time let a later install be credited to this wall (J63)
        assertEquals(source, AdChannel.getFrom(home));
        assertTrue(Prefs.getLong(home, "click_time") >= before);
    }

    @Test
    public void dianruWallRecordsItsSourceAndClickTime() throws Exception {
        openWall(AppTests.home(), "点入积分墙", DrOfferWallFragment.class, 302);
    }

    @Test
    public void diancaiWallRecordsItsSourceAndClickTime() throws Exception {
        openWall(AppTests.home(), "点财积分墙", MzOfferWallFragment.class, 304);
    }
}
