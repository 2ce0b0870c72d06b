/*
 * Static factory methods that build card lines. Each constructs one line type and some overloads
 * apply extra setters before returning it: menu and title actions, a validator, icon, separator,
 * button background or further buttons. The class is abstract and all its members are static, so
 * it is used without an instance.
 */
package net.obralix.psui;

import android.content.DialogInterface;
import android.widget.CompoundButton;

import java.util.List;

import net.obralix.psui.lines.ButtonsLine;
import net.obralix.psui.lines.ComboLine;
import net.obralix.psui.lines.EditLine;
import net.obralix.psui.lines.EditValidator;
import net.obralix.psui.lines.ImageLine;
import net.obralix.psui.lines.SubtitleLine;
import net.obralix.psui.lines.SwitchLine;
import net.obralix.psui.lines.TextLine;
import net.obralix.psui.lines.TitleLine;
import net.obralix.psui.lines.TitledSubtitleLine;

/**
 * Itemfactory class. Use only methods in this class when creating adapters if possible -
 * preferably to the individual classes, to allow future improvements.
 */
public abstract class ItemFactory {

  public static TitledSubtitleLine titledSubtitle(int title, CharSequence subtitle) {
    return new TitledSubtitleLine(title, subtitle);
  }

  public static TitledSubtitleLine titledSubtitle(int title, CharSequence subtitle, CharSequence header) {
    return new TitledSubtitleLine(title, subtitle, header);
  }

  /** Creates a subtitle item line. */
  public static SubtitleLine subtitle(int text, CharSequence firstLine) {
    return new SubtitleLine(text, firstLine);
  }

  public static TitleLine title(int title, CharSequence firstLine) {
    return new TitleLine(title, firstLine, 0);
  }

  public static TitledSubtitleLine titledSubtitle(int text, CharSequence subtitle, CharSequence header, int additionalPadding) {
    return new TitledSubtitleLine(text, subtitle, header, additionalPadding);
  }

  /**
   * Creates a simple text line. text is HTML formatted.
   */
  public static TextLine text(int text) {
    return new TextLine(text);
  }

  public static TextLine text(String text) {
    return new TextLine(text);
  }

  public static TitleLine title(String id, CharSequence title, int iconRes, Runnable menuAction) {
    // The menu action is installed after construction; this overload sets no title action.
    TitleLine tl = new TitleLine(id, title, iconRes);
    tl.setMenuAction(menuAction);
    return tl;
  }

  public static TitleLine title(String id, String title, int iconRes, Runnable menuAction, Runnable titleAction) {
    TitleLine tl = new TitleLine(id, title, iconRes);
    tl.setMenuAction(menuAction);
    // Unlike the four-argument overload, this one also sets titleAction as the first-line action.
    tl.setFirstLineAction(titleAction);
    return tl;
  }

  public static EditLine edit(int hint, String linkVerifier, String firstLine) {
    return new EditLine(hint, linkVerifier, firstLine);
  }

  public static EditLine edit(int hint, String linkVerifier, boolean focusable) {
    return new EditLine(hint, linkVerifier, focusable);
  }

  public static EditLine edit(int hint, String linkVerifier, String firstLine, EditValidator validator) {
    EditLine le = new EditLine(hint, linkVerifier, firstLine);
    // The validator is attached before the line is returned, so callers receive it ready to use.
    le.setValidator(validator);
    return le;
  }

  public static ButtonsLine buttons(int firstButton, Runnable firstRunnable) {
    // Every buttons overload passes true as the third ButtonsLine argument and the same flag to
    // each addButton.
    return new ButtonsLine(firstButton, firstRunnable, true);
  }

  public static ButtonsLine buttons(int firstButton, boolean fill, Runnable firstRunnable) {
    ButtonsLine bl =  new ButtonsLine(firstButton, firstRunnable, true);
    // When fill is false the gray button background is used; when fill is true the default
    // background is kept.
    if (!fill) {
      bl.setButtonBackground(R.drawable.button_gray);
    }
    return bl;
  }

  public static ButtonsLine buttons(int firstButton, Runnable firstRunnable, int secondButton, Runnable secondRunnable) {
    ButtonsLine buttonsLine = new ButtonsLine(firstButton, firstRunnable, true);
    // Buttons after the first are appended in argument order.
    buttonsLine.addButton(secondButton, secondRunnable, true);
    return buttonsLine;
  }

  public static ButtonsLine buttons(int firstButton, Runnable firstRunnable, int secondButton, Runnable secondRunnable,
                                    int thirdButton, Runnable thirdRunnable) {
    ButtonsLine buttonsLine = new ButtonsLine(firstButton, firstRunnable, true);
    buttonsLine.addButton(secondButton, secondRunnable, true);
    buttonsLine.addButton(thirdButton, thirdRunnable, true);
    return buttonsLine;
  }

  public static TextLine text(int firstLine, int icon, boolean divider) {
    // The icon and separator visibility are set on the TextLine after construction.
    TextLine tl = new TextLine(firstLine);
    tl.setIconRes(icon);
    tl.setSeparatorVisible(divider);
    return tl;
  }

  public static TextLine centeredText(String line) {
    // The return type is TextLine, but the object returned uses the centered-text layout.
    CenteredTextItem ctm = new CenteredTextItem(line);
    return ctm;
  }

  public static ComboLine combo(int text, List<String> entries, int defaultValue, DialogInterface.OnClickListener listener) {
    // entries, defaultValue and listener are passed straight to ComboLine.
    return new ComboLine(text, entries, defaultValue, listener);
  }

  public static ImageLine image(int imageRes) {
    return new ImageLine(imageRes);
  }

  public static SwitchLine switchLine(int text, CompoundButton.OnCheckedChangeListener checkedListener) {
    return new SwitchLine(text, checkedListener);
  }


}
