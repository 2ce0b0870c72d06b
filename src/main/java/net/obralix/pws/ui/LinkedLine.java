/*
 * A compound row view that inflates the linked_line layout into itself, keeps references to a
 * title text, a selected-value text and a divider, and sets them up from XML attributes when it is
 * constructed. Setters can later change both texts, show or hide the divider, and attach a click
 * handler to the inner layer view.
 */
package net.obralix.pws.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.obralix.navigation.TextBinder;

public class LinkedLine extends LinearLayout {
    private View rootView;
    private TextView titleText;
    private TextView selectedText;
    private View divider;

    public LinkedLine(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Because this view is passed as the root, the layout is attached to this LinearLayout and
        // inflate returns the LinearLayout itself.
        rootView = LayoutInflater.from(context).inflate(R.layout.linked_line, this);
        titleText = (TextView)rootView.findViewById(R.id.title_text);
        divider = rootView.findViewById(R.id.divider);
        selectedText = (TextView)rootView.findViewById(R.id.selected_text);

        // Both default-style arguments are 0, so only the XML attributes and the theme supply
        // values; the array must be recycled once it has been read.
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.cv_attr,
                0, 0);

        // The default of false keeps the divider visible when the attribute is absent.
        boolean hideFirstDivider = a.getBoolean(1, false);
        if (hideFirstDivider) {
            divider.setVisibility(View.GONE);
        }

        TextBinder.setText2(selectedText, a, 2);
        TextBinder.setTextOrHint(titleText, a, 5);

        a.recycle();
    }

    /**
     * The listener goes on the layer child rather than on this row, so clicks that reach only the
     * row's own background do not trigger it.
     */
    public void setAction(OnClickListener listener) {
        rootView.findViewById(R.id.layer).setOnClickListener(listener);
    }

    public void setSelectedText(String value) {
        ((TextView)findViewById(R.id.selected_text)).setText(value);
    }

    /** Hides the divider below the row, or shows it again. */
    public void hideDivider(boolean hide) {
        divider.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void setTitle(String value) {
        ((TextView)findViewById(R.id.title_text)).setText(value);
    }
}
