// Stand-in for the Samsung Knox SDK (not served by any registry): the binder interface that the
// Knox VPN framework calls on a third-party VPN provider. In-process callers get the local object
// back from asInterface (no parcel marshalling here).
package com.samsung.android.knox.net.vpn.serviceprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.samsung.android.knox.keystore.CertificateInfo;

import java.util.List;

public interface IKnoxVpnService extends IInterface {
    int createConnection(String profileJson);
    List<String> getAllConnections();
    String getConnection(String profileName);
    String getErrorString(String profileName);
    int getState(String profileName);
    int removeConnection(String profileName);
    int startConnection(String profileName);
    int stopConnection(String profileName);
    int setVpnModeOfOperation(String profileName, int mode);
    int getVpnModeOfOperation(String profileName);
    boolean setUserCertificate(String profileName, byte[] pkcs12, String password);
    boolean setServerCertValidationUserAcceptanceCriteria(String profileName, boolean prompt, List conditions, int mode);
    boolean setCACertificate(String profileName, byte[] certificate);
    boolean setAutoRetryOnConnectionError(String profileName, boolean enable);
    CertificateInfo getUserCertificate(String profileName);
    CertificateInfo getCACertificate(String profileName);

    abstract class Stub extends Binder implements IKnoxVpnService {
        public static final String DESCRIPTOR = "com.samsung.android.knox.net.vpn.serviceprovider.IKnoxVpnService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IKnoxVpnService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here, where generated AIDL code returns a proxy.
            return local instanceof IKnoxVpnService ? (IKnoxVpnService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
