/*
 * Keeps TextLine's handling of text given as a string or a string resource, and changes only the
 * layout, returning the centered-text layout from getLayout.
 */
package net.obralix.psui;

import androidx.annotation.StringRes;

import net.obralix.psui.line.TextLine;

public class CenteredTextLine extends TextLine
{
	public CenteredTextLine( String value )
	{
		super(value);
	}

	public CenteredTextLine( @StringRes int value )
	{
	    super(value);
	}

	@Override
	protected int getLayout()
	{
		return R.layout.line_centered_text_layout;
	}
}
