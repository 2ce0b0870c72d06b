package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

import java.util.Vector;

/**
 * The parsed .sdtid document as {@link TokenRecordReader} reads it: element values by name, the
 * leaves below selected elements, and the text encoding the file declared.
 */
public interface AttributeSource {
    /**
     * Returns a raw Vector, so element types are not checked at compile time.
     */
    Vector listAttributes(String name, String[] selectors, boolean isEnrollmentSelector) throws InvalidParameterException;

    /** Trimmed text of the first element with this name, or null. */
    String getDeviceIdFor(String name);

    /** The encoding the document is read with. */
    String getDeviceId();

    void parseXml(byte[] contents) throws InvalidParameterException, XmlParseException;

    /**
     * The three defaults only forward to the abstract methods. An implementor overriding one must
     * keep both names in step.
     */
    default String getValue(String name) {
        return getDeviceIdFor(name);
    }

    default void load(byte[] contents) throws InvalidParameterException, XmlParseException {
        parseXml(contents);
    }

    default String getEncoding() {
        return getDeviceId();
    }
}
