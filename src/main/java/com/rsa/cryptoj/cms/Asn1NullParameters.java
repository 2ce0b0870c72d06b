/*
 * Represents the ASN.1 NULL value with empty content; every instance equals every other, whatever
 * its type or tag.
 */
package com.rsa.cryptoj.cms;

public final class Asn1NullParameters extends Asn1Parameters {
    public Asn1NullParameters() {
        this(NullType.INSTANCE);
    }

    public Asn1NullParameters(final NullType type) {
        super(type, new byte[0]);
    }

    @Override
    Asn1Node2 newInstance(final Asn1Node type) {
        // The cast assumes the new type is a NullType.
        return new Asn1NullParameters((NullType)type);
    }

    @Override
    public boolean equals(final Object other) {
        return other != null && other instanceof Asn1NullParameters;
    }

    @Override
    public int hashCode() {
        // All NULL values are equal, so they share one hash code.
        return 0;
    }

    @Override
    public String toString() {
        return "null";
    }
}
