/*
 * Checks the exchange shop and the award list against the stub server. The shop test credits the
 * account, opens the shop page from the title bar's right button and calls the page's JavaScript
 * bridge directly. The award test claims an award, tries to claim it again, then reopens the list.
 * row climbs from a view to its list row, and clickHotTask builds the hot list's rows through the
 * adapter so it can find cells that are off screen; the home field lets current() read the
 * fragment in content_frame.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;

/** The exchange shop, the awards list (an award is paid once). */
@RunWith(AppTestRunner.class)
public class ShopAndAwardsTest {
    private TabFragmentActivity home;

    @Test
    public void theShopExchangesPointsForAGift() throws Exception {
        home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        // 150000 covers the 100000 price and leaves 50000 to check on the server and on screen.
        AppTestRunner.server().addPoints(uid, 150000);
        home.findViewById(R.id.right_back).performClick();
        AppTests.waitFor(() -> current() instanceof WebPageFragment2, 5000);
        final WebView web = (WebView) home.findViewById(R.id.web);
        // The shop page arrives through loadDataWithBaseURL; the wait holds until that HTML
        // contains the hf10 item.
        AppTests.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("exch_hf10"), 10000);
        // the page's button calls window.Methods.mzexch('hf10','hf10','1')
        ((WebPageFragment2.JsBridge) shadowOf(web).getJavascriptInterface("Methods")).mzexch("hf10", "hf10", "1");
        AppTests.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && AppTests.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                        .contains("成功兑换10元话费×1，消耗100000大米"), 10000);
        // 150000 − 100000 = 50000 on the server, and the total shown on the home screen must
        // follow.
        assertEquals(50000, AppTestRunner.server().points(uid));
        final TextView total = (TextView) home.findViewById(R.id.textViewTotal);
        AppTests.waitFor(() -> total.getText().toString().contains("50000"), 10000);
    }

    @Test
    public void anAwardIsClaimedOnce() throws Exception {
        home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        clickHotTask(home, "奖励");
        AppTests.waitFor(() -> current() instanceof AwardListFragment
                && AppTests.texts(current().getView()).contains("新人见面礼"), 10000);
        View row = row(AppTests.withText(current().getView(), "新人见面礼"));
        row.findViewById(R.id.status).performClick();
        AppTests.waitFor(() -> "领取成功，获得100大米".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000);
        assertEquals(100, AppTestRunner.server().points(uid));
        // The row is looked up again because the list may rebuild its rows after the claim.
        AppTests.waitFor(() -> AppTests.texts(row(AppTests.withText(current().getView(), "新人见面礼"))).contains("已领取"), 5000);
        row(AppTests.withText(current().getView(), "新人见面礼")).findViewById(R.id.status).performClick();
        AppTests.waitFor(() -> true, 0);
        Thread.sleep(500); // a second claim would have been sent by now
        // A second tap on a claimed award must leave the balance at 100.
        assertEquals(100, AppTestRunner.server().points(uid));
        // reopened, the list shows what the server holds: claimed
        TabFragmentActivity.popBackStack();
        // The hot list is back once its "每日签到" cell can be found.
        AppTests.waitFor(() -> AppTests.withText(home.getWindow().getDecorView(), "每日签到") != null, 5000);
        clickHotTask(home, "奖励");
        // claimed reads the adapter's items rather than views, so the award is found whether or
        // not its row is laid out.
        AppTests.waitFor(() -> current() instanceof AwardListFragment && claimed(current().getView(), "新人见面礼"), 10000);
    }

    /** Whether the award list (sorted: claimed awards last) holds the award as claimed. */
    private static boolean claimed(View page, String name) {
        android.widget.ListView list = (android.widget.ListView) page.findViewById(R.id.listViewTaskList);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            me.ixroza.util.Award a = (me.ixroza.util.Award) list.getAdapter().getItem(i);
            if (name.equals(a.getName())) {
                // A status of −9 counts as claimed here; the first item with the name decides, so
                // any other status returns false at once.
                return a.getStatus() == -9;
            }
        }
        return false;
    }

    private Fragment current() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The list row that holds the view. */
    static View row(View view) {
        // Climbs parents until the parent is an AbsListView; a view outside any list makes the
        // loop end in an exception rather than return.
        while (!(view.getParent() instanceof AbsListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Clicks the hot list's task cell with the name (its row made as the list makes it). */
    static void clickHotTask(TabFragmentActivity home, String name) {
        // The list is reached from the row holding "每日签到", which must already be on screen.
        AbsListView list = (AbsListView) row(AppTests.withText(home.getWindow().getDecorView(), "每日签到")).getParent();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView(i, null, list) builds each row fresh, so rows off screen are searched too.
            View cell = AppTests.withText(list.getAdapter().getView(i, null, list), name);
            if (cell != null) {
                // Climbs to the nearest ancestor with a click listener, the part of the cell that
                // handles taps.
                while (!cell.hasOnClickListeners()) {
                    cell = (View) cell.getParent();
                }
                cell.performClick();
                return;
            }
        }
        // No row of the list holds the name, so the test fails here.
        throw new AssertionError("no task " + name);
    }
}
