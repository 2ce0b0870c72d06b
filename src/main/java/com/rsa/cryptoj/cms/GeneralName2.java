/*
 * Wraps one decoded GeneralName choice node. The name type (0 otherName through 8 registeredID) is
 * taken from the node's tag, and the node itself is kept as the name data. The type drives every
 * operation. toString and getNameValue render the data according to it. equals compares directory
 * names through their X500Principal form and all other types by node equality. matchesConstraint
 * asks whether another name lies inside this one when this one is a name-constraint base. Only the
 * types listed in CONSTRAINABLE_TYPES take part in constraint matching; the others make
 * matchesConstraint throw GeneralNameException.
 */
package com.rsa.cryptoj.cms;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.security.auth.x500.X500Principal;

public class GeneralName2 {
    /**
     * The choice tag number, compared against the OTHER_NAME to REGISTERED_ID constants.
     */
    private final int nameType;
    private final Asn1Node2 nameData;
    public static final int OTHER_NAME = 0;
    public static final int RFC822_NAME = 1;
    public static final int DNS_NAME = 2;
    public static final int X400_ADDRESS = 3;
    public static final int DIRECTORY_NAME = 4;
    public static final int EDI_PARTY_NAME = 5;
    public static final int URI_NAME = 6;
    public static final int IP_ADDRESS = 7;
    public static final int REGISTERED_ID = 8;
    private static final byte ALL_BITS = -1;
    private static final Pattern URI_PATTERN = Pattern.compile("^(\\p{Alpha}+://)?([^:/]*)(.*)");
    public static final List<Integer> CONSTRAINABLE_TYPES = GeneralName2.buildConstrainableTypes();

    /**
     * The node is stored by reference. The type comes from its tag through Asn1Builder.tagClassOf.
     */
    public GeneralName2(Asn1Node2 node) {
        this.nameType = Asn1Builder.tagClassOf(node.getType().getTag());
        this.nameData = node;
    }

    private boolean matchesEmailOrDomain(String domain) {
        String name = this.nameData.toString();
        if (name.indexOf("@") >= 0) {
            return name.equals(domain);
        }
        if (name.startsWith(".")) {
            return domain.endsWith(name);
        }
        return domain.endsWith("@" + name);
    }

    /**
     * Returns null when the pattern does not match the whole string.
     */
    private String extractHost(String name) {
        String host = null;
        Matcher matcher = URI_PATTERN.matcher(name);
        if (matcher.matches()) {
            host = matcher.group(2);
        }
        return host;
    }

    private boolean isDirectoryWithin(GeneralName2 other) {
        return GeneralName2.isWithinSubtree(this.toX500Principal(), other.toX500Principal());
    }

    /**
     * Both names are converted to canonical form and parsed as LdapName. The candidate is inside
     * the base when its RDN list begins with the base's RDNs. A parse failure counts as no match.
     */
    private static boolean isWithinSubtree(X500Principal base, X500Principal principal) {
        try {
            LdapName baseName = new LdapName(base.getName("CANONICAL"));
            LdapName directory = new LdapName(principal.getName("CANONICAL"));
            return directory.startsWith(baseName.getRdns());
        }
        catch (InvalidNameException e) {
            return false;
        }
    }

    private boolean matchesRfc822(GeneralName2 other) {
        String name = other.nameData.toString();
        return this.matchesEmailOrDomain(name);
    }

    private boolean matchesDnsName(GeneralName2 other) {
        String a = this.nameData.toString().toLowerCase();
        String domain = other.nameData.toString().toLowerCase();
        String b = a.startsWith(".") ? a : "." + a;
        return domain.equals(a) || domain.endsWith(b);
    }

    /**
     * Only the host parts are compared. A base host starting with '.' matches any candidate host
     * ending with it; any other base host must match exactly. If either host cannot be extracted,
     * the result is false.
     */
    private boolean matchesUriHost(GeneralName2 other) {
        String a = this.extractHost(this.nameData.toString());
        String b = null;
        if (a == null || (b = this.extractHost(other.nameData.toString())) == null) {
            return false;
        }
        if (a.startsWith(".")) {
            return b.endsWith(a);
        }
        return a.equals(b);
    }

