package net.obralix.psui.lines;

/**
 * A non-null result from validate is shown under the field as its error.
 */
public interface EditValidator {

    public String validate(EditLine line);


}
