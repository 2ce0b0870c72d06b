/*
 * Stand-in for the Play Store's package-update service interface (an AIDL interface bound with the action
 * "com.google.android.finsky.BIND_PACKAGE_UPDATE_SERVICE"), which no registry serves. Only what
 * PlayServicesUpdateSession calls: requestUpdate(package, options) and Stub.asInterface.
 */
package store.vending.api.update.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PackageUpdateService extends IInterface {
  String DESCRIPTOR = "store.vending.api.update.service.PackageUpdateService";

  Bundle requestUpdate(String packageName, Bundle options) throws RemoteException;

  abstract class Stub extends Binder implements PackageUpdateService {
    static final int TRANSACTION_requestUpdate = IBinder.FIRST_CALL_TRANSACTION;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static PackageUpdateService asInterface(IBinder obj) {
      if (obj == null) return null;
      IInterface local = obj.queryLocalInterface(DESCRIPTOR);
      if (local instanceof PackageUpdateService) return (PackageUpdateService) local;
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code != TRANSACTION_requestUpdate) return super.onTransact(code, data, reply, flags);
      data.enforceInterface(DESCRIPTOR);
      Bundle result = requestUpdate(data.readString(), data.readBundle(getClass().getClassLoader()));
      reply.writeNoException();
      reply.writeBundle(result);
      return true;
    }

    private static final class Proxy implements PackageUpdateService {
      private final IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public Bundle requestUpdate(String packageName, Bundle options) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          data.writeString(packageName);
          data.writeBundle(options);
          // Bundles go through writeBundle/readBundle, without the 1/0 presence int that
          // AIDL-generated code writes first, so they don't match a generated peer.
          remote.transact(TRANSACTION_requestUpdate, data, reply, 0);
          reply.readException();
          return reply.readBundle(getClass().getClassLoader());
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
