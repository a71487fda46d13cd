/*
 * Shows DataDialogActivity from a background HandlerThread, driven by start commands. A DIALOG
 * action queues message 10 with a 5 s delay, DIALOG_MOVETASKTOFRONT queues message 20 at once, and
 * STOPSELF stops the service. Messages 10 and 20 launch the activity, through an "am start"
 * process when RomUtils.isOppo() reports true and through startActivity otherwise. After a message
 * 10, a message 30 follows 5 s later and sends a local MOVETASKTOFRONT broadcast with the same
 * extras. The handler and looper are built in onCreate, and onDestroy quits the looper, so
 * messages still queued then are dropped.
 */
package me.ixroza.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.ixroza.DataDialogActivity;
import velvilia.plat.lib.LogUtil;

import velvilia.plat.util.RomUtils;

public class DialogService extends Service {

  private static final String logTag = LogUtil.makeLogTag(DialogService.class);

  public static final String ACTION_MZ_DIALOGSERVICE_DIALOG = "me.ixroza.intent.action.DialogService.DIALOG";
  public static final String ACTION_MZ_DIALOGSERVICE_DIALOG_MOVETASKTOFRONT = "me.ixroza.intent.action.DialogService.DIALOG_MOVETASKTOFRONT";
  public static final String ACTION_MZ_DIALOGSERVICE_STOPSELF = "me.ixroza.intent.action.DialogService.STOPSELF";

  private volatile DialogHandler handler;
  private volatile Looper looper;

  @Override
  public IBinder onBind(Intent arg0) {
    // Binding yields no binder, so the service is driven only through startService commands.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    HandlerThread thread = new HandlerThread("Service[DialogService]");
    thread.start();
    // getLooper blocks until the new thread has prepared its looper, so the handler can be built
    // right away.
    looper = thread.getLooper();
    handler = new DialogHandler(looper);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    
    if(ACTION_MZ_DIALOGSERVICE_DIALOG.equals(intent.getAction())){
      Message msg = Message.obtain();
      msg.what = 10;
      msg.setData(intent.getExtras());
      // The dialog is shown 5000 ms after the command arrives, not at once.
      handler.sendMessageDelayed(msg, 5000);
    }
    else if(ACTION_MZ_DIALOGSERVICE_DIALOG_MOVETASKTOFRONT.equals(intent.getAction())){
      Message msg = Message.obtain();
      msg.what = 20;
      msg.setData(intent.getExtras());
      handler.sendMessage(msg);
    }
    else if(ACTION_MZ_DIALOGSERVICE_STOPSELF.equals(intent.getAction())){
      stopSelf();
    }
    // If the process is killed, the service is not restarted unless start commands are still
    // pending.
    return START_NOT_STICKY;
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Quitting drops pending messages, so a delayed 10 or 30 that has not yet run never runs.
    looper.quit();
    LogUtil.LOGI(logTag, "onDestroy");
  }
  
  private final class DialogHandler extends Handler {
    public DialogHandler(Looper looper) {
      super(looper);
    }
    
    @Override
    public final void handleMessage(Message msg) {
      if(msg.what == 10 || msg.what == 20){
        // Stays false if RomUtils throws, so a failed check falls back to the startActivity path.
        boolean isOppo = false;
        try {
          LogUtil.LOGI(logTag, "RomUtil:" + RomUtils.getName());
          isOppo = RomUtils.isOppo();
        } catch (Exception e1) {
          LogUtil.LOGE(logTag, e1.getMessage(), e1);
        }
       
        try {
          if(isOppo){
            // Start the dialog activity through the "am" command line tool
            List<String> cmds = new ArrayList<String>();
            cmds.add("am");
            cmds.add("start");
            
            cmds.add("-n");
            // The component is fixed to the me.ixroza package, while -p uses whatever
            // getPackageName() returns.
            cmds.add("me.ixroza/me.ixroza.DataDialogActivity");
            
            cmds.add("-p");
            cmds.add(getPackageName());
            cmds.add("-f");
            // am takes flags as a decimal integer, so FLAG_ACTIVITY_NEW_TASK (0x10000000) is
            // passed as "268435456".
            cmds.add("" + Intent.FLAG_ACTIVITY_NEW_TASK);
            // Process.myUserHandle() and the --user option both need API 17, so older devices
            // start the activity without naming a user.
            if(Build.VERSION.SDK_INT >= 17){
              cmds.add("--user");
              cmds.add(String.valueOf(android.os.Process.myUserHandle().hashCode()));
            }

            Bundle bundle = msg.getData();
            String dialog_message = bundle.getString("dialog_message");
            String dialog_hint = bundle.getString("dialog_hint");
            // Only non-empty strings become extras: a message "Hi" with no hint adds "--es
            // dialog_message Hi" and nothing for the hint.
            if(!TextUtils.isEmpty(dialog_message)){
              cmds.add("--es");
            }
            if(!TextUtils.isEmpty(dialog_message)){
              cmds.add("dialog_message");
              cmds.add(dialog_message);
            }
            if(!TextUtils.isEmpty(dialog_hint)){
              cmds.add("--es");
              cmds.add("dialog_hint");
              cmds.add(dialog_hint);
            }

            amStartCmd(cmds);
          }
          else{
            Intent dialog = new Intent(getApplicationContext(), DataDialogActivity.class);
            dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Unlike the am path, which passes only the two strings, every extra in the bundle is
            // copied here.
            dialog.putExtras(msg.getData());
            startActivity(dialog);
          }

          // Only the delayed dialog (10) schedules the move-to-front broadcast; a 20 does not.
          if(msg.what == 10){
            Message _msg = Message.obtain();
            _msg.what = 30;
            _msg.setData(msg.getData());
            // Fires 5000 ms after the launch, which is 10 s after the original DIALOG command.
            handler.sendMessageDelayed(_msg, 5000);
          }
        } catch (Exception e) {
          LogUtil.LOGE(logTag, e.getMessage(), e);
        }
      }
      else if(msg.what == 30){
        Intent intent = new Intent("me.ixroza.intent.action.DataDialogActivity.MOVETASKTOFRONT");
        intent.putExtras(msg.getData());
        // LocalBroadcastManager reaches only receivers registered with it in this process.
        LocalBroadcastManager.getInstance(DialogService.this).sendBroadcast(intent);
      }
    }
  }; 
  
  /**
   * Any exec failure, including a missing binary, is logged and swallowed. The spawned process's
   * output is read to the end and discarded, and its streams are closed.
   */
  public static void amStartCmd(List<String> cmds) {
    try{
      // A null environment and directory make the child inherit this process's environment and
      // working directory.
      Process process = Runtime.getRuntime().exec(cmds.toArray(new String[]{}), null, null);
      // Closing stdin gives the child EOF, so it never waits for input.
      process.getOutputStream().close();
      // Stdout is read to EOF first, then stderr, so this call blocks until the child closes its
      // output.
      drainAndClose(process.getInputStream());
      drainAndClose(process.getErrorStream());
    }
    catch (Throwable e) {
      LogUtil.LOGE(logTag, e.getMessage(), e);
    }
  }

  /**
   * Reads 512 bytes at a time until EOF, then closes the stream in finally even if a read throws.
   * The IOException still reaches the caller.
   */
  private static void drainAndClose(InputStream in) throws IOException {
    try {
      byte[] buf = new byte[512];
      while (in.read(buf) != -1) {
      }
    } finally {
      in.close();
    }
  }
}
