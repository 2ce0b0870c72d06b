/*
 * Turns the decoded ASN.1 value of a certificate or CRL extension into indented, human-readable
 * text. During class initialization, each supported extension OID is mapped to an anonymous
 * ValueFormatter, and the map is made unmodifiable. A caller looks up the formatter by OID and
 * passes it the already-decoded value node. Each formatter takes fields out of the node by
 * position, casts them to the expected ASN.1 type, and hands them to shared private helpers that
 * emit labelled lines ending with the platform line separator. General names inside these values
 * are rendered through GeneralName2.
 */
package com.rsa.cryptoj.cms;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class ExtensionFormatter {
    private static final String indent = "     ";
    private static final String subIndent = "   ";
    /**
     * Package-visible so that ParsedExtension can look up a formatter by OID. The KEY_USAGE
     * formatter reads usageNames only when format runs, so building this map before usageNames is
     * initialized on the next line does no harm.
     */
    static final Map<AlgorithmOid, ValueFormatter> formatters = ExtensionFormatter.createFormatters();
    /**
     * Position i names bit i of a KeyUsage bit string, so the order must not change. Set bits at
     * or beyond the array length are printed as "Unknown i".
     */
    private static final String[] usageNames = new String[]{"digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly"};

    /**
     * Produces "     label: <hex>" followed by a line separator. A null string yields "", so an
     * optional element can be passed straight from getElement.
     */
    private static String formatOctetString(String label, Asn1OctetString s) {
        if (s == null) {
            return "";
        }
        StringBuffer out = new StringBuffer();
        out.append("     ").append(label).append(": ").append(HexUtil.toHex(s.copyBytes())).append(TextUtil.LINE_SEPARATOR);
        return out.toString();
    }

    /**
     * Appends the ReasonCodes.NAMES entry at the position of each set bit, each followed by ", ".
     * For example, bits {false, true, false, true} give "reasons: " + NAMES.get(1) + ", " +
     * NAMES.get(3) + ", ". Unlike the sibling helpers, this one has no null check, and both
     * callers test for null before calling it.
     */
    private static String formatBitString(String label, Asn1BitString s) {
        int i;
        StringBuffer out = new StringBuffer();
        boolean[] bits = s.toBooleanArray();
        out.append("     ");
        out.append(label);
        out.append(": ");
        for (i = 0; i < bits.length; ++i) {
            if (!bits[i]) continue;
            out.append(ReasonCodes.NAMES.get(i));
            out.append(", ");
        }
        out.append(TextUtil.LINE_SEPARATOR);
        return out.toString();
    }

    /**
     * Writes the label and the value's toString on one indented line. A null value yields "",
     * which lets optional BOOLEAN fields drop out of the output.
     */
    private static String formatBooleanValue(String label, AsnBoolean booleanValue) {
        if (booleanValue == null) {
            return "";
        }
        StringBuffer out = new StringBuffer();
        out.append("     ").append(label).append(": ").append(booleanValue.toString()).append(TextUtil.LINE_SEPARATOR);
        return out.toString();
    }

    /**
     * Same layout and null handling as formatBooleanValue, but for INTEGER values such as
     * pathLenConstraint or a CRL number.
     */
    private static String formatIntegerValue(String label, Asn1Integer intValue) {
        if (intValue == null) {
            return "";
        }
        StringBuffer out = new StringBuffer();
        out.append("     ").append(label).append(": ").append(intValue.toString()).append(TextUtil.LINE_SEPARATOR);
        return out.toString();
    }

    /**
     * Each formatter reads components with getElement by their position in the extension's ASN.1
     * structure and treats a null element as an absent optional component. The finished map is
     * wrapped as unmodifiable before it is published in the static field.
     */
    private static Map<AlgorithmOid, ValueFormatter> createFormatters() {
        HashMap<AlgorithmOid, ValueFormatter> formatters = new HashMap<AlgorithmOid, ValueFormatter>();
        formatters.put(AlgorithmOid.AUTHORITY_KEY_IDENTIFIER, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                // Elements 0 to 2 are keyID, authorityCertIssuer and authorityCertSerialNumber.
                // Each helper returns "" for null, so only the components that are present are
                // printed.
                out.append(ExtensionFormatter.formatOctetString("keyID", (Asn1OctetString)v.getElement(0)));
                out.append(ExtensionFormatter.formatGeneralNames("authorityCertIssuer", (ObjectTypeSequence)v.getElement(1)));
                out.append(ExtensionFormatter.formatIntegerValue("authorityCertSerialNumber", (Asn1Integer)v.getElement(2)));
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.SUBJECT_KEY_IDENTIFIER, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                // The SubjectKeyIdentifier value is itself the octet string, so the whole node is
                // cast rather than one of its elements.
                out.append(ExtensionFormatter.formatOctetString("keyID", (Asn1OctetString)v));
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.KEY_USAGE, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                // Worked example: bits set at 0 and 5 give "Usages: digitalSignature, keyCertSign,
                // ", and a bit set at 9 adds "Unknown 9, ".
                boolean[] bits = ((Asn1BitString)v).toBooleanArray();
                StringBuffer out = new StringBuffer();
                out.append("     ");
                out.append("Usages: ");
                for (int i = 0; i < bits.length; ++i) {
                    if (!bits[i]) continue;
                    // Guards the array index, so bit strings longer than the nine known names
                    // still format.
                    if (i < usageNames.length) {
                        out.append(usageNames[i]);
                    } else {
                        out.append("Unknown ");
                        out.append(i);
                    }
                    out.append(", ");
                }
                out.append(TextUtil.LINE_SEPARATOR);
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.CERTIFICATE_POLICIES, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                out.append("     ");
                out.append("Policies: ");
                // Only element 0 of each policy entry, its identifier OID, is printed; any further
                // elements of the entry are not shown.
                for (int i = 0; i < v.size(); ++i) {
                    out.append(((ObjectIdentifier)v.getElement(i).getElement(0)).toString());
                    out.append(", ");
                }
                out.append(TextUtil.LINE_SEPARATOR);
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.POLICY_MAPPINGS, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                // Each mapping is a pair whose element 0 is the issuer-domain policy OID and
                // element 1 the subject-domain policy OID.
                for (int i = 0; i < v.size(); ++i) {
                    ObjectIdentifier p1 = (ObjectIdentifier)v.getElement(i).getElement(0);
                    ObjectIdentifier p2 = (ObjectIdentifier)v.getElement(i).getElement(1);
                    out.append("     ");
                    out.append("issuerDomainPolicy: ");
                    out.append(p1.toString());
                    out.append(", subjectDomainPolicy");
                    out.append(p2.toString());
                }
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.SUBJECT_ALT_NAME, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                // The SubjectAltName value is itself a GeneralNames sequence, so the whole node is
                // listed. The issuer-alt-name and certificate-issuer formatters below do the same.
                out.append(ExtensionFormatter.formatGeneralNames("altNames", v));
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.ISSUER_ALT_NAME, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                out.append(ExtensionFormatter.formatGeneralNames("altNames", v));
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.SUBJECT_DIRECTORY_ATTRIBUTES, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                // Each attribute's type and hex-encoded values come from formatTypedValues, placed
                // between two bracket lines.
                for (int i = 0; i < v.size(); ++i) {
                    out.append("     ");
                    out.append("[");
                    out.append(TextUtil.LINE_SEPARATOR);
                    out.append(ExtensionFormatter.formatTypedValues(v.getElement(i)));
                    out.append("     ");
                    out.append("[");
                    out.append(TextUtil.LINE_SEPARATOR);
                }
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.BASIC_CONSTRAINTS, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                // cA is element 0 and pathLenConstraint element 1. Either may be null and then
                // prints nothing.
                out.append(ExtensionFormatter.formatBooleanValue("cA", (AsnBoolean)v.getElement(0)));
                out.append(ExtensionFormatter.formatIntegerValue("pathLenConstraint", (Asn1Integer)v.getElement(1)));
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.NAME_CONSTRAINTS, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                // Element 0 is the permitted list and element 1 the excluded list.
                // formatGeneralSubtrees returns "" for a null list, so a constraint carrying only
                // one list prints only that one, followed by a blank line.
                out.append(ExtensionFormatter.formatGeneralSubtrees("permittedSubtrees", v.getElement(0)));
                out.append(ExtensionFormatter.formatGeneralSubtrees("excludedSubtrees", v.getElement(1)));
                out.append(TextUtil.LINE_SEPARATOR);
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.POLICY_CONSTRAINTS, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                // Both components are optional integers. The trailing separator ends the block
                // with an empty line.
                out.append(ExtensionFormatter.formatIntegerValue("requireExplicitPolicy", (Asn1Integer)v.getElement(0)));
                out.append(ExtensionFormatter.formatIntegerValue("inhibitPolicyMapping", (Asn1Integer)v.getElement(1)));
                out.append(TextUtil.LINE_SEPARATOR);
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.EXTENDED_KEY_USAGE, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                out.append("     ");
                out.append("Usage oids: ");
                // The ExtendedKeyUsage value is a sequence of bare OIDs. They are printed
                // comma-separated, with a trailing ", ".
                for (int i = 0; i < v.size(); ++i) {
                    out.append(((ObjectIdentifier)v.getElement(i)).toString());
                    out.append(", ");
                }
                out.append(TextUtil.LINE_SEPARATOR);
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.CRL_DISTRIBUTION_POINTS, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                // Each element is one distribution point. Its optional fields are rendered by
                // formatDistributionPointBody between bracket lines.
                for (int i = 0; i < v.size(); ++i) {
                    out.append("     ");
                    out.append("[");
                    out.append(TextUtil.LINE_SEPARATOR);
                    out.append(ExtensionFormatter.formatDistributionPointBody(v.getElement(i)));
                    out.append("     ");
                    out.append("[");
                    out.append(TextUtil.LINE_SEPARATOR);
                }
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.INHIBIT_ANY_POLICY, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                // The InhibitAnyPolicy value is a bare integer, so the node itself is cast.
                // CRL_NUMBER and DELTA_CRL_INDICATOR below use the same shape.
                out.append(ExtensionFormatter.formatIntegerValue("Value", (Asn1Integer)v));
                out.append(TextUtil.LINE_SEPARATOR);
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.AUTHORITY_INFO_ACCESS, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                // Each element is an access description: a method OID followed by a location
                // general name, both rendered by formatAccessDescription. SUBJECT_INFO_ACCESS
                // below produces identical output.
                for (int i = 0; i < v.size(); ++i) {
                    Asn1Node2 node = v.getElement(i);
                    out.append("     ");
                    out.append("[");
                    out.append(TextUtil.LINE_SEPARATOR);
                    out.append(ExtensionFormatter.formatAccessDescription(node));
                    out.append("     ");
                    out.append("[");
                    out.append(TextUtil.LINE_SEPARATOR);
                }
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.SUBJECT_INFO_ACCESS, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                for (int i = 0; i < v.size(); ++i) {
                    Asn1Node2 node = v.getElement(i);
                    out.append("     ");
                    out.append("[");
                    out.append(TextUtil.LINE_SEPARATOR);
                    out.append(ExtensionFormatter.formatAccessDescription(node));
                    out.append("     ");
                    out.append("[");
                    out.append(TextUtil.LINE_SEPARATOR);
                }
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.CRL_NUMBER, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                out.append(ExtensionFormatter.formatIntegerValue("Value", (Asn1Integer)v));
                out.append(TextUtil.LINE_SEPARATOR);
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.DELTA_CRL_INDICATOR, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                out.append(ExtensionFormatter.formatIntegerValue("Value", (Asn1Integer)v));
                out.append(TextUtil.LINE_SEPARATOR);
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.ISSUING_DISTRIBUTION_POINT, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                // Every component of this value is optional, so each of elements 0 to 5 is tested
                // for null first. The test matters most for the reasons bit string, because
                // formatBitString would otherwise be handed null.
                if (v.getElement(0) != null) {
                    out.append(ExtensionFormatter.formatDistributionPoint(v.getElement(0)));
                }
                if (v.getElement(1) != null) {
                    out.append(ExtensionFormatter.formatBooleanValue("onlyContainsUserCerts", (AsnBoolean)v.getElement(1)));
                }
                if (v.getElement(2) != null) {
                    out.append(ExtensionFormatter.formatBooleanValue("onlyContainsCACerts", (AsnBoolean)v.getElement(2)));
                }
                if (v.getElement(3) != null) {
                    out.append(ExtensionFormatter.formatBitString("reasons", (Asn1BitString)v.getElement(3)));
                }
                if (v.getElement(4) != null) {
                    out.append(ExtensionFormatter.formatBooleanValue("indirectCRL", (AsnBoolean)v.getElement(4)));
                }
                if (v.getElement(5) != null) {
                    out.append(ExtensionFormatter.formatBooleanValue("onlyContainsAttributeCerts", (AsnBoolean)v.getElement(5)));
                }
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.REASON_CODE, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                // The integer value is used directly as an index into ReasonCodes.NAMES; for
                // example, a value of 1 prints NAMES.get(1).
                out.append("     ").append("Value: ").append(ReasonCodes.NAMES.get(((DerInteger)v).toInt())).append(TextUtil.LINE_SEPARATOR);
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.INVALIDITY_DATE, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                // The invalidity date is printed through the node's own toString, with no further
                // conversion.
                out.append("     ").append("Value: ").append(v.toString()).append(TextUtil.LINE_SEPARATOR);
                return out.toString();
            }
        });
        formatters.put(AlgorithmOid.CERTIFICATE_ISSUER, new ValueFormatter(){

            public String format(Asn1Node2 v) {
                StringBuffer out = new StringBuffer();
                out.append(ExtensionFormatter.formatGeneralNames("issuerNames", v));
                return out.toString();
            }
        });
        // Returns the read-only view that is stored in the static formatters field.
        return Collections.unmodifiableMap(formatters);
    }

    /**
     * Prints a header with eight spaces of indent, e.g. "        altNames: 2 names", then each
     * entry on its own line at ten spaces, numbered from 1 as "1) ..." and "2) ...". A null node
     * yields "". An empty sequence yields only the "0 names" header.
     */
    private static String formatGeneralNames(String label, Asn1Node2 names) {
        if (names == null) {
            return "";
        }
        StringBuffer out = new StringBuffer();
        int numNames = names.size();
        out.append("     ");
        out.append("   ");
        out.append(label);
        out.append(": ");
        out.append(numNames);
        out.append(" names");
        out.append(TextUtil.LINE_SEPARATOR);
        // Each element is wrapped in a GeneralName2, whose toString picks the rendering from the
        // element's tag.
        for (int i = 0; i < numNames; ++i) {
            GeneralName2 name = new GeneralName2(names.getElement(i));
            out.append("     ");
            out.append("     ");
            out.append(i + 1);
            out.append(") ");
            out.append(name.toString());
            out.append(TextUtil.LINE_SEPARATOR);
        }
        return out.toString();
    }

    /**
     * Each subtree holds a base general name at element 0 and optional minimum and maximum
     * integers at elements 1 and 2. A null list yields "".
     */
    private static String formatGeneralSubtrees(String label, Asn1Node2 names) {
        if (names == null) {
            return "";
        }
        StringBuffer out = new StringBuffer();
        out.append("     ");
        out.append(label);
        out.append(": ");
        out.append(TextUtil.LINE_SEPARATOR);
        for (int i = 0; i < names.size(); ++i) {
            Asn1Node2 subtree = names.getElement(i);
            GeneralName2 base = new GeneralName2(subtree.getElement(0));
            out.append("     ");
            out.append("   ");
            out.append("base: ");
            out.append(base.toString());
            out.append(TextUtil.LINE_SEPARATOR);
            // The ten extra spaces come before the five that formatIntegerValue adds itself, so
            // "minimum" starts at column 15.
            if (subtree.getElement(1) != null) {
                out.append("     ");
                out.append("     ");
                out.append(ExtensionFormatter.formatIntegerValue("minimum", (Asn1Integer)subtree.getElement(1)));
            }
            // When maximum is absent, continue skips to the next subtree.
            if (subtree.getElement(2) == null) continue;
            out.append("     ");
            out.append("     ");
            out.append(ExtensionFormatter.formatIntegerValue("maximum", (Asn1Integer)subtree.getElement(2)));
        }
        return out.toString();
    }

    /**
     * Element 0 is the access method, printed with toString, and element 1 is the location general
     * name. Neither is null-checked, so both must be present.
     */
    private static String formatAccessDescription(Asn1Node2 node) {
        StringBuffer out = new StringBuffer();
        out.append("     ").append("accessMethod: ").append(node.getElement(0).toString()).append(TextUtil.LINE_SEPARATOR);
        out.append("     ").append("accessLocation: ").append(new GeneralName2(node.getElement(1)).toString()).append(TextUtil.LINE_SEPARATOR);
        return out.toString();
    }

    /**
     * Element 0 is the attribute type and element 1 the set of its values. Values are not decoded;
     * each one is printed as the hex of its encoded bytes.
     */
    private static String formatTypedValues(Asn1Node2 node) {
        StringBuffer out = new StringBuffer();
        out.append("     ");
        out.append("type =");
        out.append(node.getElement(0).toString());
        out.append(", values = ");
        out.append(TextUtil.LINE_SEPARATOR);
        // The size is read again from node.getElement(1) on every pass, and each value is cast to
        // Asn1Constructed to reach copyBytes.
        for (int i = 0; i < node.getElement(1).size(); ++i) {
            Asn1Constructed v = (Asn1Constructed)node.getElement(1).getElement(i);
            out.append("     ");
            out.append("   ");
            out.append(HexUtil.toHex(v.copyBytes()));
            out.append(TextUtil.LINE_SEPARATOR);
        }
        return out.toString();
    }

    /**
     * The distribution point name, reasons and cRLIssuer sit at elements 0, 1 and 2. All three are
     * optional and each is tested for null on its own.
     */
    private static String formatDistributionPointBody(Asn1Node2 node) {
        StringBuffer out = new StringBuffer();
        if (node.getElement(0) != null) {
            out.append(ExtensionFormatter.formatDistributionPoint(node.getElement(0)));
        }
        if (node.getElement(1) != null) {
            out.append(ExtensionFormatter.formatBitString("reasons", (Asn1BitString)node.getElement(1)));
        }
        if (node.getElement(2) != null) {
            out.append("     ");
            out.append(ExtensionFormatter.formatGeneralNames("cRLIssuer", node.getElement(2)));
        }
        return out.toString();
    }

    /**
     * Prints a "distributionPoint" header, then either the fullName names or the relative name,
     * followed by one more line separator.
     */
    private static String formatDistributionPoint(Asn1Node2 node) {
        String value;
        StringBuffer out = new StringBuffer();
        out.append("     ");
        out.append("distributionPoint ");
        out.append(TextUtil.LINE_SEPARATOR);
        // tag 0 is fullName, otherwise nameRelativeToCRLIssuer
        if (!(node instanceof SetOfValue)) {
            // The node is a GeneralNames sequence here, so it is listed under the label
            // "fullName".
            value = ExtensionFormatter.formatGeneralNames("fullName", node);
        } else {
            out.append("nameRelativeToCRLIssuer: ");
            value = ExtensionFormatter.formatDirectoryName(node);
        }
        out.append(value).append(TextUtil.LINE_SEPARATOR);
        return out.toString();
    }

    /**
     * Wraps the set's components in an RDNSequence, encodes that, and lets X500Principal parse the
     * bytes to produce the printable name string.
     */
    private static String formatDirectoryName(Asn1Node2 node) {
        Asn1Node2 name = Asn1Builder.build("RDNSequence", new Object[]{((SetOfValue)node).getComponents()});
        X500Principal principal = new X500Principal(Asn1Builder.encode(name));
        return principal.toString();
    }

    /**
     * Receives the already-decoded extension value and returns zero or more formatted lines. It
     * may return an empty string when no optional component is present.
     */
    static interface ValueFormatter {
        public String format(Asn1Node2 value);
    }

}
