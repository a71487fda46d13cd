package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;

/** An award flies in as coins, the title's total counts up, then the animation closes itself. */
@RunWith(AppTestRunner.class)
public class CoinAwardTest {

    /** The coin animation's dialog, once shown (other dialogs may come and go meanwhile). */
    private static Dialog coinDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.dami_text) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void checkInAwardFliesInAsCoinsAndClosesWhenTheTotalIsUp() throws Exception {
        final TabFragmentActivity home = AppTests.home();
        View root = home.getWindow().getDecorView();
        long before = AppTestRunner.server().points(UserInfo.getInstance(home).getUid());
        AppTests.withText(root, "点击+100").performClick();
        AppTests.waitFor(() -> coinDialog() != null, 10000);
        final Dialog coins = coinDialog();
        assertEquals("100", ((TextView) coins.findViewById(R.id.dami_text)).getText().toString());
        // the big coin, the pause, then each small coin's flip and flight; the last one closes it
        AppTests.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !coins.isShowing();
        }, 30000);
        assertTrue(shadowOf(coins).hasBeenDismissed());
        assertNull(home.getSupportFragmentManager().findFragmentByTag(DamiDialogFragment.class.getName()));
        assertEquals(String.valueOf(before + 100), ((TextView) home.findViewById(R.id.textViewTotal)).getText().toString());
    }
}
