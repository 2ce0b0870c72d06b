// Stand-in for the TCG IF-IMC Java binding (org.trustedcomputinggroup.tnc), which no registry
// serves: the error type of the binding, carrying a TNC result code.
package org.trustedcomputinggroup.tnc;

public class TNCException extends Exception {
    private final long resultCode;

    public TNCException(String message, long resultCode) {
        super(message);
        this.resultCode = resultCode;
    }

    public long getResultCode() {
        return resultCode;
    }
}
