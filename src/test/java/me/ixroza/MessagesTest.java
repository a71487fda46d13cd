/*
 * A Robolectric test that first claims a new-user award, so the server leaves a personal message.
 * It then reads both message tabs from the me page and follows a broadcast message to its task
 * list. It borrows clickHotTask and row from ShopAndAwardsTest and keeps the activity in the home
 * field.
 */
package me.ixroza;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.AppTestRunner;

/** The personal and broadcast messages; a message opens its task. */
@RunWith(AppTestRunner.class)
public class MessagesTest {
    private TabFragmentActivity home;

    @Test
    public void messagesListPersonalAndBroadcastNewsAndOpenTheirTask() throws Exception {
        home = AppTests.home();
        // a claimed award leaves a personal message
        ShopAndAwardsTest.clickHotTask(home, "奖励");
        AppTests.waitFor(() -> current() instanceof AwardListFragment
                && AppTests.withText(current().getView(), "新人见面礼") != null, 10000);
        ShopAndAwardsTest.row(AppTests.withText(current().getView(), "新人见面礼")).findViewById(R.id.status).performClick();
        AppTests.waitFor(() -> AppTests.withText(current().getView(), "已领取") != null, 10000);

        home.findViewById(R.id.left_back).performClick(); // back to the home screen
        AppTests.waitFor(() -> current() instanceof MainTabFragment, 5000);
        // A second press of the left title button, now on the home screen, opens the me page.
        home.findViewById(R.id.left_back).performClick();
        AppTests.waitFor(() -> current() instanceof MeFragment, 5000);
        current().getView().findViewById(R.id.me_message).performClick();
        AppTests.waitFor(() -> current() instanceof MessageTabsFragment
                && AppTests.texts(current().getView()).contains("新人见面礼，获得100大米"), 10000);
        ((ViewPager) current().getView().findViewById(R.id.message_pager)).setCurrentItem(1);
        AppTests.waitFor(() -> AppTests.withText(current().getView(), "新手任务上线") != null, 10000);
        View row = ShopAndAwardsTest.row(AppTests.withText(current().getView(), "新手任务上线"));
        AbsListView list = (AbsListView) row.getParent();
        int position = list.getPositionForView(row);
        // Clicks the row through its list with the adapter's own position and id, so the list's
        // item-click handler runs as for a real tap.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppTests.waitFor(() -> current() instanceof TaskListFragment, 5000);
        assertTrue(AppTests.texts(home.getWindow().getDecorView()).contains("新手任务"));
    }

    private Fragment current() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
