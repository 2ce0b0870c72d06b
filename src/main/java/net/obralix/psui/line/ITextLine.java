/*
 * Contract for lines whose text can be read and replaced.
 */
package net.obralix.psui.line;

public interface ITextLine {
    CharSequence getText();
    void setText(CharSequence text);
}
