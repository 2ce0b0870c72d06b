package com.rsa.cryptoj.cms;

/**
 * CMS and family of related structures are versioned.
 */
public enum CmsVersion {

    /**
     * Each constant builds its ASN.1 integer once and shares it for every encoding. The int value,
     * label and integer must agree.
     */
    V0 (0, "V0", new Asn1Integer(0L)), // CmsVersion V0
    V1 (1, "V1", new Asn1Integer(1L)), // CmsVersion V1
    V2 (2, "V2", new Asn1Integer(2L)), // CmsVersion V2
    V3 (3, "V3", new Asn1Integer(3L)), // CmsVersion V3
    V4 (4, "V4", new Asn1Integer(4L)), // CmsVersion V4
    V5 (5, "V5", new Asn1Integer(5L)); // CmsVersion V5

    private int value;
    private String label;
    private Asn1Integer asn1Value;

    private CmsVersion (int value,
                        String label,
                        Asn1Integer asn1Value) {
        this.value = value;
        this.label = label;
        this.asn1Value = asn1Value;
    }

    /**
     * Get the integer that represents this CMS version value.
     *
     * @return CmsVersion Integer value.
     */
    public int getValue () {
        return this.value;
    }

    /**
     * Pack the value into the given StreamingBerEncoder instance.
     *
     * @param encoder BER encoder instance to use for writing out the encoded value.
     */
    public void applyTo (StreamingBerEncoder encoder) {
        this.asn1Value.writeTo(encoder);
    }

    /**
     * Get the ASN.1 based value of the CmsVersion instance.
     *
     * @return ASN.1 based value of the CmsVersion instance.
     */
    public Asn1Integer getAsn1Value () {
        // Returns the shared instance, not a copy.
        return this.asn1Value;
    }

    @Override
    public String toString () {
        return this.label;
    }
}
