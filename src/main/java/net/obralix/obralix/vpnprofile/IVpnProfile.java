package net.obralix.obralix.vpnprofile;


/** Binder interface of the VPN profile service (VpnProfileService): an MDM app sends a VPN profile command as XML. */
public interface IVpnProfile extends android.os.IInterface {
    String DESCRIPTOR = "net.obralix.obralix.vpnprofile.IVpnProfile";

    int doCommand(String xml) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IVpnProfile {
        static final int TRANSACTION_doCommand = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVpnProfile asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IVpnProfile) {
                return (IVpnProfile) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_doCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = doCommand(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVpnProfile {
            private final android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int doCommand(String xml) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(xml);
                    mRemote.transact(TRANSACTION_doCommand, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
