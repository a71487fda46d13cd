/*
 * Tests the update dialog shown at start and from the Me screen, plus the notice dialog, with the
 * test server publishing the version to offer. publishVersion changes server state, so the @After
 * method sets it back to 3.62, the app's own version name, with no forced update. dialogWith polls
 * the dialogs Robolectric has recorded for the one showing a given view.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.ixroza.util.ApiResult;
import me.ixroza.util.Client;
import me.ixroza.util.Prefs;
import stubserver.AppTestRunner;

/** The update check at the start and from Me, the download and the notices. */
@RunWith(AppTestRunner.class)
public class UpdateTest {

    @After
    public void unpublish() {
        AppTestRunner.server().publishVersion("3.62", false);
    }

    /** The showing dialog that has the view. */
    private static Dialog dialogWith(final int id) throws Exception {
        // A one-element array lets the lambda record the dialog, since a captured local must be
        // effectively final.
        final Dialog[] found = new Dialog[1];
        AppTests.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Scans every dialog recorded as shown and keeps the last one still showing that
                // contains the view; after 15 seconds without one the wait gives up.
                if (d.isShowing() && d.findViewById(id) != null) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        }, 15000);
        return found[0];
    }

    @Test
    public void aForcedUpdateAtTheStartCannotBeCancelledAndDownloadsToTheInstaller() throws Exception {
        AppTestRunner.server().publishVersion("3.70", true);
        final TabFragmentActivity home = AppTests.home();

        final Dialog dialog = dialogWith(R.id.upBtnUpdate);
        View root = dialog.getWindow().getDecorView();
        assertTrue(AppTests.texts(root).contains("版本: 3.70"));
        assertEquals(View.GONE, dialog.findViewById(R.id.cancelBtnUpdate).getVisibility());
        // A full back press is sent as key down then key up; a forced update must ignore it and
        // stay showing.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());

        AppTests.withText(root, "立即更新").performClick();
        final Intent[] install = new Intent[1];
        AppTests.waitFor(() -> {
            Intent next = shadowOf(home).getNextStartedActivity();
            // Other started activities are taken off the queue and skipped; only an ACTION_VIEW
            // intent counts as the installer.
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                install[0] = next;
            }
            return install[0] != null;
        }, 15000);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The intent's data path is the downloaded file, which must have that name and be
        // non-empty.
        File apk = new File(install[0].getData().getPath());
        assertEquals("ixroza_update.apk", apk.getName());
        assertTrue(apk.length() > 0);
        ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.upPbDownload);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // After the download the progress bar is still visible and determinate, and the
        // forced-update dialog stays up.
        assertFalse(progress.isIndeterminate());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void checkingFromMeWithNoNewVersionSaysLatest() throws Exception {
        TabFragmentActivity home = AppTests.home();
        // left_back in the home title bar opens the Me screen, which lists 检查更新.
        home.findViewById(R.id.left_back).performClick();
        final View root = home.getWindow().getDecorView();
        AppTests.waitFor(() -> AppTests.withText(root, "检查更新") != null, 10000);

        ((View) AppTests.withText(root, "检查更新").getParent()).performClick();
        // The server is still at 3.62, so the check finds nothing newer and says so in a toast.
        AppTests.waitFor(() -> "当前为最新版".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void theNoticeAtTheStartStopsAfterNotAgain() throws Exception {
        final TabFragmentActivity home = AppTests.home();
        Dialog notice = dialogWith(R.id.activity_message);
        View root = notice.getWindow().getDecorView();
        assertTrue(AppTests.texts(root).contains("公告"));

        AppTests.withText(root, "不再提醒").performClick();
        assertFalse(notice.isShowing());
        // Choosing not to be reminded closes the notice at once and stores a value under dlg_nv.
        assertFalse(Prefs.getString(home, "dlg_nv").isEmpty());
        // Fetching the notice again now reports is_new as false.
        ApiResult again = Client.fetchNotice(home);
        assertFalse(new JSONObject(again.getData()).getBoolean("is_new"));
    }
}
