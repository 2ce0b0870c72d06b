/*
 * Shows a row of up to three buttons, each with a label string resource, a click action and an
 * enabled flag. These are kept in three parallel lists indexed by button position. The constructor
 * adds the first button and addButton appends more. bindViews then binds each of the three layout
 * slots in turn and hides any slot beyond the number of buttons added. A non-zero background
 * resource is applied to every slot that is found, hidden ones included.
 */
package net.obralix.psui.lines;

import android.view.View;
import android.widget.Button;

import net.obralix.psui.R;

import java.util.ArrayList;

public class ButtonsLine extends BaseLine {

    /**
     * Layout ids of the three slots; index i in the lists maps to slot i, and the array length
     * caps how many buttons addButton accepts.
     */
    static final int[] buttonIds = { R.id.button_1, R.id.button_2, R.id.button_3 };

    ArrayList<Integer> labelIds = new ArrayList<Integer>(3);
    ArrayList<Runnable> actions = new ArrayList<Runnable>(3);
    ArrayList<Boolean> enabledStates = new ArrayList<Boolean>(3);
    private int backgroundRes;

    public ButtonsLine(int labelId, Runnable action, boolean enabled) {
        addButton(labelId, action, enabled);
    }

    private void bindButton(int buttonIndex) {
        Button button = findButton(buttonIndex);
        if (button == null) return;

        if (backgroundRes != 0) {
            button.setBackgroundResource(backgroundRes);
        }

        // With two buttons added, slot index 2 sees size 2 <= 2 and is hidden before any label or
        // action is read.
        if (labelIds.size() <= buttonIndex) {
            button.setVisibility(View.GONE);
            return;
        }

        button.setVisibility(View.VISIBLE);
        button.setText(getView().getContext().getString(labelIds.get(buttonIndex)));
        button.setEnabled(enabledStates.get(buttonIndex));
        final Runnable action = actions.get(buttonIndex);

        // A null action skips this call, so any click listener already on the view stays in place.
        if (action != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.run();
                }
            });
        }
    }

    private Button findButton(int buttonIndex) {
        int resourceId = buttonIds[buttonIndex];
        return (Button) getView().findViewById(resourceId);
    }

    public ButtonsLine addButton(int labelId, Runnable action, boolean enabled) {
        // A fourth call throws here, before any list is touched, so the three lists stay the same
        // length.
        if (labelIds.size() == buttonIds.length) {
            throw new IllegalArgumentException("Too many buttons: already have " + labelIds);
        }
        labelIds.add(labelId);
        actions.add(action);
        enabledStates.add(enabled);

        return this;
    }

    public void setButtonBackground(int backgroundRes) {
        this.backgroundRes = backgroundRes;
        refreshIfAttached();
    }

    @Override
    protected void bindViews() {
        bindButton(0);
        bindButton(1);
        bindButton(2);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.line_buttons_layout;
    }

}
