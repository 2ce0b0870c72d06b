/*
 * Holds a string value paired with an integer code, returned by ApiClient calls.
 */
package net.obralix.callbacks;

public class CodedValue {
    public String value;
    public int code;

    public CodedValue(String value, int code) {
        this.value = value;
        this.code = code;
    }
}
