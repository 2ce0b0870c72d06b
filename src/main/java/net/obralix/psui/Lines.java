/*
 * Static factory for the line objects placed in PSCard rows. Each method builds one line,
 * sometimes chains setters such as setMenu, setLink, setValidator, setIcon or showSeparator, and
 * returns it for the caller to add with addLine or setLine. Overloads differ in whether title and
 * text arrive as string resource ids or as strings, and in which optional icon, hint, validator or
 * callback they set. Title overloads without an icon argument pass 0 as the icon. The class is
 * abstract and has only static members, so it is used without instances.
 */
package net.obralix.psui;

import android.content.DialogInterface;
import android.widget.CompoundButton;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import java.util.List;

import net.obralix.psui.line.BaseTitleLine;
import net.obralix.psui.line.ButtonLine;
import net.obralix.psui.line.CenteredButtonLine;
import net.obralix.psui.line.ComboLine;
import net.obralix.psui.line.EditLine;
import net.obralix.psui.line.EditValidator;
import net.obralix.psui.line.FormattedTextLine;
import net.obralix.psui.line.ImageLine;
import net.obralix.psui.line.SubTitleLine;
import net.obralix.psui.line.SwitchLine;
import net.obralix.psui.line.TextLine;
import net.obralix.psui.line.TitleLine;

public abstract class Lines {

	/**
	 * Text is a CharSequence and the icon is 0, as in the other title overloads that take no icon.
	 */
	public static TitleLine title( @StringRes int title, CharSequence text )
	{
		return new TitleLine(title, text, 0);
	}

	/**
	 * The BaseTitleLine overloads add, in turn, a hint and then an int info, each passed straight
	 * to the matching constructor.
	 */
	public static BaseTitleLine basicTitle( @StringRes int title, CharSequence text)
	{
		return new BaseTitleLine(title, text);
	}
	public static BaseTitleLine basicTitle( @StringRes int title, CharSequence text, CharSequence hint)
	{
		return new BaseTitleLine(title, text, hint);
	}
	public static BaseTitleLine basicTitle( @StringRes int title, CharSequence text, CharSequence hint, int info)
	{
		return new BaseTitleLine(title, text, hint, info);
	}


	/**
	 * Both title and text are given as string resource ids here.
	 */
	public static TitleLine title( @StringRes int title, @StringRes int textRes )
	{
		return new TitleLine(title, textRes, 0);
	}

	public static TitleLine title( @StringRes int title, CharSequence text, @DrawableRes int icon )
	{
		return new TitleLine(title, text, icon);
	}
	/**
	 * String-title form, for titles that are not held in resources.
	 */
	public static TitleLine title( String title, CharSequence text, @DrawableRes int icon )
	{
		return new TitleLine(title, text, icon);
	}
	public static TitleLine title( @StringRes int title, @StringRes int textRes, @DrawableRes int icon )
	{
		return new TitleLine(title, textRes, icon);
	}
	/**
	 * setMenu returns the TitleLine, so the built line can be returned in one expression.
	 */
	public static TitleLine title( @StringRes int title, CharSequence text, @DrawableRes int icon, Runnable menu )
	{
		return new TitleLine(title, text, icon).setMenu(menu);
	}
    public static TitleLine title( String title, CharSequence text, @DrawableRes int icon, Runnable menu )
    {
        return new TitleLine(title, text, icon).setMenu(menu);
    }

	public static TitleLine title( @StringRes int title, @StringRes int textRes, @DrawableRes int icon, Runnable menu )
	{
		return new TitleLine(title, textRes, icon).setMenu(menu);
	}

	/**
	 * This is the only title overload that also sets a link; its text is a String rather than a
	 * CharSequence.
	 */
	public static TitleLine title( String title, String text, @DrawableRes int icon, Runnable menu, Runnable link )
	{
		return new TitleLine(title, text, icon).setMenu(menu).setLink(link);
	}

	/**
	 * Sets a menu but no icon, passing 0.
	 */
	public static TitleLine title( @StringRes int title, CharSequence text, Runnable menu )
	{
		return new TitleLine(title, text, 0).setMenu(menu);
	}

