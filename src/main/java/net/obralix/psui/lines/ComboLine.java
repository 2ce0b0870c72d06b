/*
 * Shows a title and the currently selected entry of a string list; tapping the row opens a
 * single-choice dialog over the same list. The dialog passes each tap to the caller's listener,
 * and only its OK button copies the checked position into selectedIndex and rebinds the row.
 * selectedIndex is read through items.get, so it must be inside the list bounds whenever the row
 * is bound or getSelectedItem is called.
 */
package net.obralix.psui.lines;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import net.obralix.psui.R;

import java.util.List;

public class ComboLine extends BaseLine implements Interactive {
    private int titleRes;
    private List<String> items;
    private int selectedIndex;
    private DialogInterface.OnClickListener choiceListener;
    private String contentDescription;

    public ComboLine(int titleRes, List<String> items, int selected,
            DialogInterface.OnClickListener choiceListener) {

        this.titleRes = titleRes;
        this.items = items;
        this.selectedIndex = selected;
        this.choiceListener = choiceListener;
    }

    private void showDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getView().getContext());
        // The dialog opens with the current index pre-checked; OK reads the list view's checked
        // position, so closing the dialog any other way leaves selectedIndex as it was.
        alertDialog.setSingleChoiceItems(items.toArray(new String[items.size()]), selectedIndex,
                choiceListener)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        AlertDialog ad = (AlertDialog) dialog;
                        selectedIndex = ad.getListView().getCheckedItemPosition();
                        bindViews();
                        getView().invalidate();
                    }
                }).show();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.line_combo_layout;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getSelectedItem() {
        return items.get(getSelectedIndex());
    }

    /**
     * Does not rebind; the shown selection changes at the next bindViews call.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public void bindViews() {
        // Does nothing when no view is attached yet.
        if (getView() == null) {
            return;
        }
        TextView tv = (TextView) getView().findViewById(R.id.line_combo_text);
        tv.setText(titleRes);
        TextView tvSelection = (TextView) getView().findViewById(R.id.line_combo_selection);
        tvSelection.setText(getSelectedItem());
        if (contentDescription != null) {
            tvSelection.setContentDescription(contentDescription);
        }
        getView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    public void setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
    }
}
