/*
 * Sends system broadcasts to the platform's receivers and checks what they start or post. Each
 * test first calls PlatTests.newProcess(); runServices then runs the services started so far and
 * returns their descriptions as strings, which the assertions search.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.AppTestRunner;
import velvilia.plat.Ads;
import velvilia.plat.PlatTests;

/** The platform's receivers as the system triggers them. */
@RunWith(AppTestRunner.class)
public class ReceiversTest {
    private final DeviceTests device = new DeviceTests();

    @Before
    public void newProcess() {
        PlatTests.newProcess();
    }

    @Test
    public void bootAndANewNetworkRestartTheDownloads() throws Exception {
        DeviceTests.systemBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        DeviceTests.systemBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Both broadcasts go out before any service runs, so this one run must show the download
        // service for boot and the local service carrying the connectivity action.
        List<String> ran = device.runServices();
        assertTrue(ran.toString(), ran.contains("velvilia.plat.downloads.DownloadService"));
        assertTrue(ran.toString(), ran.contains("velvilia.plat.LocalService velvilia.plat.intent.action.CONNECTIVITY_CHANGE.EVENT"));
    }

    @Test
    public void aPointNotificationOpensTheTaskAgain() throws Exception {
        Ads ads = new Ads();
        ads.setId(1001);
        // The Ads travels as the "ads" extra next to the message; the receiver must post exactly
        // one notification, and that notification must carry a content intent.
        Intent event = new Intent("velvilia.plat.intent.action.POINT_NOTIFY.EVENT");
        event.putExtra("ads", ads);
        event.putExtra("msg", "感谢试玩天天记账，获得1200大米");
        DeviceTests.systemBroadcast(event);
        NotificationManager nm = (NotificationManager) DeviceTests.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertTrue(shadowOf(nm).getAllNotifications().get(0).contentIntent != null);
    }
}
