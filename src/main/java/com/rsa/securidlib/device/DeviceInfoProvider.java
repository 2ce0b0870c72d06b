/*
 * Defines the calls a device-identity source provides: the device ID, an ID for a given input,
 * key-based value and info lookups, and XML parsing.
 */
package com.rsa.securidlib.device;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

public interface DeviceInfoProvider {
    String getDeviceId();

    String getDeviceIdFor(String id);

    String lookupValue(String key);

    String getDeviceInfo(String key, int length);

    void parseXml(byte[] contents) throws InvalidParameterException, XmlParseException;
}
