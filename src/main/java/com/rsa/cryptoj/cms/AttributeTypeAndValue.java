/*
 * Holds one attribute: its type OID, the set of its values decoded through AttributeType, and the
 * DER encoding of the whole attribute. Each constructor fills both the encoding and the decoded
 * set. They start from a parsed node, Java values, encoded values or a full encoding. Equality and
 * hashing use only the encoding.
 */
package com.rsa.cryptoj.cms;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AttributeTypeAndValue {
    private Set<Object> values;
    private AlgorithmOid attributeType;
    private byte[] encodedValue;

    public AttributeTypeAndValue(Asn1Node2 atvTvpNode, boolean lazilyDecode) {
        this.attributeType = new AlgorithmOid((ObjectIdentifier)atvTvpNode.getElement(0));
        this.encodedValue = Asn1Builder.toByteArray(atvTvpNode);
        // Values come from element 1 of the node, and the stored encoding is the node's own bytes.
        this.populateValues(AttributeType.forOid(this.attributeType), atvTvpNode.getElement(1));
    }

    public AttributeTypeAndValue(AlgorithmOid type, Collection<Object> values) {
        this.attributeType = type;
        AttributeType definition = AttributeType.forOid(this.attributeType);
        // Values are encoded and the result parsed back, so the stored set holds the decoded
        // forms. For example, a String for a kind 0 type is read back from its UTF8String.
        Asn1Node2 attributeValues = definition.encodeValues(values);
        this.encodedValue = Asn1Builder.toByteArray(attributeValues);
        Asn1Node2 atvTvpNode = Asn1Builder.parse("Attribute", this.encodedValue);
        this.populateValues(definition, atvTvpNode.getElement(1));
    }

    public AttributeTypeAndValue(AlgorithmOid type, byte[] value) {
        if (type == null || value == null) {
            throw new IllegalArgumentException("Input cannot be null");
        }
        this.attributeType = type;
        AttributeType definition = AttributeType.forOid(this.attributeType);
        try {
            // value must be an encoded set of values. The attribute encoding is built around it
            // only after the values decode.
            Asn1Node2 valuesNode = Asn1Builder.parse("AttributeValues", value);
            this.populateValues(definition, valuesNode);
            this.encodedValue = Asn1Builder.encode(Asn1Builder.build("Attribute", new Object[]{this.attributeType.getObjectIdentifier(), valuesNode}));
        }
        catch (Asn1Exception e) {
            throw new IllegalArgumentException("Invalid attribute values encoding.", e);
        }
    }

    public AttributeTypeAndValue(byte[] encoded) {
        this.encodedValue = ArrayCopier.cloneBytes(encoded);
        try {
            Asn1Node2 atvTvpNode = Asn1Builder.decode("Attribute", this.encodedValue, 0);
            this.attributeType = new AlgorithmOid((ObjectIdentifier)atvTvpNode.getElement(0));
            this.populateValues(AttributeType.forOid(this.attributeType), atvTvpNode.getElement(1));
        }
        catch (Asn1Exception e) {
            // Here the parser message is appended to the text and the cause is not kept.
            throw new IllegalArgumentException("Invalid attribute encoding." + e.getMessage());
        }
    }

    /**
     * Decodes each element's bytes with the definition and collects them in a set, so equal
     * decoded values collapse. Byte arrays from undefined types compare by identity and are never
     * merged.
     */
    private void populateValues(AttributeType definition, Asn1Node2 attributeValues) {
        int size = attributeValues.size();
        HashSet valueSet = new HashSet(size);
        for (int n = 0; n < size; ++n) {
            Asn1Constructed derElement = (Asn1Constructed)attributeValues.getElement(n);
            valueSet.add(definition.decodeValue(derElement.copyBytes()));
        }
        // A read-only view that getValues hands out directly.
        this.values = Collections.unmodifiableSet(valueSet);
    }

    public byte[] getEncoded() {
        return ArrayCopier.cloneBytes(this.encodedValue);
    }

    public Set<Object> getValues() {
        return this.values;
    }

    public AlgorithmOid getType() {
        return this.attributeType;
    }

    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (!(that instanceof AttributeTypeAndValue)) {
            return false;
        }
        AttributeTypeAndValue atv = (AttributeTypeAndValue)that;
        // Attributes with the same decoded values but different encodings are not equal.
        return Arrays.equals(this.encodedValue, atv.encodedValue);
    }

    public int hashCode() {
        return HashCodeBuilder.addObject(7, this.encodedValue);
    }
}
