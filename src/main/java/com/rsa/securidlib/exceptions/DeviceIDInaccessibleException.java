package com.rsa.securidlib.exceptions;

/** No device identifier could be read to bind the token key. */
public class DeviceIDInaccessibleException extends SecurIDLibException {
    /**
     * A checked exception: callers must catch or declare it.
     */
    public DeviceIDInaccessibleException() {
        super();
    }

    public DeviceIDInaccessibleException(String message) {
        super(message);
    }
}
