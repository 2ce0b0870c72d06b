/*
 * Holds one certificate or CRL extension. It is built either from a decoded Extension node or from
 * an OID, a criticality flag and raw value bytes. It can re-encode the extension, decode its inner
 * value, and render it as text through the ExtensionFormatter map, falling back to hex.
 */
package com.rsa.cryptoj.cms;

class ParsedExtension {
    private final AlgorithmOid oid;
    private boolean critical = false;
    private final Asn1OctetString extensionValue;
    private Asn1Node2 encoding;

    /**
     * The original node is kept so that getEncoded returns it unchanged. When the critical field
     * is absent, the flag stays false.
     */
    ParsedExtension(Asn1Node2 extension, int features) {
        this.encoding = extension;
        this.oid = AlgorithmRegistry2.lookup(features, (ObjectIdentifier)extension.getField("extnID"));
        AsnBoolean critical = (AsnBoolean)extension.getField("critical");
        if (critical != null) {
            this.critical = critical.booleanValue();
        }
        this.extensionValue = (Asn1OctetString)extension.getField("extnValue");
    }

    /**
     * encoding stays null here, so getEncoded builds a new Extension node from the three fields.
     */
    ParsedExtension(AlgorithmOid extensionOid, boolean critical, byte[] value) {
        this.oid = extensionOid;
        this.critical = critical;
        this.extensionValue = (Asn1OctetString)Asn1Builder.build(Asn1Tag.OCTET_STRING, (Object)value);
    }

    /**
     * Falls back to the hex of the value when no formatter exists for the OID or when decoding or
     * formatting throws Asn1Exception. Other exceptions are not caught here.
     */
    private String formatValue() {
        ExtensionFormatter.ValueFormatter f = ExtensionFormatter.formatters.get(this.oid);
        if (f != null) {
            try {
                return f.format(this.getParsedValue());
            }
            catch (Asn1Exception e) {
                // unparsable values are shown as raw hex
            }
        }
        return this.formatHexValue();
    }

    private String formatHexValue() {
        StringBuffer out = new StringBuffer();
        out.append("     Value: ").append(HexUtil.toHex(this.getValueBytes()));
        return out.toString();
    }

    public Asn1Node2 getEncoded() {
        if (this.encoding != null) {
            return this.encoding;
        }
        return Asn1Builder.build("Extension", new Object[]{this.oid.toObjectIdentifier(), this.critical ? Boolean.TRUE : null, this.extensionValue});
    }

    /**
     * The ASN.1 type used to decode the value is looked up by OID in ExtensionNames.NAMES.
     */
    public Asn1Node2 getParsedValue() {
        return Asn1Builder.decode(ExtensionNames.NAMES.get(this.oid), this.extensionValue.getBytes());
    }

    public byte[] getEncodedBytes() {
        return Asn1Builder.encode(this.getEncoded());
    }

    public AlgorithmOid getOid() {
        return this.oid;
    }

    public boolean isCritical() {
        return this.critical;
    }

    public byte[] getValueBytes() {
        return Asn1Builder.encodeDer(this.extensionValue);
    }

    /**
     * Prints the extension name only when ExtensionNames knows the OID; the OID itself is always
     * shown.
     */
    public String toString() {
        StringBuffer out = new StringBuffer();
        out.append("     Extension: ");
        String name = ExtensionNames.NAMES.get(this.oid);
        if (name != null) {
            out.append(name);
        }
        out.append(" (OID.").append(this.oid.toString()).append(")").append(TextUtil.LINE_SEPARATOR);
        out.append("     Critical: ").append(this.critical).append(TextUtil.LINE_SEPARATOR);
        out.append(this.formatValue());
        return out.toString();
    }
}
