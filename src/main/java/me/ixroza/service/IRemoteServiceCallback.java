/*
 * A one-way Binder callback with the same stub/proxy layout as IRemoteService, carrying a single
 * uidChanged(String) call. The proxy transacts with FLAG_ONEWAY and no reply parcel, so the caller
 * returns without waiting for the client. The stub checks the token, reads the uid string and
 * calls uidChanged, writing no reply.
 */
package me.ixroza.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface used by RemoteService to notify its clients of uid
 * changes. This is a one-way interface so the server does not block
 * waiting for the client.
 */
public interface IRemoteServiceCallback extends IInterface {

  abstract class CallbackStub extends Binder implements IRemoteServiceCallback {
    public CallbackStub() {
      attachInterface(this, DESCRIPTOR);
    }
    public static IRemoteServiceCallback asInterface(IBinder obj) {
      if ((obj==null)) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // A same-process binder returns the local stub, any other is wrapped in a CallbackProxy, and
      // null maps to null.
      if (((iin!=null)&&(iin instanceof IRemoteServiceCallback))) {
        return ((IRemoteServiceCallback)iin);
      }
      return new CallbackProxy(obj);
    }
    public IBinder asBinder() {
      return this;
    }
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_uidChanged:
        {
          data.enforceInterface(DESCRIPTOR);
          String _uid = data.readString();
          this.uidChanged(_uid);
          // No writeNoException is written because a one-way call has no reply, so an exception
          // thrown by the implementation never reaches the sender.
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static final class CallbackProxy implements IRemoteServiceCallback {
      private IBinder remote;

      CallbackProxy(IBinder remote) {
        this.remote = remote;
      }

      public final IBinder asBinder() {
        return remote;
      }

      public final String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      public final void uidChanged(String _uid) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(_uid);
          // The reply parcel is null because a FLAG_ONEWAY transaction gets none back.
          remote.transact(CallbackStub.TRANSACTION_uidChanged, data, null, IBinder.FLAG_ONEWAY);
        }
        finally {
          data.recycle();
        }
      }
    }

    static final int TRANSACTION_uidChanged = IBinder.FIRST_CALL_TRANSACTION;
  }

  static final String DESCRIPTOR = "me.ixroza.service.IRemoteServiceCallback";

  void uidChanged(String _uid) throws RemoteException;;
}
