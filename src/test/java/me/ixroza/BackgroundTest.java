/*
 * Starts the app's services and receivers the way the system would and checks what they do in
 * turn. The dialog service opens the reward dialog, brings it back to the front and stops itself.
 * Boot schedules the push poll, the poll posts notices, and shutdown clears the schedule. A
 * clicked task push opens the task list, and an exception becomes a track event on the stub
 * server. The remote service hands out the uid and reports its change. The total is fetched on
 * request, and a local success broadcast follows. Where the code hands off an intent, the test
 * passes it on by hand to the next component.
 */
package me.ixroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import com.xiaomi.mipush.sdk.MiPushMessage;

import me.ixroza.receiver.MzPushMessageReceiver;
import me.ixroza.service.DialogService;
import me.ixroza.service.ExceptionService;
import me.ixroza.service.IRemoteService;
import me.ixroza.service.IRemoteServiceCallback;
import me.ixroza.service.RemoteService;
import me.ixroza.util.Prefs;
import me.ixroza.util.UserInfo;
import stubserver.AppTestRunner;

/**
 * The services and receivers, each started the way Android starts it from the
 * manifest or from the app's own broadcast.
 */
@RunWith(AppTestRunner.class)
public class BackgroundTest {
    /**
     * All services and broadcasts here use the Robolectric application, so started activities and
     * services queue on its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aRewardDialogOpensOverOtherAppsComesBackToFrontAndStopsTheServiceWhenClosed() throws Exception {
        Intent start = new Intent(app, DialogService.class).setAction(DialogService.ACTION_MZ_DIALOGSERVICE_DIALOG)
                .putExtra("dialog_message", "恭喜获得<b>100</b>大米").putExtra("dialog_hint", "返回米赚查看");
        // Start ids 1, 2 and 3 follow the three commands this service gets.
        ServiceController<DialogService> service = Robolectric.buildService(DialogService.class, start).create().startCommand(0, 1);

        // Advances the main looper 5 s so the service's delayed work runs before the started
        // activity is read.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        final Intent[] open = new Intent[1];
        AppTests.waitFor(() -> (open[0] = shadowOf(app).getNextStartedActivity()) != null, 5000);
        assertEquals(DataDialogActivity.class.getName(), open[0].getComponent().getClassName());
        ActivityController<DataDialogActivity> dialog = Robolectric.buildActivity(DataDialogActivity.class, open[0]).setup();
        View root = dialog.get().getWindow().getDecorView();
        // The markup in the message is rendered, so the plain text reads without tags, and `texts`
        // joins the two lines with a newline.
        assertTrue(AppTests.texts(root).contains("恭喜获得100大米\n返回米赚查看"));

        // 5 s later the dialog asks the service to bring it to the front again
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        final Intent[] front = new Intent[1];
        AppTests.waitFor(() -> (front[0] = shadowOf(app).getNextStartedService()) != null, 5000);
        assertEquals(DialogService.ACTION_MZ_DIALOGSERVICE_DIALOG_MOVETASKTOFRONT, front[0].getAction());
        // The service never receives the intent the dialog started on its own; it is delivered
        // here by hand as start 2.
        service.withIntent(front[0]).startCommand(0, 2);
        AppTests.waitFor(() -> (open[0] = shadowOf(app).getNextStartedActivity()) != null, 5000);
        dialog.newIntent(open[0]);

        AppTests.withText(root, "知道了").performClick();
        // The close button finishes the dialog; tearing it down afterwards sends the service its
        // stop request.
        assertTrue(dialog.get().isFinishing());
        dialog.pause().stop().destroy();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(DialogService.ACTION_MZ_DIALOGSERVICE_STOPSELF, stop.getAction());
        service.withIntent(stop).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void bootSchedulesThePushPollWhichNotifiesTheServersNoticeAndOpensItsTask() throws Exception {
        AppTests.home();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Boot stores a non-empty value under the push service's class name, and shutdown empties
        // it again at the end of the test.
        assertFalse(Prefs.getString(app, PushService.class.getName()).isEmpty());
        // The alarm's pending intent is unwrapped to the intent it will start, and that same
        // intent is used for both polls.
        Intent poll = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(PushService.class.getName(), poll.getComponent().getClassName());

        // the alarm fires twice: the first system message, then the next one with its task
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each poll builds a fresh service instance, as separate alarm firings would; the
        // notification count goes from 1 to 2.
        Robolectric.buildService(PushService.class, poll).create().startCommand(0, 1);
        AppTests.waitFor(() -> shadowOf(nm).size() == 1, 10000);
        Robolectric.buildService(PushService.class, poll).create().startCommand(0, 2);
        AppTests.waitFor(() -> shadowOf(nm).size() == 2, 10000);
        // The second notice is fetched by id 2.
        Notification notice = shadowOf(nm).getNotification(2);
        assertEquals("新手任务上线", shadowOf(notice).getContentTitle().toString());

        // Opening the tabs activity with the notice's own click intent checks where a tap on it
        // leads.
        Intent click = shadowOf(notice.contentIntent).getSavedIntent();
        final TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class, click).setup().get();
        AppTests.waitFor(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TaskListFragment, 10000);

        // shutdown forgets the schedule, so that the next boot schedules the poll again
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        assertTrue(Prefs.getString(app, PushService.class.getName()).isEmpty());
    }

    @Test
    public void aClickedTaskPushOpensItsScreen() throws Exception {
        AppTests.home();
        // Drains every activity the start queued, so the next one read is the push's.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the start's own activities
        }
        MiPushMessage message = new MiPushMessage();
        // The task push carries its target as JSON nested in a string field.
        message.setContent(new JSONObject().put("action", MzPushMessageReceiver.ACTION_MZ_PUSH_CATEGORY_TASK)
                .put("actionJson", "{\"id\":44,\"name\":\"新手任务\",\"cat\":44}").toString());
        // The receiver is called directly; no push service delivers the message here.
        new MzPushMessageReceiver().onNotificationMessageClicked(app, message);

        Intent click = shadowOf(app).getNextStartedActivity();
        assertEquals(TabFragmentActivity.class.getName(), click.getComponent().getClassName());
        final TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class, click).setup().get();
        AppTests.waitFor(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TaskListFragment, 10000);
    }

    @Test
    public void anExceptionIsReportedAsATrackEvent() throws Exception {
        Intent report = new Intent(app, ExceptionService.class).setAction(ExceptionService.ACTION_MZ_EXCEPTION)
                .putExtra("ex", "java.lang.IllegalStateException: test-exception");
        Robolectric.buildService(ExceptionService.class, report).create().startCommand(0, 1);
        AppTests.waitFor(() -> AppTestRunner.server().events().toString().contains("test-exception"), 10000);
        assertTrue(AppTestRunner.server().events().toString().contains("appException"));
    }

    @Test
    public void otherAppsGetTheUidAndHearOfItsChange() throws Exception {
        Intent bind = new Intent(IRemoteService.class.getName()).setPackage(app.getPackageName());
        ServiceController<RemoteService> service = Robolectric.buildService(RemoteService.class, bind).create();
        IRemoteService remote = IRemoteService.RemoteServiceStub.asInterface(service.get().onBind(bind));
        // Before any login, `getUid` returns the default it is given.
        assertEquals("none", remote.getUid("none"));

        final List<String> heard = new ArrayList<String>();
        remote.registerCallback(new IRemoteServiceCallback.CallbackStub() {
            @Override
            public void uidChanged(String uid) {
                heard.add(uid);
            }
        });
        // Logging in through the normal start gives the user a uid, which the remote service then
        // returns.
        AppTests.home();
        String uid = UserInfo.getInstance(app).getUid();
        assertEquals(uid, remote.getUid("none"));

        Intent changed = new Intent(RemoteService.ACTION_UID_CHANGED).setPackage(app.getPackageName());
        // Binding with the uid-changed action returns a messenger binder, not the AIDL one.
        IBinder messenger = service.get().onBind(changed);
        new Messenger(messenger).send(Message.obtain(null, RemoteService.MSG_UID_CHANGED));
        // The message is handled on the main looper, so it must idle before the callback list is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(uid, heard.get(0));
    }

    @Test
    public void theTotalIsFetchedAfterAnAwardAndTheScreensHearOfIt() throws Exception {
        final TabFragmentActivity home = AppTests.home();
        String uid = UserInfo.getInstance(home).getUid();
        // The stub server's total rises by 700 before the request, so the fetched value differs
        // from the start's.
        AppTestRunner.server().addPoints(uid, 700);
        final long points = AppTestRunner.server().points(uid);
        final boolean[] success = new boolean[1];
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                success[0] = true;
            }
        }, new IntentFilter(MzReceiver.ACTION_SUCCESS));

        // The request goes out by local broadcast, and success is heard back the same way.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent(MzReceiver.ACTION_TOTAL_DAMI));
        AppTests.waitFor(() -> success[0], 10000);
        assertEquals(points, Prefs.getLong(home, "dami"));
        // `dami` must equal the server's points, while `total_dami` only has to be at least that
        // much.
        assertTrue(Prefs.getLong(home, "total_dami") >= points);
    }
}
