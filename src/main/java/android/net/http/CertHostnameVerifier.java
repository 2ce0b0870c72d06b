/*
 * Decides whether a TLS peer's certificate belongs to the host being connected to, acting as a
 * javax.net.ssl HostnameVerifier. verify takes the first peer certificate and compares the host
 * with the subject common name, first exactly and then as a single-label wildcard. Otherwise it
 * sorts the host into IPv4, IPv6 or DNS and compares it with the certificate's subject alternative
 * names of IP or DNS type. The outcome of the latest verify call is also kept in a static flag
 * that isCertHostnameVerified reads. That flag is shared by every instance and cleared at the
 * start of each call.
 */
package android.net.http;

import androidx.annotation.Nullable;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import net.jalnero.junos.pulse.android.util.Log;

public class CertHostnameVerifier implements HostnameVerifier {

    private static final String TAG = "CertHostnameVerifier";
    /**
     * A full, uncompressed IPv6 address has eight groups separated by seven colons, so a
     * compressed form with more colons than this cannot be valid.
     */
    private static final int IPV6_DATA_COLONS = 7;

    private static final Pattern IPV4_DATA_PATTERN = Pattern
            .compile("^(([1-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.)"
            + "(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){2}"
            + "([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");

    /**
     * Uncompressed IPv6 only: exactly eight groups of one to four hex digits, e.g.
     * "2001:db8:0:0:0:0:0:1".
     */
    private static final Pattern IPV6_DATA_PATTERN = Pattern
            .compile("^[0-9a-fA-F]{1,4}(:[0-9a-fA-F]{1,4}){7}$");
    /**
     * Compressed IPv6 with a single "::", where each side is empty or holds one to six groups, so
     * "::1", "fe80::1" and "::" match; the total group count is bounded separately by the colon
     * count.
     */
    private static final Pattern IPV6_COMPRESSED_DATA_PATTERN = Pattern
            .compile(
                "^(([0-9a-fA-F]{1,4}(:[0-9a-fA-F]{1,4}){0,5})?)::"
                       + "(([0-9a-fA-F]{1,4}(:[0-9a-fA-F]{1,4}){0,5})?)$");
    
    /**
     * Result of the most recent verify call on any instance; it is reset to false when verify
     * starts and set true only on a match.
     */
    private static boolean CertHostnameVerified;

    /**
     * Expects a literal without brackets; categoriesHostType strips them before calling this.
     */
    public static boolean isIpv6Data(String address)
    {
        return IPV6_DATA_PATTERN.matcher(address).matches()
            || isIpv6DataCompressed(address);
    }

    /**
     * get certificate Hostname Verfication result
     * @return boolean value
     */
    public static boolean isCertHostnameVerified() {
                 // Reflects only the latest verify, which may have run on another instance or
                 // thread.
                 return CertHostnameVerified;
    }

    private static boolean isIpv6DataCompressed(String input)
    {
        int coloncount = 0;
        int len = input.length();
        for (int i = 0; i < len; i++) {
            if (input.charAt(i) == ':') {
                coloncount++;
            }
        }

        // The regex alone would accept up to six groups on each side, e.g.
        // "1:2:3:4:5:6::1:2:3:4:5:6" with twelve colons, which this count rejects before matching.
        if (coloncount > IPV6_DATA_COLONS) {
            return false;
        }
        return (IPV6_COMPRESSED_DATA_PATTERN.matcher(input).matches());
    }

    /**
     * Host category
     */
    private enum SANHostType {
        IPV6, IPV4, DNS
    };

