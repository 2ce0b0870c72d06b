/*
 * Defines a Binder interface that drives a VPN service's virtual TUN interface across processes:
 * registering a callback, starting monitoring with a URL list and a tunnel file descriptor,
 * triggering a read, and stopping. Stub is the receiving side, decoding each transaction code in
 * onTransact and calling the matching method of its subclass. Proxy is the calling side, writing
 * the interface token and arguments into a Parcel and sending it through the remote binder. All
 * four calls are sent one-way, so no reply is read and callers do not wait. Default is a
 * do-nothing implementation.
 */
package net.jalnero.junos.pulse.android.vpnservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/** Provides an interface to get data from Virtual TUN interface
 *
 */
public interface IVirtualVpnInterface extends android.os.IInterface
{
    /**
     * Interface token that Proxy writes and Stub checks; both sides must use the same string or
     * enforceInterface rejects the call.
     */
    java.lang.String DESCRIPTOR = "net.jalnero.junos.pulse.android.vpnservice.IVirtualVpnInterface";

    /** Wrapper class for aidl calls */
    public static abstract class Stub extends android.os.Binder implements IVirtualVpnInterface
    {
        /** Constructs a Stub and attaches the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can hand it back directly within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Cast an {@link android.os.IBinder} to an {@link IVirtualVpnInterface}
         */
        static public IVirtualVpnInterface asInterface(android.os.IBinder obj)
        {
            if ((obj == null)) {
                return null;
            }
            // In the same process the local Stub is returned and calls are direct; otherwise a
            // Proxy wraps the binder and calls go through transact.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IVirtualVpnInterface))) {
                return ((IVirtualVpnInterface)iin);
            }
                return new IVirtualVpnInterface.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
            throws android.os.RemoteException
        {
            // Only method codes carry the token; INTERFACE_TRANSACTION lies outside this range and
            // is answered without the check.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                       // Answers descriptor queries by writing DESCRIPTOR into the reply.
                       reply.writeString(DESCRIPTOR);
                   return true;

                case TRANSACTION_registerCallback:
                {
                    IVirtualVpnServiceCallback _callback;
                    // The callback arrives as a binder and is turned into a local or proxied
                    // interface object by the callback's Stub.
                    _callback = IVirtualVpnServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_callback);
                    return true;
                }

                case TRANSACTION_startToConfigureVpnInMonitoringMode:
                {
                    // Arguments are read in the order Proxy wrote them, string list first and then
                    // the int; changing only one side misreads the data.
                    java.util.List<java.lang.String> _uRLs = data.createStringArrayList();
                    int _tunFd = data.readInt();
                    this.startToConfigureVpnInMonitoringMode(_uRLs, _tunFd);
                    return true;
                }

                case TRANSACTION_readFromVirtualInterface:
                {
                    this.readFromVirtualInterface();
                    return true;
                }

                case TRANSACTION_stopMonitoring:
                {
                    this.stopMonitoring();
                    return true;
                }
            }
            // Codes not handled here fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVirtualVpnInterface
        {
            /**
             * Binder of the remote object through which every call is sent.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            /** Register a callback for various notifications
             *
             * @param cb - AIDL reference for the callback object
             */
            @Override
            public void registerCallback(IVirtualVpnServiceCallback cb) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();

                try {
                    // Token first, then the callback as a binder; with FLAG_ONEWAY and a null
                    // reply, the call returns without waiting for the service.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongInterface(cb);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // The Parcel is recycled whether or not transact throws.
                    _data.recycle();
                }
            }

            /** Start Monitoring UI traffic to initiate a connection
             *
             * @param URLs - List of URLs to be used for monitoring
             * @param tunFd - Tunnel's file descriptor
             */
            @Override
            public void startToConfigureVpnInMonitoringMode(java.util.List<java.lang.String> URLs, int tunFd) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringList(URLs);
                    // tunFd travels as a plain int written after the URL list.
                    _data.writeInt(tunFd);
                    mRemote.transact(Stub.TRANSACTION_startToConfigureVpnInMonitoringMode,
                                     _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /** Initiate reading data from TUN interface
             *
             *  @throws RemoteException if an error occurs at the RPC layers
             */
            @Override
            public void readFromVirtualInterface() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_readFromVirtualInterface, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /** Stop Monitoring UI traffic
             *
             */
            @Override
            public void stopMonitoring() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopMonitoring, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and are shared by Stub and Proxy, so any
         * renumbering must keep them unique and inside the call range.
         */
        static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_startToConfigureVpnInMonitoringMode = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_readFromVirtualInterface = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_stopMonitoring = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    /** Implementation that does nothing */
    public static class Default implements IVirtualVpnInterface
    {
        @Override
        public android.os.IBinder asBinder()
        {
            // Returning null means this object has no binder to pass to another process.
            return null;
        }

        @Override
        public void readFromVirtualInterface()
        {
        }

        @Override
        public void registerCallback(IVirtualVpnServiceCallback cb)
        {
        }

        @Override
        public void startToConfigureVpnInMonitoringMode(java.util.List<java.lang.String> URLs, int tunFd)
        {
        }

        @Override
        public void stopMonitoring()
        {
        }
    }

    /** Register a callback for various notifications
     *
     * @param cb - AIDL reference for the callback object */
    public void registerCallback(IVirtualVpnServiceCallback cb) throws android.os.RemoteException;


    /** Start Monitoring UI traffic to initiate a connection
     *
     * @param URLs - List of URLs to be used for monitoring
     * @param tunFd - Tunnel's file descriptor */
    public void startToConfigureVpnInMonitoringMode(java.util.List<java.lang.String> URLs, int tunFd) throws android.os.RemoteException;

    /** Initiate reading data from TUN interface
     *
     *  @throws RemoteException if an error occurs at the RPC layers */
    public void readFromVirtualInterface() throws android.os.RemoteException;

    /** Stop Monitoring UI traffic */
    public void stopMonitoring() throws android.os.RemoteException;
}
