package net.jalnero.junos.pulse.android.vpnservice;

import android.content.Intent;
import java.util.List;
import net.jalnero.junos.pulse.android.session.SDPGatewayProfile;

/** Binder interface of the VPN service (VpnServiceIcs): start and stop the tunnel, read its state and statistics. */
public interface IVpnInterface extends android.os.IInterface {
    /**
     * Written as the token at the head of every call and checked by enforceInterface before any
     * argument is read. It is also the key under which the Stub registers itself for local lookup.
     * Processes built with different values cannot call each other.
     */
    String DESCRIPTOR = "net.jalnero.junos.pulse.android.vpnservice.IVpnInterface";

    /**
     * Each method is tied to the TRANSACTION_ constant with the same suffix. The processes must
     * agree on that numbering; the order of declarations here does not matter.
     */
    void registerCallback(IVpnInterfaceCallback callback) throws android.os.RemoteException;
    void unregisterCallback(IVpnInterfaceCallback callback) throws android.os.RemoteException;
    void startVpn(String host, String cookies, String certHash) throws android.os.RemoteException;
    void startVpnEx(String host, String cookies, String certHash, String profileName, boolean fipsEnabled, boolean isPerAppVpn) throws android.os.RemoteException;
    void startVpnFIPS(String host, String cookies, String certHash) throws android.os.RemoteException;
    void startVpnParcel(VpnParams params) throws android.os.RemoteException;
    int stopVpn() throws android.os.RemoteException;
    int tearDownTunnel() throws android.os.RemoteException;
    void protect(int socket) throws android.os.RemoteException;
    void enableAppVisibility(boolean enable) throws android.os.RemoteException;
    void startReconnect(int delay, boolean start_reset) throws android.os.RemoteException;
    int getState() throws android.os.RemoteException;
    long getTx() throws android.os.RemoteException;
    long getRx() throws android.os.RemoteException;
    long getStartTime() throws android.os.RemoteException;
    int getIpAddr() throws android.os.RemoteException;
    String getIpAddr6() throws android.os.RemoteException;
    void setHash(String url, String hash) throws android.os.RemoteException;
    String[] getGateways() throws android.os.RemoteException;
    VpnGatewayStatus getGatewayStatus(String gw_url) throws android.os.RemoteException;
    List<String> getFQDNStatistics(String hostName) throws android.os.RemoteException;
    List<String> getIPStatistics(String ipaddress) throws android.os.RemoteException;
    VpnAdvanceGatewayStatus getAdvanceGatewayStatus(String gw_url) throws android.os.RemoteException;
    boolean isVpnCapable() throws android.os.RemoteException;
    Intent callKnoxPrepare(String name, boolean isPerAppVpn) throws android.os.RemoteException;
    void delayedDisconnect(int delay) throws android.os.RemoteException;
    void setCurrentLogLevel(int logLevel) throws android.os.RemoteException;
    void refreshProfiles() throws android.os.RemoteException;
    void setHasPerAppVpn() throws android.os.RemoteException;
    void enablePZTMonitoring(boolean isEnabled) throws android.os.RemoteException;
    void addSDPGatewayInCurrSession(SDPGatewayProfile gateway) throws android.os.RemoteException;
    String getTransportMode() throws android.os.RemoteException;

