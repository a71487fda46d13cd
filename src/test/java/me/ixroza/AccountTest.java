/*
 * Drives the account flows end to end under Robolectric against a stub server. They cover binding
 * a phone with the code the server sends, resetting or mailing a forgotten password from the login
 * screen, and registering an e-mail account for points. Helpers move between screens by clicking
 * views and poll for results that arrive asynchronously. Assertions read the server's recorded
 * state: bound mobile, SMS codes, mails, points and profile. The static phone is set by bindPhone
 * or assigned directly, and later helpers such as newPasswordStep type it, so it must be set first
 * within each test.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;
import stubserver.StubServer;

/** The account screens and the login screen: binding a phone, recovering the password, the e-mail account. */
@RunWith(AppTestRunner.class)
public class AccountTest {
    /** A phone number of this test's own (the server stays up for all tests of the JVM). */
    private static String phone;

    /**
     * The runner's single server keeps its state across tests, which is why phone numbers and
     * e-mails here are built from each test's uid.
     */
    private static StubServer server() {
        return AppTestRunner.server();
    }

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Used for toasts that follow a server reply. Toasts from input checks are read at once with
     * assertEquals.
     */
    private static void toast(final String text) throws Exception {
        AppTests.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /** The phone binding screen, from the me page's phone row. */
    private static View bindScreen(TabFragmentActivity home) throws Exception {
        MeTest.openMe(home).findViewById(R.id.me_mobile).performClick();
        return MeTest.shown(home, SmsBindFragment.class);
    }

    /** Asks the server for a code for the phone on the screen; the code the server sent. */
    private static String code(View screen, int button, final String phone) throws Exception {
        // Polls the server until it has recorded a code for this phone, then returns that code, so
        // the test types exactly what was sent.
        screen.findViewById(button).performClick();
        AppTests.waitFor(() -> server().lastSmsCode(phone) != null, 5000);
        return server().lastSmsCode(phone);
    }

    private static void bindPhone(TabFragmentActivity home, final String password) throws Exception {
        // The 13800 prefix plus the uid gives each account its own number; uid 123456 gives
        // 13800123456.
        phone = "13800" + UserInfo.getInstance(home).getUid();
        View bind = bindScreen(home);
        type(bind, R.id.sms_bind_mobile, phone);
        type(bind, R.id.sms_bind_verifycode, code(bind, R.id.sms_bind_no_verifycode, phone));
        type(bind, R.id.sms_bind_password, password);
        bind.findViewById(R.id.sms_bind_action).performClick();
        // Binding succeeded once the screen returns to the me page; a refused bind keeps
        // SmsBindFragment shown.
        AppTests.waitFor(() -> MeTest.current(home) instanceof MeFragment, 5000);
    }

    @Test
    public void aPhoneIsBoundWithTheCodeTheServerSent() throws Exception {
        TabFragmentActivity home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        bindPhone(home, "secret1");
        assertEquals(phone, server().mobile(uid));
        assertEquals(phone, UserInfo.getInstance(home).getMobile());
        // Binding with a password marks the local user as having one.
        assertTrue(UserInfo.getInstance(home).isPass());
        // the phone row now only shows the number
        MeTest.current(home).getView().findViewById(R.id.me_mobile).performClick();
        assertEquals("已绑定手机：" + phone, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bindingChecksItsInputsAndRefusesAWrongCode() throws Exception {
        TabFragmentActivity home = AppTests.home();
        phone = "13800" + UserInfo.getInstance(home).getUid();
        View bind = bindScreen(home);
        type(bind, R.id.sms_bind_mobile, "1381234567");
        ((EditText) bind.findViewById(R.id.sms_bind_mobile)).append(" ");
        // Appending a space regroups the ten digits as 3-4-3, so the field reformats its own
        // input.
        assertEquals("138 1234 567", ((EditText) bind.findViewById(R.id.sms_bind_mobile)).getText().toString());
        // Seven digits are refused at once, both when asking for a code and when binding.
        type(bind, R.id.sms_bind_mobile, "1381234");
        bind.findViewById(R.id.sms_bind_no_verifycode).performClick();
        assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());
        bind.findViewById(R.id.sms_bind_action).performClick();
        assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(bind, R.id.sms_bind_mobile, phone);
        bind.findViewById(R.id.sms_bind_action).performClick();
        assertEquals("请填写短信验证码", ShadowToast.getTextOfLatestToast());
        String code = code(bind, R.id.sms_bind_no_verifycode, phone);
        // Picks a code sure to differ from the one sent: 111111 if the sent code happens to be
        // 000000, else 000000.
        type(bind, R.id.sms_bind_verifycode, code.equals("000000") ? "111111" : "000000");
        type(bind, R.id.sms_bind_password, "abc");
        bind.findViewById(R.id.sms_bind_action).performClick();
        // The short password is refused with an immediate toast, before the wrong code leads to
        // the server's reply.
        assertEquals("密码至少6位", ShadowToast.getTextOfLatestToast());
        type(bind, R.id.sms_bind_password, "secret1");
        bind.findViewById(R.id.sms_bind_action).performClick();
        toast("验证码错误");
        // The wrong code leaves no mobile on the server and keeps the bind screen open.
        assertNull(server().mobile(UserInfo.getInstance(home).getUid()));
        assertTrue(MeTest.current(home) instanceof SmsBindFragment);
    }

    /** A later start whose login the server refuses offers the login screen. */
    private static Activity loginScreen(TabFragmentActivity home) throws Exception {
        UserInfo user = UserInfo.getInstance(home);
        // Saving a stale sec lets the newly built ActCover read it, and the server refuses that
        // login.
        user.setSec("stale");
        user.save();
        final Activity cover = Robolectric.buildActivity(ActCover.class).setup().get();
        final View root = cover.getWindow().getDecorView();
        // Allows ten seconds because the cover first tries its login against the server.
        AppTests.waitFor(() -> AppTests.withText(root, "账号登录") != null, 10000);
        AppTests.withText(root, "账号登录").performClick();
        // Robolectric only records the started intent, so ActLogin is built from it by hand with
        // the same extras.
        Intent intent = shadowOf(cover).getNextStartedActivity();
        Activity login = Robolectric.buildActivity(ActLogin.class, intent).setup().get();
        screen(login, LoginFragment.class);
        return login;
    }

    private static View screen(final Activity login, final Class<?> screen) throws Exception {
        // Waits for both the fragment type and its view, since a fragment can be attached before
        // its view exists.
        AppTests.waitFor(() -> screen.isInstance(shown(login)) && shown(login).getView() != null, 5000);
        return shown(login).getView();
    }

    private static Fragment shown(Activity login) {
        // The login activity's screens sit in android.R.id.content, so the fragment found there is
        // the current screen.
        return ((ActLogin) login).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** From the login screen to the new-password step for the phone. */
    private static View newPasswordStep(Activity login) throws Exception {
        screen(login, LoginFragment.class).findViewById(R.id.login_forget).performClick();
        View forget = screen(login, ForgetPasswordFragment2.class);
        type(forget, R.id.sms_forget_mobile, phone);
        // Clicking the mobile action asks the server for a code, which the test later reads back
        // from the server.
        forget.findViewById(R.id.sms_forget_mobileaction).performClick();
        return screen(login, ForgetPasswordFragment.class);
    }

    @Test
    public void aForgottenPasswordIsResetByPhoneAndTheUserLogsIn() throws Exception {
        TabFragmentActivity home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        bindPhone(home, "secret1");
        final Activity login = loginScreen(home);

        View change = newPasswordStep(login);
        // Types the code the server recorded when newPasswordStep clicked the mobile action.
        type(change, R.id.sms_change_verifycode, server().lastSmsCode(phone));
        type(change, R.id.sms_change_pwd1, "newpass1");
        type(change, R.id.sms_change_pwd2, "newpass1");
        change.findViewById(R.id.sms_change_action).performClick();
        View form = screen(login, LoginFragment.class);

        type(form, R.id.login_mobile, phone);
        type(form, R.id.login_password, "newpass1");
        form.findViewById(R.id.login_action).performClick();
        // A successful login finishes ActLogin and starts the home activity. The same uid
        // afterwards shows the original account was restored.
        AppTests.waitFor(() -> login.isFinishing(), 5000);
        assertEquals(TabFragmentActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(uid, UserInfo.getInstance(home).getUid());
    }

    @Test
    public void aForgottenPasswordIsMailedToTheAccountsEmail() throws Exception {
        final TabFragmentActivity home = AppTests.home();
        // Built from the uid so the address is unique on the shared server.
        final String email = "mi" + UserInfo.getInstance(home).getUid() + "@example.com";
        registerEmail(home, email, "abcd");

        Activity login = loginScreen(home);
        screen(login, LoginFragment.class).findViewById(R.id.login_forget).performClick();
        View forget = screen(login, ForgetPasswordFragment2.class);
        type(forget, R.id.sms_forget_email, email);
        forget.findViewById(R.id.sms_forget_emailaction).performClick();
        // Mail records are matched by their prefix: the address followed by the new-password text.
        AppTests.waitFor(() -> AppTestRunner.server().mails().stream().anyMatch(m -> m.startsWith(email + " 新密码")), 5000);
        AppTests.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && AppTests.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("新密码已发送到" + email), 5000);
    }

    @Test
    public void loginAndRecoveryCheckTheirInputs() throws Exception {
        TabFragmentActivity home = AppTests.home();
        bindPhone(home, "secret1");
        Activity login = loginScreen(home);
        View form = screen(login, LoginFragment.class);
        type(form, R.id.login_mobile, "12345");
        form.findViewById(R.id.login_action).performClick();
        assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(form, R.id.login_mobile, phone);
        type(form, R.id.login_password, "abc");
        form.findViewById(R.id.login_action).performClick();
        assertEquals("请输入4位以上的密码", ShadowToast.getTextOfLatestToast());
        type(form, R.id.login_password, "wrong1");
        form.findViewById(R.id.login_action).performClick();
        AppTests.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && AppTests.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("密码错误"), 5000);
        // A wrong password shows a dialog and leaves the login activity open.
        assertTrue(!login.isFinishing());

        form.findViewById(R.id.login_forget).performClick();
        View forget = screen(login, ForgetPasswordFragment2.class);
        type(forget, R.id.sms_forget_mobile, " ");
        // The forget screen's mobile field drops a lone space, so its text stays empty.
        assertEquals("", ((EditText) forget.findViewById(R.id.sms_forget_mobile)).getText().toString());
        forget.findViewById(R.id.sms_forget_emailaction).performClick();
        assertEquals("请填写邮箱", ShadowToast.getTextOfLatestToast());
        type(forget, R.id.sms_forget_email, "nobody@example.com");
        forget.findViewById(R.id.sms_forget_emailaction).performClick();
        // An address no account uses is refused by the server.
        toast("该邮箱未注册");
        type(forget, R.id.sms_forget_mobile, "139");
        forget.findViewById(R.id.sms_forget_mobileaction).performClick();
        assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(forget, R.id.sms_forget_mobile, "13900000000");
        forget.findViewById(R.id.sms_forget_mobileaction).performClick();
        toast("该手机号未绑定账号");

        // Back returns to the login screen, where newPasswordStep starts over and a fresh code is
        // sent.
        forget.findViewById(R.id.btnBack).performClick();
        View change = newPasswordStep(login);
        change.findViewById(R.id.sms_change_action).performClick();
        assertEquals("请填写短信验证码", ShadowToast.getTextOfLatestToast());
        // The code sent during newPasswordStep, read so a certainly different one can be typed.
        String code = server().lastSmsCode(phone);
        type(change, R.id.sms_change_verifycode, code.equals("000000") ? "111111" : "000000");
        type(change, R.id.sms_change_pwd1, "abc");
        change.findViewById(R.id.sms_change_action).performClick();
        assertEquals("密码至少6位", ShadowToast.getTextOfLatestToast());
        type(change, R.id.sms_change_pwd1, "newpass1");
        type(change, R.id.sms_change_pwd2, "newpass2");
        change.findViewById(R.id.sms_change_action).performClick();
        assertEquals("两次密码不一致，请重新输入", ShadowToast.getTextOfLatestToast());
        // Mismatched passwords also clear the first field.
        assertEquals("", ((EditText) change.findViewById(R.id.sms_change_pwd1)).getText().toString());
        type(change, R.id.sms_change_pwd1, "newpass1");
        type(change, R.id.sms_change_pwd2, "newpass1");
        change.findViewById(R.id.sms_change_action).performClick();
        toast("验证码错误");
        // A wrong code keeps the user on the new-password step.
        assertTrue(shown(login) instanceof ForgetPasswordFragment);
    }

    /** The e-mail account task, opened from its link on the guide page. */
    private static View registerScreen(TabFragmentActivity home) throws Exception {
        // Reaches the register screen the way a user would: find the link in the guide page's HTML
        // and hand its task to the page's bridge.
        WebPageFragment2 guide = WebPageTest.guide(home);
        String html = WebPageTest.page(guide.getView(), "注册邮箱账号");
        WebPageTest.bridge(guide).startFragment(WebPageTest.linkTask(html, "注册邮箱账号"));
        return MeTest.shown(home, RegisterFragment.class);
    }

    /** Registers the e-mail account through its screen and waits for the screen to close. */
    private static void registerEmail(final TabFragmentActivity home, String email, String pass) throws Exception {
        View reg = registerScreen(home);
        type(reg, R.id.etEmail, email);
        type(reg, R.id.etNick, "小米粒儿");
        type(reg, R.id.etPass, pass);
        reg.findViewById(R.id.btnAction).performClick();
        // Accepts the confirmation dialog that valid inputs bring up; the wait below then sees the
        // screen close.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.gotit).performClick();
        AppTests.waitFor(() -> !(MeTest.current(home) instanceof RegisterFragment), 5000);
    }

    @Test
    public void anEmailAccountIsRegisteredAndPaidOnce() throws Exception {
        TabFragmentActivity home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        // Baseline for the payout check below.
        long before = server().points(uid);
        View reg = registerScreen(home);
        type(reg, R.id.etEmail, "12345678");
        type(reg, R.id.etNick, "小米粒儿");
        type(reg, R.id.etPass, "abcd");
        reg.findViewById(R.id.btnAction).performClick();
        // the QQ number is taken as its QQ mail address; the user confirms
        View dlg = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        assertTrue(AppTests.texts(dlg).contains("12345678@qq.com"));
        dlg.findViewById(R.id.gotit).performClick();
        AppTests.waitFor(() -> !(MeTest.current(home) instanceof RegisterFragment), 5000);
        // The profile as the stub server formats it, holding the nick and the derived mail
        // address.
        assertEquals("小米粒儿 0  12345678@qq.com", server().profile(uid));
        // Exactly 500 more points: one payout for the registration.
        assertEquals(before + 500, server().points(uid));
        assertEquals("12345678@qq.com", UserInfo.getInstance(home).getEmail());
    }

    @Test
    public void anAccountWithAPasswordBindsItsPhoneWithThatPassword() throws Exception {
        final TabFragmentActivity first = AppTests.home();
        String uid = UserInfo.getInstance(first).getUid();
        phone = "13800" + uid;
        // Registering gives the account the password abcd, which the phone binding must later
        // match.
        registerEmail(first, "mi" + uid + "@example.com", "abcd");
        // the next start learns from the server that the account has a password
        TabFragmentActivity home = AppTests.home();
        assertTrue(UserInfo.getInstance(home).isPass());

        View bind = bindScreen(home);
        type(bind, R.id.sms_bind_mobile, phone);
        type(bind, R.id.sms_bind_verifycode, code(bind, R.id.sms_bind_no_verifycode, phone));
        type(bind, R.id.sms_bind_password, "abc");
        bind.findViewById(R.id.sms_bind_action).performClick();
        // With an existing password, the bind screen accepts four characters but refuses three.
        assertEquals("请输入4位以上的密码", ShadowToast.getTextOfLatestToast());
        type(bind, R.id.sms_bind_password, "abce");
        bind.findViewById(R.id.sms_bind_action).performClick();
        // A four-character password that differs from the account's is refused by the server, and
        // no mobile is bound.
        toast("密码错误");
        assertNull(server().mobile(uid));
        type(bind, R.id.sms_bind_password, "abcd");
        bind.findViewById(R.id.sms_bind_action).performClick();
        AppTests.waitFor(() -> phone.equals(server().mobile(uid)), 5000);
    }

    @Test
    public void registrationChecksEmailNickAndPassword() throws Exception {
        TabFragmentActivity home = AppTests.home();
        View reg = registerScreen(home);
        type(reg, R.id.etEmail, "mi@zhuan");
        reg.findViewById(R.id.btnAction).performClick();
        // An address such as mi@zhuan, without a dotted domain, is refused.
        assertEquals("邮箱格式不正确，请重新输入", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.etEmail, "mi@example.com");
        type(reg, R.id.etNick, "米粒");
        reg.findViewById(R.id.btnAction).performClick();
        // A two-character nick is refused.
        assertEquals("昵称请输入4个字母或汉字", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.etNick, "小米粒儿");
        type(reg, R.id.etPass, "abc");
        reg.findViewById(R.id.btnAction).performClick();
        assertEquals("请输入4位以上的字符数字组合作为密码", ShadowToast.getTextOfLatestToast());
        // None of the failed checks may have opened the confirmation dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null
                || !AppTests.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("确认注册信息"));
    }
}
