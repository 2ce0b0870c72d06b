/*
 * Shows one switch labelled from a string resource. The checked state is kept in a field and
 * copied to the switch on each fill.
 */
package net.obralix.psui.line;

import android.widget.CompoundButton;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.SwitchCompat;

import net.obralix.psui.R;

public class SwitchLine extends PSLine{

    public SwitchLine(@StringRes int checkBoxTitle, CompoundButton.OnCheckedChangeListener listener){
        mTextId = checkBoxTitle;
        mListener = listener;
    }

    private @StringRes int mTextId;
    private CompoundButton.OnCheckedChangeListener mListener;
    private boolean mChecked = false;

    public void setChecked(boolean checked){
        // Refills only when a view exists and the state differs. fillView attaches the listener
        // before calling setChecked, so the listener also receives this programmatic change.
        boolean changed = (getView() != null && mChecked != checked);
        mChecked = checked;

        if(changed)
            fillView();
    }

    @Override
    protected int getLayout() {
        return R.layout.line_switch_layout;
    }

    @Override
    protected void fillView() {
        SwitchCompat switchCompat = (SwitchCompat) getView().findViewById(R.id.line_item_check_box);
        switchCompat.setText(mTextId);
        switchCompat.setOnCheckedChangeListener(mListener);
        switchCompat.setChecked(mChecked);
    }
}
