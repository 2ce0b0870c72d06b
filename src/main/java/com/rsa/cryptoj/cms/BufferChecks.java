/*
 * Argument checks for byte-array operations, in two parallel families that test the same
 * conditions but throw JSAFE_InputException or JSAFE_InvalidUseException. Each combined check
 * validates the input range first, so an input error is reported before any output error. Only
 * checkUseInputOutput also requires room in the output buffer.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidUseException;

public class BufferChecks {

    /**
     * With length 0 this still rejects a null buffer, a negative offset and an offset past the
     * end: for a 10-byte buffer offset 10 passes and 11 fails.
     */
    public static void checkInput(byte[] buffer, int offset) throws JSAFE_InputException {
        checkInputRange(buffer, offset, 0);
    }

    public static void checkInputRange(byte[] inputBuffer, int inputOffset, int len) throws JSAFE_InputException {
        if (inputBuffer == null) {
            throw new JSAFE_InputException("Input buffer is null.");
        } else if (inputOffset < 0) {
            throw new JSAFE_InputException("Invalid value for input buffer offset, must be >= 0.");
        } else if (len < 0) {
            throw new JSAFE_InputException("Invalid value for input length, must be >= 0.");
        } else if (len > (inputBuffer.length - inputOffset)) {
            throw new JSAFE_InputException("Invalid value for input length, must not be greater than the number of available bytes.");
        }
    }

    /**
     * The output buffer is checked only for null and a negative offset, not for capacity.
     */
    public static void checkInputOutput(byte[] inputBuffer, int inputOffset, int inputLength, byte[] outputBuffer, int outputOffset) throws JSAFE_InputException {
        checkInputRange(inputBuffer, inputOffset, inputLength);

        if (outputBuffer == null) {
            throw new JSAFE_InputException("Output buffer is null.");
        } else if (outputOffset < 0) {
            throw new JSAFE_InputException("Invalid value for output buffer offset, must be >= 0.");
        }
    }

    public static void checkUse(byte[] buffer, int offset) throws JSAFE_InvalidUseException {
        checkUseRange(buffer, offset, 0);
    }

    public static void checkUseRange(byte[] inputBuffer, int inputOffset, int inputLength) throws JSAFE_InvalidUseException {
        if (inputBuffer == null) {
            throw new JSAFE_InvalidUseException("Input buffer is null.");
        } else if (inputOffset < 0) {
            throw new JSAFE_InvalidUseException("Invalid value for input buffer offset, must be >= 0.");
        } else if (inputLength < 0) {
            throw new JSAFE_InvalidUseException("Invalid value for input length, must be >= 0.");
        } else if (inputLength > (inputBuffer.length - inputOffset)) {
            throw new JSAFE_InvalidUseException("Invalid value for input length, must not be greater than the number of available bytes.");
        }
    }

    public static void checkUseInputOutput(byte[] inputBuffer, int inputOffset, int inputLength, byte[] outputBuffer, int outputOffset) throws JSAFE_InvalidUseException {
        checkUseRange(inputBuffer, inputOffset, inputLength);

        if (outputBuffer == null) {
            throw new JSAFE_InvalidUseException("Output buffer is null.");
        } else if (outputOffset < 0) {
            throw new JSAFE_InvalidUseException("Invalid value for output buffer offset, must be >= 0.");
        } else if (outputBuffer.length - outputOffset < inputLength) {
            throw new JSAFE_InvalidUseException("Invalid length for output buffer.");
        }
    }

}
