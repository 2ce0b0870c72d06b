/*
 * Row showing a label and the currently selected option of a list; tapping it opens a
 * single-choice dialog. Each choice tap goes to the caller's listener. OK stores the checked
 * position, refills the row and redraws it. The selection is an index into the option list, and
 * the text cannot be set directly.
 */
package net.obralix.psui.line;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import java.util.List;

import net.obralix.psui.R;

public class ComboLine extends PSLine implements ITextLine {
    private int mTextId;
    private List<String> mOptions;
    private int mSelectedPosition;
    private DialogInterface.OnClickListener mDialogListener;
    private String mContentDescription;

    public ComboLine(@StringRes int textId, List<String> options, int selected, DialogInterface.OnClickListener dialogListener) {
        mTextId = textId;
        mOptions = options;
        mSelectedPosition = selected;
        mDialogListener = dialogListener;
    }

    @Override
    protected int getLayout() {
        return R.layout.line_combo_layout;
    }

    @Override
    public void fillView() {
        if (getView() != null) {
            TextView comboText = getView().findViewById(R.id.line_combo_text);
            comboText.setText(mTextId);
            TextView selection = getView().findViewById(R.id.line_combo_selection);
            // Shows the option at the selected index: options [A, B, C] with selection 1 show B.
            selection.setText(getText());
            if (mContentDescription != null) {
                selection.setContentDescription(mContentDescription);
            }

            getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialog();
                }
            });
        }
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
        // The current selection is pre-checked in the dialog.
        builder.setSingleChoiceItems(mOptions.toArray(new String[mOptions.size()]), mSelectedPosition, mDialogListener)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Reads the checked row from the dialog's list. With nothing checked,
                        // ListView reports -1.
                        mSelectedPosition = (((AlertDialog) dialog).getListView()).getCheckedItemPosition();
                        fillView();
                        getView().invalidate();
                    }
                })
                .show();
    }

    public int getSelection() {
        return mSelectedPosition;
    }

    public void setSelection(int selection) {
        // Only stores the index; call fillView to show it.
        mSelectedPosition = selection;
    }

    @Override
    public String getText() {
        // The selection must be a valid index into the options.
        return mOptions.get(getSelection());
    }

    @Override
    public void setText(CharSequence text) {
        // The text follows from the selected option, so setting it always throws.
        throw new RuntimeException();
    }

    public void setContentDescription(String s) {
        mContentDescription = s;
    }
}
