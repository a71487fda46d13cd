/*
 * Drives three reward screens against the stub server and checks both the screen and the server's
 * point total. The daily packet comes as a dialog when the app starts again after the server clock
 * has moved one day. The pick-a-packet task fills a progress bar from ad exposures and pays once a
 * day. The WeChat packet checks a typed code before paying. current() and points() read the home
 * field, so openTask, or the test itself, must set it first.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.voiceads.IFLYBannerAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;

/** The daily red packet, the pick-a-red-packet task and the WeChat red packet. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class HongbaoTest {

    /**
     * Set by openTask or by the daily-packet test; current() and points() read it.
     */
    private TabFragmentActivity home;
    private View root;

    /** From the start through the kankan list (the hot list's "新闻" shortcut) to the task. */
    private void openTask(String name) throws Exception {
        home = AppTests.home();
        root = home.getWindow().getDecorView();
        AppTests.withText(root, "新闻").performClick();
        AppTests.waitFor(() -> AppTests.withText(root, name) != null, 10000);
        KankanTest.tap(root, name);
        // The task counts as open once the content frame holds a screen other than the kankan list
        // and that screen has its view.
        AppTests.waitFor(() -> current() != null && !(current() instanceof KankanListFragment)
                && current().getView() != null, 10000);
    }

    private Fragment current() {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private long points() {
        // Reads the balance from the stub server, not from the screen, so a payment counts only
        // once the server has recorded it.
        return AppTestRunner.server().points(UserInfo.getInstance(home).getUid());
    }

    @Test
    public void nextDaysStartOffersTheDailyRedPacket() throws Exception {
        AppTests.home();
        // The first start is on day one; the second start, after the server clock moves one day in
        // milliseconds, is the one whose dialog the test waits for and which reads "第2天".
        AppTestRunner.server().advanceClock(86_400_000L);
        home = AppTests.home();
        AppTests.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.hongbao_image) != null, 10000);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Taken after the dialog shows and before the click, so the asserted difference is this
        // packet's credit alone.
        long before = points();
        assertTrue(AppTests.texts(dialog.getWindow().getDecorView()).contains("第2天"));

        dialog.findViewById(R.id.hongbao_image).performClick();
        AppTests.waitFor(() -> dialog.findViewById(R.id.hongbao_get).getVisibility() == View.VISIBLE, 10000);
        String result = AppTests.texts(dialog.getWindow().getDecorView());
        assertTrue(result.contains("0.2"));
        // the result reads on the packet's red, its day shown once
        Drawable back = ((View) dialog.findViewById(R.id.hongbao_get).getParent()).getBackground();
        // An opaque colour: 255 is the top of ColorDrawable's 0 to 255 alpha range.
        assertTrue(back instanceof ColorDrawable && ((ColorDrawable) back).getAlpha() == 255);
        assertEquals(result.indexOf("第2天"), result.lastIndexOf("第2天"));
        assertEquals(before + 20000, points());
        assertEquals("恭喜获得第2天红包", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.hongbao_get).performClick();
        AppTests.waitFor(() -> !dialog.isShowing(), 10000);
    }

    /** The task's ad that reports to the screen (index 1 of its ads; index 0 is the joint ad). */
    private IFLYBannerAd containedAd() {
        // The ad sits two levels down: the container's first child is a group whose first child is
        // the banner ad.
        ViewGroup box = (ViewGroup) ((ViewGroup) current().getView().findViewById(R.id.hongbao_adcontainer)).getChildAt(0);
        return (IFLYBannerAd) box.getChildAt(0);
    }

    @Test
    public void adExposuresFillTheBarThenThePacketPaysOnceADay() throws Exception {
        openTask("抢红包");
        final View page = current().getView();
        long before = points();
        assertEquals("浏览广告集满进度条，点开红包抢大米", text(page, R.id.hongbao_prepare_text));
        IFLYBannerAd ad = containedAd();
        ad.showAd();
        ad.showAd();
        // Two of the three exposures: the drawable level range is 0 to 10000, and two thirds of
        // it, cut to an integer, is 6666.
        assertEquals(6666, ((ImageView) page.findViewById(R.id.image_progressbar)).getDrawable().getLevel());
        assertEquals(View.GONE, page.findViewById(R.id.hongbao_finish).getVisibility());
        // The third exposure fills the bar, and only now does the open button show.
        ad.showAd();
        assertEquals(View.VISIBLE, page.findViewById(R.id.hongbao_finish).getVisibility());

        page.findViewById(R.id.hongbao_finish).performClick();
        AppTests.waitFor(() -> points() == before + 100, 10000);
        AppTests.waitFor(() -> "抢到100大米".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(View.GONE, page.findViewById(R.id.hongbao_finish).getVisibility());

        // today's packet is taken: no more ads to watch, the screen says so
        assertEquals(View.VISIBLE, page.findViewById(R.id.hongbao_nomore).getVisibility());
        assertEquals("今天的红包已抢完，明天再来", text(page, R.id.hongbao_nomore_guide));
        // Three more exposures, as many as filled the bar before, must neither show the button
        // again nor pay.
        for (int i = 0; i < 3; i++) {
            ad.showAd();
        }
        assertEquals(View.GONE, page.findViewById(R.id.hongbao_finish).getVisibility());
        assertEquals(before + 100, points());
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void clickingAnAdOfThePacketTaskPaysItsClickReward() throws Exception {
        openTask("抢红包");
        long before = points();
        IFLYBannerAd ad = containedAd();
        ad.showAd();
        // One exposure is short of the three the bar needs, so the 100 points come from the click
        // alone.
        ad.performClick();
        AppTests.waitFor(() -> points() == before + 100, 10000);
    }

    @Test
    public void weixinCodeIsCheckedThenTheRedPacketIsPaid() throws Exception {
        openTask("大米红包");
        final View page = current().getView();
        long before = points();
        assertTrue(AppTests.texts(page).contains("dami_hongbao"));

        // With the field still empty, committing only brings the toast asking for the code.
        page.findViewById(R.id.wx_commit).performClick();
        AppTests.waitFor(() -> "请填写验证码".equals(ShadowToast.getTextOfLatestToast()), 10000);

        ((EditText) page.findViewById(R.id.wx_input)).setText("abc");
        page.findViewById(R.id.wx_commit).performClick();
        AppTests.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "验证码错误，请在公众号中获取".equals(String.valueOf(org.robolectric.Shadows
                        .shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
        assertEquals(before, points());

        ((EditText) page.findViewById(R.id.wx_input)).setText("mz2016");
        page.findViewById(R.id.wx_commit).performClick();
        AppTests.waitFor(() -> AppTests.texts(page).contains("红包已领取"), 10000);
        assertEquals(before + 1000, points());
        // Checked on the whole window, not only on the task page.
        assertTrue(AppTests.texts(root).contains("兑换一元微信红包"));
    }
}
