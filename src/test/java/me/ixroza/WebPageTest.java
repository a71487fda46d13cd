/*
 * Tests WebPageFragment2 and WebPageFragment, whose pages come from the test server and reach the
 * WebView through loadDataWithBaseURL, and the Java object those pages see as Methods. The static
 * helpers open the guide page from the hot list, wait on ShadowWebView's last loaded data, pull a
 * link's task JSON out of the HTML and fetch the bridge. Since the WebView under Robolectric does
 * not run the pages' scripts, tests call the bridge and the WebViewClient directly and check which
 * fragment MeTest.current reports and what the server recorded.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import me.ixroza.util.Client;
import me.ixroza.util.Prefs;
import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;

/** The app's web pages, loaded from the server through WebPageTask, and their JS bridge. */
@RunWith(AppTestRunner.class)
public class WebPageTest {

    /** Taps the text: the click goes to the nearest view that takes clicks. */
    static void tap(View root, String text) {
        View v = AppTests.withText(root, text);
        // withText gives the view holding the text, often a child of the clickable row, so this
        // climbs to the first ancestor with a click listener.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Waits for the web view under the screen to show a page holding the text; the page's HTML. */
    static String page(final View screen, final String text) throws Exception {
        final ShadowWebView web = shadowOf((WebView) screen.findViewById(R.id.web));
        // Polls the shadow's record of the last loadDataWithBaseURL call; a page loaded by URL
        // instead would never satisfy this wait.
        AppTests.waitFor(() -> web.getLastLoadDataWithBaseURL() != null && web.getLastLoadDataWithBaseURL().data.contains(text), 5000);
        return web.getLastLoadDataWithBaseURL().data;
    }

    /** The task JSON that the page's link with this text hands to Methods.startFragment. */
    static String linkTask(String html, String text) {
        // The text goes into the regex unescaped, so it must contain no regex metacharacters; the
        // match is an attribute ending in the startFragment call with a quoted argument, then the
        // closing quote, the tag end, the link text and a less-than sign.
        Matcher m = Pattern.compile("startFragment\\('([^']*)'\\)\">" + text + "<").matcher(html);
        assertTrue(text, m.find());
        // Only &quot; and &amp; are decoded, &amp; last, so an encoded &amp;quot; ends up as the
        // text &quot; and not as a quote.
        return m.group(1).replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** The guide page, opened from its row of the hot list. */
    static WebPageFragment2 guide(TabFragmentActivity home) throws Exception {
        final View root = home.getWindow().getDecorView();
        final android.widget.ListView list = (android.widget.ListView) root.findViewById(android.R.id.list);
        // the row is further down the hot list
        list.setSelection(list.getCount() - 1);
        AppTests.waitFor(() -> AppTests.withText(root, "赚大米攻略") != null, 5000);
        tap(root, "赚大米攻略");
        MeTest.shown(home, WebPageFragment2.class);
        return (WebPageFragment2) MeTest.current(home);
    }

    static WebPageFragment2.JsBridge bridge(WebPageFragment2 f) {
        // The bridge is the object registered on the WebView under the name Methods, cast to
        // WebPageFragment2's JsBridge.
        return (WebPageFragment2.JsBridge) shadowOf((WebView) f.getView().findViewById(R.id.web)).getJavascriptInterface("Methods");
    }

    @Test
    public void guidePageComesFromTheServerAndItsLinkOpensAScreen() throws Exception {
        TabFragmentActivity home = AppTests.home();
        WebPageFragment2 f = guide(home);
        String html = page(f.getView(), "赚大米攻略");
        WebView wv = (WebView) f.getView().findViewById(R.id.web);
        // The base URL starts with Client.getDomain(), so relative links in the page resolve
        // against the app's server.
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().baseUrl.startsWith(Client.getDomain()));

        // The link's task JSON goes through the bridge as the page's click would, and it must open
        // TaskListFragment.
        bridge(f).startFragment(linkTask(html, "去做新手任务"));
        MeTest.shown(home, TaskListFragment.class);
    }

    @Test
    public void bridgeCallsReachTheApp() throws Exception {
        final TabFragmentActivity home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        home.findViewById(R.id.left_back).performClick();
        MeTest.shown(home, MeFragment.class).findViewById(R.id.me_help).performClick();
        View screen = MeTest.shown(home, WebPageFragment2.class);
        page(screen, "意见反馈");
        WebPageFragment2.JsBridge methods = bridge((WebPageFragment2) MeTest.current(home));

        // The bridge reports the app's own version code 3620 and name 3.62 to the page.
        assertEquals(3620, methods.versionCode());
        assertEquals("3.62", methods.versionName());
        assertEquals("me.ixroza", methods.packageName());
        assertEquals(1, methods.methodVersion());

        methods.setTitle("意见反馈", 1);
        assertNotNull(AppTests.withText(home.getWindow().getDecorView(), "意见反馈"));
        methods.setClipboard("code", "ABC123", "已复制");
        assertEquals("ABC123", ((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        // showError takes the server's error JSON and toasts its msg field.
        methods.showError("{\"isok\":false,\"err\":\"e99\",\"etype\":\"warning\",\"msg\":\"页面出错了\"}");
        assertEquals("页面出错了", ShadowToast.getTextOfLatestToast());

        // the form posts through the bridge; the server keeps the feedback and answers with a page
        methods.post("/v2/users/feedback?tk=" + UserInfo.getInstance(home).getTk(), "签到按钮不见了");
        // The bridge's post loads the server's answer into the same WebView.
        page(screen, "感谢您的反馈");
        // The server keeps each feedback as the uid, a colon and the text.
        assertTrue(AppTestRunner.server().feedbacks().contains(uid + ": 签到按钮不见了"));

        AppTestRunner.server().addPoints(uid, 777);
        final long balance = AppTestRunner.server().points(uid);
        // Adding 777 on the server first makes the new balance differ from the cached one, so the
        // wait proves updateDm refreshed dami.
        methods.updateDm();
        AppTests.waitFor(() -> Prefs.getLong(home, "dami") == balance, 5000);
        // showAd is only called; nothing about its result is asserted.
        methods.showAd();
        AppTests.waitFor(() -> true, 100);
    }

    @Test
    public void linksAndBackFollowThePagesCategory() throws Exception {
        TabFragmentActivity home = AppTests.home();
        WebPageFragment2 f = guide(home);
        page(f.getView(), "赚大米攻略");
        WebView wv = (WebView) f.getView().findViewById(R.id.web);
        // a page of the app's server loads in the app; an outside link is for another app
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, Client.getDomain() + "/v2/news/2"));
        // Returning true means the client handled the link itself, here by loading the news page
        // into this WebView.
        page(f.getView(), "今日资讯第2篇");
        // a page the server does not have: the loader reports the error to the page client
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, Client.getDomain() + "/v2/no_such_page");
        // A page the server lacks ends in the loader's 数据加载失败 page rather than an exception.
        AppTests.waitFor(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null
                && shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("数据加载失败"), 5000);
        // With no app to take the outside URL a toast appears, and the WebView keeps its current
        // page.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://example.com/x");
        assertEquals("手机没有应用支持此类型操作!", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("example"));
        // back from a page of cat 18 goes home
        f.onBackPressed(KeyEvent.KEYCODE_BACK, null);
        // onBackPressed is called directly with the back key code and no event, and the home
        // fragment must follow.
        AppTests.waitFor(() -> MeTest.current(home) instanceof MainTabFragment, 5000);

        // a page of cat 203 (the me page's rows) goes back to the page before
        home.findViewById(R.id.left_back).performClick();
        // me_rank opens the rank page, a page of cat 203.
        MeTest.shown(home, MeFragment.class).findViewById(R.id.me_rank).performClick();
        View rank = MeTest.shown(home, WebPageFragment2.class);
        page(rank, "本周排行");
        ((WebPageFragment2) MeTest.current(home)).onBackPressed(KeyEvent.KEYCODE_BACK, null);
        MeTest.shown(home, MeFragment.class);
    }

    @Test
    public void pagesOfCat70SendOutsideLinksOutAndClose() throws Exception {
        TabFragmentActivity home = AppTests.home();
        WebPageFragment2 f = guide(home);
        page(f.getView(), "赚大米攻略");
        // A cat 70 task opens a new WebPageFragment2 over the guide page, which stays in f for the
        // final check.
        bridge(f).startFragment("{\"cat\":70,\"url\":\"/v2/news/1\"}");
        // The new fragment must differ from f and have its view before its WebView can be read.
        AppTests.waitFor(() -> MeTest.current(home) != f && MeTest.current(home) instanceof WebPageFragment2
                && MeTest.current(home).getView() != null, 5000);
        View ym = MeTest.current(home).getView();
        page(ym, "今日资讯第1篇");
        WebView wv = (WebView) ym.findViewById(R.id.web);
        // a link to an outside site (here a port where nothing answers) is for another app
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1:1/x"));
        assertEquals("手机没有应用支持此类型操作!", ShadowToast.getTextOfLatestToast());
        AppTests.waitFor(() -> true, 500);
        // The WebView still holds the first news page, so the outside link loaded nothing into it.
        assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("今日资讯第1篇"));
        // a link of the app's server loads in this page, which then offers to close
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, Client.getDomain() + "/v2/news/2"));
        page(ym, "今日资讯第2篇");
        // After an in-app link the title bar offers 关闭; tapping left_back then closes the cat 70
        // page, and f is current again.
        assertNotNull(AppTests.withText(home.getWindow().getDecorView(), "关闭"));
        home.findViewById(R.id.left_back).performClick();
        AppTests.waitFor(() -> MeTest.current(home) == f, 5000);
    }

    @Test
    public void tabWebPageInTheInviteTabs() throws Exception {
        TabFragmentActivity home = AppTests.home();
        // nav_invite opens InviteTabsFragment; its pager page at index 2, the third, holds the web
        // page of friends invited.
        home.getWindow().getDecorView().findViewById(R.id.nav_invite).performClick();
        View tabs = MeTest.shown(home, InviteTabsFragment.class);
        findPager(tabs).setCurrentItem(2);
        final InviteTabsFragment invite = (InviteTabsFragment) MeTest.current(home);
        // The pager creates that page on demand, so invitesPage is polled until the fragment has
        // its view.
        AppTests.waitFor(() -> invitesPage(invite) != null, 5000);
        String code = UserInfo.getInstance(home).getUid();
        // The invite code the page shows is the user's uid.
        page(invitesPage(invite).getView(), "我的邀请码：" + code);
        WebView wv = (WebView) invitesPage(invite).getView().findViewById(R.id.web);
        // WebPageFragment has its own JsBridge type, separate from WebPageFragment2's.
        WebPageFragment.JsBridge methods = (WebPageFragment.JsBridge) shadowOf(wv).getJavascriptInterface("Methods");
        methods.setClipboard("code", code, "邀请码已复制");
        assertEquals("邀请码已复制", ShadowToast.getTextOfLatestToast());
        // A cat 47 task leads to the Me screen.
        methods.startFragment("{\"cat\":47}");
        MeTest.shown(home, MeFragment.class);
    }

    private static ViewPager findPager(View v) {
        // Depth-first search of the view tree: returns the first ViewPager found, the root itself
        // included, or null when there is none.
        if (v instanceof ViewPager) {
            return (ViewPager) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ViewPager p = findPager(g.getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The invite tabs' page of the friends invited, once it has its view. */
    private static WebPageFragment invitesPage(InviteTabsFragment tabs) {
        for (android.support.v4.app.Fragment f : tabs.getChildFragmentManager().getFragments()) {
            // Takes the first child fragment that is a WebPageFragment, already has its view and
            // whose url argument contains my_invites2; other pages are skipped.
            if (f instanceof WebPageFragment && f.getView() != null
                    && f.getArguments().getString("url").contains("my_invites2")) {
                return (WebPageFragment) f;
            }
        }
        return null;
    }
}
