// Stand-in for the Samsung Knox SDK (not served by any registry): the certificate record that the
// Knox VPN API returns for a profile's user or CA certificate.
package com.samsung.android.knox.keystore;

public class CertificateInfo {
}
