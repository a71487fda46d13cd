/*
 * Drives the start screen ActCover in two cases: a fresh install, where it must register, log in,
 * keep a token and start TabFragmentActivity, and a saved login the server refuses, where it must
 * stay open with a retry. Each case compares app state from UserInfo and Prefs with what the test
 * server recorded, and uses AppTests.waitFor because the network work finishes asynchronously.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import me.ixroza.util.Prefs;
import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;

/** The launcher registers and logs in against the server and opens the home screen. */
@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void firstStartRegistersLogsInAndShowsTheHotList() throws Exception {
        final Activity cover = Robolectric.buildActivity(ActCover.class).setup().get();
        // ActCover finishes itself once registration and login are done, so finishing is the sign
        // that both steps completed within 10 seconds.
        AppTests.waitFor(() -> cover.isFinishing(), 10000);

        final UserInfo user = UserInfo.getInstance(cover);
        assertTrue(user.isRegistered());
        assertFalse(user.getTk().isEmpty());
        // The uid the app stored must be one the server handed out, so the registration went to
        // this server.
        assertTrue(AppTestRunner.server().uids().contains(user.getUid()));

        // Robolectric records started activities without launching them, so the recorded intent is
        // replayed into a real TabFragmentActivity.
        Intent home = shadowOf(cover).getNextStartedActivity();
        assertEquals(TabFragmentActivity.class.getName(), home.getComponent().getClassName());
        final Activity tabs = Robolectric.buildActivity(TabFragmentActivity.class, home).setup().get();
        final View root = tabs.getWindow().getDecorView();
        AppTests.waitFor(() -> AppTests.texts(root).contains("每日签到"), 10000);
        // The point balance the app caches under the pref key dami must come to equal what the
        // server holds for this uid.
        AppTests.waitFor(() -> Prefs.getLong(tabs, "dami") == AppTestRunner.server().points(user.getUid()), 10000);
        // the title bar's menu and shop buttons look apart; the shop's has its word
        assertFalse(Arrays.equals(AppTests.art((ImageView) tabs.findViewById(R.id.btn_lmenu)),
                AppTests.art((ImageView) tabs.findViewById(R.id.btn_rmenu))));
        assertTrue(AppTests.texts(tabs.findViewById(R.id.right_back)).contains("兑换"));
    }

    @Test
    public void aLoginTheServerRefusesIsShownWithRetry() throws Exception {
        // A registered user with a uid and secret the server does not know is saved before
        // ActCover starts, so its login is refused.
        UserInfo user = UserInfo.getInstance(RuntimeEnvironment.getApplication());
        user.setUid("999999");
        user.setSec("unknown");
        user.setRegistered(true);
        user.save();

        final Activity cover = Robolectric.buildActivity(ActCover.class).setup().get();
        final View root = cover.getWindow().getDecorView();
        AppTests.waitFor(() -> AppTests.withText(root, "重试") != null, 10000);
        assertTrue(AppTests.texts(root).contains("账号信息已失效"));
        // On refusal no activity is started and the cover stays open, leaving the retry to the
        // user.
        assertNull(shadowOf(cover).getNextStartedActivity());
        assertFalse(cover.isFinishing());
    }
}
