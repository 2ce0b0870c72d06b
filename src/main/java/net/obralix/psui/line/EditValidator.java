/*
 * Checks an EditLine and returns an error message, or null when the value is valid.
 */
package net.obralix.psui.line;

public interface EditValidator {
    public String onChanged(EditLine edit);
}
