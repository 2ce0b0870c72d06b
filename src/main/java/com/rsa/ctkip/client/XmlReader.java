package com.rsa.ctkip.client;

/**
 * Lookups in a parsed CT-KIP message.
 */
public interface XmlReader {
    /** Value of the first attribute of the first element with this name, or null. */
    String lookupValue(String name);

    /** Text of the occurrence-th element with this name (0 for the first), or null. */
    String getDeviceInfo(String name, int occurrence);
}
