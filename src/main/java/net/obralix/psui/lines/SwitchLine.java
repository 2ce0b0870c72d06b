/*
 * Shows a labelled switch; its checked state is kept in a field and pushed to the widget on each
 * bind.
 */
package net.obralix.psui.lines;

import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import net.obralix.psui.R;

public class SwitchLine extends BaseLine {
    private int titleRes;
    private CompoundButton.OnCheckedChangeListener listener;
    private boolean checked = false;

    public SwitchLine(int titleRes, CompoundButton.OnCheckedChangeListener listener) {
        this.titleRes = titleRes;
        this.listener = listener;
    }

    public void setChecked(boolean checked) {
        // Rebinds only when a view exists and the value really changes; because bindViews attaches
        // the listener before setChecked, the caller's listener also receives this programmatic
        // change.
        boolean update = getView() != null && this.checked != checked;
        this.checked = checked;
        if (update)
            bindViews();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.line_switch_layout;
    }

    @Override
    protected void bindViews() {
        SwitchCompat checkBox = (SwitchCompat) getView().findViewById(R.id.line_item_check_box);
        checkBox.setText(titleRes);
        checkBox.setOnCheckedChangeListener(listener);
        checkBox.setChecked(checked);
    }

}
