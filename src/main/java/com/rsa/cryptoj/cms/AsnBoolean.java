package com.rsa.cryptoj.cms;

/**
 * A BOOLEAN implementation for PKCS#15.
 */
public final class AsnBoolean extends Asn1Parameters {
    private static final byte TRUE_VALUE = (byte)0xff;
    private static final byte FALSE_VALUE = (byte)0x00;

    /**
     * Creates a boolean of the given class with the value TRUE or FALSE.
     */
    public AsnBoolean(Asn1TagClass cls, boolean value) {
        super(cls, new byte [] { (value ? TRUE_VALUE : FALSE_VALUE)});
    }

    /**
     * Creates a boolean from its encoded contents.
     */
    AsnBoolean(Asn1TagClass cls, byte[] value) {
        super(cls, value);
    }

    /**
     * Creates a boolean of the universal class.
     */
    public AsnBoolean(boolean value) {
        this(Asn1TagClass.INSTANCE, value);
    }

    /**
     * Creates a copy of this boolean with the given type.
     */
    @Override
    Asn1Node2 reencode(Asn1Node node) {
        return new AsnBoolean((Asn1TagClass) node, contents);
    }

    /**
     * Test for equality.
     */
    @Override
    public boolean equals(Object obj) {
        // An AsnBoolean never equals another Asn1Parameters type even with the same contents.
        if (obj == null || !(obj instanceof AsnBoolean)) {
            return false;
        }
        return super.equals(obj);
    }

    /**
     * return the value of this AsnBoolean object
     */
     public boolean booleanValue() {
        // Any content byte other than 0x00 reads as true, not only 0xff.
        return (contents[0] == FALSE_VALUE ? false : true);
    }

    /**
     * Returns the hash code for the object.
     */
    @Override
    public int hashCode() {
        // The hash depends only on truth, matching how booleanValue reads the contents.
        return booleanValue() ? 1 : 0;
    }

    /**
     * For debugging, convert this  AsnBoolean to a String Object.
     */
    @Override
    public String toString() {
        return Boolean.toString(booleanValue());
    }
}
