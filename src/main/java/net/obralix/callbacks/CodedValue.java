package net.obralix.callbacks;

/**
 * Pairs a response body with its numeric code; both fields are public and mutable.
 */
public class CodedValue {
    public String value;
    public int code;

    public CodedValue(String v, int c) {
        this.value = v;
        this.code = c;
    }
}
