/*
 * Shows an editable text field with an optional title, hint, content description and validation
 * message. Until bindViews finds an EditText in the current view, text is held in initialText;
 * after that, getText and setText go straight to the widget. Whenever a different EditText
 * instance appears, the old field's text is carried over and the new field gets the hint, the
 * description and the text watcher, then the error area is refreshed. The watcher reruns the
 * validator after each edit, showing its message and tinting the divider red or grey.
 */
package net.obralix.psui.lines;

import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.obralix.psui.R;

public class EditLine extends BaseLine implements Interactive {
    String hint;
    int titleRes;
    String titleText;
    CharSequence initialText;
    EditText editText;
    private TextView errorView;
    private View dividerView;
    EditValidator validator;
    private String contentDescription;
    boolean focusable = true;

    public EditLine(int titleId, String initialText, String hint) {
        this.titleRes = titleId;
        this.hint = hint;
        this.initialText = initialText;
    }

    /**
     * A null errorView means no view has been bound yet, so nothing is shown; getError can still
     * run the validator directly.
     */
    private void updateError() {
        if (errorView == null) return;

        // A non-null message shows the error row; null hides it.
        String error = validator == null ? null : validator.validate(this);

        if (error != null) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(error);
            setErrorState(true);
        } else {
            errorView.setVisibility(View.GONE);
            setErrorState(false);
        }
    }
    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
        refreshIfAttached();
    }

    @Override
    public int getLayoutResource() {
        return R.layout.line_edit_layout;
    }

    public void requestFocus2() {
        getView().findViewById(R.id.line_item_edit).requestFocus();
    }

    public String getText() {
        if (editText == null) return String.valueOf(initialText);

        return editText.getText().toString();
    }

    public String getError() {
        return (validator != null) ? validator.validate(this) : null;
    }

    public void setText(CharSequence text) {
        if (editText == null) {
            initialText = text;
        } else {
            editText.setText(text);
        }
    }

    @Override
    protected void bindViews() {
        if (titleRes > 0 || titleText != null || getView() == null) {
            setText3(R.id.line_item_title, null, titleRes);
        } else {

            View tv = getView().findViewById(R.id.line_item_title);
            tv.setVisibility(View.GONE);
        }
        EditText newEditText = (EditText) getView().findViewById(R.id.line_item_edit);
        // Comparing instances means a rebind onto the same field skips this setup, so the watcher
        // is never added twice to one EditText.
        if (editText != newEditText) {
            if (editText != null) {
                // Keep what the user typed in the previous field so the new field shows it.
                initialText = editText.getText().toString();
            }
            editText = newEditText;
            if (!TextUtils.isEmpty(hint)) {
                editText.setHint(hint);
            }

            if (contentDescription != null) {
                editText.setContentDescription(contentDescription);
            }

            editText.addTextChangedListener(textWatcher);

            errorView = (TextView) getView().findViewById(R.id.line_item_edit_error);
            dividerView = getView().findViewById(R.id.line_item_divider);
            // Errors are checked first, then setText changes the widget text, which fires the
            // watcher and checks again against the restored text.
            updateError();
            setText(initialText);
        }
        // Focusability is applied on every bind, including onto the same field, unlike the hint
        // and description.
        editText.setFocusable(focusable);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        boolean updating;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The flag drops any afterTextChanged call that arrives while updateError is still
            // running.
            if (updating) return;
            try {
                updating = true;
                updateError();
            } finally {
                updating = false;
            }
        }
    };

    public EditLine(int titleId, String initialText, boolean focusable) {
        this.titleRes = titleId;
        this.initialText = initialText;
        this.focusable = focusable;
    }

    /**
     * Needs a bound view and divider; it is reached only through updateError, after errorView, and
     * with it dividerView, has been looked up.
     */
    protected void setErrorState(boolean error) {
        if (error) {
            Resources resources = getView().getResources();
            dividerView.setBackgroundColor(resources.getColor(android.R.color.holo_red_dark));
        } else {
            Resources resources = getView().getResources();
            dividerView.setBackgroundColor(resources.getColor(android.R.color.darker_gray));
        }
    }

    /**
     * Validates at once if a view is bound; otherwise the check waits for bindViews.
     */
    public EditLine setValidator(EditValidator validator) {
        this.validator = validator;
        updateError();
        return this;
    }

    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }

}
