package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;

/** J23–J26: the detail screens of CPL, deep and yangmao tasks, and the screenshot upload. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class DetailScreensTest {
    private TabFragmentActivity home;

    private Fragment current() {
        return HotListTest.current(home);
    }

    private View screen() {
        return current().getView();
    }

    private boolean shows(Class<?> type, String text) {
        return type.isInstance(current()) && current().getView() != null
                && AppTests.texts(current().getView()).contains(text);
    }

    /** The user picks a screenshot from the gallery for the upload screen's slot. */
    private void pickScreenshot() throws Exception {
        Fragment upload = current();
        ViewGroup slots = (ViewGroup) screen().findViewById(R.id.velvilia_upload_container);
        ImageView slot = (ImageView) slots.getChildAt(0);
        slot.performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File(home.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        upload.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    @Test
    public void yangmaoItemJoinsOpensItsPageAndUploadsAScreenshotForReview() throws Exception {
        home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        HotListTest.tapTab(home, "羊毛");
        AppTests.waitFor(() -> AppTests.withText(HotListTest.tab(home).getView(), "注册理财送红包") != null, 10000);
        DeviceTests.clickRow(AppTests.withText(HotListTest.tab(home).getView(), "注册理财送红包"));
        AppTests.waitFor(() -> shows(DetailFragment.class, "立即参与"), 10000);

        AppTests.withText(screen(), "立即参与").performClick();
        AppTests.waitFor(() -> current() instanceof WebPageFragment2, 10000);
        home.onBackPressed();
        // the join made the item the user's own: the detail offers the upload now
        AppTests.waitFor(() -> shows(DetailFragment.class, "上传截图得大米"), 10000);

        AppTests.withText(screen(), "上传截图得大米").performClick();
        AppTests.waitFor(() -> shows(UploadFragment.class, "提交"), 10000);
        AppTests.withText(screen(), "提交").performClick();
        assertEquals("请先选择需要上传的截图", ShadowToast.getTextOfLatestToast());

        pickScreenshot();
        AppTests.withText(screen(), "提交").performClick();
        AppTests.waitFor(() -> "上传成功，等待审核".equals(ShadowToast.getTextOfLatestToast())
                && shows(DetailFragment.class, "图片审核中"), 10000);
        assertEquals(0, AppTestRunner.server().points(uid));
    }
}
