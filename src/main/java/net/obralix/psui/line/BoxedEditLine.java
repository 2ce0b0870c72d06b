/*
 * Edit line drawn inside a frame whose background switches between a grey drawable and an error
 * drawable.
 */
package net.obralix.psui.line;

import androidx.annotation.StringRes;

import net.obralix.psui.R;

//
// Edit-box with a bounding rectangular
//
public class BoxedEditLine extends EditLine {

    public BoxedEditLine(@StringRes int title_id, String test, String hint) {
        super(title_id, test, hint);
    }

    public BoxedEditLine(String type, String title, String hint) {
        super( type, title, hint );
    }

    public BoxedEditLine(String text, String hint) {
        super(text, hint);
    }

    @Override
    protected void fillView() {
        super.fillView();
        // In the layout editor preview, a hint containing "err" shows the error frame, so both
        // looks can be previewed. String.valueOf covers a null hint.
        if( getView().isInEditMode() )
            highlightError( String.valueOf(hint).contains("err") );
    }

    @Override
    protected void highlightError( boolean isError ) {
        int res_id = !isError ? R.drawable.edit_frame_grey : R.drawable.edit_frame_error;
        editText.setBackgroundResource( res_id );
    }

    @Override
    public int getLayout() {
        return R.layout.line_edit_boxed_layout;
    }
}
