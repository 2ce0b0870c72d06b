package net.obralix.res;

import net.obralix.pws.R;

/**
 * The attribute set that the compound views (FilePicker, TitledEditText, LinkedLine) read by
 * index; the same array as R.styleable.cv_attr.
 */
public final class StyleableAttrs {
    /**
     * The same array object, not a copy, so a write through either name shows in both.
     */
    public static final int[] cv_attr = R.styleable.cv_attr;

    private StyleableAttrs() {
    }
}
