package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;

import me.ixroza.util.Prefs;
import stubserver.AppTestRunner;

/** A registered user back after more than 30 minutes in the background sees the splash. */
@RunWith(AppTestRunner.class)
public class ResumeSplashTest {
    private static final String KEY = "splash_last_update_time";

    /** The start, then the user leaves the home screen and comes back the minutes later. */
    private Intent backAfterMinutes(int minutes) throws Exception {
        TabFragmentActivity home = AppTests.home();
        Instrumentation screen = InstrumentationRegistry.getInstrumentation();
        // the launcher stopped while the home screen was on screen: the app did not leave
        assertEquals(-1, Prefs.getLong(home, KEY));
        long left = System.currentTimeMillis();
        screen.callActivityOnPause(home);
        screen.callActivityOnStop(home);
        assertTrue(Prefs.getLong(home, KEY) >= left);
        while (shadowOf(home.getApplication()).getNextStartedActivity() != null) {
            // drop what the start-up itself opened
        }
        // the minutes away: the time of leaving moved back by them
        Prefs.putLong(home, KEY, Prefs.getLong(home, KEY) - minutes * 60_000L);
        screen.callActivityOnRestart(home);
        screen.callActivityOnStart(home);
        screen.callActivityOnResume(home);
        return shadowOf(home.getApplication()).getNextStartedActivity();
    }

    @Test
    public void afterMoreThanThirtyMinutesTheSplashOpens() throws Exception {
        Intent splash = backAfterMinutes(31);
        assertEquals(RSplashActivity.class.getName(), splash.getComponent().getClassName());
    }

    @Test
    public void afterTwentyMinutesNothingOpens() throws Exception {
        assertNull(backAfterMinutes(20));
    }
}
