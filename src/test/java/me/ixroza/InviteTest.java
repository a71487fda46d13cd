package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;
import stubserver.StubServer;

/** Invite tabs, invite friends, the invite-code red packet and its next step. */
@RunWith(AppTestRunner.class)
public class InviteTest {

    private static InviteCodeDialogFragment inviteCodeDialog(TabFragmentActivity home) {
        return (InviteCodeDialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(InviteCodeDialogFragment.class.getName());
    }

    /** The invite shortcut opens the tabs and its page with the code; code and link are copied, the invite shared. */
    @Test
    public void inviteShortcutOpensTabsCopiesAndShares() throws Exception {
        final TabFragmentActivity home = AppTests.home();
        final View root = home.getWindow().getDecorView();
        String uid = UserInfo.getInstance(home).getUid();
        HotListNav.click(home, "邀请");
        AppTests.waitFor(() -> HotListNav.current(home) instanceof InviteTabsFragment
                && ((InviteTabsFragment) HotListNav.current(home)).getCurrentFragment() instanceof InviteFragment
                && ((InviteTabsFragment) HotListNav.current(home)).getCurrentFragment().getView() != null, 5000);
        final View invite = ((InviteTabsFragment) HotListNav.current(home)).getCurrentFragment().getView();
        assertEquals(uid, ((TextView) invite.findViewById(R.id.invite_code)).getText().toString());
        // the invite page shows the code as the app shows it and a friend types it
        AppTests.waitFor(() -> HotListNav.webPage(invite).contains("邀请码：" + uid + "<"), 5000);
        // a link to an outside site is for another app, not for this page and its script bridge
        android.webkit.WebView wv = (android.webkit.WebView) invite.findViewById(R.id.web);
        assertTrue(org.robolectric.Shadows.shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://127.0.0.1:1/x"));
        assertEquals("手机没有应用支持此类型操作!", ShadowToast.getTextOfLatestToast());
        AppTests.waitFor(() -> true, 500);
        assertTrue(HotListNav.webPage(invite).contains("邀请码：" + uid + "<"));

        invite.findViewWithTag(R.drawable.invite_new_copyurl).performClick();
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(AppTestRunner.server().url() + "/v2/invite?uk=" + uid,
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        invite.findViewWithTag(R.drawable.invite_new_friends).performClick();
        AppTests.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 5000);

        AppTests.withText(root, "我的徒弟").performClick();
        AppTests.waitFor(() -> {
            Fragment page = ((InviteTabsFragment) HotListNav.current(home)).getCurrentFragment();
            return page instanceof WebPageFragment && page.getView() != null
                    && HotListNav.webPage(page.getView()).contains("还没有邀请好友");
        }, 5000);
    }

    /**
     * A new user's code that belongs to nobody is refused and the dialog stays; the friend's
     * code typed into it then pays both, and the next step leads to the new-user tasks.
     */
    @Test
    public void inviteCodeOpensRedPacketThenNewUserTasks() throws Exception {
        StubServer server = AppTestRunner.server();
        String friend = server.register();
        final TabFragmentActivity home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        AppTests.waitFor(() -> inviteCodeDialog(home) != null && inviteCodeDialog(home).getView() != null, 5000);
        long before = server.points(uid);
        long friendBefore = server.points(friend);

        View dialog = inviteCodeDialog(home).getView();
        ((EditText) dialog.findViewById(R.id.hongbao_invitecode)).setText("99999999");
        dialog.findViewById(R.id.hongbao_action).performClick();
        AppTests.waitFor(() -> "邀请码不存在".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(inviteCodeDialog(home).isAdded());
        assertEquals(before, server.points(uid));

        ((EditText) dialog.findViewById(R.id.hongbao_invitecode)).setText(friend);
        dialog.findViewById(R.id.hongbao_action).performClick();
        AppTests.waitFor(() -> HotListNav.current(home) instanceof HongbaoStepFragment && HotListNav.current(home).getView() != null, 5000);
        assertTrue(AppTests.texts(HotListNav.current(home).getView()).contains("0.5元"));
        assertTrue(inviteCodeDialog(home) == null || !inviteCodeDialog(home).isAdded());
        assertEquals(before + 5000, server.points(uid));
        assertEquals(friendBefore + 5000, server.points(friend));

        HotListNav.current(home).getView().findViewById(R.id.step_action).performClick();
        AppTests.waitFor(() -> HotListNav.current(home) instanceof TaskListFragment, 5000);
    }
}
