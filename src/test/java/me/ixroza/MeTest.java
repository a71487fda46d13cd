/*
 * Robolectric tests for the me page, the profile form that saves through UserInfo and
 * SettingService, and the push-notice settings, checked against the stub server and the "conf"
 * shared preferences. The static helpers current, shown and openMe are shared with other tests:
 * they read the fragment in the content frame and wait until it is of the wanted class and has a
 * view. profile drains the services queued so far, opens the form from the me page and fills it.
 * The later getNextStartedService call therefore sees only what saving starts. Robolectric records
 * started services without running them, so the test runs SettingService by hand.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;

/** The me page, the profile form and the push settings. */
@RunWith(AppTestRunner.class)
public class MeTest {

    static Fragment current(TabFragmentActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until the screen shown is of the class and has its view; returns its view. */
    static View shown(final TabFragmentActivity home, final Class<?> screen) throws Exception {
        // Both conditions matter: the fragment may be attached before its view is created, and
        // callers use the returned view at once.
        AppTests.waitFor(() -> screen.isInstance(current(home)) && current(home).getView() != null, 5000);
        return current(home).getView();
    }

    /** The left title button opens the me page. */
    static View openMe(TabFragmentActivity home) throws Exception {
        // The title bar's left button is the way into the me page from the home screen.
        home.findViewById(R.id.left_back).performClick();
        return shown(home, MeFragment.class);
    }

    private static boolean receiveNotice() {
        // Reads the "receive_notice" flag; it defaults to true when it has never been written,
        // which is why the toggle starts checked.
        return RuntimeEnvironment.getApplication().getSharedPreferences("conf", Context.MODE_PRIVATE)
                .getBoolean("receive_notice", true);
    }

    @Test
    public void mePageShowsTheAccountAndOpensItsRows() throws Exception {
        final TabFragmentActivity home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        // Points are added before the page opens, so the balance the page fetches on opening must
        // show the new total.
        AppTestRunner.server().addPoints(uid, 1234);
        final long balance = AppTestRunner.server().points(uid);
        final View me = openMe(home);
        // the page asks for the balance when it opens
        AppTests.waitFor(() -> AppTests.texts(me).contains(String.valueOf(balance)), 5000);
        assertTrue(AppTests.texts(me).contains(uid));

        me.findViewById(R.id.me_task).performClick();
        shown(home, WebPageFragment2.class);
        // The task row passes category 203 and a my_tasks2 path to the web page screen.
        assertEquals(203, current(home).getArguments().getInt("cat"));
        assertTrue(current(home).getArguments().getString("url").startsWith("/v2/users/my_tasks2"));
        // Each sub-screen is popped to return to the me page, which is looked up again because its
        // view may have been recreated.
        TabFragmentActivity.popBackStack();
        shown(home, MeFragment.class).findViewById(R.id.me_message).performClick();
        shown(home, MessageTabsFragment.class);
        TabFragmentActivity.popBackStack();
        // no phone yet: the row opens the binding screen
        shown(home, MeFragment.class).findViewById(R.id.me_mobile).performClick();
        shown(home, SmsBindFragment.class);
        TabFragmentActivity.popBackStack();

        View page = shown(home, MeFragment.class);
        page.findViewById(R.id.me_about).performClick();
        // The about row starts an activity for the app's market page.
        assertEquals("market://details?id=me.ixroza", shadowOf(home).getNextStartedActivity().getDataString());
        page.findViewById(R.id.me_update).performClick();
        assertEquals("开始检查更新...", ShadowToast.getTextOfLatestToast());
        ((CompoundButton) page.findViewById(R.id.me_push)).setChecked(false);
        // Switching push off is written to preferences asynchronously, so the flag is polled
        // rather than read once.
        AppTests.waitFor(() -> !receiveNotice(), 5000);
    }

    /** Opens the profile form from the me page and fills it. */
    private static View profile(TabFragmentActivity home, String nick, boolean gender, boolean birthday) throws Exception {
        // Drains every service start recorded so far, so the next read of started services returns
        // only the one the save causes.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the services the start started (the installed-app inventory)
        }
        AppTests.withText(openMe(home), "资料").performClick();
        View form = shown(home, SettingFragment.class);
        ((EditText) form.findViewById(R.id.setting_nick_edittext)).setText(nick);
        if (gender) {
            form.findViewById(R.id.group_female).performClick();
        }
        if (birthday) {
            form.findViewById(R.id.birthday_layout).performClick();
            // Confirms the birthday dialog as opened, setting a birthday without choosing values.
            ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.setting_action).performClick();
        }
        return form;
    }

    @Test
    public void profileIsSavedOnTheServerAndInTheApp() throws Exception {
        TabFragmentActivity home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        View form = profile(home, "小米粒儿", true, true);
        AppTests.withText(form, "保存").performClick();
        assertEquals("个人信息保存成功", ShadowToast.getTextOfLatestToast());
        UserInfo user = UserInfo.getInstance(home);
        assertEquals("小米粒儿", user.getNick());
        // Picking the female button stores gender 2.
        assertEquals(2, user.getGender());

        // the form hands the profile to SettingService, which sends it
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SettingService.ACTION_MANAGEMENT, sent.getAction());
        // Builds the service and calls onHandleIntent directly with the captured intent; only this
        // sends the profile to the stub server.
        Robolectric.buildIntentService(SettingService.class, sent).create().get().onHandleIntent(sent);
        // The server keeps the profile as space-separated nick, gender, birthday and a fourth
        // field that reads null here.
        assertEquals("小米粒儿 2 " + user.getBirthday() + " null", AppTestRunner.server().profile(uid));
    }

    @Test
    public void profileChecksTheFormAndSendsNoUnchangedForm() throws Exception {
        TabFragmentActivity home = AppTests.home();
        View form = profile(home, "米粒", false, false);
        AppTests.withText(form, "保存").performClick();
        // The two-character nick is refused first; gender and then birthday are each checked only
        // once the fields before them pass.
        assertEquals("昵称请输入4个字母或汉字", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.setting_nick_edittext)).setText("小米粒儿");
        AppTests.withText(form, "保存").performClick();
        assertEquals("请选性别", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.group_male).performClick();
        AppTests.withText(form, "保存").performClick();
        assertEquals("请选生日", ShadowToast.getTextOfLatestToast());

        // the stored profile again: nothing is saved or sent
        UserInfo user = UserInfo.getInstance(home);
        user.setNick("小米粒儿");
        user.setGender(1);
        user.setBirthday("1990-05");
        user.save();
        // The stored profile now matches what the form will show, so a save with no changes is
        // expected to do nothing.
        TabFragmentActivity.showHome();
        form = profile(home, "小米粒儿", false, false);
        // Clears earlier toasts; otherwise an old one would make the assertNull below fail.
        ShadowToast.reset();
        AppTests.withText(form, "保存").performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aBirthdayLeftWithBackIsNotSaved() throws Exception {
        TabFragmentActivity home = AppTests.home();
        UserInfo user = UserInfo.getInstance(home);
        user.setGender(1);
        user.setBirthday("1990-05");
        user.save();
        View form = profile(home, "小米粒儿", false, false);
        form.findViewById(R.id.birthday_layout).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        android.widget.NumberPicker year = (android.widget.NumberPicker) dialog.getWindow().findViewById(R.id.year);
        year.setValue(2000);
        // NumberPicker.setValue does not notify its listener, so the test calls the change
        // listener itself to act like a user scroll.
        shadowOf(year).getOnValueChangeListener().onValueChange(year, 1990, 2000);
        // Leaving with back discards the picked year, so saving keeps "1990-05".
        dialog.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AppTests.withText(form, "保存").performClick();
        assertEquals("1990-05", UserInfo.getInstance(home).getBirthday());
    }

    @Test
    public void pushSettingsSwitchReceivingNotices() throws Exception {
        TabFragmentActivity home = AppTests.home();
        // no screen of the app opens it: it comes in through the shell as the other screens do
        TabFragmentActivity.changeFragment(new SettingsFragment());
        View conf = shown(home, SettingsFragment.class);
        CompoundButton toggle = (CompoundButton) conf.findViewById(R.id.conf_receive_notice);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertFalse(receiveNotice());
        toggle.performClick();
        assertTrue(receiveNotice());
        conf.findViewById(R.id.btnBack).performClick();
        // The back button leaves the settings screen.
        AppTests.waitFor(() -> !(current(home) instanceof SettingsFragment), 5000);
    }
}
