/*
 * Schedules an inexact repeating alarm that starts this service, and turns each poll's reply into
 * a notification. actionStart is the only place that schedules, guarded by the Prefs key.
 * onStartCommand runs Client.push in an AsyncTask. showNotice then builds the notification on the
 * main thread in onPostExecute, and the service stops itself for that start whether or not a
 * notice came back.
 */
package me.ixroza;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import org.json.JSONObject;
import org.json.JSONTokener;

import me.ixroza.receiver.MzPushMessageReceiver;
import me.ixroza.util.ApiResult;
import me.ixroza.util.Client;
import me.ixroza.util.Prefs;
import velvilia.plat.lib.LogUtil;

/**
 * Polls the server's notice (Client.push) every hour and shows the notice it returns, if any, as
 * a notification. A click opens TabFragmentActivity the way a MiPush click does (action
 * Push.Category.TASK with "actionJson"). The schedule is remembered under this class's name in
 * Prefs; AlarmInitReceiver clears that key on shutdown so the next boot schedules it again.
 */
public class PushService extends Service {
    private static final String TAG = LogUtil.makeLogTag(PushService.class);

    /**
     * Schedules the poll unless it is already scheduled.
     */
    public static void actionStart(Context context) {
        String key = PushService.class.getName();
        // Only the presence of the stored value matters; it holds the time of scheduling, and any
        // non-empty value means the alarm is already set.
        if (!TextUtils.isEmpty(Prefs.getString(context, key))) {
            return;
        }
        // Request code 0 with the same explicit intent yields the same PendingIntent each time, so
        // scheduling again replaces the earlier alarm rather than adding one.
        PendingIntent pi = PendingIntent.getService(context, 0,
                new Intent(context, PushService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first poll comes about fifteen minutes after now on the elapsed clock, then roughly
        // hourly; the wakeup type fires it even while the device sleeps.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_HOUR, pi);
        Prefs.putString(context, key, String.valueOf(System.currentTimeMillis()));
        LogUtil.LOGI(TAG, "push poll scheduled");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new AsyncTask<Void, Void, ApiResult>() {
            @Override
            protected ApiResult doInBackground(Void... params) {
                return Client.push(PushService.this);
            }

            @Override
            protected void onPostExecute(ApiResult result) {
                if (result.handleResult(null, "push")) {
                    try {
                        showNotice((JSONObject) new JSONTokener(result.getData()).nextValue());
                    } catch (Exception e) {
                        LogUtil.LOGE(TAG, e.getMessage(), e);
                    }
                }
                // stopSelf with this startId is a no-op if a later start has already arrived, so
                // overlapping polls each finish before the service ends.
                stopSelf(startId);
            }
        }.execute();
        // If the process is killed the service is not restarted; the next alarm starts it again.
        return START_NOT_STICKY;
    }

    /**
     * The notice: {"id", "title", "content", "actionJson"}; no title means nothing to show.
     */
    private void showNotice(JSONObject notice) {
        String title = notice.optString("title");
        if (TextUtils.isEmpty(title)) {
            return;
        }
        Intent open = new Intent(this, TabFragmentActivity.class);
        String actionJson = notice.optString("actionJson");
        if (!TextUtils.isEmpty(actionJson)) {
            open.setAction(MzPushMessageReceiver.ACTION_MZ_PUSH_CATEGORY_TASK);
            open.putExtra("actionJson", actionJson);
        }
        // NEW_TASK is needed because the intent is launched from outside an activity; the other
        // two flags reuse an existing TabFragmentActivity.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The id serves as both notification id and PendingIntent request code: a notice with a
        // new id stays separate, while one with the same id replaces the earlier notification and
        // its extras.
        int id = notice.optInt("id", 1);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.icon)
                .setContentTitle(title)
                .setContentText(notice.optString("content"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