    /**
     * Server side: the service extends this class and supplies the interface methods, and
     * onTransact turns each incoming code into one call.
     */
    abstract class Stub extends android.os.Binder implements IVpnInterface {
        /**
         * Each code is FIRST_CALL_TRANSACTION plus the method's index, so registerCallback is 1
         * and getTransportMode is 1 + 31 = 32. The receiving side picks the method by this number
         * alone, so both processes must use the same table. Renumbering or inserting a method
         * shifts every later code and makes an older peer run the wrong method, so new methods go
         * after +31.
         */
        static final int TRANSACTION_registerCallback = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_unregisterCallback = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_startVpn = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_startVpnEx = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_startVpnFIPS = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_startVpnParcel = android.os.IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_stopVpn = android.os.IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_tearDownTunnel = android.os.IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_protect = android.os.IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_enableAppVisibility = android.os.IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_startReconnect = android.os.IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getState = android.os.IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getTx = android.os.IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getRx = android.os.IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getStartTime = android.os.IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_getIpAddr = android.os.IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_getIpAddr6 = android.os.IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_setHash = android.os.IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_getGateways = android.os.IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_getGatewayStatus = android.os.IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_getFQDNStatistics = android.os.IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_getIPStatistics = android.os.IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_getAdvanceGatewayStatus = android.os.IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_isVpnCapable = android.os.IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_callKnoxPrepare = android.os.IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_delayedDisconnect = android.os.IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_setCurrentLogLevel = android.os.IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_refreshProfiles = android.os.IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_setHasPerAppVpn = android.os.IBinder.FIRST_CALL_TRANSACTION + 28;
        static final int TRANSACTION_enablePZTMonitoring = android.os.IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_addSDPGatewayInCurrSession = android.os.IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_getTransportMode = android.os.IBinder.FIRST_CALL_TRANSACTION + 31;

        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface in the same process finds
            // it and skips the parcel path.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. When the binder lives in this process, queryLocalInterface
         * returns the Stub itself and calls run directly on the implementation without any parcel.
         * Otherwise every call goes through a new Proxy.
         */
        public static IVpnInterface asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IVpnInterface) {
                return (IVpnInterface) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is its own binder. Handing it to another process gives that process a
            // reference to this object.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // INTERFACE_TRANSACTION only asks for the descriptor and carries no interface token,
            // so it is answered before the switch and without enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_registerCallback: {
                    // A parcel whose token does not match DESCRIPTOR is rejected with a
                    // SecurityException here, before the switch body touches its arguments.
                    data.enforceInterface(DESCRIPTOR);
                    // A null callback crosses as a null binder and arrives here as null, because
                    // asInterface returns null for it.
                    registerCallback(IVpnInterfaceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // For a remote caller, asInterface builds a new Proxy on every call. The
                    // object passed here is therefore not the one passed to registerCallback, and
                    // the two only match when compared through asBinder().
                    unregisterCallback(IVpnInterfaceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startVpn: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the three readString calls take
                    // host, cookies and certHash in the order the proxy wrote them. The parcel
                    // carries no field names, so reordering the parameters on one side only
                    // silently swaps the values.
                    startVpn(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startVpnEx: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads four strings and then two ints, matching the proxy's write order
                    // exactly. Any nonzero int counts as true.
                    startVpnEx(data.readString(), data.readString(), data.readString(), data.readString(), (data.readInt() != 0), (data.readInt() != 0));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startVpnFIPS: {
                    data.enforceInterface(DESCRIPTOR);
                    startVpnFIPS(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startVpnParcel: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int says whether a VpnParams follows. Zero means the caller passed
                    // null, so the implementation receives null. Reading the body without checking
                    // the flag would misalign the parcel.
                    startVpnParcel((data.readInt() != 0 ? VpnParams.CREATOR.createFromParcel(data) : null));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopVpn: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = stopVpn();
                    // The no-exception header goes before the result because the proxy calls
                    // readException before readInt. Writing them the other way round would make
                    // the proxy read the result as the header.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_tearDownTunnel: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = tearDownTunnel();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_protect: {
                    data.enforceInterface(DESCRIPTOR);
                    // The socket number crosses as a plain int, and no file descriptor is
                    // transferred with it.
                    protect(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_enableAppVisibility: {
                    data.enforceInterface(DESCRIPTOR);
                    enableAppVisibility((data.readInt() != 0));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startReconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads delay before the flag, matching the order in which the proxy's
                    // startReconnect writes them.
                    startReconnect(data.readInt(), (data.readInt() != 0));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getState();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getTx: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = getTx();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getRx: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = getRx();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getStartTime: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = getStartTime();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getIpAddr: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getIpAddr();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getIpAddr6: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getIpAddr6();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_setHash: {
                    data.enforceInterface(DESCRIPTOR);
                    setHash(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getGateways: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] _result = getGateways();
                    reply.writeNoException();
                    // A null array is written with a length of -1 and comes back from
                    // createStringArray as null. Callers of getGateways therefore see null as
                    // distinct from an empty array.
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_getGatewayStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    VpnGatewayStatus _result = getGatewayStatus(data.readString());
                    reply.writeNoException();
                    // The result is a 1 followed by its own fields, or a lone 0 for null. The
                    // proxy reads the flag before deciding whether to unparcel.
                    if (_result != null) { reply.writeInt(1); _result.writeToParcel(reply, 0); } else { reply.writeInt(0); }
                    return true;
                }
                case TRANSACTION_getFQDNStatistics: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _result = getFQDNStatistics(data.readString());
                    reply.writeNoException();
                    // As with arrays, a null list round-trips as null rather than as an empty
                    // list.
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_getIPStatistics: {
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _result = getIPStatistics(data.readString());
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
                }
                case TRANSACTION_getAdvanceGatewayStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    VpnAdvanceGatewayStatus _result = getAdvanceGatewayStatus(data.readString());
                    reply.writeNoException();
                    if (_result != null) { reply.writeInt(1); _result.writeToParcel(reply, 0); } else { reply.writeInt(0); }
                    return true;
                }
                case TRANSACTION_isVpnCapable: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isVpnCapable();
                    reply.writeNoException();
                    // The boolean goes back as 1 or 0, and the proxy treats any nonzero value as
                    // true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_callKnoxPrepare: {
                    data.enforceInterface(DESCRIPTOR);
                    // The Intent comes back behind the same 1/0 presence flag as the gateway
                    // statuses, so callKnoxPrepare may return null to the client.
                    Intent _result = callKnoxPrepare(data.readString(), (data.readInt() != 0));
                    reply.writeNoException();
                    if (_result != null) { reply.writeInt(1); _result.writeToParcel(reply, 0); } else { reply.writeInt(0); }
                    return true;
                }
                case TRANSACTION_delayedDisconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    delayedDisconnect(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setCurrentLogLevel: {
                    data.enforceInterface(DESCRIPTOR);
                    setCurrentLogLevel(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_refreshProfiles: {
                    data.enforceInterface(DESCRIPTOR);
                    refreshProfiles();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setHasPerAppVpn: {
                    data.enforceInterface(DESCRIPTOR);
                    setHasPerAppVpn();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_enablePZTMonitoring: {
                    data.enforceInterface(DESCRIPTOR);
                    enablePZTMonitoring((data.readInt() != 0));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addSDPGatewayInCurrSession: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same presence flag as startVpnParcel, so a null gateway reaches
                    // addSDPGatewayInCurrSession as null.
                    addSDPGatewayInCurrSession((data.readInt() != 0 ? SDPGatewayProfile.CREATOR.createFromParcel(data) : null));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getTransportMode: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = getTransportMode();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Codes not in the table go to Binder's default handling, which covers the system
            // transactions and returns false for codes it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side, used when the service runs in another process. Every method follows the
         * same order: obtain two parcels, write the token and the arguments, transact, rethrow any
         * remote exception, read the result, then recycle both parcels.
         */
        private static class Proxy implements IVpnInterface {
            private final android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder, so calling asInterface on it again builds another
                // Proxy instead of returning this one.
                return mRemote;
            }

            @Override
            public void registerCallback(IVpnInterfaceCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 makes the call synchronous. The calling thread blocks until the
                    // service's onTransact returns, so a slow implementation stalls the caller,
                    // including the main thread when called from there.
                    mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply. A dead service
                    // process surfaces earlier, as a RemoteException from transact.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IVpnInterfaceCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startVpn(String host, String cookies, String certHash) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(host);
                    _data.writeString(cookies);
                    _data.writeString(certHash);
                    mRemote.transact(TRANSACTION_startVpn, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startVpnEx(String host, String cookies, String certHash, String profileName, boolean fipsEnabled, boolean isPerAppVpn) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(host);
                    _data.writeString(cookies);
                    _data.writeString(certHash);
                    _data.writeString(profileName);
                    _data.writeInt(fipsEnabled ? 1 : 0);
                    // The order here must match the reads in onTransact: four strings, then
                    // fipsEnabled, then isPerAppVpn.
                    _data.writeInt(isPerAppVpn ? 1 : 0);
                    mRemote.transact(TRANSACTION_startVpnEx, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startVpnFIPS(String host, String cookies, String certHash) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(host);
                    _data.writeString(cookies);
                    _data.writeString(certHash);
                    mRemote.transact(TRANSACTION_startVpnFIPS, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startVpnParcel(VpnParams params) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 and the parcel body, or a lone 0 for null. This matches the flag
                    // the Stub checks before calling VpnParams.CREATOR.
                    if (params != null) { _data.writeInt(1); params.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    mRemote.transact(TRANSACTION_startVpnParcel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int stopVpn() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stopVpn, _data, _reply, 0);
                    _reply.readException();
                    // The return value is read before the finally block runs, so recycling the
                    // reply cannot affect it.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int tearDownTunnel() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_tearDownTunnel, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void protect(int socket) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(socket);
                    mRemote.transact(TRANSACTION_protect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void enableAppVisibility(boolean enable) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enable ? 1 : 0);
                    mRemote.transact(TRANSACTION_enableAppVisibility, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startReconnect(int delay, boolean start_reset) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(delay);
                    _data.writeInt(start_reset ? 1 : 0);
                    mRemote.transact(TRANSACTION_startReconnect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getState() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getState, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getTx() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getTx, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getRx() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getRx, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getStartTime() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getStartTime, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getIpAddr() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getIpAddr, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getIpAddr6() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getIpAddr6, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setHash(String url, String hash) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(url);
                    _data.writeString(hash);
                    mRemote.transact(TRANSACTION_setHash, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String[] getGateways() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getGateways, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public VpnGatewayStatus getGatewayStatus(String gw_url) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(gw_url);
                    mRemote.transact(TRANSACTION_getGatewayStatus, _data, _reply, 0);
                    _reply.readException();
                    // Unparcels only when the flag is nonzero, so a service that returned null
                    // yields null here.
                    return (_reply.readInt() != 0 ? VpnGatewayStatus.CREATOR.createFromParcel(_reply) : null);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<String> getFQDNStatistics(String hostName) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(hostName);
                    mRemote.transact(TRANSACTION_getFQDNStatistics, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public List<String> getIPStatistics(String ipaddress) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(ipaddress);
                    mRemote.transact(TRANSACTION_getIPStatistics, _data, _reply, 0);
                    _reply.readException();
                    return _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public VpnAdvanceGatewayStatus getAdvanceGatewayStatus(String gw_url) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(gw_url);
                    mRemote.transact(TRANSACTION_getAdvanceGatewayStatus, _data, _reply, 0);
                    _reply.readException();
                    return (_reply.readInt() != 0 ? VpnAdvanceGatewayStatus.CREATOR.createFromParcel(_reply) : null);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isVpnCapable() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isVpnCapable, _data, _reply, 0);
                    _reply.readException();
                    return (_reply.readInt() != 0);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Intent callKnoxPrepare(String name, boolean isPerAppVpn) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    _data.writeInt(isPerAppVpn ? 1 : 0);
                    mRemote.transact(TRANSACTION_callKnoxPrepare, _data, _reply, 0);
                    _reply.readException();
                    return (_reply.readInt() != 0 ? Intent.CREATOR.createFromParcel(_reply) : null);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void delayedDisconnect(int delay) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(delay);
                    mRemote.transact(TRANSACTION_delayedDisconnect, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setCurrentLogLevel(int logLevel) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(logLevel);
                    mRemote.transact(TRANSACTION_setCurrentLogLevel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void refreshProfiles() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_refreshProfiles, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setHasPerAppVpn() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_setHasPerAppVpn, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void enablePZTMonitoring(boolean isEnabled) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isEnabled ? 1 : 0);
                    mRemote.transact(TRANSACTION_enablePZTMonitoring, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addSDPGatewayInCurrSession(SDPGatewayProfile gateway) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (gateway != null) { _data.writeInt(1); gateway.writeToParcel(_data, 0); } else { _data.writeInt(0); }
                    mRemote.transact(TRANSACTION_addSDPGatewayInCurrSession, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getTransportMode() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getTransportMode, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