	/**
	 * Passes 0 as the title resource and supplies the title through setStringTitle instead. The
	 * icon shows state: active true picks green_circle, active false picks gray_circle.
	 */
	public static TitleLine connection( String title, String text, boolean active, Runnable menu, Runnable link )
	{
		return new TitleLine(0, text, active ? R.drawable.green_circle : R.drawable.gray_circle)
				.setStringTitle(title).setMenu(menu).setLink(link);
	}

	public static SubTitleLine subtitle( @StringRes int title, CharSequence text )
	{
		return new SubTitleLine(title, text);
	}

	/**
	 * The hint is null; use the three-argument overload to pass one.
	 */
	public static EditLine edit(@StringRes int title, String text)
	{
		return new EditLine(title, text, null);
	}

	public static EditLine edit(@StringRes int title, String text, String hint)
	{
		return new EditLine(title, text, hint);
	}
	/**
	 * isPassword goes to a separate EditLine constructor, and no hint is set.
	 */
	public static EditLine edit(@StringRes int title, String text, boolean isPassword)
	{
		return new EditLine(title, text, isPassword);
	}


	/**
	 * The validator is attached after construction, with a null hint.
	 */
	public static EditLine edit(@StringRes int title, String text, EditValidator validator)
	{
		return new EditLine(title, text, null).setValidator(validator);
	}
	
	public static EditLine edit(@StringRes int title, String text, String hint, EditValidator validator)
	{
		return new EditLine(title, text, hint).setValidator(validator);
	}

	/**
	 * Every ButtonLine built in this class passes true as the third argument, including each added
	 * button; only button(title, primary, action) changes the look afterwards.
	 */
	public static ButtonLine button(@StringRes int title, Runnable action)
	{
		ButtonLine button = new ButtonLine(title, action, true);
		return button;
	}

	public static ButtonLine button(@StringRes int title, boolean primary, Runnable action)
	{
		ButtonLine button = new ButtonLine(title, action, true);
		// A non-primary button gets the gray background; primary true leaves the default one.
		if ( !primary )
			button.setBackround(R.drawable.button_gray);
		return button;
	}

	/**
	 * add chains further buttons onto the same ButtonLine, so two or three buttons share one line,
	 * in argument order.
	 */
	public static ButtonLine buttons(@StringRes int title1, Runnable action1, @StringRes int title2, Runnable action2)
	{
		return new ButtonLine(title1, action1, true).add(title2, action2, true);
	}

    public static ButtonLine buttons(@StringRes int title1, Runnable action1,
                                     @StringRes int title2, Runnable action2,
                                     @StringRes int title3, Runnable action3)
    {
        return new ButtonLine(title1, action1, true).add(title2, action2, true).add(title3, action3, true);
    }

	public static CenteredButtonLine centeredButton(@StringRes int title, Runnable action)
	{
		return new CenteredButtonLine(title, action);
	}

	public static TextLine text(@StringRes int text)
	{
		return new TextLine(text);
	}

    /**
     * The icon and the separator flag are chained onto a line whose text comes from a resource.
     */
    public static TextLine text( @StringRes int text, @DrawableRes int icon,  boolean isSeparatorVisible)
    {
        return new TextLine(text).setIcon(icon).showSeparator(isSeparatorVisible);
    }

    /**
     * Returns the centered subclass, typed as a plain TextLine.
     */
    public static TextLine centeredText(String value)
    {
        return new CenteredTextLine(value);
    }

	/**
	 * The format can be a resource id, as here, or a String, as in the next overload; the text is
	 * passed along unchanged.
	 */
	public static FormattedTextLine formattedText(@StringRes int format, String text)
	{
		return new FormattedTextLine(format, text);
	}
	
	public static FormattedTextLine formattedText(String format, String text)
	{
		return new FormattedTextLine(format, text);
	}

	public static TextLine text(String text)
	{
		return new TextLine(text);
	}

	public static ComboLine combo(@StringRes int title, List<String> items, int selected, DialogInterface.OnClickListener listener)
    {
        return new ComboLine(title, items, selected, listener);
    }

	public static ImageLine image(@DrawableRes int icon)
	{
		return new ImageLine(icon);
	}

	/**
	 * Builds a SwitchLine from a text resource; listener receives its CompoundButton check
	 * changes.
	 */
	public static SwitchLine checkBox(@StringRes int text, CompoundButton.OnCheckedChangeListener listener){
		return new SwitchLine(text, listener);
	}

}
