package net.jalnero.junos.pulse.android.vpnservice;


/** Callbacks of the VPN service to its client (VpnServiceConnection): VPN revoked, tunnel session ended. */
public interface IVpnInterfaceCallback extends android.os.IInterface {
    /**
     * The descriptor is the interface token both sides write and check; changing it breaks every
     * call between the two processes.
     */
    String DESCRIPTOR = "net.jalnero.junos.pulse.android.vpnservice.IVpnInterfaceCallback";

    void vpnDisabled() throws android.os.RemoteException;
    void vpnSessionEnded(int value) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IVpnInterfaceCallback {
        /**
         * Transaction codes are the wire contract with the other process. Renumbering or
         * reordering them makes an older peer run the wrong method.
         */
        static final int TRANSACTION_vpnDisabled = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_vpnSessionEnded = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process this returns the local Stub and calls stay direct. Otherwise a Proxy
         * sends them over the binder. Null gives null.
         */
        public static IVpnInterfaceCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IVpnInterfaceCallback) {
                return (IVpnInterfaceCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // INTERFACE_TRANSACTION answers with the descriptor so a peer can check which
            // interface it reached.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_vpnDisabled: {
                    // enforceInterface throws SecurityException when the caller's token is not
                    // this DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    vpnDisabled();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_vpnSessionEnded: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads in the order the Proxy writes: the token, then the int.
                    vpnSessionEnded(data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVpnInterfaceCallback {
            private final android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void vpnDisabled() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking two-way call. readException rethrows an
                    // exception that the other side wrote into the reply.
                    mRemote.transact(TRANSACTION_vpnDisabled, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Pooled parcels go back in finally, also when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void vpnSessionEnded(int value) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(value);
                    mRemote.transact(TRANSACTION_vpnSessionEnded, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
