/*
 * Name/value row. With an action, the whole row becomes clickable; without one, the arrow icon is
 * hidden.
 */
package net.obralix.psui.line;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import net.obralix.psui.R;

//
// Details row: name and value.
//
public class DetailLine extends PSLine {
    private int mNameId;
    private int mValueId;
    private String mValue;
    private Runnable mAction;

    /**
     * Literal value with no action, so the arrow is hidden.
     */
    public DetailLine(@StringRes int nameId, String value) {
        mNameId = nameId;
        mValue = value;
    }

    /**
     * Value from a string resource plus an action, so the row responds to clicks.
     */
    public DetailLine(@StringRes int nameId, @StringRes int valueId, Runnable action) {
        mNameId = nameId;
        mValueId = valueId;
        mAction = action;
    }

    @Override
    protected int getLayout() {
        return R.layout.line_detail_layout;
    }

    @Override
    protected void fillView() {
        View top = getView();
        TextView nameView = top.findViewById(R.id.line_item_detail_name);
        TextView valueView = top.findViewById(R.id.line_item_detail_value);
        ImageView arrow = top.findViewById(R.id.grater_than);
        nameView.setText(mNameId);
        // mValue wins over mValueId. With neither set, an id of 0 gives an empty string.
        valueView.setText(getStringOrResource(mValue, mValueId));
        if (mAction != null) {
            top.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAction.run();
                }
            });
        } else {
            // The arrow is only ever hidden here, never shown, so its visible state comes from the
            // layout.
            arrow.setVisibility(View.GONE);
        }
    }

}
