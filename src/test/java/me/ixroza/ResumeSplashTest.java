package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import me.ixroza.util.Prefs;
import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;

/** MyApplication: a registered user back after more than 30 minutes in the background sees the splash. */
@RunWith(AppTestRunner.class)
public class ResumeSplashTest {
    private static final String KEY = "splash_last_update_time";

    private Intent backAfterMinutes(int minutes) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        UserInfo user = UserInfo.getInstance(app);
        user.setRegistered(true);
        user.save();
        final ActivityController<ActDlgFirst> screen = Robolectric.buildActivity(ActDlgFirst.class).create();
        // the app watches its activities once its start-up thread has run: going to the background
        // then records the time
        AppTests.waitFor(() -> {
            screen.start().stop();
            return Prefs.getLong(app, KEY) != -1;
        }, 5000);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop what the start-up itself opened
        }
        Prefs.putLong(app, KEY, System.currentTimeMillis() - minutes * 60_000L);
        screen.restart();
        return shadowOf(app).getNextStartedActivity();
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