    private boolean matchesIpRange(GeneralName2 other) {
        int d;
        if (this.equals(other)) {
            return true;
        }
        int i = 0;
        byte[] a = ((Asn1OctetString)other.nameData).getOctets();
        byte[] b = ((Asn1OctetString)this.nameData).getOctets();
        byte[] ip = new byte[16];
        byte[] mask = new byte[16];
        // 8 and 32 byte values hold an address followed by its mask
        switch (a.length) {
            case 4: {
                i = a.length;
                break;
            }
            case 8: 
            case 32: {
                int n = a.length / 2;
                d = 0;
                while (d < n) {
                    ip[d] = (byte)(~a[d + n]);
                    ++d;
                }
                i = n;
                break;
            }
            case 16: {
                i = a.length;
                break;
            }
            default: {
                return false;
            }
        }
        // A 4- or 16-byte base is a single address and gets an all-ones mask, so the candidate
        // must equal it byte for byte.
        switch (b.length) {
            case 4: {
                d = b.length;
                for (int j = 0; j < d; ++j) {
                    mask[j] = -1;
                }
                break;
            }
            case 8: 
            case 32: {
                int n = b.length / 2;
                d = 0;
                while (d < n) {
                    mask[d] = (byte)b[d + n];
                    ++d;
                }
                d = n;
                break;
            }
            case 16: {
                d = b.length;
                for (int n = 0; n < d; ++n) {
                    mask[n] = -1;
                }
                break;
            }
            default: {
                return false;
            }
        }
        // The address lengths must agree, so an IPv4 value never matches an IPv6 one.
        if (i != d) {
            return false;
        }
        for (int j = 0; j < i; ++j) {
            if ((mask[j] & a[j]) != b[j] || (mask[j] & (a[j] | ip[j])) != b[j]) {
                return false;
            }
        }
        return true;
    }

    /**
     * These are exactly the type numbers that matchesConstraint has a case for.
     */
    private static List<Integer> buildConstrainableTypes() {
        return Collections.unmodifiableList(Arrays.asList(1, 2, 4, 6, 7));
    }

    public int getType() {
        return this.nameType;
    }

    /**
     * This name is the base and the argument the candidate. Calling this on a type outside
     * CONSTRAINABLE_TYPES throws GeneralNameException, so callers should check isConstrainable
     * first.
     */
    public boolean matchesConstraint(GeneralName2 name) {
        switch (this.nameType) {
            case 1: {
                return this.matchesRfc822(name);
            }
            case 2: {
                return this.matchesDnsName(name);
            }
            case 4: {
                return this.isDirectoryWithin(name);
            }
            case 6: {
                return this.matchesUriHost(name);
            }
            case 7: {
                return this.matchesIpRange(name);
            }
        }
        throw new GeneralNameException("Name type is not supported for constraint checking");
    }

    /**
     * A directory-type name is tested as a subtree base. Any other type decodes the principal and
     * searches its RDNs for an emailAddress attribute, decodes that value as IA5String and applies
     * the email rules. The result of the first such attribute is returned, and false is returned
     * when none exists.
     */
    public boolean matchesX500Principal(X500Principal principal) {
        if (this.nameType == 4) {
            return GeneralName2.isWithinSubtree(this.toX500Principal(), principal);
        }
        Asn1Node2 name = Asn1Builder.decode("Name", principal.getEncoded(), 0);
        for (int i = 0; i < name.size(); ++i) {
            Asn1Node2 rdn = name.getElement(i);
            for (int j = 0; j < rdn.size(); ++j) {
                Asn1Node2 avd = rdn.getElement(j);
                if (!((ObjectIdentifier)avd.getField("type")).equals(AlgorithmOid.EMAIL_ADDRESS.toObjectIdentifier())) continue;
                Asn1Constructed value = (Asn1Constructed)avd.getField("value");
                Asn1Node2 decodedValue = Asn1Builder.decode(CharacterStringType.IA5_STRING, value.copyBytes(), 0);
                String email = decodedValue.toString();
                return this.matchesEmailOrDomain(email);
            }
        }
        return false;
    }

    /**
     * Only meaningful when the type is DIRECTORY_NAME. Re-encodes the node in DER and builds the
     * principal from the bytes that follow the outer header.
     */
    public X500Principal toX500Principal() {
        ByteBuffer buf = ByteBuffer.wrap(Asn1Builder.encodeDer(this.nameData));
        // drop the outer tag of the directoryName choice
        Asn1Builder.skipHeader(buf);
        byte[] encSeq = new byte[buf.remaining()];
        buf.get(encSeq);
        return new X500Principal(encSeq);
    }

