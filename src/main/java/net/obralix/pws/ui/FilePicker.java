/*
 * A compound view that inflates a title, a text input and an action view into itself and
 * configures them from XML attributes of the cv_attr styleable. Callers read the input with
 * getText, attach a click listener to the action view, and show errors or a hint on the input
 * field.
 */
package net.obralix.pws.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.obralix.navigation.TextBinder;

/*
  * File Picker control
  */
public class FilePicker extends LinearLayout {
    private View container;
    private TextView titleView;
    private EditText inputField;

    public FilePicker(Context context, AttributeSet attr) {
        super(context, attr);

        // Inflating with this as root attaches the layout directly, so container is this view
        // itself and the finds go through it.
        container = LayoutInflater.from(context).inflate(R.layout.file_picker, this);
        titleView = (TextView) container.findViewById(R.id.title);
        inputField = (EditText) container.findViewById(R.id.input);

        Resources.Theme theme = context.getTheme();
        // The numeric indexes below refer to positions in R.styleable.cv_attr: 8 shows the
        // title and input, 7 shows the action view, 0 is the action content description, 5 is the
        // title text, and 4 is the input text. They must match the order of that array.
        TypedArray typedArray = theme.obtainStyledAttributes(attr, R.styleable.cv_attr, 0, 0);

        // Both visibility attributes default to true, so the title, input and action stay shown
        // unless the XML turns them off.
        boolean enable = typedArray.getBoolean(8, true);
        if(!enable)
        {
            titleView.setVisibility(View.GONE);
            inputField.setVisibility(View.GONE);
        }

        enable = typedArray.getBoolean(7,true);
        if(!enable)
        {
            container.findViewById(R.id.action).setVisibility(View.GONE);
        }

        String contentDescriptionStr = typedArray.getString(0);
        // An absent or empty description leaves the action view's own description in place.
        if(!TextUtils.isEmpty(contentDescriptionStr)) {
            container.findViewById(R.id.action).setContentDescription(contentDescriptionStr);
        }

        TextBinder.setTextOrHint(titleView, typedArray, 5);
        TextBinder.setTextOrHint(inputField, typedArray, 4);

        // Recycled only after every read, since a TypedArray must not be used once recycled.
        typedArray.recycle();
    }

    /**
     * Uses the caller's icon only when one is given; otherwise the field shows its default error
     * icon. A null error clears the error.
     */
    public void setErrorWithIcon(String error, Drawable icon) {
        if (icon != null) {
            inputField.setError(error, icon);
        } else {
            inputField.setError(error);
        }
    }

    public String getText() {
        return inputField.getText().toString();
    }

    /**
     * A view holds one click listener, so each call replaces the previous one.
     */
    public void setAction(View.OnClickListener listener) {
        container.findViewById(R.id.action).setOnClickListener(listener);
    }

    public void setHint(int resId) {
        inputField.setHint(resId);
    }

    public void setText(String text) {
        inputField.setText(text);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setActionVisibility(int visibility) {
        container.findViewById(R.id.action).setVisibility(visibility);
    }

    public void addTextWatcher(TextWatcher watcher) {
        inputField.addTextChangedListener(watcher);
    }
}
