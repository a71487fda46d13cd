package me.ixroza.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import stubserver.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
@Config(application = android.app.Application.class)
public class PrefsTest {

    @Test
    public void unsetLongIsMinusOneAndStoredValuesComeBack() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(-1, Prefs.getLong(c, "splash_last_update_time"));
        Prefs.putLong(c, "splash_last_update_time", 1234L);
        assertEquals(1234L, Prefs.getLong(c, "splash_last_update_time"));
    }

    @Test
    public void puttingNullRemovesAString() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("", Prefs.getString(c, "dlg_2"));
        Prefs.putString(c, "dlg_2", "dlg_2");
        assertEquals("dlg_2", Prefs.getString(c, "dlg_2"));
        Prefs.putString(c, "dlg_2", null);
        assertEquals("", Prefs.getString(c, "dlg_2"));
    }
}
