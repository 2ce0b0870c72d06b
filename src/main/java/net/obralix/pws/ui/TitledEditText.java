/*
 * Compound input widget: a title label above an edit field, inflated into this layout and set up
 * from the cv_attr styled attributes. The remaining methods forward straight to the two child
 * views.
 */
package net.obralix.pws.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.obralix.navigation.TextBinder;

/**
 * Compound view that shows a title above an editable field, both inflated from one layout and
 * configured from R.styleable.cv_attr.
 */
public class TitledEditText extends LinearLayout {

    private View container;
    private EditText inputView;
    private TextView titleView;

    public TitledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        // With this view as root, the inflated layout is attached to it and the returned view is
        // this view itself.
        container = inflater.inflate(R.layout.titled_edit_text, this);

        titleView = (TextView) container.findViewById(R.id.title_view);
        inputView = (EditText) container.findViewById(R.id.input_view);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.cv_attr, 0, 0);
        // Index 5 feeds the title; indexes 4 and 3 both go to the input field, applied in that
        // order.
        TextBinder.setTextOrHint(titleView, a, 5);
        TextBinder.setTextOrHint(inputView, a, 4);
        TextBinder.setTextOrHint(inputView, a, 3);

        // The title's bottom padding comes from index 6 in dip, default 5; applyDimension turns it
        // into pixels, e.g. 5 dip on a density-2.0 screen gives 10 px. The other three sides stay
        // 0.
        int intValue = a.getInt(6, 5);
        int left_padding = 0;
        int top_padding = 0;
        int right_padding = 0;
        int padding_dimension_unit = TypedValue.COMPLEX_UNIT_DIP;

        int padding_unit_value = intValue;
        intValue = (int) TypedValue.applyDimension(
                padding_dimension_unit,
                padding_unit_value,
                context.getResources().getDisplayMetrics()
        );

        titleView.setPadding(
                left_padding,
                top_padding,
                right_padding,
                intValue
        );
        // Releases the TypedArray after the last read; nothing may be read from it past this
        // point.
        a.recycle();
    }

    /**
     * The icon form of setError is used only when an icon is given; otherwise the field's default
     * error icon is shown.
     */
    public void showError(String errMsg, Drawable icon) {
        if (null != icon) {
            inputView.setError(errMsg, icon);
        } else {
            inputView.setError(errMsg);
        }
    }

    /**
     * Returns the current text as a new String, empty when the field is empty.
     */
    public String getText() {
        return inputView.getText().toString();
    }

    public void setText(String value) {
        inputView.setText(value);
    }

    public void setTitle(String value) {
        titleView.setText(value);
    }

    public void setHint(String value) {
        inputView.setHint(value);
    }

    public void setInputType(int value) {
        inputView.setInputType(value);
    }
}
