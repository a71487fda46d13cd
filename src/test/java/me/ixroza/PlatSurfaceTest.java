/*
 * Drives the offer-wall library directly, without any screen, against the stub server that
 * AppTestRunner provides. Each test starts the app through AppTests.home(), then takes the uid and
 * the VelviliaPlat connection from the application and checks both what the callbacks report and
 * what the server itself records. The inventory test installs one package before start-up and
 * another after it, running the queued services each time so the inventory reaches the server as
 * events. spendInto turns either outcome of a spend into one string in an AtomicReference, so each
 * wait only has to check for non-null.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;
import velvilia.plat.PointsCallback;
import velvilia.plat.SpendPointsCallback;
import velvilia.plat.VelviliaPlat;
import velvilia.plat.localapp.LocalAppStore;
import velvilia.plat.util.PlatUtils;
import velvilia.plat.util.TaskListResult;

/** The installed-app inventory from the start; the offer-wall library's calls that no screen makes. */
@RunWith(AppTestRunner.class)
public class PlatSurfaceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theInventoryIsTakenAtTheStartAndAnInstalledAppIsAddedAndUploaded() throws Exception {
        DeviceTests device = new DeviceTests();
        // Installed before home() so the package is part of the inventory taken at start-up rather
        // than arriving as a later install.
        shadowOf(app.getPackageManager()).installPackage(DeviceTests.archive("com.example.oldgame", null));
        AppTests.home();
        // Services started during start-up only run when DeviceTests runs them; until then nothing
        // about the inventory reaches the server's events.
        device.runServices();
        AppTests.waitFor(() -> AppTestRunner.server().events().toString().contains("com.example.oldgame"), 10000);

        DeviceTests.install("com.example.installedgame", null);
        device.runServices();
        AppTests.waitFor(() -> AppTestRunner.server().events().toString().contains("com.example.installedgame"), 10000);
        // The local pending upload list going back to null is the sign that the new app was
        // uploaded and cleared from the store.
        AppTests.waitFor(() -> LocalAppStore.getUploadAppList(app) == null, 10000);
    }

    @Test
    public void theWallsListsPointsAndOffersScreen() throws Exception {
        AppTests.home();
        String uid = UserInfo.getInstance(app).getUid();
        VelviliaPlat plat = PlatUtils.getVelviliaConnect(app);

        // The first task of the fetched list feeds appDetail, and the detail must name the same
        // package as the list entry.
        TaskListResult list = plat.fetch();
        assertTrue(list.getMsg(), list.isIsok());
        TaskListResult detail = plat.appDetail(list.getTasks().get(0));
        assertTrue(detail.getMsg(), detail.isIsok());
        assertEquals(list.getTasks().get(0).getPackageName(), detail.getAds().getPackageName());
        TaskListResult checkins = plat.fetchCheckins();
        // The check-in list may come back not ok; only a message starting with "err:" counts as a
        // failure.
        assertTrue(checkins.isIsok() || !checkins.getMsg().startsWith("err:"));

        AppTestRunner.server().addPoints(uid, 300);
        // Read back from the server after adding 300, so the expectations do not depend on what
        // the start-up left on the account.
        final long held = AppTestRunner.server().points(uid);
        final AtomicReference<String> got = new AtomicReference<String>();
        plat.getPoints(new PointsCallback() {
            public void getUpdatePoints(String unit, int points) {
                got.set(points + unit);
            }

            public void getUpdatePointsFailed(String message) {
                got.set(message);
            }
        });
        AppTests.waitFor(() -> got.get() != null, 10000);
        // The callback joins number and unit, so a balance of 300 is reported as "300大米".
        assertEquals(held + "大米", got.get());

        got.set(null);
        plat.spendPoints(100, spendInto(got));
        AppTests.waitFor(() -> got.get() != null, 10000);
        assertEquals((held - 100) + "大米", got.get());
        assertEquals(held - 100, AppTestRunner.server().points(uid));
        got.set(null);
        final AtomicReference<String> second = new AtomicReference<String>();
        // Two spends are sent without waiting in between; both must land, so a balance of 300 ends
        // at 300 − 100 − 50 = 50.
        plat.spendPoints(100, spendInto(got));
        plat.spendPoints(50, spendInto(second));
        AppTests.waitFor(() -> got.get() != null && second.get() != null, 10000);
        assertEquals(held - 250, AppTestRunner.server().points(uid));

        // Drains the started-activity queue so the next entry read is the one showOffers starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the start's own activities
        }
        plat.showOffers();
        Intent offers = shadowOf(app).getNextStartedActivity();
        assertEquals("velvilia.plat.lib.VelviliaAppListActivity", offers.getComponent().getClassName());
    }

    @Test
    public void spendingMorePointsThanHeldIsRefused() throws Exception {
        AppTests.home();
        String uid = UserInfo.getInstance(app).getUid();
        long held = AppTestRunner.server().points(uid);
        final AtomicReference<String> got = new AtomicReference<String>();
        // held + 1 is the smallest amount above the balance; the refusal message must say the
        // points are short and the server balance must stay unchanged.
        PlatUtils.getVelviliaConnect(app).spendPoints((int) held + 1, spendInto(got));
        AppTests.waitFor(() -> got.get() != null, 10000);
        assertTrue(got.get(), got.get().contains("大米不足"));
        assertEquals(held, AppTestRunner.server().points(uid));
    }

    /**
     * Both callback methods write into the same reference, the success as points plus unit and the
     * failure as its message.
     */
    private static SpendPointsCallback spendInto(final AtomicReference<String> got) {
        return new SpendPointsCallback() {
            public void getSpendPointsResponse(String unit, int points) {
                got.set(points + unit);
            }

            public void getSpendPointsResponseFailed(String message) {
                got.set(message);
            }
        };
    }
}