    /**
     * Returns encoded bytes for otherName, x400Address and ediPartyName, an RFC 2253 string for
     * directory names, and the node's string for the remaining types. A GeneralNameException, such
     * as an IP value of bad length, is rethrown as Asn1Exception.
     */
    public Object getNameValue() {
        try {
            switch (this.nameType) {
                case 0: {
                    return this.encodeOtherName();
                }
                case 3: {
                    return this.encodeX400Address();
                }
                case 4: {
                    return this.toX500Principal().getName("RFC2253");
                }
                case 5: {
                    return this.encodeEdiPartyName();
                }
                case 7: {
                    return this.getIpAddressString();
                }
                case 1: 
                case 2: 
                case 6: 
                case 8: {
                    return this.nameData.toString();
                }
            }
            throw new Asn1Exception("Invalid General Name");
        }
        catch (GeneralNameException e) {
            throw new Asn1Exception(e.getMessage());
        }
    }

    public byte[] encodeOtherName() {
        return Asn1Builder.encodeDer(Asn1Builder.build("AnotherName", new Object[]{this.nameData.getField("type-id"), this.nameData.getField("value")}));
    }

    public byte[] encodeX400Address() {
        return Asn1Builder.encodeDer(Asn1Builder.build("ORAddress", new Object[]{this.nameData.getField("built-in-standard-attributes"), this.nameData.getField("built-in-domain-defined-attributes"), this.nameData.getField("extension-attributes")}));
    }

    /**
     * Names of different types are never equal, even when their data nodes compare equal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof GeneralName2)) {
            return false;
        }
        GeneralName2 other = (GeneralName2)o;
        if (this.nameType != other.nameType) {
            return false;
        }
        if (this.nameType == 4) {
            return this.toX500Principal().equals(other.toX500Principal());
        }
        return this.nameData.equals(other.nameData);
    }

    public byte[] encodeEdiPartyName() {
        return Asn1Builder.encodeDer(Asn1Builder.build("EDIPartyName", new Object[]{this.nameData.getField("nameAssigner"), this.nameData.getField("partyName")}));
    }

    public String getIpAddressString() {
        byte[] ip = ((Asn1OctetString)this.nameData).copyBytes();
        StringBuffer out = new StringBuffer();
        if (ip.length == 4) {
            out.append(ip[0] & 255);
            out.append(".");
            out.append(ip[1] & 255);
            out.append(".");
            out.append(ip[2] & 255);
            out.append(".");
            out.append(ip[3] & 255);
        } else if (ip.length == 16) {
            for (int i = 0; i < 16; i += 2) {
                out.append(TextUtil.toHex(ip, i, 2));
                // Skips the colon after the last group, which starts at offset 14.
                if (i == 14) continue;
                out.append(":");
            }
        } else {
            throw new GeneralNameException("Invalid IPAddress");
        }
        return out.toString();
    }

    public boolean isConstrainable() {
        return CONSTRAINABLE_TYPES.contains(this.nameType);
    }

    /**
     * Mixes the type into the data node's hash.
     */
    public int hashCode() {
        int hashCode = this.nameData.hashCode();
        hashCode ^= this.nameType;
        return hashCode;
    }

    /**
     * Each rendering is followed by its type in parentheses. An IP value of bad length prints
     * "Invalid IP Address" instead of throwing, and an unknown type returns null.
     */
    public String toString() {
        StringBuffer out = new StringBuffer();
        switch (this.nameType) {
            case 0: {
                out.append(HexUtil.toHex(this.encodeOtherName()));
                out.append(" (otherName)");
                break;
            }
            case 3: {
                out.append(HexUtil.toHex(this.encodeX400Address()));
                out.append(" (x400Address)");
                break;
            }
            case 4: {
                out.append(this.toX500Principal().getName("RFC2253"));
                out.append(" (directoryName)");
                break;
            }
            case 5: {
                out.append(HexUtil.toHex(this.encodeEdiPartyName()));
                out.append(" (ediPartyName)");
                break;
            }
            case 7: {
                try {
                    out.append(this.getIpAddressString());
                    out.append(" (ipAddress)");
                }
                catch (GeneralNameException gne) {
                    out.append("Invalid IP Address");
                }
                break;
            }
            case 1: {
                out.append(this.nameData.toString());
                out.append(" (rfc822)");
                break;
            }
            case 2: {
                out.append(this.nameData.toString());
                out.append(" (dNSName)");
                break;
            }
            case 6: {
                out.append(this.nameData.toString());
                out.append(" (uri)");
                break;
            }
            case 8: {
                out.append(this.nameData.toString());
                out.append(" (registeredID)");
                break;
            }
            default: {
                return null;
            }
        }
        return out.toString();
    }
}
