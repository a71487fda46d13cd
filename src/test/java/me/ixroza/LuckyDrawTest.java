/*
 * Robolectric tests for the lucky-draw flow: opening a pack from the home shortcut, spinning the
 * prize dial, and following each outcome's dialog chain against the stub server's balance.
 * openPack sets the shared home and uid fields and must come first. bindPhone then spins once to
 * get the binding prompt and completes SMS binding, because spins on some packs need a bound
 * phone. Dialogs are found by their class name as fragment tag. shown keeps advancing the main
 * looper's clock while polling, because the dial reports its result only after a delay. seed fixes
 * which prize the server's next draw lands on.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;

/** The pack list, the prize dial, the prize claim chain, the password re-check, and their rules. */
@RunWith(AppTestRunner.class)
public class LuckyDrawTest {
    /**
     * Set by openPack, along with uid, and read by every helper and assertion after it.
     */
    private TabFragmentActivity home;
    private String uid;

    @Test
    public void thePackListOpensTheDialOfTwelvePrizes() throws Exception {
        openPack(1);
        View page = current().getView();
        // Pack 1's cost label reads 200 points per spin, the amount the other tests on this pack
        // add before spinning.
        assertTrue(AppTests.texts(page).contains("(200大米一次)"));
        for (String prize : new String[] {"50大米", "谢谢参与", "5000大米"}) {
            assertNotNull(prize, AppTests.withText(page, prize));
        }
        page.findViewById(R.id.lucky_page_back).performClick();
        AppTests.waitFor(() -> current() instanceof PackListFragment, 5000);
    }

    @Test
    public void aSpinWithoutABoundPhoneAsksToBindIt() throws Exception {
        openPack(1);
        // Exactly one spin's cost is added; the balance staying at 200 shows the refused spin
        // charged nothing.
        AppTestRunner.server().addPoints(uid, 200);
        spin();
        clickInDialog(MessageDialog.class, "请先绑定手机号", "去完善");
        AppTests.waitFor(() -> current() instanceof SmsBindFragment, 5000);
        assertEquals(200, AppTestRunner.server().points(uid));
    }

    @Test
    public void aSpinWithoutAPrizeCostsItsPointsAndLeadsToEarning() throws Exception {
        openPack(1);
        bindPhone("abc123");
        AppTestRunner.server().addPoints(uid, 200);
        AppTestRunner.server().seed(1); // the first draw lands on "谢谢参与"
        spin();
        clickInDialog(MessageDialog.class, "很遗憾没有抽中，再接再厉", "去赚大米");
        AppTests.waitFor(() -> current() instanceof MainTabFragment, 5000);
        // The 200 added are fully spent on the losing spin, leaving 0.
        assertEquals(0, AppTestRunner.server().points(uid));
    }

    @Test
    public void tooFewPointsAreRefusedByTheServer() throws Exception {
        openPack(1);
        bindPhone("abc123");
        // No points were added, so the server refuses the spin and the balance stays 0.
        spin();
        clickInDialog(MessageDialog.class, "大米不足，快去赚大米吧", "确定");
        assertEquals(0, AppTestRunner.server().points(uid));
    }

    @Test
    public void aPrizeIsClaimedToTheAccountTypedTwice() throws Exception {
        openPack(1);
        bindPhone("abc123");
        AppTestRunner.server().addPoints(uid, 200);
        AppTestRunner.server().seed(3); // the first draw lands on "50大米"
        spin();
        clickInDialog(WinDialog.class, "恭喜抽中50大米", "立即领取");
        View input = shown(AccountInputDialog.class).getView();
        // Three refused inputs in turn: both fields empty, two different entries, and an entry
        // with a letter; each returns the error text the dialog shows.
        assertEquals("请填写您的账号", claim(input, "", ""));
        assertEquals("两次账号填写不一致", claim(input, "12345", "12346"));
        assertEquals("请填写正确的账号", claim(input, "12a45", "12a45"));
        claim(input, "123456", "123456");
        AppTests.waitFor(() -> AppTests.texts(shown(ProcessingDialog.class).getView())
                .contains("50大米将在3个工作日内发放到123456"), 10000);
        // The 200 added before the spin end as a balance of 50 once the claim goes through.
        assertEquals(50, AppTestRunner.server().points(uid));
        // Pausing and resuming the activity checks that no MessageDialog reappears afterwards. The
        // idle, the real one-second sleep, and the second idle let any work posted on resume
        // finish first.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, home.getSupportFragmentManager().findFragmentByTag(MessageDialog.class.getName()));
    }

    @Test
    public void thePasswordReCheckLetsTheDrawGoOn() throws Exception {
        // Pack 0 is the one whose spin brings up the password re-check rather than a direct draw.
        openPack(0);
        bindPhone("abc123");
        AppTestRunner.server().addPoints(uid, 1000);
        spin();
        View verify = shown(VerifyDialog.class).getView();
        assertTrue(AppTests.texts(verify).contains("为了您的账户安全，请先验证登录密码"));
        EditText pwd = (EditText) verify.findViewById(R.id.verify_pwd);
        // Pressing OK with the field empty marks the field with the notice background instead of
        // sending anything.
        verify.findViewById(R.id.verify_ok).performClick();
        assertEquals(R.drawable.lucky_input_notice, shadowOf(pwd.getBackground()).getCreatedFromResId());
        pwd.setText("abc123");
        verify.findViewById(R.id.verify_ok).performClick();
        clickInDialog(MessageDialog.class, "验证成功", "去抽奖");
        spin();
        // Up to 30 seconds, because the dial stops only after a delay; any change from 1000 shows
        // the draw went through.
        AppTests.waitFor(() -> AppTestRunner.server().points(uid) != 1000, 30000);
    }

