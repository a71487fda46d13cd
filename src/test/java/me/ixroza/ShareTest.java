/*
 * Walks the share screens: the share list reached from the hot list, one task's platform areas
 * with QZone driven through ShareAction's scripted outcome, and the legacy QQ share that
 * authorises on a web page first. install registers a bare PackageInfo so a platform's app counts
 * as present; openShareTask returns the task's view once the QZone area is visible. Each test
 * reads the points on the stub server before and after, so it checks exactly what one share adds.
 * In the legacy test the test itself fetches the page given to the WebView and hands the page's
 * link back to its WebViewClient.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.umeng.socialize.ShareAction;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import me.ixroza.util.ShareTask;
import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;
import stubserver.StubServer;

/** The share task list, a share task's platforms, the legacy share task. */
@RunWith(AppTestRunner.class)
public class ShareTest {

    /**
     * Only the package name is set; that is enough for the package manager to list the package as
     * installed.
     */
    private static void install(Activity activity, String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Hot list "分享赚" → the share list → its first task's platforms. */
    private static View openShareTask(final TabFragmentActivity home) throws Exception {
        final View root = home.getWindow().getDecorView();
        HotListNav.click(home, "分享赚");
        AppTests.waitFor(() -> HotListNav.current(home) instanceof ShareListFragment
                && AppTests.withText(root, "试玩应用月入百元") != null, 5000);
        assertTrue(AppTests.texts(root).contains("每天签到领红包"));
        ListView list = (ListView) HotListNav.current(home).getView().findViewById(android.R.id.list);
        // Items that are not a ShareTask are passed over; there is no break, so each row whose
        // task has the name is clicked.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ShareTask && "试玩应用月入百元".equals(((ShareTask) item).getName())) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
            }
        }
        // The fragment's view can still be null right after the switch, so the wait checks it
        // before looking up the QZone area.
        AppTests.waitFor(() -> HotListNav.current(home) instanceof ShareTaskFragment && HotListNav.current(home).getView() != null
                && HotListNav.current(home).getView().findViewById(R.id.qzone_share_area).getVisibility() == View.VISIBLE, 5000);
        return HotListNav.current(home).getView();
    }

    /** A task of the share list shared to QZone through the share SDK: a failed share pays nothing, a shared one is paid and marked. */
    @Test
    public void shareListTaskSharedToQzoneIsPaid() throws Exception {
        StubServer server = AppTestRunner.server();
        final TabFragmentActivity home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        final View task = openShareTask(home);
        long before = server.points(uid);

        // With QQ installed the QZone click gets past the install check, so the scripted outcome
        // decides the result.
        install(home, "com.tencent.mobileqq");
        // a share that fails at the platform pays nothing and can be tried again
        ShareAction.nextOutcome = ShareAction.Outcome.ERROR;
        task.findViewById(R.id.qzone_icon).performClick();
        AppTests.waitFor(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(before, server.points(uid));
        // The failed share left the icon clickable; this second click ends in a share paid 100.
        task.findViewById(R.id.qzone_icon).performClick();
        AppTests.waitFor(() -> "分享成功，获得100大米".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(before + 100, server.points(uid));
        assertTrue(AppTests.texts(task.findViewById(R.id.qzone_share_area)).contains("已分享"));
        // Once paid, the QZone area shows the shared mark and its icon no longer takes clicks.
        assertTrue(!task.findViewById(R.id.qzone_icon).isClickable());
    }

    /** A platform whose app is not installed shows its toast and shares nothing. */
    @Test
    public void sharePlatformAppNotInstalledShowsItsToast() throws Exception {
        StubServer server = AppTestRunner.server();
        final TabFragmentActivity home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        final View task = openShareTask(home);
        long before = server.points(uid);

        // the platforms' areas, both offering their award, look apart
        assertFalse(Arrays.equals(AppTests.art((ImageView) task.findViewById(R.id.sina_icon)),
                AppTests.art((ImageView) task.findViewById(R.id.qzone_icon))));
        // Neither Weibo nor QQ is installed in this test, so each click only shows its install
        // toast, QZone stays clickable and no points move.
        task.findViewById(R.id.sina_icon).performClick();
        assertEquals("请先安装新浪微博", ShadowToast.getTextOfLatestToast());
        task.findViewById(R.id.qzone_icon).performClick();
        assertEquals("请先安装QQ", ShadowToast.getTextOfLatestToast());
        assertTrue(task.findViewById(R.id.qzone_icon).isClickable());
        assertEquals(before, server.points(uid));
    }

    /** Hot list "QQ分享" → legacy share: QQ authorised on the platform's page, then shared and paid. */
    @Test
    public void legacyShareAuthorisesThenShares() throws Exception {
        StubServer server = AppTestRunner.server();
        final TabFragmentActivity home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        HotListNav.click(home, "QQ分享");
        AppTests.waitFor(() -> HotListNav.current(home) instanceof ShareFragment && HotListNav.current(home).getView() != null, 5000);
        long before = server.points(uid);

        // The bottom bar starts ActWebView for a result; the wait takes started-for-result entries
        // one by one and drops any that are not ActWebView.
        HotListNav.current(home).getView().findViewById(R.id.linearLayoutBottom).performClick();
        final Intent[] started = new Intent[1];
        AppTests.waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
            started[0] = next == null ? null : next.intent;
            return started[0] != null && ActWebView.class.getName().equals(started[0].getComponent().getClassName());
        }, 5000);
        Intent auth = started[0];
        // The authorisation activity is built from the same intent, so it loads the URL the share
        // screen asked for.
        Activity web = Robolectric.buildActivity(ActWebView.class, auth).setup().get();

        // The WebView has no engine here: the test is its browser, following the page's return link.
        WebView view = findWebView(web.getWindow().getDecorView());
        String pageUrl = shadowOf(view).getLastLoadedUrl();
        String page;
        try (InputStream in = new URL(pageUrl).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The first href in the page is taken as the return link; "&amp;" is turned back into "&"
        // because the href is HTML-escaped.
        Matcher back = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(back.find());
        // true means the page's client handled the link itself; it must finish the activity with
        // RESULT_AUTHORIZED and store "true" for QQ in UserInfo.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, back.group(1).replace("&amp;", "&")));
        assertTrue(web.isFinishing());
        assertEquals(ActWebView.RESULT_AUTHORIZED, shadowOf(web).getResultCode());
        assertEquals("true", UserInfo.getInstance(home).getTqq());

        // The result is handed to home by hand, since the web activity was built apart from it;
        // this resumes the share, which pays 200.
        shadowOf(home).receiveResult(auth, ActWebView.RESULT_AUTHORIZED, null);
        AppTests.waitFor(() -> "分享成功，获得200大米".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(before + 200, server.points(uid));
    }

    /**
     * Depth-first in child order: returns the first WebView found, or null if the tree has none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWebView(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }
}