    /**
     * Finds type of host to be verified
     *
     * @param hostname
     * @return SANHostType
     */
    private static SANHostType categoriesHostType(String hostname) {
        // IPv4 is tested first; anything that is neither IPv4 nor IPv6 is treated as a DNS name.
        if (isIpv4Data(hostname)) {
            Log.d(TAG, "For hostname :"+hostname+"categoriesHostType: as SANHostType.IPV4"+SANHostType.IPV4);
            return SANHostType.IPV4;
        } else {
            final int length = hostname.length() - 1;
            String address = hostname;
            // A bracketed literal such as "[::1]" is unwrapped for this test only, and the caller
            // still passes the original hostname to matching. An empty hostname throws
            // StringIndexOutOfBoundsException here.
            if (hostname.charAt(0) == '[' && hostname.charAt(length) == ']') {
                address = hostname.substring(1, length);
            }
            if(isIpv6Data(address)){
                android.util.Log.d(TAG, "For hostname :"+hostname+"and categoriesHostType: as SANHostType.IPV6"+SANHostType.IPV6);
                return SANHostType.IPV6;
            }
        }
        android.util.Log.d(TAG, "For hostname :"+hostname+"and categoriesHostType: as SANHostType.DNS"+SANHostType.DNS);
        return SANHostType.DNS;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Cleared before any check so the flag cannot report an earlier success when this call
        // fails.
        CertHostnameVerified = false;
        try{
            Certificate[] certs =  session.getPeerCertificates();
	    // Only the leaf certificate, which comes first in the peer chain, is checked.
	    Certificate cert=certs[0];
            if(cert==null||!cert.getType().equals("X.509")){
                return false;
            }
            Log.d("cert type is " + cert.getType());
            X509Certificate xcert = (X509Certificate)cert;
            // SslCertificate is used to read the subject's common name (CN) from the X.509
            // certificate.
            SslCertificate scert = new SslCertificate(xcert);
            String certcn = scert.getIssuedTo().getCName();
            Log.d(TAG, "verifying certificate hostname "+certcn+ " with intended connection hostname "+hostname);
            if(hostname!=null){
                // An exact, case-sensitive match of host and CN succeeds at once, without looking
                // at the SANs.
                if(hostname.equals(certcn)){
                    CertHostnameVerified = true;
                    Log.d(TAG, "cert hostname "+certcn+" verified");
                    return true;
                }
                if(certcn.startsWith("*"))  {
                    String subcn = certcn.substring(1);
                    int i = hostname.indexOf(".");
                    // A host with no dot, or whose first character is the dot, has no domain part
                    // and cannot match the wildcard CN.
                    String domain = i > 0 ? hostname.substring(i) : null;
                    Log.d("host domain is "+domain);
                    if(domain != null && hasWildcardDomain(subcn) && domain.equals(subcn)) {
                        CertHostnameVerified = true;
                        Log.d(TAG, "cert hostname "+certcn+" verified");
                        return true;
                    }
                    Log.d(TAG, "cert hostname "+certcn+" not verified");
                    // When the wildcard CN does not match, the subject alternative names decide.
                    // If that check throws, the stack trace is printed and the method falls
                    // through to false.
                    try {
                        boolean result = IdentifyTypeTOMatchPattern(hostname, xcert);
                        if(result) {
                            CertHostnameVerified = true;
                        }
                        return result;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-wildcard CN that differs from the host also falls back to the SAN
                    // check.
                    try {
                        boolean result = IdentifyTypeTOMatchPattern(hostname, xcert);
                        if(result) {
                            CertHostnameVerified = true;
                        }
                        return result;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }catch(SSLPeerUnverifiedException e){
            Log.e(TAG, "session peer certificate verification exception for HostnameVerifier");
            return false;
        }
        // Reached for a null hostname, or after a SAN check threw.
        return false;
    }

    private boolean matchDnsName(String dnsName, List<SanObject> sanNames) {
        // Locale.ROOT keeps lowercasing independent of the device locale; the SAN value is
        // lowercased the same way before comparing.
        dnsName = dnsName.toLowerCase(Locale.ROOT);
        try {
            // Empty names, names starting with "." and names ending in ".." are rejected by
            // throwing and catching SSLPeerUnverifiedException, which yields false.
            if (dnsName.isEmpty() || dnsName.charAt(0) == '.'
                    || dnsName.endsWith("..")) {
                throw new SSLPeerUnverifiedException(String.format("Hostname invalid name :", dnsName));
            }
            // DNS-type SANs are tried in list order, and the first match returns.
            for (final SanObject sanName : sanNames) {
                if (sanName.getType() == SanObject.DNS) {
                    if (matchHost(dnsName, sanName.getValue().toLowerCase(Locale.ROOT))) {
                        Log.d("Certificate matched Hostname :" + dnsName + "DNS SAN value :" + sanName.getValue());
                        return true;
                    }
                }
            }
        } catch (SSLPeerUnverifiedException e1) {
            e1.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Without "*", the host and SAN must be equal. With "*", the SAN text before and after it must
     * enclose the host, and the wildcard must cover a non-empty part that holds no dot.
     */
    private boolean matchHost(String hostName, String sanName) {
        if (sanName.isEmpty() || sanName.charAt(0) == '.'
                || sanName.endsWith("..")) {
            return false;
        }
        final int asteriskIdx = sanName.indexOf('*');
        if (asteriskIdx < 0) {
            return hostName.equals(sanName);
        }
        // The text after the first "*" must look like ".label.tld", so "*.com" is refused.
        if (!hasWildcardDomain(sanName.substring(asteriskIdx + 1))) {
            return false;
        }
        int sanLength = sanName.length();
        if (sanLength == 1) {
            /*
             * A lone '*' matches no host.
             */
            return false;
        }
        if (asteriskIdx > 0) {
            final String sanPrefix = sanName.substring(0, asteriskIdx);
            if (!hostName.startsWith(sanPrefix)) {
                return false;
            }
        }
        int sanSuffixLength = sanLength - asteriskIdx - 1;
        if (sanSuffixLength > 0) {
            final String sanSuffix = sanName.substring(asteriskIdx + 1);
            if (!hostName.endsWith(sanSuffix)) {
                return false;
            }
        }
        int hostLength = hostName.length();
        int hostDiff = hostLength - sanSuffixLength;
        if (hostDiff <= asteriskIdx) {
            /*
             * The wildcard must match at least one character.
             */
            return false;
        }
        final String hostMiddlePart = hostName.substring(asteriskIdx, hostDiff);
        // A dot in the covered part means the wildcard would span labels: "a.b.example.com" leaves
        // "a.b" and is refused.
        return !hostMiddlePart.contains(".");
    }

    /*
     * The part following a wildcard must start with a dot and hold at
     * least two further labels, e.g. ".example.com".
     */
    private static boolean hasWildcardDomain(String suffix) {
        if (suffix.isEmpty() || suffix.charAt(0) != '.') {
            return false;
        }
        // ".example.com" has its second dot at index 8 of 12 and passes. ".com" has no second dot,
        // "..com" has an empty label, and ".example." has nothing after the second dot, so all
        // three fail.
        int next = suffix.indexOf('.', 1);
        return next > 1 && next < suffix.length() - 1;
    }

    /*
     * A class represents one SAN entity: its value and its type
     * (2 = DNS name, 7 = IP address).
     */
    final class SanObject {
        static final int DNS = 2;
        static final int IP = 7;
        private final String value;
        private final int type;

        SanObject(String value, int type) {
            // A negative type is only logged; the object is still built with it.
            if (type < 0) {
                Log.e("type must be proper");
            }

            this.value = Objects.requireNonNull(value, "value must not be null");
            this.type = type;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }

            if (!(object instanceof SanObject)) {
                return false;
            }

            SanObject other = (SanObject) object;
            // Equality and hashing use both type and value, so the same text as a DNS entry and as
            // an IP entry gives two distinct objects.
            return this.type == other.type && this.value.equals(other.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.value, this.type);
        }

        @Override
        public String toString() {
            // Returns the value alone, which is what appears when matchIpv4 formats the SAN list
            // into its message.
            return this.value;
        }

        int getType() {
            return this.type;
        }

        String getValue() {
            return this.value;
        }
    }

    @Nullable
    private static Integer getSANType(Object san) {
        // Type tags normally come back as Integer. Any other object is parsed from its text, and
        // text that is not a number yields null, so the caller skips that entry.
        if (san instanceof Integer) {
            return (Integer) san;
        } else {
            try {
                return Integer.parseInt(san.toString());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /*
     * Get provided Certificates Subject Alternative Name values
     *
     * @param cert
     */
    private List<SanObject> getSanDetailsFromCert(X509Certificate cert) {
        try {
            // Returns null when the certificate has no SAN extension. Each entry is a list whose
            // first item is the type and whose second is the value.
            Collection<List<?>> subjectAlternativeNames = cert
                    .getSubjectAlternativeNames();
            if (subjectAlternativeNames == null || subjectAlternativeNames.isEmpty()) {
                return Collections.emptyList();
            }

            List<SanObject> sanNames = new ArrayList<SanObject>();
            for (final List<?> item : subjectAlternativeNames) {
                // Entries lacking a type or a value are skipped, so the rest of the list is still
                // used.
                if (item == null || item.size() < 2) {
                    continue;
                }

                Integer san = getSANType(item.get(0));
                if (san == null) {
                    continue;
                }
                // Only DNS and IP entries are kept; other types such as email or URI are dropped.
                if (SanObject.IP != san && SanObject.DNS != san) {
                    Log.d("Cert has unknown type for SAN: {} "+san);
                    continue;
                }
                Object value = item.get(1);
                // Values given as DER bytes instead of text are logged and left out.
                if (value instanceof String) {
                    final String dnsName = (String) value;
                    sanNames.add(new SanObject(dnsName, san));
                } else if (value instanceof byte[]) {
                    Log.d("SAN with DER is unsupported now");
                }
            }
            return sanNames;
        } catch (final CertificateParsingException e) {
            // A parse failure gives an empty list, which makes the SAN check fail.
            return Collections.emptyList();
        }
    }

    /**
     * Match IPv6 address to cert SAN names
     *
     * @param ip IPv6 address
     * @param sanNames
     * @return true if a SAN IP entry matches
     */
    private static boolean matchIpv6(String ip, List<SanObject> sanNames) {
        // Both sides are normalised through InetAddress so differently written forms compare
        // equal: "::1" and "0:0::1" both become "0:0:0:0:0:0:0:1". Only IP-type SANs are compared.
        String normalisedIp = normaliseIpv6(ip);
        try {
            for (final SanObject sanName : sanNames) {
                if (sanName.getType() != SanObject.IP) {
                    continue;
                }
                String value = sanName.getValue();
                value = normaliseIpv6(value);
                if (normalisedIp.equals(value)) {
                    Log.d("CertHostnameVerifier",
                        "Matched Certificate IPv6 value SANip :"
                            + sanName.getValue());
                    return true;
                }
            }
            // No match is signalled by throwing and catching SSLPeerUnverifiedException, which
            // prints the stack trace and returns false.
            throw new SSLPeerUnverifiedException(String.format(
                "Certificate for ip:" + ip + "does not match with SAN"));
        } catch (SSLPeerUnverifiedException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String normaliseIpv6(String ipv6) {
        try {
            // For an IP literal, getByName only parses the text, and getHostAddress gives its
            // canonical form. If parsing fails, the input is returned unchanged.
            final InetAddress address = InetAddress.getByName(ipv6);
            ipv6 = address.getHostAddress();
        } catch (final UnknownHostException ignore) {
        }
        return ipv6;
    }

    public static boolean isIpv4Data(String arg) {
        return IPV4_DATA_PATTERN.matcher(arg).matches();
    }

    /**
     * Match Iv4 address to cert SAN names
     *
     * @param address
     * @param sanNames
     * @return true if a SAN IP entry matches
     */
    private static boolean matchIpv4(String address, List<SanObject> sanNames) {
        try {
            for (final SanObject sanName : sanNames) {
                if (SanObject.IP != sanName.getType()) {
                    continue;
                }
                // Unlike matchIpv6, values are compared exactly as written, with no normalisation.
                if (address.equals(sanName.getValue())) {
                    Log.d("Certificate: matched by IPv4 address with SANIP :"
                        + address + " SAN value:" + sanName.getValue());
                    return true;
                }
            }
            throw new SSLPeerUnverifiedException(
                String.format(
                    "Certificate: for '%s' does not match with SAN names: %s",
                    address, sanNames));
        } catch (SSLPeerUnverifiedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Identify provided host type to match supported Subject Alternative Name
     * types
     *
     * @param hostname
     * @param cert
     * @return true if the host matches a SAN entry
     */
    private synchronized boolean IdentifyTypeTOMatchPattern(String hostname, X509Certificate cert) {
        boolean result = false;
        // The host type picks the matcher: IP hosts are compared only with IP-type SANs, and DNS
        // hosts only with DNS-type SANs. With no usable SAN, the result stays false.
        SANHostType type = categoriesHostType(hostname);
        List<SanObject> sanNames = getSanDetailsFromCert(cert);
        if (!sanNames.isEmpty()) {
            switch (type) {
                case IPV6: {
                    result = matchIpv6(hostname, sanNames);
                    break;
                }
                case IPV4: {
                    result = matchIpv4(hostname, sanNames);
                    break;
                }
                default: {
                    result = getSanMatchStatus(hostname, cert, sanNames);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Get host Verification Status for SAN DNS Type
     *
     * @param hostname
     * @param cert
     * @param sanNames
     * @return true if the host matches a SAN DNS entry
     */
    private synchronized boolean getSanMatchStatus(String hostname,
        X509Certificate cert, List<SanObject> sanNames) {
        if (sanNames.isEmpty()) {
            return false;
        }
        // Sets the shared flag itself on a match; verify also sets it from the returned result.
        if (matchDnsName(hostname, sanNames)) {
            CertHostnameVerified = true;
            Log.d(TAG, "cert hostname -->" + hostname + " verified");
            return true;
        }
        Log.d(TAG, "cert hostname -->" + hostname + " not verified");
        return false;
    }
}
