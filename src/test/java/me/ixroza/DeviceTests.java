package me.ixroza;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/** Plays the device for the install tests: runs started services, installs packages, moves time. */
final class DeviceTests {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs every service the app started since the last call (one instance per class, as Android does). */
    @SuppressWarnings("unchecked")
    List<String> runServices() throws Exception {
        List<String> ran = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, ++startId);
            ran.add(name + (intent.getAction() == null ? "" : " " + intent.getAction()));
        }
        return ran;
    }

    /** A mounted SD card with room to spare. */
    static void sdCard() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        java.io.File dir = app().getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
        org.robolectric.shadows.ShadowStatFs.registerStats(dir, 100000, 50000, 50000);
    }

    /** The package installer: installs the archive and sends the package broadcast. */
    static void install(String pkg, String apkPath) {
        PackageInfo pi = archive(pkg, apkPath);
        shadowOf(app().getPackageManager()).installPackage(pi);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pkg, null));
        systemBroadcast(added);
    }

    /** A broadcast only the system sends: delivered to the receivers the manifest registers for it. */
    static void systemBroadcast(Intent intent) {
        for (android.content.BroadcastReceiver r : shadowOf(app()).getReceiversForIntent(intent)) {
            r.onReceive(app(), intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the package parser reads from a downloaded archive. */
    static PackageInfo archive(String pkg, String apkPath) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.sourceDir = apkPath;
        pi.applicationInfo.publicSourceDir = apkPath;
        return pi;
    }

    /** The running processes as the activity manager reports them, the package in front or not. */
    static void processes(String pkg, boolean front) {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, null);
        own.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo(pkg, 2, null);
        other.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        list.add(own);
        list.add(other);
        // each context has its own manager: the app's and the trial-time service's
        for (Context c : new Context[] {app(), velvilia.plat.PlatTests.localService()}) {
            if (c != null) {
                shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
            }
        }
    }

    /** Lets the device's clock run on, a few seconds at a time so timers tick. */
    static void pass(int seconds) throws Exception {
        for (int s = 0; s < seconds; s++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            velvilia.plat.PlatTests.idleLocalService();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** AppTests.waitFor, telling what the screen shows when it times out. */
    static void waitFor(View root, java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        try {
            AppTests.waitFor(condition, millis);
        } catch (AssertionError e) {
            throw new AssertionError("timed out; the screen shows: " + AppTests.texts(root).replace('\n', '|'));
        }
    }

    /** Taps the text: the click goes to the nearest view that takes clicks. */
    static void tap(View root, String text) {
        View v = AppTests.withText(root, text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Clicks the list row holding the view, as a tap on it does. */
    static void clickRow(View inRow) {
        View row = inRow;
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int pos = list.getPositionForView(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
    }
}
