package me.ixroza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** What the app's tests share: waiting for the app's threads, reading views. */
final class AppTests {
    private AppTests() {
    }

    /**
     * The app's start: the launcher registers a new user and logs in, then the home screen opens
     * and shows the hot list from the server.
     */
    static TabFragmentActivity home() throws Exception {
        ActivityController<ActCover> launcher = Robolectric.buildActivity(ActCover.class).setup();
        final Activity cover = launcher.get();
        waitFor(() -> cover.isFinishing(), 15000);
        Intent intent = shadowOf(cover).getNextStartedActivity();
        // in Android's order: the launcher pauses, the home screen starts, then the launcher stops
        launcher.pause();
        final TabFragmentActivity home = Robolectric.buildActivity(TabFragmentActivity.class, intent).setup().get();
        launcher.stop().destroy();
        waitFor(() -> texts(home.getWindow().getDecorView()).contains("每日签到"), 15000);
        return home;
    }

    /** Runs the main looper until the condition holds (the app's requests run on other threads). */
    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        // three times the time asked for: a busy CI machine may be far slower than a developer's
        long end = System.currentTimeMillis() + 3 * millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(20);
        }
    }

    /** The texts of the visible text views under the view, in layout order. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(texts(group.getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The bytes of the image file an image view shows (placeholders tell things apart by them). */
    static byte[] art(ImageView view) throws Exception {
        int id = shadowOf(view.getDrawable()).getCreatedFromResId();
        try (InputStream in = view.getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    /** The visible view whose text is the given text, or null. */
    static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
