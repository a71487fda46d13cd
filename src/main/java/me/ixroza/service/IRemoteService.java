/*
 * A Binder interface in the AIDL layout for three calls: getUid, registerCallback and
 * unregisterCallback. The nested stub is the service side and its private proxy the client side.
 * The proxy writes the interface token and arguments into a Parcel, sends them under a transaction
 * code, then reads an exception header and any result. The stub's onTransact checks the token,
 * reads the arguments in the same order, calls the implementation, and writes a no-exception
 * header before the result. Codes and argument order must match on both sides.
 */
package me.ixroza.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface for calling on to a remote service.
 */
public interface IRemoteService extends IInterface {

  abstract class RemoteServiceStub extends Binder implements IRemoteService {
    public RemoteServiceStub() {
      // Registering this object under DESCRIPTOR lets queryLocalInterface return it to callers in
      // the same process.
      attachInterface(this, DESCRIPTOR);
    }

    public static IRemoteService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // A caller in the same process gets the stub itself and skips parceling, while a remote
      // binder is wrapped in a proxy. A null binder maps to null.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof IRemoteService) {
        return ((IRemoteService) iin);
      }
      return new RemoteServiceProxy(obj);
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        // Answers interface-descriptor queries with DESCRIPTOR.
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_getUid: {
          // enforceInterface throws SecurityException when the caller's token is not DESCRIPTOR,
          // so a call meant for another interface is refused.
          data.enforceInterface(DESCRIPTOR);
          String defaultvalue;
          String __uid = data.readString();
          defaultvalue = this.getUid(__uid);
          reply.writeNoException();
          reply.writeString(defaultvalue);
          return true;
        }
        case TRANSACTION_registerCallback: {
          data.enforceInterface(DESCRIPTOR);
          IRemoteServiceCallback cb;
          // A null binder from the proxy becomes a null callback here.
          cb = IRemoteServiceCallback.CallbackStub.asInterface(data.readStrongBinder());
          this.registerCallback(cb);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterCallback: {
          data.enforceInterface(DESCRIPTOR);
          IRemoteServiceCallback cb;
          cb = IRemoteServiceCallback.CallbackStub.asInterface(data.readStrongBinder());
          this.unregisterCallback(cb);
          reply.writeNoException();
          return true;
        }
      }
      // Unknown codes go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }

    private static final class RemoteServiceProxy implements IRemoteService {
      private IBinder remote;

      RemoteServiceProxy(IBinder remote) {
        this.remote = remote;
      }

      public final IBinder asBinder() {
        return remote;
      }

      public final String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }

      public final String getUid(String def) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String _result;

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(def);
          // Flags 0 make the call synchronous, so it blocks until the service replies.
          remote.transact(RemoteServiceStub.TRANSACTION_getUid, data, reply, 0);
          reply.readException();
          _result = reply.readString();
        }
        finally {
          // Both parcels are recycled in finally, also when transact or readException throws.
          reply.recycle();
          data.recycle();
        }
        return _result;
      }

      public final void registerCallback(IRemoteServiceCallback cb) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          // A null callback is sent as a null binder.
          data.writeStrongBinder((cb != null ? cb.asBinder() : null));
          remote.transact(RemoteServiceStub.TRANSACTION_registerCallback, data, reply, 0);
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }

      public final void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeStrongBinder((cb != null ? cb.asBinder() : null));
          remote.transact(RemoteServiceStub.TRANSACTION_unregisterCallback, data, reply, 0);
          reply.readException();
        }
        finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    /**
     * The three codes are consecutive from FIRST_CALL_TRANSACTION, and the proxy and onTransact
     * must use the same value for each call.
     */
    static final int TRANSACTION_getUid = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 2;
  }


  static final String DESCRIPTOR = "me.ixroza.service.IRemoteService";

  /**
   * def is sent to the service, and the implementation decides when to return it.
   */
  String getUid(String def) throws RemoteException;

  /*
   * Register a callback interface with the service.
   */
  void registerCallback(IRemoteServiceCallback cb) throws RemoteException;

  /*
   * Remove a previously registered callback interface.
   */
  void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException;;
}
