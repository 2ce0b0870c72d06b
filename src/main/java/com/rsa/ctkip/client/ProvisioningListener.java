package com.rsa.ctkip.client;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

/**
 * Receives the provisioning data (token attributes as XML) that the CT-KIP server sends with its
 * last message, and answers lookups of its elements.
 */
public interface ProvisioningListener {
    /**
     * Takes the raw XML bytes; failures surface as the declared parse or parameter exceptions.
     */
    void process(byte[] xml) throws InvalidParameterException, XmlParseException;

    /** Text of the occurrence-th element with this name (0 for the first), or null. */
    String findValue(String name, int occurrence);
}
