package net.jalnero.junos.pulse.android.vpnservice;


/** Callbacks of the virtual VPN service (VpnServiceVirtual) to its client: interface established or failed, data read, VPN closed. */
public interface IVirtualVpnServiceCallback extends android.os.IInterface {
    /**
     * The token both sides write and check; a different text on either side makes every call fail.
     */
    String DESCRIPTOR = "net.jalnero.junos.pulse.android.vpnservice.IVirtualVpnServiceCallback";

    void onInterfaceEstablishFailed() throws android.os.RemoteException;
    void onInterfaceEstablishSuccess() throws android.os.RemoteException;
    void onReadSuccessful() throws android.os.RemoteException;
    void onVpnDisconnected() throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IVirtualVpnServiceCallback {
        /**
         * The codes follow the order of the methods; client and service must agree on it, so new
         * methods go at the end.
         */
        static final int TRANSACTION_onInterfaceEstablishFailed = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onInterfaceEstablishSuccess = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onReadSuccessful = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onVpnDisconnected = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            // Lets queryLocalInterface hand this object to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IVirtualVpnServiceCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the object is called directly, without a Parcel.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IVirtualVpnServiceCallback) {
                return (IVirtualVpnServiceCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Answers the system's query for the interface with the descriptor.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onInterfaceEstablishFailed: {
                    // Rejects a Parcel written for another interface.
                    data.enforceInterface(DESCRIPTOR);
                    onInterfaceEstablishFailed();
                    // Tells the caller that the method returned without throwing; the Proxy's
                    // readException reads this.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onInterfaceEstablishSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    onInterfaceEstablishSuccess();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onReadSuccessful: {
                    data.enforceInterface(DESCRIPTOR);
                    onReadSuccessful();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onVpnDisconnected: {
                    data.enforceInterface(DESCRIPTOR);
                    onVpnDisconnected();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVirtualVpnServiceCallback {
            private final android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onInterfaceEstablishFailed() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make a two-way call, so the caller waits until the client's method
                    // has returned.
                    mRemote.transact(TRANSACTION_onInterfaceEstablishFailed, _data, _reply, 0);
                    // Rethrows an exception the remote side wrote to the reply.
                    _reply.readException();
                } finally {
                    // Both Parcels go back to the pool on every path, including a failed transact.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onInterfaceEstablishSuccess() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onInterfaceEstablishSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onReadSuccessful() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onReadSuccessful, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onVpnDisconnected() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onVpnDisconnected, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
