package net.obralix.psui.line;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.StringRes;

import net.obralix.psui.R;

/**
 * EditLine - add edit field in UI
 * example of usage:
 * ...
 * EditLine serverName = new EditLine(R.string.server_name_title, "", "server name hint");
 * ...
 *
 * //set a value to this field
 * serverName.setText(string);
 *
 * //get value from field:
 *  serverName.getText();
 *
 */
public class EditLine extends PSLine implements ITextLine {

    @StringRes  int title;
    String hint;
    String titleStr;
    String inputType;
    CharSequence defVal;
    boolean editable = true;
    private TextView errorText;
    private View divider;
    EditValidator validator;
    private String contentDescription;

    private TextWatcher textWatcher = new TextWatcher() {
        // Guards against re-entry: if the validator edits the text, afterTextChanged fires again
        // while this flag is set and returns at once.
        boolean called = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if(called)
                return;

            try{
                called = true;
                callValidator();
            }finally {
                called = false;
            }
        }
    };

    /**
     * Edit line with a title resource, a default value and a hint
     * @param title
     * @param def
     * @param hint
     */
    public  EditLine(@StringRes int title, String def, String hint){
        this.title = title;
        this.hint = hint;
        this.defVal = def;
    }

    /**
     * Creates an EditLine with a text box without a title
     * @param inputType text field type.
     * @param def text field hint.
     */
    public  EditLine(String inputType, String def){
        this.hint = def;
        this.inputType = inputType;
    }
    /**
     * Creates an EditLine with a text box with a default value and an editable flag
     * @param title
     * @param def
     * @param editable
     */
    public   EditLine(@StringRes int title, String def, boolean editable){
        this.title = title;
        this.defVal = def;
        this.editable = editable;
    }
    /**
     * Here title is full title string.
     * @param title
     * @param def
     * @param hint
     */
    public   EditLine(String title, String def, String hint){
        this.titleStr = title;
        this.hint = hint;
        this.defVal = def;
    }
    /**
     * returns item view text
     * @return
     */

    @Override
    public String getText(){
        // Before a view is bound the text lives in defVal; concatenating with "" turns a null
        // default into the string "null".
        if(editText == null)
            return defVal + "";
        return editText.getText().toString();
    }

    /**
     * add text to edit field.
     * @param text
     */
    @Override
    public void setText(CharSequence text){
        // With no view yet the text is kept as the default and applied when fillView binds an edit
        // field.
        if(editText == null)
            defVal = text;
        else
            editText.setText(text);
    }

    EditText editText;
    @Override
    protected void fillView()
    {
        // With no view, setTextView is called rather than dereferencing a missing view; otherwise
        // a line with no title hides its title row.
        if (title > 0 || titleStr != null ||  getView() == null)
            setTextView(R.id.line_item_title, titleStr, title);
        else
            getView().findViewById(R.id.line_item_title).setVisibility(View.GONE);
        EditText gv = (EditText) getView().findViewById(R.id.line_item_edit);
        // Binding runs only when a different EditText arrives, so the watcher is added once per
        // field and a redraw does not reset the typed text.
        if(gv != editText){
            // What the user typed in the previous field is kept for the new one.
            if(editText != null)
                defVal = editText.getText().toString();
            editText = gv;
            if(!TextUtils.isEmpty(hint))
                editText.setHint(hint);

            if (contentDescription != null){
                editText.setContentDescription(contentDescription);
            }

            editText.addTextChangedListener(textWatcher);
            errorText = (TextView) getView().findViewById(R.id.line_item_edit_error);
            divider = getView().findViewById(R.id.line_item_divider);
            // Validation runs before setText so the error row and divider are set even when the
            // default equals the current text and no change event fires.
            callValidator();
            setText(defVal);
        }
        // Runs on every fill so setEditable takes effect on an already bound view.
        editText.setFocusable(editable);
    }

    @Override
    public int getLayout() {
        return R.layout.line_edit_layout;
    }

    /**
     * Does nothing until fillView has found the error view, so a validator set early only runs
     * once a view is bound.
     */
    private void callValidator() {
        if(errorText == null)
            return;

        // A null result means valid and hides the error; any other string is shown as the message.
        String error = validator == null ? null :  validator.onChanged(this);
        if(error != null){
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(error);
            highlightError(true);
        }else{
            errorText.setVisibility(View.GONE);
            highlightError(false);
        }
    }

    protected void highlightError(boolean highlightError) {
        if(highlightError)
            divider.setBackgroundColor(getView().getResources().getColor(android.R.color.holo_red_dark));
        else
            divider.setBackgroundColor(getView().getResources().getColor(android.R.color.darker_gray));
    }

    public EditLine setValidator(EditValidator validator) {
        this.validator = validator;
        callValidator();
        return this;
    }

    /**
     * Runs the validator directly, so it works even before any view is bound.
     */
    public String getValidationError(){
        return validator != null ? validator.onChanged(this) : null;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        fillViewIfNeed();
    }

    @Override
    public void focus() {
        getView().findViewById(R.id.line_item_edit).requestFocus();
    }

    public void setContentDescription(String contentDescription){
        this.contentDescription = contentDescription;
    }
}
