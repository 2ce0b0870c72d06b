/*
 * Defines how the values of known attribute OIDs are encoded to and decoded from ASN.1, using a
 * kind code from 0 to 5 that selects a string, postal-address or time syntax. The static block
 * builds 31 defined instances, and each one registers itself in DEFINITIONS from its constructor.
 * forOid returns the registered instance or an undefined one whose values are handled only as raw
 * encoded bytes. getSyntax gives the type used to validate and decode, and getAlternateSyntax
 * gives the concrete type used to encode Java values. For kinds 0 and 5 these differ, so a value
 * is written with one type and read back with the other.
 */
package com.rsa.cryptoj.cms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AttributeType {
    private static final String UNSUPPORTED_DEFINITION_MSG = "Unsupported definition type";
    private static final String POSTAL_ADDRESS_NAME = "PostalAddress";
    /**
     * Kind codes stored in kind. getSyntax, getAlternateSyntax and decodeValue handle codes 0 to
     * 5.
     */
    public static final int KIND_DIRECTORY_STRING = 0;
    public static final int KIND_PRINTABLE_STRING = 1;
    public static final int KIND_IA5_STRING = 2;
    public static final int KIND_POSTAL_ADDRESS = 3;
    public static final int KIND_GENERALIZED_TIME = 4;
    public static final int KIND_UTC_TIME = 5;
    public static final int KIND_6 = 6;
    /**
     * Filled only by the two-argument constructor. A second definition for the same OID would
     * replace the first.
     */
    private static final Map<AlgorithmOid, AttributeType> DEFINITIONS;
    public static final AttributeType ATTRIBUTE_TYPE_1;
    public static final AttributeType ATTRIBUTE_TYPE_2;
    public static final AttributeType ATTRIBUTE_TYPE_3;
    public static final AttributeType ATTRIBUTE_TYPE_4;
    public static final AttributeType ATTRIBUTE_TYPE_5;
    public static final AttributeType ATTRIBUTE_TYPE_6;
    public static final AttributeType ATTRIBUTE_TYPE_7;
    public static final AttributeType ATTRIBUTE_TYPE_8;
    public static final AttributeType ATTRIBUTE_TYPE_9;
    public static final AttributeType ATTRIBUTE_TYPE_10;
    public static final AttributeType ATTRIBUTE_TYPE_11;
    public static final AttributeType ATTRIBUTE_TYPE_12;
    public static final AttributeType ATTRIBUTE_TYPE_13;
    public static final AttributeType ATTRIBUTE_TYPE_14;
    public static final AttributeType ATTRIBUTE_TYPE_15;
    public static final AttributeType ATTRIBUTE_TYPE_16;
    public static final AttributeType ATTRIBUTE_TYPE_17;
    public static final AttributeType ATTRIBUTE_TYPE_18;
    public static final AttributeType ATTRIBUTE_TYPE_19;
    public static final AttributeType ATTRIBUTE_TYPE_20;
    public static final AttributeType ATTRIBUTE_TYPE_21;
    public static final AttributeType ATTRIBUTE_TYPE_22;
    public static final AttributeType ATTRIBUTE_TYPE_23;
    public static final AttributeType ATTRIBUTE_TYPE_24;
    public static final AttributeType ATTRIBUTE_TYPE_25;
    public static final AttributeType ATTRIBUTE_TYPE_26;
    public static final AttributeType ATTRIBUTE_TYPE_27;
    public static final AttributeType ATTRIBUTE_TYPE_28;
    public static final AttributeType ATTRIBUTE_TYPE_29;
    public static final AttributeType ATTRIBUTE_TYPE_30;
    public static final AttributeType ATTRIBUTE_TYPE_31;
    private final AlgorithmOid oid;
    /**
     * kind stays 0 for undefined instances, but defined is checked before kind is used in
     * encodeValueObject and decodeValue.
     */
    private int kind;
    private boolean defined;

    /**
     * Creates an undefined instance that is not registered, so each forOid call for an unknown OID
     * makes a new one.
     */
    private AttributeType(AlgorithmOid oid) {
        this.oid = oid;
    }

    private AttributeType(AlgorithmOid oid, int kind) {
        this.oid = oid;
        this.kind = kind;
        this.defined = true;
        DEFINITIONS.put(oid, this);
    }

    /**
     * Pairs the type OID with one encoded value as an AttributeTypeAndValue structure.
     */
    private Asn1Node2 wrapValue(Asn1Node2 attributeValueNode) {
        Object[] values = new Object[]{oid.getObjectIdentifier(), attributeValueNode};
        return Asn1Builder.build("AttributeTypeAndValue", values);
    }

    /**
     * Never returns null; unknown OIDs get a fresh undefined instance.
     */
    public static AttributeType forOid(AlgorithmOid oid) {
        AttributeType definition = DEFINITIONS.get(oid);
        if (definition == null) {
            definition = new AttributeType(oid);
        }
        return definition;
    }

    private static String unexpectedValueMessage(String typeName, AlgorithmOid oid) {
        return "Unexpected " + typeName + " value object for OID " + oid.toString();
    }

    /**
     * Turns one Java value into an ASN.1 value node. Accepted inputs are a String for kinds 0 to
     * 2, a Date for kinds 4 and 5, a List or String[] of strings for kind 3, and byte[] for any
     * type. Any other input, or a kind mismatch, raises IllegalArgumentException.
     */
    private Asn1Node2 encodeValueObject(Object input) {
        // Undefined types accept only pre-encoded bytes; every other input, including null, is
        // rejected here.
        if (!(this.defined || input instanceof byte[])) {
            throw new IllegalArgumentException("Expected byte[] for OID: " + this.oid);
        }
        if (input instanceof String) {
            if (!this.isStringSyntax()) {
                throw new IllegalArgumentException(AttributeType.unexpectedValueMessage("String", this.oid));
            }
            // Encodes with the concrete type, so a kind 0 string is always written as a
            // UTF8String.
            Asn1Node syntaxType = this.getAlternateSyntax();
            return Asn1Builder.create(syntaxType, input);
        }
        if (input instanceof byte[]) {
            try {
                // For defined types the bytes must first parse as the kind's syntax. That result
                // is discarded and serves only as a check before the bytes are decoded as a
                // generic AttributeValue.
                if (this.defined) {
                    Asn1Builder.decodeAs(this.getSyntax(), (byte[])input, 0);
                }
                return Asn1Builder.decode("AttributeValue", (byte[])input, 0);
            }
            catch (Asn1Exception e) {
                throw new IllegalArgumentException("Invalid attribute value encoding for OID " + this.oid + ", " + e.getMessage());
            }
        }
        if (input instanceof Date) {
            // Kind 4 encodes as GeneralizedTime and kind 5 as UTCTime.
            if (this.kind != 5 && this.kind != 4) {
                throw new IllegalArgumentException(AttributeType.unexpectedValueMessage("Date", this.oid));
            }
            Asn1Node alternativeType = this.getAlternateSyntax();
            return Asn1Builder.create(alternativeType, input);
        }
        if (input instanceof List) {
            if (this.kind != 3) {
                throw new IllegalArgumentException(AttributeType.unexpectedValueMessage("List", this.oid));
            }
            List stringList = (List)input;
            Object[] stringObjects = new Object[stringList.size()];
            for (int i = 0; i < stringObjects.length; ++i) {
                // Every element must be a String, and the first element that is not one throws for
                // the whole value.
                if (!(stringList.get(i) instanceof String)) {
                    throw new IllegalArgumentException(AttributeType.expectedValueMessage("List<String>", this.oid));
                }
                // Each line becomes a UTF8String, and the array of them is then built as the
                // PostalAddress type.
                stringObjects[i] = Asn1Builder.create((Asn1Node)CharacterStringType.UTF8_STRING, stringList.get(i));
            }
            return Asn1Builder.create(this.getAlternateSyntax(), stringObjects);
        }
        // String[] is the last accepted form; anything else, null included, is rejected here.
        if (!(input instanceof String[])) {
            throw new IllegalArgumentException("Invalid value object");
        }
        if (this.kind != 3) {
            throw new IllegalArgumentException(AttributeType.unexpectedValueMessage("String[]", this.oid));
        }
        String[] stringArray = (String[])input;
        Object[] stringObjects = new Object[stringArray.length];
        // Same as the List case, but elements need no type check since the array is already
        // String[].
        for (int i = 0; i < stringObjects.length; ++i) {
            stringObjects[i] = Asn1Builder.create((Asn1Node)CharacterStringType.UTF8_STRING, stringArray[i]);
        }
        return Asn1Builder.create(this.getAlternateSyntax(), stringObjects);
    }

    private static String expectedValueMessage(String typeName, AlgorithmOid oid) {
        return "Expected " + typeName + " value object for OID " + oid.toString();
    }

    private boolean isStringSyntax() {
        // Kinds 0, 1 and 2 are the string syntaxes.
        return this.kind <= 2;
    }

    public Asn1Node2 encodeValue(Object value) {
        Asn1Node2 node = this.encodeValueObject(value);
        return this.wrapValue(node);
    }

    /**
     * Encodes every value in iteration order and builds one Attribute holding the OID and the
     * value list. A single bad value makes the whole call throw.
     */
    public Asn1Node2 encodeValues(Collection<Object> values) {
        ArrayList<Asn1Node2> valueNodes = new ArrayList<Asn1Node2>(values.size());
        for (Object value : values) {
            Asn1Node2 encoded = this.encodeValueObject(value);
            valueNodes.add(encoded);
        }
        return Asn1Builder.build("Attribute", new Object[]{this.oid.getObjectIdentifier(), valueNodes});
    }

    /**
     * Inverse of encodeValueObject. Undefined types return the input array itself. Defined ones
     * decode with getSyntax and convert by kind to a Date, a String, or an unmodifiable List of
     * strings.
     */
    public Object decodeValue(byte[] encoded) {
        if (!this.defined) {
            return encoded;
        }
        Asn1Node2 node = Asn1Builder.decodeAs(this.getSyntax(), encoded, 0);
        switch (this.kind) {
            case 5: 
            case 4: {
                return ((TimeValue)node).getDate();
            }
            case 0: 
            case 1: 
            case 2: {
                return node.toString();
            }
            case 3: {
                // Each postal line is read by index and converted to text.
                ArrayList<String> list = new ArrayList<String>(node.size());
                for (int i = 0; i < node.size(); ++i) {
                    list.add(i, node.getElement(i).toString());
                }
                return Collections.unmodifiableList(list);
            }
        }
        // Reached only for a kind outside 0 to 5.
        throw new RuntimeException(UNSUPPORTED_DEFINITION_MSG);
    }

    public boolean isDefined() {
        return this.defined;
    }

    public int getKind() {
        return this.kind;
    }

    /**
     * The type used to validate and decode. Kinds 0 and 5 use the registry types DirectoryString
     * and Time; kinds 1 to 4 use the same type as getAlternateSyntax.
     */
    public Asn1Node getSyntax() {
        switch (this.kind) {
            case 5: {
                return TypeRegistry.INSTANCE.getType("Time");
            }
            case 3: {
                return TypeRegistry.INSTANCE.getType(POSTAL_ADDRESS_NAME);
            }
            case 4: {
                return GeneralizedTimeType.INSTANCE;
            }
            case 2: {
                return CharacterStringType.IA5_STRING;
            }
            case 1: {
                return CharacterStringType.PRINTABLE_STRING;
            }
            case 0: {
                return TypeRegistry.INSTANCE.getType("DirectoryString");
            }
        }
        throw new RuntimeException(UNSUPPORTED_DEFINITION_MSG);
    }

    /**
     * The type used to encode Java values. Kind 0 uses UTF8String and kind 5 uses UTCTime, so a
     * Date for kind 5 is always written as UTCTime.
     */
    public Asn1Node getAlternateSyntax() {
        switch (this.kind) {
            case 0: {
                return CharacterStringType.UTF8_STRING;
            }
            case 2: {
                return CharacterStringType.IA5_STRING;
            }
            case 1: {
                return CharacterStringType.PRINTABLE_STRING;
            }
            case 3: {
                return TypeRegistry.INSTANCE.getType(POSTAL_ADDRESS_NAME);
            }
            case 4: {
                return GeneralizedTimeType.INSTANCE;
            }
            case 5: {
                return UtcTimeType.INSTANCE;
            }
        }
        throw new RuntimeException(UNSUPPORTED_DEFINITION_MSG);
    }

    public AlgorithmOid getOid() {
        return this.oid;
    }

    static {
        // DEFINITIONS must be assigned first, since each constructor below puts itself into it. Of
        // the 31 types, 19 are kind 0, 7 kind 1 and 2 kind 2, and kinds 3, 4 and 5 are used once
        // each.
        DEFINITIONS = new HashMap<AlgorithmOid, AttributeType>();
        ATTRIBUTE_TYPE_1 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_1_OID, 0);
        ATTRIBUTE_TYPE_2 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_2_OID, 0);
        ATTRIBUTE_TYPE_3 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_3_OID, 0);
        ATTRIBUTE_TYPE_4 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_4_OID, 0);
        ATTRIBUTE_TYPE_5 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_5_OID, 0);
        ATTRIBUTE_TYPE_6 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_6_OID, 0);
        ATTRIBUTE_TYPE_7 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_7_OID, 0);
        ATTRIBUTE_TYPE_8 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_8_OID, 0);
        ATTRIBUTE_TYPE_9 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_9_OID, 0);
        ATTRIBUTE_TYPE_10 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_10_OID, 0);
        ATTRIBUTE_TYPE_11 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_11_OID, 0);
        ATTRIBUTE_TYPE_12 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_12_OID, 1);
        ATTRIBUTE_TYPE_13 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_13_OID, 1);
        ATTRIBUTE_TYPE_14 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_14_OID, 1);
        ATTRIBUTE_TYPE_15 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_15_OID, 0);
        ATTRIBUTE_TYPE_16 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_16_OID, 2);
        ATTRIBUTE_TYPE_17 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_17_OID, 2);
        ATTRIBUTE_TYPE_18 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_18_OID, 3);
        ATTRIBUTE_TYPE_19 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_19_OID, 0);
        ATTRIBUTE_TYPE_20 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_20_OID, 0);
        ATTRIBUTE_TYPE_21 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_21_OID, 1);
        ATTRIBUTE_TYPE_22 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_22_OID, 0);
        ATTRIBUTE_TYPE_23 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_23_OID, 4);
        ATTRIBUTE_TYPE_24 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_24_OID, 0);
        ATTRIBUTE_TYPE_25 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_25_OID, 1);
        ATTRIBUTE_TYPE_26 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_26_OID, 1);
        ATTRIBUTE_TYPE_27 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_27_OID, 1);
        ATTRIBUTE_TYPE_28 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_28_OID, 0);
        ATTRIBUTE_TYPE_29 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_29_OID, 0);
        ATTRIBUTE_TYPE_30 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_30_OID, 0);
        ATTRIBUTE_TYPE_31 = new AttributeType(AlgorithmOid.ATTRIBUTE_TYPE_31_OID, 5);
    }
}
