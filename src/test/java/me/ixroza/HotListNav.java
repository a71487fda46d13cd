package me.ixroza;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.time.Duration;

import org.robolectric.shadows.ShadowWebView;

/** Test steps of the check-in, share and invite tests: the hot list's rows, the current screen. */
final class HotListNav {
    private HotListNav() {
    }

    /** Lets a frame pass, so that views changed by a load are laid out again. */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The screen in the home activity's content frame. */
    static Fragment current(TabFragmentActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Scrolls the hot list (the screen is small) until the text shows, and clicks where it is. */
    static void click(TabFragmentActivity home, String text) {
        View root = home.getWindow().getDecorView();
        ListView list = (ListView) home.findViewById(R.id.hot_refresh_frame).findViewById(android.R.id.list);
        frame();
        for (int i = 0; i < list.getCount() && AppTests.withText(root, text) == null; i++) {
            list.setSelection(i);
            frame();
        }
        View v = AppTests.withText(root, text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** The page last given to the WebView R.id.web under the view, or "". */
    static String webPage(View view) {
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view.findViewById(R.id.web)).getLastLoadDataWithBaseURL();
        return page == null ? "" : page.data;
    }
}
