/*
 * A bound service that the bind action maps to one of two binders. The IRemoteService class name
 * gets serviceBinder, whose getUid reloads user data and whose register calls manage the callback
 * list. ACTION_UID_CHANGED gets a Messenger, and each MSG_UID_CHANGED sent through it reloads user
 * data and pushes the uid to every registered callback. The handler is created while the service
 * object is built, so it runs on the main thread, while binder calls arrive on binder threads.
 */
package me.ixroza.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import velvilia.plat.lib.LogUtil;
import me.ixroza.util.UserInfo;

public class RemoteService extends Service {

  private static final String logTag = LogUtil.makeLogTag(RemoteService.class);

  /**
   * This is a list of callbacks that have been registered with the service.
   */
  final RemoteCallbackList<IRemoteServiceCallback> callbacks = new RemoteCallbackList<IRemoteServiceCallback>();
  
  public static final String ACTION_UID_CHANGED = "me.ixroza.service.IRemoteService.Changed";
  public static final int MSG_UID_CHANGED = 1;
  
  final Messenger messenger = new Messenger(new ServiceHandler());

  final class ServiceHandler extends Handler {
    @Override
    public final void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_UID_CHANGED:
          final UserInfo user = UserInfo.getInstance(getApplicationContext());
          user.loadAllUserData();
          final int numListeners = callbacks.beginBroadcast();
          for (int i = 0; i < numListeners; i++) {
            try {
              callbacks.getBroadcastItem(i).uidChanged(user.getUid());
            }
            catch (RemoteException e) {
            }
          }
          callbacks.finishBroadcast();
          break;
        default:
          // Other message codes are left to the default Handler behaviour.
          super.handleMessage(msg);
      }
    }
  }
  
  @Override
  public void onCreate() {
    int pid = Process.myPid();
    LogUtil.LOGI(logTag, "onCreate pid:" + pid);
  }

  @Override
  public void onDestroy() {
    LogUtil.LOGI(logTag, "onDestroy");
    // kill unregisters every callback, and later registrations are refused.
    callbacks.kill();
  }

  @Override
  public IBinder onBind(Intent intent) {
    int pid = Process.myPid();
    LogUtil.LOGI(logTag, "onBind pid:" + pid);
    
    if(IRemoteService.class.getName().equals(intent.getAction())){
      return serviceBinder;
    }
    else if(ACTION_UID_CHANGED.equals(intent.getAction())){
      return messenger.getBinder();
    }

    // Any other action gets no binder, so that bind yields nothing usable.
    return null;
  }
  

  /**
   * Binder implementation of IRemoteService.
   */
  private final IRemoteService.RemoteServiceStub serviceBinder = new IRemoteService.RemoteServiceStub() {
    @Override
    public final String getUid(String defUid) {
      final UserInfo user = UserInfo.getInstance(getApplicationContext());
      user.loadAllUserData();
      
      // An unregistered user yields the caller's defUid, not the stored uid.
      return user.isRegistered() ? user.getUid() : defUid;
    }

    @Override
    public final void registerCallback(IRemoteServiceCallback cb) {
      // Null callbacks are ignored instead of passed to RemoteCallbackList.
      if (cb != null) {
        callbacks.register(cb);
      }
    }

    @Override
    public void unregisterCallback(IRemoteServiceCallback cb) {
      if (cb != null){
        callbacks.unregister(cb);
      }
    }
  };
}
