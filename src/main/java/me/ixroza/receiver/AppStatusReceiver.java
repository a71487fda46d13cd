/*
 * Records which apps the user installs shortly after clicking a task, filing each package name
 * under a preference key chosen by the channel value from AdChannel.getFrom. A package-added or
 * package-replaced broadcast is reduced to its package name, and this app's own package is
 * skipped. The install is kept only if it lands before the stored click_time plus one hour. The
 * name is then appended with a trailing comma to that channel's list in Prefs, and for channels 11
 * and 32 the new app is also launched. Fresh installs and updates run through two copies of the
 * same channel table.
 */
package me.ixroza.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import me.ixroza.util.Prefs;

import velvilia.plat.AdChannel;

/**
 * The receiver holds no state of its own: click time, channel and package lists are read from and
 * written back to Prefs on every broadcast, so each broadcast sees the appends made by earlier
 * ones.
 */
public class AppStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Additions and replacements enter the recording logic here, and the EXTRA_REPLACING
        // checks inside split them into updates and fresh installs.
        if (Intent.ACTION_PACKAGE_ADDED.equals(action) ||
                Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            // The data string is a package URI such as package:com.example.game.
            String dataString = intent.getDataString();
            // A broadcast without data carries no package to record, so all add and replace
            // handling is skipped.
            if (dataString != null) {
                // For the example above indexOf returns 7 and substring(8) yields
                // com.example.game; with no colon indexOf gives -1 and substring(0) keeps the
                // whole string.
                int index = dataString.indexOf(':');
                String packageName = dataString.substring(index + 1);
                // Empty names and this app's own package are ignored, so installing or updating
                // this app never adds it to a channel list.
                if (packageName != null && !"".equals(packageName) &&
                        !packageName.equals(context.getPackageName())) {
                    // During an update Android sends ADDED with EXTRA_REPLACING true, then
                    // REPLACED. This branch takes the REPLACED broadcast, and the else-if below
                    // requires EXTRA_REPLACING false for ADDED, so one update is counted once.
                    if (Intent.ACTION_PACKAGE_REPLACED.equals(action) &&
                            intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {

                        // click_time holds epoch milliseconds, since it goes straight into
                        // Calendar.setTimeInMillis; the window below is measured from it.
                        long clickTime = Prefs.getLong(context, "click_time");
                        // Calendar.getInstance uses the default time zone, but only the
                        // millisecond value is compared afterwards, so the zone does not move the
                        // window.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(clickTime);
                        // Adding one HOUR_OF_DAY moves the deadline an hour on, so a click at
                        // 10:00:00 gives a deadline of 11:00:00, and an install at exactly
                        // 11:00:00 is dropped by the strict comparison.
                        calendar.add(Calendar.HOUR_OF_DAY, 1);

                        // only packages installed within an hour of the last task click are recorded
                        if (System.currentTimeMillis() < calendar.getTimeInMillis()) {
                            // The channel is read only after the time check passes and picks the
                            // preference list the package joins; a value with no case below leaves
                            // every list unchanged.
                            int from = AdChannel.getFrom(context);
                            // Each case reads its channel's list, appends the package plus a comma
                            // and writes it back, so a.app, becomes a.app,b.app, after b.app
                            // installs. No case checks for an existing entry, so a package
                            // reinstalled inside the window appears twice.
                            switch (from) {
                                case 11:
                                    // Channel 11 keeps its list under its own key and, unlike most
                                    // channels, also opens the app just installed.
                                    String pkg = Prefs.getString(context, "acttaskdetailumeng_package_name");
                                    // The stored value grows as a comma-terminated list: after two
                                    // installs it reads first.pkg,second.pkg, with a comma after
                                    // every entry.
                                    Prefs.putString(context, "acttaskdetailumeng_package_name", pkg + packageName + ",");
                                    // getLaunchIntentForPackage gives null for a package with no
                                    // launcher activity; the install is still recorded but nothing
                                    // opens.
                                    Intent tmpIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                                    if (tmpIntent != null) {
                                        // NEW_TASK is required because a receiver's Context is not
                                        // an Activity, and startActivity from such a context
                                        // without it throws.
                                        tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        // The launch comes after the Prefs write, so the package
                                        // is already listed even if starting the activity throws.
                                        context.startActivity(tmpIntent);// openapp
                                    }
                                    break;
                                // Channel 16 only records the package; no app is launched.
                                case 16:
                                    // pkg is the variable declared in case 11, because all cases
                                    // of a Java switch share one scope, so later cases assign it
                                    // without redeclaring.
                                    pkg = Prefs.getString(context, "acttaskdetailjuzi_package_name");
                                    Prefs.putString(context, "acttaskdetailjuzi_package_name", pkg + packageName + ",");
                                    break;
                                // Channel 32 behaves like channel 11: it records the package, then
                                // opens it if a launch intent exists.
                                case 32:
                                    pkg = Prefs.getString(context, "acttaskdetaildianju_package_name");
                                    Prefs.putString(context, "acttaskdetaildianju_package_name", pkg + packageName + ",");
                                    // tmpIntent, like pkg, is declared in case 11 and only
                                    // assigned here, which is legal because this case sets it
                                    // before reading it.
                                    tmpIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                                    if (tmpIntent != null) {
                                        tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(tmpIntent);// openapp
                                    }
                                    break;
                                // Channel 10 and every case after it follow the record-only
                                // pattern, each with its own key, so only the key string differs
                                // between them.
                                case 10:
                                    pkg = Prefs.getString(context, "acttaskdetailyoumi_package_name");
                                    Prefs.putString(context, "acttaskdetailyoumi_package_name", pkg + packageName + ",");
                                    break;
                                case 39:
                                    pkg = Prefs.getString(context, "acttaskdetaildomob_package_name");
                                    Prefs.putString(context, "acttaskdetaildomob_package_name", pkg + packageName + ",");
                                    break;
                                case 28:
                                    pkg = Prefs.getString(context, "acttaskdetailwiyun_package_name");
                                    Prefs.putString(context, "acttaskdetailwiyun_package_name", pkg + packageName + ",");
                                    break;
                                case 43:
                                    pkg = Prefs.getString(context, "acttaskdetaillimei_package_name");
                                    Prefs.putString(context, "acttaskdetaillimei_package_name", pkg + packageName + ",");
                                    break;
                                case 36:
                                    pkg = Prefs.getString(context, "acttaskdetailqumi_package_name");
                                    Prefs.putString(context, "acttaskdetailqumi_package_name", pkg + packageName + ",");
                                    break;
                                case 35:
                                    pkg = Prefs.getString(context, "acttaskdetailmiidi_package_name");
                                    Prefs.putString(context, "acttaskdetailmiidi_package_name", pkg + packageName + ",");
                                    break;
                                case 27:
                                    pkg = Prefs.getString(context, "acttaskdetailyjf_package_name");
                                    Prefs.putString(context, "acttaskdetailyjf_package_name", pkg + packageName + ",");
                                    break;
                                case 20:
                                    pkg = Prefs.getString(context, "acttaskdetailappdriver_package_name");
                                    Prefs.putString(context, "acttaskdetailappdriver_package_name", pkg + packageName + ",");
                                    break;
                                case 21:
                                    pkg = Prefs.getString(context, "acttaskdetaildianjin_package_name");
                                    Prefs.putString(context, "acttaskdetaildianjin_package_name", pkg + packageName + ",");
                                    break;
                                case 19:
                                    pkg = Prefs.getString(context, "acttaskdetailuucun_package_name");
                                    Prefs.putString(context, "acttaskdetailuucun_package_name", pkg + packageName + ",");
                                    break;
                                case 40:
                                    pkg = Prefs.getString(context, "acttaskdetailwinads_package_name");
                                    Prefs.putString(context, "acttaskdetailwinads_package_name", pkg + packageName + ",");
                                    break;
                                case 34:
                                    pkg = Prefs.getString(context, "acttaskdetailader_package_name");
                                    Prefs.putString(context, "acttaskdetailader_package_name", pkg + packageName + ",");
                                    break;
                                case 22:
                                    pkg = Prefs.getString(context, "acttaskdetaildatou_package_name");
                                    Prefs.putString(context, "acttaskdetaildatou_package_name", pkg + packageName + ",");
                                    break;
                                case 7:
                                    pkg = Prefs.getString(context, "acttaskdetailwaps_package_name");
                                    Prefs.putString(context, "acttaskdetailwaps_package_name", pkg + packageName + ",");
                                    break;
                                case 31:
                                    pkg = Prefs.getString(context, "acttaskdetailmiji_package_name");
                                    Prefs.putString(context, "acttaskdetailmiji_package_name", pkg + packageName + ",");
                                    break;
                                case 12:
                                    pkg = Prefs.getString(context, "acttaskdetaildianjoy_package_name");
                                    Prefs.putString(context, "acttaskdetaildianjoy_package_name", pkg + packageName + ",");
                                    break;
                                case 41:
                                    pkg = Prefs.getString(context, "acttaskdetailbaidu_package_name");
                                    Prefs.putString(context, "acttaskdetailbaidu_package_name", pkg + packageName + ",");
                                    break;
                                case 33:
                                    pkg = Prefs.getString(context, "acttaskdetailzhuamao_package_name");
                                    Prefs.putString(context, "acttaskdetailzhuamao_package_name", pkg + packageName + ",");
                                    break;
                                case 37:
                                    pkg = Prefs.getString(context, "acttaskdetailaarki_package_name");
                                    Prefs.putString(context, "acttaskdetailaarki_package_name", pkg + packageName + ",");
                                    break;
                            }
                        }
                    } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) &&
                            !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {

                        // Fresh installs (ADDED without EXTRA_REPLACING) land here and go through
                        // the same one-hour window and channel table as the replace path above;
                        // both tables hold the same cases, keys and launch behaviour.
                        int from = AdChannel.getFrom(context);

                        // The deadline is the same as on the replace path: click_time plus one
                        // hour, and the current time must be strictly earlier.
                        long clickTime = Prefs.getLong(context, "click_time");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(clickTime);
                        // setTimeInMillis followed by this add gives click_time + 3,600,000 ms;
                        // with click_time 1,000,000 the install must arrive before 4,600,000.
                        calendar.add(Calendar.HOUR_OF_DAY, 1);

                        // only packages installed within an hour of the last task click are recorded
                        if (System.currentTimeMillis() < calendar.getTimeInMillis()) {
                            // Cases 11 and 32 record and launch, the others only record, and a
                            // channel value with no case writes nothing.
                            switch (from) {
                                case 11:
                                    String pkg = Prefs.getString(context, "acttaskdetailumeng_package_name");
                                    Prefs.putString(context, "acttaskdetailumeng_package_name", pkg + packageName + ",");
                                    // The null check skips the launch for packages without a
                                    // launcher entry; the package name was already saved just
                                    // above.
                                    Intent tmpIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                                    if (tmpIntent != null) {
                                        tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(tmpIntent);// openapp
                                    }
                                    break;
                                case 16:
                                    pkg = Prefs.getString(context, "acttaskdetailjuzi_package_name");
                                    Prefs.putString(context, "acttaskdetailjuzi_package_name", pkg + packageName + ",");
                                    break;
                                case 32:
                                    pkg = Prefs.getString(context, "acttaskdetaildianju_package_name");
                                    Prefs.putString(context, "acttaskdetaildianju_package_name", pkg + packageName + ",");
                                    // For channel 32 tmpIntent is reassigned with a second
                                    // launcher lookup; if the package has no launcher activity,
                                    // its name stays recorded and nothing opens.
                                    tmpIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                                    if (tmpIntent != null) {
                                        tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(tmpIntent);// openapp
                                    }
                                    break;
                                // Keys here match the replace path one for one, so a package is
                                // filed under the same list whether it arrived fresh or as an
                                // update.
                                case 10:
                                    pkg = Prefs.getString(context, "acttaskdetailyoumi_package_name");
                                    Prefs.putString(context, "acttaskdetailyoumi_package_name", pkg + packageName + ",");
                                    break;
                                case 39:
                                    pkg = Prefs.getString(context, "acttaskdetaildomob_package_name");
                                    Prefs.putString(context, "acttaskdetaildomob_package_name", pkg + packageName + ",");
                                    break;
                                case 28:
                                    pkg = Prefs.getString(context, "acttaskdetailwiyun_package_name");
                                    Prefs.putString(context, "acttaskdetailwiyun_package_name", pkg + packageName + ",");
                                    break;
                                case 43:
                                    pkg = Prefs.getString(context, "acttaskdetaillimei_package_name");
                                    Prefs.putString(context, "acttaskdetaillimei_package_name", pkg + packageName + ",");
                                    break;
                                case 36:
                                    pkg = Prefs.getString(context, "acttaskdetailqumi_package_name");
                                    Prefs.putString(context, "acttaskdetailqumi_package_name", pkg + packageName + ",");
                                    break;
                                case 35:
                                    pkg = Prefs.getString(context, "acttaskdetailmiidi_package_name");
                                    Prefs.putString(context, "acttaskdetailmiidi_package_name", pkg + packageName + ",");
                                    break;
                                case 27:
                                    pkg = Prefs.getString(context, "acttaskdetailyjf_package_name");
                                    Prefs.putString(context, "acttaskdetailyjf_package_name", pkg + packageName + ",");
                                    break;
                                case 20:
                                    pkg = Prefs.getString(context, "acttaskdetailappdriver_package_name");
                                    Prefs.putString(context, "acttaskdetailappdriver_package_name", pkg + packageName + ",");
                                    break;
                                case 21:
                                    pkg = Prefs.getString(context, "acttaskdetaildianjin_package_name");
                                    Prefs.putString(context, "acttaskdetaildianjin_package_name", pkg + packageName + ",");
                                    break;
                                case 19:
                                    pkg = Prefs.getString(context, "acttaskdetailuucun_package_name");
                                    Prefs.putString(context, "acttaskdetailuucun_package_name", pkg + packageName + ",");
                                    break;
                                case 40:
                                    pkg = Prefs.getString(context, "acttaskdetailwinads_package_name");
                                    Prefs.putString(context, "acttaskdetailwinads_package_name", pkg + packageName + ",");
                                    break;
                                case 34:
                                    pkg = Prefs.getString(context, "acttaskdetailader_package_name");
                                    Prefs.putString(context, "acttaskdetailader_package_name", pkg + packageName + ",");
                                    break;
                                case 22:
                                    pkg = Prefs.getString(context, "acttaskdetaildatou_package_name");
                                    Prefs.putString(context, "acttaskdetaildatou_package_name", pkg + packageName + ",");
                                    break;
                                case 7:
                                    pkg = Prefs.getString(context, "acttaskdetailwaps_package_name");
                                    Prefs.putString(context, "acttaskdetailwaps_package_name", pkg + packageName + ",");
                                    break;
                                case 31:
                                    pkg = Prefs.getString(context, "acttaskdetailmiji_package_name");
                                    Prefs.putString(context, "acttaskdetailmiji_package_name", pkg + packageName + ",");
                                    break;
                                case 12:
                                    pkg = Prefs.getString(context, "acttaskdetaildianjoy_package_name");
                                    Prefs.putString(context, "acttaskdetaildianjoy_package_name", pkg + packageName + ",");
                                    break;
                                case 41:
                                    pkg = Prefs.getString(context, "acttaskdetailbaidu_package_name");
                                    Prefs.putString(context, "acttaskdetailbaidu_package_name", pkg + packageName + ",");
                                    break;
                                case 33:
                                    pkg = Prefs.getString(context, "acttaskdetailzhuamao_package_name");
                                    Prefs.putString(context, "acttaskdetailzhuamao_package_name", pkg + packageName + ",");
                                    break;
                                case 37:
                                    pkg = Prefs.getString(context, "acttaskdetailaarki_package_name");
                                    Prefs.putString(context, "acttaskdetailaarki_package_name", pkg + packageName + ",");
                                    break;
                            }
                        }
                    }
                }
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            String dataString = intent.getDataString();
            if (dataString != null) {
                int index = dataString.indexOf(':');
                String packageName = dataString.substring(index + 1);
                if (packageName != null && !"".equals(packageName) &&
                        !packageName.equals(context.getPackageName()) &&
                        intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    // removals are not tracked
                }
            }
        }

    }
}
