/*
 * Tests the promo check-in page against the stub server that AppTestRunner supplies. Each test
 * starts the app through homeOfferedQzone, opens the page with openPromoPage, and takes the user's
 * point balance from the server as a baseline. It then taps a page button and waits for the page
 * text or a toast. Finally it compares the server's balance with that baseline, so any award the
 * server pays shows up as an exact difference.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import me.ixroza.util.Client;
import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;
import stubserver.StubServer;

/** The promo check-in page (cat 5), reached from the hot list's check-in button. */
@RunWith(AppTestRunner.class)
public class CheckinTest {

    /**
     * The app's start, with the QZone check-in offered to the new user before the home screen
     * loads; the hot list's check-in button then opens the promo page.
     */
    private static TabFragmentActivity homeOfferedQzone() throws Exception {
        // setup() runs the cover through create, start and resume; waitFor then polls for up to 15
        // s until the cover finishes itself.
        final Activity cover = Robolectric.buildActivity(ActCover.class).setup().get();
        AppTests.waitFor(() -> cover.isFinishing(), 15000);
        // The uid is read only after the cover has finished, and the offer is made before the home
        // screen is built, so the home screen's first load already sees the QZone offer.
        AppTestRunner.server().offerQzoneCheckin(UserInfo.getInstance(cover).getUid());
        // The home activity is built from the very intent the cover started, taken from the
        // cover's shadow queue.
        final TabFragmentActivity home = Robolectric.buildActivity(TabFragmentActivity.class,
                shadowOf(cover).getNextStartedActivity()).setup().get();
        // The helper returns only once the daily check-in text is in the home window.
        AppTests.waitFor(() -> AppTests.texts(home.getWindow().getDecorView()).contains("每日签到"), 15000);
        return home;
    }

    /**
     * Taps the hot list's check-in button. It waits up to 5 s until the current hot-list fragment
     * is a TaskDetailCheckinFragment with a view whose web page text says the user has not checked
     * in today, then returns that view so callers search only inside the page.
     */
    private static View openPromoPage(final TabFragmentActivity home) throws Exception {
        home.findViewById(R.id.check_btn).performClick();
        AppTests.waitFor(() -> HotListNav.current(home) instanceof TaskDetailCheckinFragment && HotListNav.current(home).getView() != null
                && HotListNav.webPage(HotListNav.current(home).getView()).contains("今日未签到"), 5000);
        return HotListNav.current(home).getView();
    }

    /** The page's check-in is paid once, the button shows done, the page and the hot list are told. */
    @Test
    public void promoPageChecksInAndShowsDone() throws Exception {
        StubServer server = AppTestRunner.server();
        final TabFragmentActivity home = homeOfferedQzone();
        String uid = UserInfo.getInstance(home).getUid();
        final View page = openPromoPage(home);
        // The baseline is taken after the page has loaded, so only the tap's award counts toward
        // the +100.
        long before = server.points(uid);

        AppTests.withText(page, "分享签到").performClick();
        AppTests.waitFor(() -> AppTests.withText(page, "今日已签到") != null, 5000);
        // An exact +100 also proves the award was paid once, not twice.
        assertEquals(before + 100, server.points(uid));
        assertEquals("签到成功，获得100大米", ShadowToast.getTextOfLatestToast());
        WebView web = (WebView) page.findViewById(R.id.web);
        // The page's script is told through a javascript: URL calling changeview, loaded into the
        // page's WebView.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:changeview("));
        boolean notified = false;
        // ORs over every broadcast the application sent, so any single intent with the notify
        // action makes this true.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            notified |= TaskDetailCheckinFragment.NOTIFY_CHECKIN_STATUS.equals(i.getAction());
        }
        assertTrue(notified);
    }

    /** The same account checked in elsewhere meanwhile: the server refuses the second check-in. */
    @Test
    public void secondCheckinTheSameDayIsRefused() throws Exception {
        StubServer server = AppTestRunner.server();
        final TabFragmentActivity home = homeOfferedQzone();
        String uid = UserInfo.getInstance(home).getUid();
        final View page = openPromoPage(home);
        // A direct check-in through Client, of type share, made outside the page; the page was
        // opened earlier and still offers its button.
        assertTrue(Client.checkin("501", home, "share").isIsok());
        long before = server.points(uid);

        AppTests.withText(page, "分享签到").performClick();
        AppTests.waitFor(() -> "今天已经签到过了，明天再来".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(before, server.points(uid));
    }

    /** The QZone check-in needs QQ: without it a toast, with it the share then a check-in of type qzone. */
    @Test
    public void qzoneCheckinNeedsQq() throws Exception {
        StubServer server = AppTestRunner.server();
        final TabFragmentActivity home = homeOfferedQzone();
        String uid = UserInfo.getInstance(home).getUid();
        final View page = openPromoPage(home);
        long before = server.points(uid);

        AppTests.withText(page, "QQ空间签到").performClick();
        // With no QQ package installed, the tap only produces the install-QQ toast, and the
        // balance is unchanged.
        AppTests.waitFor(() -> "请先安装QQ".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(before, server.points(uid));

        // Registers a package under QQ's package name with the shadow package manager; the same
        // button is then tapped again on the same page.
        android.content.pm.PackageInfo qq = new android.content.pm.PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(home.getPackageManager()).installPackage(qq);
        AppTests.withText(page, "QQ空间签到").performClick();
        AppTests.waitFor(() -> AppTests.withText(page, "今日已签到") != null, 5000);
        assertEquals(before + 100, server.points(uid));
        // After a successful QZone check-in, the page no longer offers that button at all.
        assertFalse(AppTests.texts(page).contains("QQ空间签到"));
    }
}
