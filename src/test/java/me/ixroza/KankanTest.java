/*
 * Robolectric tests that drive the app from its home screen into the kankan list, then through ad
 * tasks and news reading, and check the points the stub server records for the current user. Each
 * test first calls openList, which sets the shared home and root fields that every other helper
 * reads. Taps, looper idling and waitFor polling move the screens forward. Task time passes by
 * idling the main looper, and the server's own clock is moved separately where the app asks the
 * server about elapsed time. The news test stands in for the WebView engine by calling the
 * shadow's client and JavaScript callback by hand.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.iflytek.voiceads.IFLYBannerAd;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;

/** The kankan list, a task's intro with its countdown, the ad-watching reward, news reading. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class KankanTest {

    /**
     * Set by openList; every helper reads it, so it must run before any of them.
     */
    private TabFragmentActivity home;
    private View root;

    /** From the start to the kankan list (the hot list's "新闻" shortcut). */
    private void openList() throws Exception {
        home = AppTests.home();
        root = home.getWindow().getDecorView();
        AppTests.withText(root, "新闻").performClick();
        // Polls for up to 10000 ms until the list's first task label is on screen; later taps
        // would find nothing if the list were still loading.
        AppTests.waitFor(() -> AppTests.texts(root).contains("看看赚一"), 10000);
    }

    /** Taps the list cell (or any clickable view) that holds the text. */
    static void tap(View root, String text) {
        // Climbs from the view holding the text to its nearest ancestor with a click listener, so
        // the click reaches the view that handles it even when the text sits in a plain child.
        View v = AppTests.withText(root, text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private Fragment current() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Depth-first search of the view tree that returns the first IFLYBannerAd found, or null when
     * the page holds none.
     */
    private static IFLYBannerAd iflyAd(View view) {
        if (view instanceof IFLYBannerAd) {
            return (IFLYBannerAd) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                IFLYBannerAd ad = iflyAd(((ViewGroup) view).getChildAt(i));
                if (ad != null) {
                    return ad;
                }
            }
        }
        return null;
    }

    private static void idleFor(long seconds) {
        // Advances the main looper's virtual clock, so posted and delayed tasks such as the task
        // timer run without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    private String uid() {
        return UserInfo.getInstance(home).getUid();
    }

    /** From the list through the intro ("点击开始" → kankan_status) to the ad page. */
    private void openAdPage(String task) throws Exception {
        tap(root, task);
        // The intro must be showing and its start button laid out before the click on the next
        // line can find it.
        AppTests.waitFor(() -> current() instanceof KankanFragment2 && AppTests.withText(root, "点击开始") != null, 10000);
        AppTests.withText(root, "点击开始").performClick();
        AppTests.waitFor(() -> current() instanceof KankanFragment && current().getView() != null, 10000);
    }

    /** Shows an ad on the ad page and lets the task time pass: the reward of the server. */
    private void watch(long before, int award) throws Exception {
        iflyAd(current().getView()).showAd();
        // 31 seconds is one past the 30-second browse time the page announces, so the task timer
        // has fired by the time the looper stops.
        idleFor(31);
        // The server's points are checked first; the toast check after it then waits for the app's
        // own handling of the reply.
        AppTests.waitFor(() -> AppTestRunner.server().points(uid()) == before + award, 10000);
        // the app's reply (toast, then the list's countdown broadcast); leaving earlier drops it
        AppTests.waitFor(() -> ("获得" + award + "大米").equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void listShowsTheGroupsAndTheirAwards() throws Exception {
        openList();
        String texts = AppTests.texts(root);
        // The screen text is passed as the failure message, so a failing run shows what the list
        // actually displayed.
        assertTrue(texts, texts.contains("看广告赚") && texts.contains("资讯赚") && texts.contains("看看赚二"));
        assertTrue(texts, texts.contains("+50") && texts.contains("+30"));
    }

    @Test
    public void watchingAnAdForTheTaskTimePaysOnceAndStartsTheListCountdown() throws Exception {
        openList();
        long before = AppTestRunner.server().points(uid());
        openAdPage("看看赚一");
        assertTrue(AppTests.texts(root).contains("浏览广告30秒"));
        watch(before, 50);

        home.onBackPressed();
        // "\n09:" means the list's countdown started just under ten minutes, so the award label
        // "+50" stays hidden, as the next line checks.
        AppTests.waitFor(() -> current() instanceof KankanListFragment && AppTests.texts(root).contains("\n09:"), 10000);
        assertFalse(AppTests.texts(root).contains("+50"));
        // 610 seconds carries the just-under-ten-minute countdown past zero; the award label then
        // returns while the balance stays at its single payment.
        idleFor(610);
        AppTests.waitFor(() -> AppTests.texts(root).contains("+50"), 10000);
        assertEquals(before + 50, AppTestRunner.server().points(uid()));
    }

    @Test
    public void introWaitsForTheTaskCountdownBeforeTheAdPage() throws Exception {
        openList();
        openAdPage("看看赚一");
        watch(AppTestRunner.server().points(uid()), 50);
        home.onBackPressed();
        AppTests.waitFor(() -> current() instanceof KankanListFragment, 10000);

        tap(root, "看看赚一");
        // On a second visit, the intro shows its waiting text rather than the start button.
        AppTests.waitFor(() -> current() instanceof KankanFragment2 && AppTests.texts(root).contains("以后可以赚钱"), 10000);
        current().getView().findViewById(R.id.kankan_action).performClick();
        // Five minutes of looper time alone is not enough: the intro stays put because the server
        // clock has not moved.
        idleFor(300);
        assertTrue(current() instanceof KankanFragment2);

        // Moves the server clock 600000 ms (ten minutes) ahead, and only then does the intro offer
        // "点击开始".
        AppTestRunner.server().advanceClock(600_000);
        idleFor(300);
        AppTests.waitFor(() -> AppTests.withText(root, "点击开始") != null, 10000);
        AppTests.withText(root, "点击开始").performClick();
        AppTests.waitFor(() -> current() instanceof KankanFragment, 10000);
    }

    @Test
    public void withoutAnAdShownTheTimeEndsWithTheTipsAndNoPay() throws Exception {
        openList();
        long before = AppTestRunner.server().points(uid());
        openAdPage("看看赚一");
        // With no ad shown, the timer still runs out, but the app only shows a tip toast and the
        // balance is unchanged.
        idleFor(31);
        AppTests.waitFor(() -> "点击广告可额外得大米".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(before, AppTestRunner.server().points(uid()));
    }

    @Test
    public void clickingAnAdPaysOnceADayWhereTheTaskAllowsIt() throws Exception {
        openList();
        long before = AppTestRunner.server().points(uid());
        openAdPage("看看赚一");
        IFLYBannerAd ad = iflyAd(current().getView());
        ad.showAd();
        // The first click on the ad pays 50. The second click gets the already-claimed toast, and
        // the balance stays at before + 50.
        ad.performClick();
        AppTests.waitFor(() -> AppTestRunner.server().points(uid()) == before + 50, 10000);
        AppTests.waitFor(() -> "获得50大米".equals(ShadowToast.getTextOfLatestToast()), 10000);
        ad.performClick();
        AppTests.waitFor(() -> "今天点击奖励已领取".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(before + 50, AppTestRunner.server().points(uid()));
    }

    /**
     * Plays the WebView's engine for one page the reader reached: the page loads, and when the app
     * asks for window.location.href the page's address is the answer.
     */
    private static void pageLoaded(WebView web, String url) {
        // Resets the last evaluated script to an empty string, so the check below and the final
        // assertion see only scripts the app requests after this page loads.
        web.evaluateJavascript("", null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // The app's query for window.location.href gets the page address back as a JSON string
        // literal, matching the quoted form evaluateJavascript callbacks receive.
        if ("window.location.href".equals(shadowOf(web).getLastEvaluatedJavascript())) {
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + url + "\"");
        }
    }

    @Test
    public void readingNewsPaysEachNewPageUntilTheServerSaysEnough() throws Exception {
        openList();
        long before = AppTestRunner.server().points(uid());
        tap(root, "今日头条资讯");
        AppTests.waitFor(() -> current() instanceof NewsDetailFragment && current().getView() != null, 10000);
        final View page = current().getView();
        WebView web = (WebView) page.findViewById(R.id.news_read_webview);
        String news = AppTestRunner.server().url() + "/v2/news/";
        // Opening the task loads page 1 of the server's news path first.
        assertEquals(news + "1", shadowOf(web).getLastLoadedUrl());

        for (int n = 1; n <= 3; n++) {
            if (n > 1) {
                web.loadUrl(news + n); // the reader follows the page's "下一篇" link
            }
            pageLoaded(web, news + n);
            final int read = n;
            // Waits for exactly n award broadcasts, then checks the server balance: after page 3,
            // for example, points are before + 60.
            AppTests.waitFor(() -> newsAwards() == read, 10000);
            assertEquals(before + 20 * n, AppTestRunner.server().points(uid()));
        }
        assertEquals("阅读奖励20大米", ((TextView) page.findViewById(R.id.notice_text)).getText().toString());
        // A fourth page after three paid ones: the app asks for no location, so the last evaluated
        // script stays the empty reset value.
        web.loadUrl(news + 4);
        pageLoaded(web, news + 4);
        assertEquals("", shadowOf(web).getLastEvaluatedJavascript()); // rerequest 0: no more reports
    }

    /** The news-award broadcasts of the news task so far. */
    private static long newsAwards() {
        // The shadow application keeps every broadcast sent so far, so the count grows across the
        // loop. A missing tid extra reads as 0 and is not counted.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> NewsDetailFragment.MZ_NEWS_AWARD.equals(i.getAction()) && i.getLongExtra("tid", 0) == 3111).count();
    }
}