    @Test
    public void aWrongPasswordIsRefusedAndForgetOpensTheReset() throws Exception {
        openPack(0);
        bindPhone("abc123");
        AppTestRunner.server().addPoints(uid, 1000);
        spin();
        View verify = shown(VerifyDialog.class).getView();
        ((EditText) verify.findViewById(R.id.verify_pwd)).setText("wrong1");
        verify.findViewById(R.id.verify_ok).performClick();
        clickInDialog(MessageDialog.class, "密码错误，请重新验证", "重新验证");
        verify = shown(VerifyDialog.class).getView();
        verify.findViewById(R.id.verify_forget).performClick();
        AppTests.waitFor(() -> current() instanceof ForgetPasswordFragment2, 5000);
        // Going to the reset screen leaves the balance untouched.
        assertEquals(1000, AppTestRunner.server().points(uid));
    }

    /** From the start, the hot list's lucky-draw shortcut, then the pack at the position. */
    private void openPack(int position) throws Exception {
        home = AppTests.home();
        uid = UserInfo.getInstance(home).getUid();
        home.findViewById(R.id.nav_lucky).performClick();
        AppTests.waitFor(() -> current() instanceof PackListFragment
                && AppTests.texts(current().getView()).contains("大米抽奖"), 10000);
        ListView list = ((PackListFragment) current()).getListView();
        // getChildAt counts laid-out rows, so the position matches the adapter position only while
        // the list is scrolled to its top; the position is also passed as the item id.
        list.performItemClick(list.getChildAt(position), position, position);
        AppTests.waitFor(() -> current() instanceof LuckyPageFragment
                && current().getView().findViewById(R.id.lucky_page_body).getVisibility() == View.VISIBLE, 10000);
    }

    /** Binds a phone the way the dial asks for it, then returns to the dial. */
    private void bindPhone(String password) throws Exception {
        // The first spin on an unbound account brings up the binding prompt, which leads into the
        // SMS form.
        spin();
        clickInDialog(MessageDialog.class, "请先绑定手机号", "去完善");
        AppTests.waitFor(() -> current() instanceof SmsBindFragment, 5000);
        final View form = current().getView();
        // Derives a mobile number from the uid, so each user gets a different one: uid "42" gives
        // "13900000042". A non-numeric uid throws NumberFormatException.
        final String mobile = String.format("139%08d", Integer.parseInt(uid));
        ((EditText) form.findViewById(R.id.sms_bind_mobile)).setText(mobile);
        form.findViewById(R.id.sms_bind_no_verifycode).performClick();
        // The code typed in is the one the stub server records for that number, so the wait must
        // see it before the form is filled.
        AppTests.waitFor(() -> AppTestRunner.server().lastSmsCode(mobile) != null, 10000);
        ((EditText) form.findViewById(R.id.sms_bind_verifycode)).setText(AppTestRunner.server().lastSmsCode(mobile));
        ((EditText) form.findViewById(R.id.sms_bind_password)).setText(password);
        form.findViewById(R.id.sms_bind_action).performClick();
        AppTests.waitFor(() -> current() instanceof LuckyPageFragment, 10000);
        // Binding is checked on the server side as well as by the return to the dial.
        assertEquals(mobile, AppTestRunner.server().mobile(uid));
    }

    private void spin() {
        current().getView().findViewById(R.id.lucky_item_start).performClick();
    }

    /** The account dialog's check after typing both fields and pressing OK. */
    private static String claim(View input, String first, String second) {
        ((EditText) input.findViewById(R.id.account_first)).setText(first);
        ((EditText) input.findViewById(R.id.account_second)).setText(second);
        input.findViewById(R.id.account_ok).performClick();
        // Returns whatever error text is shown after OK; a valid pair is expected to proceed
        // without one.
        return ((TextView) input.findViewById(R.id.account_error)).getText().toString();
    }

    private Fragment current() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits (moving the main looper's clock: the dial stops after a delay) for the dialog. */
    private DialogFragment shown(final Class<? extends DialogFragment> type) throws Exception {
        AppTests.waitFor(() -> {
            // Each poll moves the main looper's clock 100 ms, so the dial's delayed stop runs. The
            // dialog counts only once its view exists and it is showing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            DialogFragment d = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(type.getName());
            return d != null && d.getView() != null && d.getDialog().isShowing();
        }, 30000);
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    private void clickInDialog(Class<? extends DialogFragment> type, String text, String button) throws Exception {
        AppTests.waitFor(() -> AppTests.texts(shown(type).getView()).contains(text), 30000);
        AppTests.withText(shown(type).getView(), button).performClick();
        // Runs the work the button posts, so the next step sees its result.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
