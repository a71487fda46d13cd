package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;
import velvilia.plat.AppStatusService;
import velvilia.plat.PointsCallback;
import velvilia.plat.SpendPointsCallback;
import velvilia.plat.VelviliaPlat;
import velvilia.plat.localapp.LocalAppStore;
import velvilia.plat.util.HttpClients;
import velvilia.plat.util.PlatUtils;
import velvilia.plat.util.TaskListResult;

/** J79, J80: the offer-wall library's calls that no screen makes, against the server stand-in. */
@RunWith(AppTestRunner.class)
public class PlatSurfaceTest {
    private static final String UPLOAD_HOST = "up.platform.example";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The inventory goes to its own host: here a host-name mapping to the stand-in, as a hosts file would. */
    private static void routeUploadHostToTheStandIn() {
        OkHttpClient client = HttpClients.getOkHttpClient();
        for (Interceptor i : client.interceptors()) {
            if (i instanceof UploadHost) {
                return;
            }
        }
        client.interceptors().add(new UploadHost());
    }

    private static final class UploadHost implements Interceptor {
        @Override
        public com.squareup.okhttp.Response intercept(Chain chain) throws java.io.IOException {
            HttpUrl url = chain.request().httpUrl();
            if (!UPLOAD_HOST.equals(url.host())) {
                return chain.proceed(chain.request());
            }
            HttpUrl server = HttpUrl.parse(AppTestRunner.server().url());
            return chain.proceed(chain.request().newBuilder()
                    .url(url.newBuilder().host(server.host()).port(server.port()).build()).build());
        }
    }

    @Test
    public void anInstalledAppIsAddedToTheInventoryAndUploaded() throws Exception {
        routeUploadHostToTheStandIn();
        AppTests.home();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.installedgame";
        game.versionName = "1.2";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        shadowOf(app.getPackageManager()).installPackage(game);
        // delivered to the manifest's receiver as Android does (Robolectric's broadcast does not
        // match its package-scheme filter)
        new velvilia.plat.receiver.AppStatusReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + game.packageName)));

        Intent status = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (AppStatusService.ACTION_APP_STATUS.equals(next.getAction())) {
                status = next;
            }
        }
        Robolectric.buildService(AppStatusService.class, status).create().startCommand(0, 1);
        AppTests.waitFor(() -> AppTestRunner.server().events().toString().contains("\"app_upload\""), 10000);
        assertTrue(AppTestRunner.server().events().toString().contains(game.packageName));
        AppTests.waitFor(() -> LocalAppStore.getUploadAppList(app) == null, 10000);
    }

    @Test
    public void theWallsListsPointsAndOffersScreen() throws Exception {
        AppTests.home();
        String uid = UserInfo.getInstance(app).getUid();
        VelviliaPlat plat = PlatUtils.getVelviliaConnect(app);

        TaskListResult list = plat.fetch();
        assertTrue(list.getMsg(), list.isIsok());
        TaskListResult detail = plat.appDetail(list.getTasks().get(0));
        assertTrue(detail.getMsg(), detail.isIsok());
        assertEquals(list.getTasks().get(0).getPackageName(), detail.getAds().getPackageName());
        TaskListResult checkins = plat.fetchCheckins();
        assertTrue(checkins.isIsok() || !checkins.getMsg().startsWith("err:"));

        AppTestRunner.server().addPoints(uid, 300);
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
        assertEquals(held + "大米", got.get());

        got.set(null);
        plat.spendPoints(100, spendInto(got));
        AppTests.waitFor(() -> got.get() != null, 10000);
        assertEquals((held - 100) + "大米", got.get());
        assertEquals(held - 100, AppTestRunner.server().points(uid));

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
        PlatUtils.getVelviliaConnect(app).spendPoints((int) held + 1, spendInto(got));
        AppTests.waitFor(() -> got.get() != null, 10000);
        assertTrue(got.get(), got.get().contains("大米不足"));
        assertEquals(held, AppTestRunner.server().points(uid));
    }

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
